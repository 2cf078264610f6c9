package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

/**
 * Starts the photo steps once the photo is in the page: photoPickScript hands it to the open
 * conversation, and ScriptResultHandler 7 reads the answer. message is the conversation's name.
 */
public final class PhotoSendCallback implements ValueCallback {
    public final MainActivity activity;
    public final String message;

    public PhotoSendCallback(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onReceiveValue(Object value) {
        activity.photoSent = false;
        activity.webView.evaluateJavascript(activity.photoPickScript,
                new ScriptResultHandler(new JsRunnable(activity, message, null), 7));
    }
}
