/*
 * Draws a pill-shaped switch inside a FrameLayout, with a rounded track under a white circular
 * thumb, and attaches its own mode-0 MainClickListener so each tap flips it and then applies the
 * bound TaskState. setChecked only recolours the track and animates the thumb and never calls the
 * listener, so code can reset the switch without re-running the setting logic.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.caltevel.dytest.MainActivity;

/**
 * 自定义开关控件。
 */
public final class ToggleSwitch extends FrameLayout {
    public final MainActivity activity;
    /**
     * MainClickListener reads this to work out the next state.
     */
    public boolean checked;
    public final GradientDrawable trackDrawable;
    public final View thumb;
    /**
     * Set after construction; while it is null, taps only change the look.
     */
    public TaskState config;

    public ToggleSwitch(MainActivity activity, boolean checked) {
        super(activity);
        this.activity = activity;
        setClickable(true);
        setLayoutParams(new LinearLayout.LayoutParams(
                activity.dp(46), activity.dp(28)));
        trackDrawable = new GradientDrawable();
        trackDrawable.setCornerRadius(activity.dp(14));
        trackDrawable.setColor(checked ? -119723 : -1776407);
        View track = new View(activity);
        track.setBackground(trackDrawable);
        addView(track, new LayoutParams(-1, -1));
        thumb = new View(activity);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(-1);
        thumb.setBackground(circle);
        thumb.setElevation(activity.dp(2));
        LayoutParams thumbLp = new LayoutParams(activity.dp(22), activity.dp(22));
        thumbLp.leftMargin = activity.dp(3);
        thumbLp.topMargin = activity.dp(3);
        addView(thumb, thumbLp);
        this.checked = checked;
        // The 18 dp offset equals the 46 dp width minus the 22 dp thumb minus two 3 dp margins, so
        // the thumb sits 3 dp from either end. The starting position is applied without animation.
        thumb.setTranslationX(checked ? activity.dp(18) : 0);
        setOnClickListener(new MainClickListener(this, activity));
    }

    public void setChecked(boolean checked) {
        // Calls with the current state return early, so no animation is restarted.
        if (this.checked == checked) return;
        this.checked = checked;
        trackDrawable.setColor(checked ? -119723 : -1776407);
        thumb.animate().translationX(checked ? activity.dp(18) : 0).setDuration(150).start();
    }
}
