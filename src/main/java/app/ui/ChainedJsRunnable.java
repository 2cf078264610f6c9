package app.ui;

import com.caltevel.dytest.MainActivity;

/**
 * Checks again whether the picked photo shows in the page (sessionLoadScript), one step further
 * than callback. Mode 0 follows a fresh pick, mode 1 a plain wait; both check the same way.
 */
public final class ChainedJsRunnable implements Runnable {
    public final JsResultCallback callback;
    public final int mode;

    public ChainedJsRunnable(JsResultCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity main = (MainActivity) callback.activity;
        // The pick's own answer is what the failure toast names if the photo never shows up.
        main.lastPhotoError = main.lastResult;
        main.webView.evaluateJavascript(main.sessionLoadScript,
                new JsResultCallback(callback.step + 1, main, (Runnable) callback.callback, callback.tag));
    }
}
