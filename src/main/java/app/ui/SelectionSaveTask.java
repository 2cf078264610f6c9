package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Saves the checked entries of items as the "targets" set, then updates the count label in child 1
 * of container and tells the activity the targets changed.
 */
public final class SelectionSaveTask implements Runnable {
    public final MainActivity activity;
    public final ArrayList items;
    public final boolean[] checked;
    public final LinearLayout container;

    public SelectionSaveTask(MainActivity mainActivity, ArrayList arrayList, boolean[] checkedItems, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.items = arrayList;
        this.checked = checkedItems;
        this.container = linearLayout;
    }

    @Override
    public final void run() {
        HashSet sel = new HashSet();
        // checked needs at least items.size() entries. Duplicate names collapse into one set
        // entry, so the label can show fewer than were checked.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.checked[i]) {
                sel.add((String)this.items.get(i));
            }
        }
        this.activity.prefs.edit().putStringSet("targets", sel).apply();
        ((TextView)this.container.getChildAt(1)).setText("已选 " + sel.size() + " 个");
        MainActivity.onTargetsChanged(this.activity);
        this.activity.updateStatus();
    }
}
