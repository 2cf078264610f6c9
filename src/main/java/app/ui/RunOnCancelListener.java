/*
 * Runs the given action when a dialog is cancelled, and does nothing if the action is null.
 */
package app.ui;

import android.content.DialogInterface;

public final class RunOnCancelListener implements DialogInterface.OnCancelListener {
    public final Runnable action;
    public RunOnCancelListener(Runnable action) { this.action = action; }
    @Override public final void onCancel(DialogInterface dialog) {
        if (action != null) action.run();
    }
}
