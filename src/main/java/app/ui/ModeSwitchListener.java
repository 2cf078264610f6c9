package app.ui;

import android.view.View;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

public final class ModeSwitchListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String mode;
    public final TextView[] tabs;

    public ModeSwitchListener(MainActivity activity, String mode, TextView[] tabs) {
        this.activity = activity;
        this.mode = mode;
        this.tabs = tabs;
    }

    @Override
    public final void onClick(View v) {
        MainActivity mainActivity = this.activity;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The mode is stored before any tab changes.
        mainActivity.prefs.edit().putString("mode", this.mode).apply();
        for(int i = 0; i < this.tabs.length; i++){
            TextView tab = this.tabs[i];
            if (tab != null) {
                // Only the tab of the chosen mode is shown; tabs are in the order of modes. Null
                // entries are skipped.
                tab.setVisibility(MainActivity.modes[i].equals(this.mode) ? View.VISIBLE : View.GONE);
            }
        }
        mainActivity.refreshUi();
    }
}
