/*
 * Runs the wrapped poller on each click, whatever the mode value is. The constructor accepts only
 * a StatusPoller and stores it as a plain Runnable.
 */
package app.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int mode;

    public RunnableClickListener(StatusPoller action, int mode) { this.action = action; this.mode = mode; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: action.run(); return;
            default: action.run(); return;
        }
    }
}
