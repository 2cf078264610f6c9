/*
 * Runs one scan round of an AutoRunService page after a delay, calling resetPage with true for
 * mode 0 and false for any other mode; AutoRunCallback posts mode 0 after a parse failure and mode
 * 1 for the next page.
 */
package app.ui;

import com.caltevel.dytest.AutoRunService;

public final class AutoRunDelayedTask implements Runnable {
    public final int mode;
    public final AutoRunCallback owner;

    public AutoRunDelayedTask(AutoRunCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        AutoRunCallback owner = this.owner;
        switch (mode) {
            case 0: {
                AutoRunService.resetPage(owner.service, true);
                break;
            }
            default: {
                AutoRunService.resetPage(owner.service, false);
                break;
            }
        }
    }
}
