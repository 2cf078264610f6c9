package app.ui;

import com.caltevel.dytest.MainActivity;

/**
 * Asks the account server for the membership status (LoginStatusCallback 1), then again every
 * 2 s while pollCount lasts. A click (RunnableClickListener) asks once more at any time.
 */
public final class StatusPoller implements Runnable {
    public final MainActivity activity;

    public StatusPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A pending run is dropped first, so a click never starts a second chain.
        activity.mainHandler.removeCallbacks(this);
        if (!activity.isSparkLoggedIn()) return;
        activity.request("GET", "/spark/membership/status", null, new LoginStatusCallback(activity, 1));
        if (activity.pollCount > 0) {
            activity.pollCount--;
            activity.mainHandler.postDelayed(this, 2000L);
        }
    }
}
