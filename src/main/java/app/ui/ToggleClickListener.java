/*
 * Flips one entry of a boolean array on each click and shows the new state in the UI. When
 * checked, the label is visible; when unchecked, it is invisible but keeps its space. The
 * container gets a new rounded background whose colour follows the state.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The array is held by reference, so whoever created it sees each flip.
     */
    public final boolean[] checked;
    public final int index;
    public final TextView label;
    public final LinearLayout container;

    public ToggleClickListener(MainActivity activity, boolean[] checked, int index, TextView label, LinearLayout container) {
        this.activity = activity;
        this.checked = checked;
        this.index = index;
        this.label = label;
        this.container = container;
    }

    @Override
    public final void onClick(View view) {
        // XOR with true inverts the stored value in place, so repeated clicks alternate between
        // checked and unchecked.
        checked[index] ^= true;
        // 0 and 4 are View.VISIBLE and View.INVISIBLE.
        int labelVis = checked[index] ? 0 : 4;
        label.setVisibility(labelVis);
        int color = checked[index] ? -1378321 : -657928;
        GradientDrawable checkedBox = activity.roundedBackground(color, 12, 0);
        container.setBackground(checkedBox);
    }
}
