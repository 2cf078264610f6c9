/*
 * Makes one JSON HTTP call and hands the outcome back on the activity's main handler through
 * DeferredCall. The "code", "message" and "data" fields of the response envelope become the three
 * results. Any exception, from URL building to JSON parsing, leaves the defaults: -1, a
 * network-error message and null data. So the result is posted whether or not the request
 * succeeded.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class HttpRequestTask implements Runnable {
    public final MainActivity activity;
    // Path appended to MainActivity.BASE_URL
    public final String url;
    /**
     * This is the HTTP verb given to setRequestMethod.
     */
    public final String method;
    /**
     * An empty token sends no Authorization header; a null token throws inside the try and
     * produces the default error result.
     */
    public final String token;
    /**
     * When this is null, no request body is written and output is never enabled.
     */
    public final JSONObject body;
    public final ResultCallback callback;

    public HttpRequestTask(MainActivity activity, String url, String method, String token, JSONObject body, ResultCallback callback) {
        this.activity = activity;
        this.url = url;
        this.method = method;
        this.token = token;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int resultCode = -1;
        String message = "网络异常，请检查网络后重试";
        JSONObject remoteResponse = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(MainActivity.BASE_URL + url)).openConnection();
            try {
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                if (token.length() > 0) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }

                JSONObject requestBody = body;
                if (requestBody != null) {
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(requestBody.toString().getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }

                int responseCode = conn.getResponseCode();
                // Statuses of 400 and above are read from the error stream, so the server's JSON
                // error envelope still reaches the callback.
                String rawResponse = MainActivity.readStream(activity, responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
                JSONObject jsonResponse = new JSONObject(rawResponse);
                resultCode = jsonResponse.optInt("code", -1);
                // Once the body parses, a missing message becomes the empty string rather than the
                // network-error text.
                message = jsonResponse.optString("message", "");
                remoteResponse = jsonResponse.optJSONObject("data");
            } catch (Exception ignored) {
            } finally {
                conn.disconnect();
            }
        } catch (Exception ignored) {
        }

        // DeferredCall receives this task and the three results on the main thread, so the
        // callback never runs on the worker thread.
        activity.mainHandler.post(new DeferredCall(this,
                resultCode, message, remoteResponse));
    }
}
