/*
 * Opens the camera in onCreate, applies the focus and flash extras, and registers itself for
 * preview frames. The preview starts once the SurfaceView's surface exists. The luminance of each
 * frame goes through ZXing's QRCodeReader, and frames without a readable code are dropped.
 * onDestroy detaches the callback and releases the camera.
 */
package com.beltatro.university.qrCode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and returns the first QR code found in it, as a Barcode under
 * "Barcode" with CommonStatusCodes.SUCCESS. Extras: "AutoFocus" and "UseFlash".
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);

        // Camera.open() opens the first back-facing camera. It throws a RuntimeException when the
        // camera cannot be connected, and returns null on a device without a back camera.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        if (getIntent().getBooleanExtra("AutoFocus", false)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra("UseFlash", false)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        // Read after setParameters and used to size every frame. Nothing here changes the preview
        // size later, so the value stays valid for each frame.
        previewSize = parameters.getPreviewSize();
        camera.setPreviewCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // Without a display surface no preview runs, so the screen closes with no result set,
            // and the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A preview frame is NV21: its first width * height bytes are the luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            // HybridBinarizer thresholds the image block by block. decode throws
            // NotFoundException, ChecksumException or FormatException, all ReaderExceptions, when
            // the frame holds no readable code.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The decoded text is passed unchanged as the Barcode's displayValue.
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", new Barcode(result.getText())));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: wait for the next one.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared before stopPreview and release, so no frame reaches a destroyed
        // activity or a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
    }
}
