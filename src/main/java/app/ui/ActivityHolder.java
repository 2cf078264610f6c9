package app.ui;

import com.caltevel.dytest.MainActivity;

/** Mode 0 downloads the QR image at key (issue #3); mode 1 fetches the chat history of key (issue #7). */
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
    public final void run() { throw new UnsupportedOperationException(mode == 0 ? "issue #3" : "issue #7"); }
}
