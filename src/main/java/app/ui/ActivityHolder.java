package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltevel.dytest.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Mode 0 downloads the login QR image at key; mode 1 fetches the chat history of key. */
public final class ActivityHolder implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final int mode;

    public ActivityHolder(MainActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            downloadQr();
            return;
        }
        // The chat-history fetch: opens the conversation named key in the page, and
        // ScriptResultHandler 6 reads its history (DelayedAction 11) or shows the notice.
        String script = activity.openChatScript.replace("__NAME__", JSONObject.quote(key));
        activity.webView.evaluateJavascript(script, new ScriptResultHandler(this, 6));
    }

    /** On this thread: the QR image, shown on the main thread; a failed download reloads the login. */
    private void downloadQr() {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception ignored) {
        }
        final Bitmap qr = bitmap;
        if (qr != null) {
            activity.mainHandler.post(() -> activity.setAvatar(qr));
        } else {
            activity.mainHandler.postDelayed(activity.reloadRunnable, 1500L);
        }
    }
}
