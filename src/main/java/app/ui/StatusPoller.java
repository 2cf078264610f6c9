package app.ui;

import com.caltevel.dytest.MainActivity;

/** Asks the account server for the membership status while pollCount lasts (issue #6). */
public final class StatusPoller implements Runnable {
    public final MainActivity activity;

    public StatusPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() { throw new UnsupportedOperationException("issue #6"); }
}
