package app.ui;

import android.view.View;

import com.caltevel.dytest.MainActivity;

public final class SelectIndexListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public SelectIndexListener(MainActivity mainActivity, int index) {
        this.activity = mainActivity;
        this.index = index;
    }

    /**
     * Stores which entry was tapped, then redraws so the page reflects the new selectedIndex.
     */
    @Override
    public final void onClick(final View view) {
        this.activity.selectedIndex = this.index;
        this.activity.refreshPage();
    }
}
