package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

/** Puts the Base64 photo into the page (window.__dyimg), then next starts the photo steps. */
public final class ActivityCallback implements ValueCallback {
    public final MainActivity activity;
    public final String encoded;
    public final PhotoSendCallback next;

    public ActivityCallback(MainActivity activity, String encoded, PhotoSendCallback next) {
        this.activity = activity;
        this.encoded = encoded;
        this.next = next;
    }

    @Override
    public final void onReceiveValue(Object value) {
        activity.webView.evaluateJavascript("window.__dyimg=" + JSONObject.quote(encoded) + ";", next);
    }
}
