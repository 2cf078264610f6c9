/*
 * Static helpers that build plain LinearLayouts and TextViews for MainActivity and append an int
 * to a string. None of them set layout params, so callers supply those when adding the view.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

/** View factory helper. */
public abstract class ViewFactory {
    public static LinearLayout createLayout(MainActivity activity, int orientation, int gravity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return layout;
    }

    /**
     * Despite the name, the orientation is whatever the caller passes.
     */
    public static LinearLayout createVerticalLayout(MainActivity activity, int orientation) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        return layout;
    }

    /**
     * textSize goes to setTextSize(float), so it is read in sp.
     */
    public static TextView createTextView(MainActivity activity, String text, float textSize, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(color);
        return view;
    }

    /**
     * For example, appendInt("x", 5) returns "x5".
     */
    public static String appendInt(String value, int num) {
        StringBuilder builder = new StringBuilder(value);
        builder.append(num);
        return builder.toString();
    }

}
