/*
 * Runs one scan round of MainActivity's session collection after a delay, calling collectSessions
 * with true for mode 0 (after a failed parse) and false for any other mode (the next page).
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

public final class MainActivityDelayedTask implements Runnable {
    public final int mode;
    public final MainActivityCallback owner;

    public MainActivityDelayedTask(MainActivityCallback owner, int mode) {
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
                MainActivity.collectSessions(owner.activity, false);
                break;
            }
        }
    }
}
