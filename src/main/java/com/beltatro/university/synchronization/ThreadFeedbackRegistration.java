/*
 * Builds a URL-encoded form from the attendance fields once, in the constructor. execute POSTs it
 * to the URL in the url_rileva_presenza string resource and, on HTTP 200, parses the whole body as
 * one JSON object into Common.feedback. Any other status returns false and leaves Common.feedback
 * as it was. Network failures and bodies that are not JSON propagate as IOException and
 * JSONException.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.net.Uri;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one attendance to the attendance server and keeps its JSON answer in Common.feedback.
 * execute blocks, so it must run off the main thread.
 */
public class ThreadFeedbackRegistration {
    private final Context context;
    private final String form;

    public ThreadFeedbackRegistration(Context context, String matricola, String codice, double latitudine,
                                      double longitudine, String id_unico, String posto) {
        this.context = context;
        // Uri.Builder percent-encodes each value, and getEncodedQuery returns only the key=value
        // pairs joined by '&', with no leading '?'. The doubles go through String.valueOf, so a
        // latitude of 45 is sent as 45.0.
        this.form = new Uri.Builder()
                .appendQueryParameter("matricola", matricola)
                .appendQueryParameter("codice", codice)
                .appendQueryParameter("latitudine", String.valueOf(latitudine))
                .appendQueryParameter("longitudine", String.valueOf(longitudine))
                .appendQueryParameter("id_unico", id_unico)
                .appendQueryParameter("posto", posto)
                .build().getEncodedQuery();
    }

    /** True when the server answered 200 with JSON, which is then in Common.feedback. */
    public Boolean execute() throws IOException, JSONException {
        URL url = new URL(context.getString(R.string.url_rileva_presenza));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput(true) lets getOutputStream send a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();

            // getResponseCode sends the request if needed and reads the status. On an error status
            // getInputStream would throw, so the status is checked first.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at end of stream, so the body can be
            // of any length.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 all at once, so a multi-byte character split between
            // two chunks stays intact.
            Common.feedback = new JSONObject(answer.toString("UTF-8"));
            return true;
        } finally {
            // Runs on every exit, including the false return and any exception, so the connection
            // is released each time.
            connection.disconnect();
        }
    }
}
