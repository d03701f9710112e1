/*
 * Attendance form for a logged-in user: it shows the user's ID, takes a code typed in or read from
 * a QR scan, and takes a seat number when the con_posto resource is true. Confirm validates the
 * seat with checkPosto, shows a progress dialog, copies the form into fields and runs
 * LoadDataTask. That task sends the values with the stored location and a per-install ID through
 * ThreadFeedbackRegistration. dataLoaded then shows the message from Common.feedback. Checks on
 * the app name change labels, seat length rules and alert text. A hidden logout button clears the
 * session, cookies and preferences, then swaps in the registration form.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadFeedbackRegistration;
import com.beltatro.university.synchronization.getCurrentNetworkTime;

import java.util.UUID;

public class FragmentRilevaLoggato extends Fragment {
    private LoadDataTask task;
    private TextView form_matricola;
    private EditText form_codice;
    private EditText form_posto;
    private TextView text_posto;
    private TextView text_privacy;
    private Button button;
    private TextView button_logout;

    private ProgressDialog progressDialog;

    private String provider_gps;
    private String provider_network;

    private UtenteLoggato ul;
    private String matricola;
    private String codice;
    private String posto;
    private double latitudine;
    private double longitudine;

    private Switch aSwitch;
    /**
     * Read from a boolean resource. When true, the seat field is shown and must pass checkPosto
     * before confirming, scanning or focusing the code field.
     */
    private boolean con_posto;
    /**
     * Required seat-number length. 0 accepts any length, including empty; one app-name branch sets
     * it to 3.
     */
    private int char_posti;
    /**
     * UUID kept in preferences, so every registration from this install sends the same ID.
     */
    private String id_unico;

    private LinearLayout ll_posto;

    /**
     * Result callback for a network-time task: on success it writes the result into the code
     * field, on failure it shows the message in the custom dialog. Both paths dismiss
     * progressDialog, which must already exist.
     */
    private getCurrentNetworkTime.OnTaskCompleted listener = new getCurrentNetworkTime.OnTaskCompleted() {
        @Override
        public void onTaskCompleted(String result) {
            form_codice.setText(result);
            progressDialog.dismiss();
        }

        @Override
        public void onTaskFailure(String message) {
            progressDialog.dismiss();

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);

            TextView txt = dialog.findViewById(R.id.textView_name);
            txt.setText(message);

            RelativeLayout relativeLayout = dialog.findViewById(R.id.rel_layout);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    public FragmentRilevaLoggato() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_rileva, container, false);


        form_matricola = view.findViewById(R.id.form_matricola);
        form_codice = view.findViewById(R.id.form_codice);

        con_posto = getResources().getBoolean(R.bool.con_posto);
        char_posti =0;

        SharedPreferences prefs;
        prefs= getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        prefs.getString("LinkP1", "");
        // A random UUID is only the fallback when no ID is stored. Writing it back at once keeps
        // the same ID for later views of this fragment.
        id_unico = prefs.getString("ID_unico", UUID.randomUUID().toString());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ID_unico", id_unico);
        editor.apply();

        // Common.utenteLoggato must be set before this view is created; its ID fills the display
        // field.
        ul= Common.utenteLoggato;
        matricola=ul.getMatricola();
        posto="";
        form_matricola.setText(matricola);

        // For this app name the label asks for a different identifier, and the seat must be
        // exactly 3 characters.
        if (getActivity().getResources().getString(R.string.app_name).equals("OrariUniPD")) {
            TextView mat = view.findViewById(R.id.Matricola);
            mat.setText(getString(R.string.Insert_codice_fiscale));
            char_posti = 3;
        }


        form_posto = view.findViewById(R.id.form_posto);
        text_posto = view.findViewById(R.id.Posto);
        text_privacy = view.findViewById(R.id.privacy_message);

        // For this app name the privacy message is hidden whatever con_posto is.
        if (getActivity().getResources().getString(R.string.app_name).equals("UERClass")) {
            text_privacy.setVisibility(View.GONE);
        }

        if (con_posto){
            form_posto.setVisibility(View.VISIBLE);
            text_posto.setVisibility(View.VISIBLE);

            if (getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")){
                text_posto.setText("Inserisci il numero del posto a sedere");
            }
            // With seats enabled the privacy message is always hidden.
            text_privacy.setVisibility(View.GONE);
        }
        else {
            form_posto.setVisibility(View.GONE);
            text_posto.setVisibility(View.GONE);
        }


        if (con_posto){
            // When the code field gains focus while the seat is invalid, focus is dropped and the
            // alert shown, so the code can't be typed until the seat passes.
            form_codice.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange ( View view, boolean hasFocus ) {
                    /* When the field gains focus, check that a valid
                     * seat number has been entered first.
                     */
                    if (hasFocus) {
                        if ( con_posto && !checkPosto ( ) )
                        {
                            form_codice.clearFocus ( );
                            OpenAlertCompleta();
                        }
                    }
                }
            } );
        }


        button_logout = view.findViewById(R.id.button_logout);
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared session fields and the stored user before removing cookies and
                // preferences.
                Common.userId = null;
                Common.matricola = null;
                Common.utenteLoggato = null;

                Store.storeUtente(null, getActivity());
                Common.credenziali = null;

                // A short-lived WebView is created only to clear the WebView cache. Cookies are
                // then removed with the call for the running API level, the callback form from
                // Lollipop on.
                WebView web = new WebView(getActivity());
                web.clearCache(true);

                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {

                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                }

                SharedPreferences prefs;
                prefs= getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // Switches the stored mode to guest and removes the login keys; the badge ID is
                // blanked rather than removed.
                prefsEditor.putString("Modalita", "Ospite");

                prefsEditor.remove("Credenziali");
                prefsEditor.remove("UserId");
                prefsEditor.putString("MatricolaBadge", "");

                prefsEditor.apply();

                // Dismisses any progress dialog and tries to show the feedback dialog. Any
                // exception inside is swallowed, so logout carries on.
                dataLoaded();

                Fragment frag = new ActivityFormRegistrazioneOld();

                FragmentManager fm = getFragmentManager();
                // Pops the whole back stack before the replace, so Back can't return to this
                // logged-in screen.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                fragmentTransaction.replace(R.id.fragment_container, frag).commit();
                }
        });
        // The logout handler is wired up, but the button itself stays hidden.
        button_logout.setVisibility(View.GONE);


        button = view.findViewById(R.id.button_conferma);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( con_posto && !checkPosto ( ) )
                {
                    OpenAlertCompleta();
                }
                else {
                    startDialog();

                    // Values are read here on the UI thread and stored in fields because
                    // doInBackground uses the fields, not the views.
                    matricola = form_matricola.getText().toString();
                    codice = form_codice.getText().toString();
                    posto = form_posto.getText().toString();

                    task = new LoadDataTask();
                    task.execute((Void[]) null);
                }
            }
        });

        final ImageView QRCode_img = view.findViewById(R.id.qrcode);
        QRCode_img.setColorFilter(getActivity().getResources().getColor(R.color.main), PorterDuff.Mode.SRC_ATOP);
        QRCode_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickQRCode();
            }
        });

        return view;
    }


    /**
     * Runs the registration off the UI thread. The result is what registration.execute returns, or
     * false if it throws.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        private boolean working = false;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Context context=getActivity();
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
            prefsEditor.putString("Matricola", matricola);
            prefsEditor.apply();

            // Location comes from values already held in Common; no location fix is requested
            // here.
            latitudine= Common.latitudine;
            longitudine= Common.longitudine;


            // Common.feedback is cleared before the call, so the dialog afterwards can't show
            // feedback left from an earlier attempt.
            working=true;
            Common.feedback=null;
            ThreadFeedbackRegistration registration = new ThreadFeedbackRegistration(getActivity().getApplicationContext(),matricola,codice,latitudine, longitudine, id_unico, posto);

            try {
                return registration.execute();
            } catch (Exception e) {
                return false;
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            working = false;

            // onPostExecute already runs on the UI thread. A failure adds a toast, and dataLoaded
            // runs whatever the result.
            if (!result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            dataLoaded();
        }

        protected boolean isWorking() {
            return working;
        }

    }

    private void startDialog(){
        // ProgressDialog.show already displays the dialog. Making it non-cancelable keeps it up
        // until dataLoaded or the listener dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dismisses the progress dialog, then builds the custom dialog from the message in
     * Common.feedback and uses the ok image only when the result is "ok". If feedback is null or
     * lacks a key, the exception is caught and no dialog appears.
     */
    private void dataLoaded(){
        try{
            if (progressDialog!=null){
                progressDialog.dismiss();
            }

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Rimuovo il titolo
            dialog.setContentView(R.layout.custom_dialog);

            TextView txt = dialog.findViewById(R.id.textView_name);
            txt.setText(Common.feedback.get("message").toString());

            ImageView image= dialog.findViewById(R.id.imageView1);
            if (Common.feedback.get("result").toString().equals("ok")) {
                image.setImageResource(R.drawable.ok);
            }

            RelativeLayout relativeLayout=dialog.findViewById(R.id.rel_layout);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                }
            });

            dialog.show();
        }catch(Exception e){}
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Controllo se provengo dalla mia fragment
        if (requestCode == 98) {
            // Success
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanner returns a Barcode parcelable under this key, and its
                    // displayValue holds the raw scanned text. A SUCCESS result is the only case
                    // handled.
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    Log.d(VolleyLog.TAG, "Barcode read: " + barcode.displayValue);
                    // The QR payload is Base64. Only the text before the first "-" becomes the
                    // code, so a decoded "ABC-123" sets "ABC". A code that isn't
                    // Base64 leaves the field as it is.
                    try {
                        byte[] bytes = Base64.decode(barcode.displayValue, Base64.DEFAULT);
                        String decoded = new String(bytes);
                        form_codice.setText(decoded.split("-")[0]);
                    } catch (IllegalArgumentException e) {
                        Log.d(VolleyLog.TAG, "Barcode is not Base64: " + barcode.displayValue);
                    }
                }
                else
                {
                    Log.d(VolleyLog.TAG, "No barcode captured, intent data is null");
                }
            }
        }
        else {
            // Any request code other than 98 goes to the default handling; code 98 with a
            // non-success result is ignored.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * The seat is checked before scanning so a scanned code is never filled in next to an invalid
     * seat. Request code 98 is matched in onActivityResult.
     */
    public void onClickQRCode(){

        if ( con_posto && !checkPosto ( ) )
        {
            OpenAlertCompleta();
        }
        else {

            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            startActivityForResult(intent, 98);
        }
    }

    /**
     * For one app name the seat must have 1 to 5 characters. Otherwise its length must equal
     * char_posti, or anything passes when char_posti is 0. With char_posti 3, "12" fails and "123"
     * passes.
     */
    public boolean checkPosto(){
        String posto = form_posto.getText().toString();

        if (getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")) {
            if(posto.length() !=0 && posto.length() <= 5){
                return true;
            }else {
                return false;
            }
        }else {
            if(posto.length() ==char_posti || char_posti == 0){
                return true;
            }else {
                return false;
            }
        }
    }

    /**
     * Shared by the focus check, confirm and scan paths. One app name gets the general wording
     * instead of the default seat-required message.
     */
    public void OpenAlertCompleta(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getString(R.string.numero_posto_required);

        if (getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")) {
            message = getString(R.string.numero_posto_required_general);
        }

        builder.setMessage(message).setTitle("Attenzione");
        AlertDialog dialog = builder.create();

        dialog.show();
    }

}
