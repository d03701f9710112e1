package com.beltatro.university;

import com.beltatro.university.model.UtenteLoggato;

import org.json.JSONObject;

/**
 * Values that the screens share while the app runs.
 */
public class Common {
    public static UtenteLoggato utenteLoggato;
    public static String userId;
    public static String matricola;
    public static String credenziali;
    // The attendance server's last answer, with "result" and "message".
    public static JSONObject feedback;
    public static double latitudine;
    public static double longitudine;
}
