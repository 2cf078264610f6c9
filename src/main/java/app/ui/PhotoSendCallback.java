package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

/** Starts the photo steps once the photo is in the page (issue #7). */
public final class PhotoSendCallback implements ValueCallback {
    public final MainActivity activity;
    public final String message;

    public PhotoSendCallback(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onReceiveValue(Object value) { throw new UnsupportedOperationException("issue #7"); }
}
