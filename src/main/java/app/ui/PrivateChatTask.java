/*
 * Delayed step after a conversation count on MainActivity: mode 0 starts session collection with
 * collectSessions(activity, true), and any other mode queries the count of conversation items
 * again.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

public final class PrivateChatTask implements Runnable {
    public final int mode;
    public final MainActivityCallback owner;

    public PrivateChatTask(MainActivityCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MainActivityCallback owner = this.owner;
        switch (mode) {
            case 0: {
                MainActivity.collectSessions(owner.activity, true);
                break;
            }
            default: {

                MainActivity activity = owner.activity;

                // The new MainActivityCallback in mode 0 closes the polling loop; unlike the
                // AutoRunService version there is no finished check, so it ends only through the
                // count logic.
                activity.webView.evaluateJavascript("document.querySelectorAll('[data-e2e=\"conversation-item\"]').length",
                        new MainActivityCallback(activity, 0));
                break;
            }
        }
    }
}
