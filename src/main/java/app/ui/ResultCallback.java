package app.ui;

import org.json.JSONObject;

/**
 * Receives a response code, a message and the parsed JSON body.
 */
public interface ResultCallback {
    public void onResponse(final int responseCode, final String message, final JSONObject jsonObject);
}
