package com.beltatro.university.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatro.university.model.UtenteLoggato;

/**
 * Keeps the logged-in user in the app's SharedPreferences, so that the next start finds it.
 */
public class Store {
    private static final String UTENTE = "UtenteLoggato";

    /** Keeps the user; null forgets the one kept. */
    public static void storeUtente(UtenteLoggato utente, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (utente == null) {
            editor.remove(UTENTE);
        } else {
            editor.putString(UTENTE, utente.getMatricola());
        }
        editor.apply();
    }

    /** The user kept by storeUtente, or null when there is none. */
    public static UtenteLoggato getUtente(Context context) {
        String matricola = prefs(context).getString(UTENTE, null);
        return matricola == null ? null : new UtenteLoggato(matricola);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }
}
