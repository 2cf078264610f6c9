package app.ui;

import com.caltevel.dytest.MainActivity;

/** The photo send once the chat is open (issue #7). */
public final class JsRunnable implements Runnable {
    public final MainActivity activity;
    public final String src;
    public final Runnable runnable;

    public JsRunnable(MainActivity activity, String src, Runnable runnable) {
        this.activity = activity;
        this.src = src;
        this.runnable = runnable;
    }

    @Override
    public final void run() { throw new UnsupportedOperationException("issue #7"); }
}
