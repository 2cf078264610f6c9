/*
 * Removes the given view from the activity's contentLayout when run. Every switchOn value,
 * including the default branch, does the same removal, so the value does not change the outcome.
 * If the view is no longer a child of contentLayout, removeView leaves the layout unchanged.
 */
package app.ui;

import android.view.View;

import com.caltevel.dytest.MainActivity;

public final class ViewRemover implements Runnable {
    public final int switchOn;
    public final MainActivity activity;
    /**
     * The view to take out of contentLayout; it stays referenced until the runnable is run or
     * dropped.
     */
    public final View unreadView;

    public ViewRemover(MainActivity activity, View view, int switchOn) {
        this.switchOn = switchOn;
        this.activity = activity;
        this.unreadView = view;
    }

    @Override
    public final void run() {
        switch (this.switchOn) {
            case 0:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            case 1:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            case 2:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            case 3:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            case 4:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            case 5:
                this.activity.contentLayout.removeView(this.unreadView);
                break;
            default:
                this.activity.contentLayout.removeView(this.unreadView);
        }
    }
}
