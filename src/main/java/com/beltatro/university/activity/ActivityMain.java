/*
 * Chooses the first fragment of the main screen. When Store holds a user, that user goes into
 * Common and the attendance fragment fills fragment_container; otherwise the registration form
 * does.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

/**
 * The main screen: the attendance form for the stored user, otherwise the registration form.
 */
public class ActivityMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On re-creation the fragment manager restores the fragment it held, so replacing it here
        // would throw that state away and start over.
        if (savedInstanceState != null) {
            return;
        }
        UtenteLoggato utente = Store.getUtente(this);
        Fragment frag;
        if (utente != null) {
            Common.utenteLoggato = utente;
            frag = new FragmentRilevaLoggato();
        } else {
            frag = new ActivityFormRegistrazioneOld();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).commit();
    }
}
