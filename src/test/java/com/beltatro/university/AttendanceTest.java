/*
 * Robolectric tests of the main screen. They cover registration and the restart with a stored
 * user, logout, confirming an attendance against a local AttendanceServer, the error shown when no
 * server listens, and the QR scan that fills the code field. Helpers store a user before starting
 * ActivityMain, find fields and the shown fragment, and confirm a code by clicking and then
 * waiting for the progress dialog to close. setUp clears the user and the feedback held in Common,
 * since static fields are not reset between tests.
 */
package com.beltatro.university;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.activity.ActivityFormRegistrazioneOld;
import com.beltatro.university.activity.ActivityMain;
import com.beltatro.university.activity.FragmentRilevaLoggato;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.beltatro.university.store.Store;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import attendanceserver.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Same file name and mode that Store and the form use, so the test can seed and check the
     * values they read.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        Common.utenteLoggato = null;
        Common.feedback = null;
    }

    /** Starts the main screen, with the given student stored unless null. */
    private ActivityMain start(String matricola) {
        if (matricola != null) {
            Store.storeUtente(new UtenteLoggato(matricola), context);
        }
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        // Runs the work posted to the main looper, including the fragment transaction ActivityMain
        // commits, because commit does not run it at once.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static TextView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static Object shown(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Confirms the code and waits for the progress dialog to go; returns the dialog shown last. */
    private static Dialog confirm(ActivityMain main, String codice) throws InterruptedException {
        field(main, R.id.form_codice).setText(codice);
        main.findViewById(R.id.button_conferma).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits up to 200 × 25 ms, about 5 seconds, for the dialog to be dismissed. Each idle runs
        // what has been posted to the main looper meanwhile.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertAnswer(String message, boolean ok, Dialog dialog) {
        assertEquals(message, ((TextView) dialog.findViewById(R.id.textView_name)).getText().toString());
        ImageView image = dialog.findViewById(R.id.imageView1);
        // getCreatedFromResId gives the drawable resource the image was loaded from. The ok
        // drawable is expected for a recorded attendance and a different one for a refusal.
        assertEquals(ok, shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ok);
    }

    @Test
    public void formLogsTheStudentInAndTheNextStartOpensTheAttendanceScreen() {
        // Seeds the key the form prefills from, to check the prefill on a first start with no user
        // stored.
        prefs.edit().putString("Matricola", "100200").apply();
        ActivityMain main = start(null);
        assertEquals("100200", field(main, R.id.form_matricola).getText().toString());

        field(main, R.id.form_matricola).setText("123456");
        main.findViewById(R.id.button_conferma).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof FragmentRilevaLoggato);
        // After the swap, the attendance screen's own form_matricola field is expected to show the
        // number.
        assertEquals("123456", field(main, R.id.form_matricola).getText().toString());
        assertEquals("123456", Common.utenteLoggato.getMatricola());

        // Clearing Common leaves only the stored copy, so the second start has to find the user
        // through Store.
        Common.utenteLoggato = null;
        ActivityMain again = start(null);
        assertTrue(shown(again) instanceof FragmentRilevaLoggato);
        assertEquals("123456", field(again, R.id.form_matricola).getText().toString());
    }

    @Test
    public void logoutForgetsTheUserAndLeavesOnlyTheForm() {
        ActivityMain main = start("123456");
        // Fills each place that logout is expected to clear: the statics in Common, the credential
        // keys in the preferences, and a WebView cookie.
        Common.userId = "u1";
        Common.matricola = "123456";
        Common.credenziali = "secret";
        prefs.edit().putString("Credenziali", "secret").putString("UserId", "u1").putString("MatricolaBadge", "123456").apply();
        CookieManager.getInstance().setCookie("http://localhost/", "session=1");

        main.findViewById(R.id.button_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Common.userId);
        assertNull(Common.matricola);
        assertNull(Common.utenteLoggato);
        assertNull(Common.credenziali);
        assertNull(Store.getUtente(context));
        assertFalse(CookieManager.getInstance().hasCookies());
        // Logout is expected to switch the mode to Ospite and to set MatricolaBadge to an empty
        // string rather than remove it.
        assertEquals("Ospite", prefs.getString("Modalita", null));
        assertFalse(prefs.contains("Credenziali"));
        assertFalse(prefs.contains("UserId"));
        assertEquals("", prefs.getString("MatricolaBadge", null));
        // Only the form is expected to remain, with no back-stack entry left that could bring the
        // attendance screen back.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(main) instanceof ActivityFormRegistrazioneOld);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void confirmRecordsTheAttendanceOnceOnTheServer() throws Exception {
        // The server listens on the port of the URL the app posts to, and LEZ42 is its only open
        // code.
        AttendanceServer server = new AttendanceServer(Uri.parse(context.getString(R.string.url_rileva_presenza)).getPort(), "LEZ42");
        server.start();
        try {
            ActivityMain main = start("123456");
            // ID_unico is read after the first start, so the restart below can check that it is
            // unchanged.
            String idUnico = prefs.getString("ID_unico", null);
            assertAnswer("Presenza registrata per la matricola 123456 alla lezione LEZ42", true, confirm(main, "LEZ42"));
            // The same student and code a second time hits the server's duplicate check, and the
            // answer is shown without the ok image.
            assertAnswer("Presenza già registrata per la matricola 123456 alla lezione LEZ42", false, confirm(main, "LEZ42"));
            start(null);
            assertEquals(idUnico, prefs.getString("ID_unico", null));
        } finally {
            // Stopping in finally frees the port even when an assertion fails, so later tests in
            // this process can bind it again.
            server.stop();
        }
    }

    @Test
    public void confirmWithNoServerShowsTheUpdateError() throws Exception {
        // No server is listening, so the request fails, and the screen is expected to toast the
        // update_error string.
        confirm(start("123456"), "LEZ42");
        assertEquals(context.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedQrCodeFillsTheCodeField() throws Exception {
        ActivityMain main = start("123456");
        main.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // The scan is expected to request autofocus and no flash. The UseFlash default of true
        // makes a missing extra fail this check.
        assertTrue(request.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(request.intent.getBooleanExtra("UseFlash", true));

        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup().get();
        // The camera field is private, so it is read by reflection to reach Robolectric's shadow
        // camera.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        Camera.Size size = camera.getParameters().getPreviewSize();
        String payload = Base64.encodeToString("LEZ42-1700000000".getBytes(), Base64.NO_WRAP);
        // A square QR code as tall as the preview, drawn over the left part of the frame.
        BitMatrix qr = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 needs width × height luminance bytes plus half that many for chroma. For example, a
        // 640 × 480 preview would take 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and all other pixels 255, including the columns to the
                // right of the code, so the code sits on a white ground.
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivers the frame to the activity's onPreviewFrame, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(capture).getResultCode());

        // Hands the capture's result intent back to the main screen, as if the scan had just
        // returned.
        shadowOf(main).receiveResult(request.intent, CommonStatusCodes.SUCCESS, shadowOf(capture).getResultIntent());
        assertEquals("LEZ42", field(main, R.id.form_codice).getText().toString());
        // A null result and a barcode holding "hello" are both expected to leave the code field as
        // it was.
        for (Intent result : new Intent[] {null, new Intent().putExtra("Barcode", new Barcode("hello"))}) {
            main.findViewById(R.id.qrcode).performClick();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, CommonStatusCodes.SUCCESS, result);
            assertEquals("LEZ42", field(main, R.id.form_codice).getText().toString());
        }
    }
}
