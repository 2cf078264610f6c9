package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

/** Parses the chat history that sessionScript returns (issue #7). */
public final class SessionScriptCallback implements ValueCallback {
    public final MainActivity activity;
    public final String key;
    public final int mode;

    public SessionScriptCallback(MainActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void onReceiveValue(Object value) { throw new UnsupportedOperationException("issue #7"); }
}
