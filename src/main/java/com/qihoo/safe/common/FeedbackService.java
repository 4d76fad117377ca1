package com.qihoo.safe.common;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qihoo.safe.common.exception.NetworkErrorException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a user's feedback report to the feedback server. The server's address is the setting
 * "feedback_url" in the app's default preferences.
 */
public class FeedbackService {
    public static final String PREF_FEEDBACK_URL = "feedback_url";
    private static final String DEFAULT_FEEDBACK_URL = "http://localhost:8765/feedback";
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    private static final FeedbackService sInstance = new FeedbackService();

    public static FeedbackService getInstance() {
        return sInstance;
    }

    /**
     * Posts the report as JSON. Returns true when the server accepted it, false when it refused it
     * for another reason; throws when the server could not be reached or said it came too soon.
     */
    public boolean submitFeedback(Context context, String message, String email, String deviceInfoJson)
            throws NetworkErrorException {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_FEEDBACK_URL, DEFAULT_FEEDBACK_URL);
        JsonObject report = new JsonObject();
        report.addProperty("message", message);
        report.addProperty("email", email);
        report.add("deviceInfo", JsonParser.parseString(deviceInfoJson));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code == HTTP_TOO_MANY_REQUESTS) {
                throw new NetworkErrorException(NetworkErrorException.ErrorCode.TOO_FREQUENTLY, "feedback sent too soon", null);
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            throw new NetworkErrorException(NetworkErrorException.ErrorCode.NETWORK_UNAVAILABLE, "feedback server not reached", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
