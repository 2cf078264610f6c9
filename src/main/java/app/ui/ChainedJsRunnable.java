package app.ui;

/** Re-checks the picked photo with the next step (issue #7). */
public final class ChainedJsRunnable implements Runnable {
    public final JsResultCallback callback;
    public final int mode;

    public ChainedJsRunnable(JsResultCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() { throw new UnsupportedOperationException("issue #7"); }
}
