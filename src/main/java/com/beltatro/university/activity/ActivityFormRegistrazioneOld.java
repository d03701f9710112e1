/*
 * Fragment that shows the student-number form, prefilled from the app's SharedPreferences. On
 * confirm it makes the typed number the logged-in user in Common, keeps it through Store, and
 * swaps itself for FragmentRilevaLoggato in fragment_container. ActivityMain puts it there when
 * Store holds no user.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

/**
 * Registration form: the student number typed here becomes the logged-in user.
 */
public class ActivityFormRegistrazioneOld extends Fragment {
    private EditText form_matricola;

    public ActivityFormRegistrazioneOld() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_registrazione, container, false);

        // LoadDataTask saves the last student number used under "Matricola".
        SharedPreferences prefs;
        // Same preferences file that Store uses, named after the package and private. A missing
        // key leaves the field empty.
        prefs= getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        form_matricola = view.findViewById(R.id.form_matricola);
        form_matricola.setText(prefs.getString("Matricola", ""));

        Button button = view.findViewById(R.id.button_conferma);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is typed, including an empty field, becomes the student number as it
                // stands.
                UtenteLoggato utente = new UtenteLoggato(form_matricola.getText().toString());
                Common.utenteLoggato = utente;
                // Common is set before the swap below, so it already holds the user when
                // FragmentRilevaLoggato is created. Store writes with apply, so the disk write
                // finishes later.
                Store.storeUtente(utente, getActivity());

                // replace removes this form from the container, and no back-stack entry is added,
                // so Back does not bring it back.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new FragmentRilevaLoggato()).commit();
            }
        });

        return view;
    }
}
