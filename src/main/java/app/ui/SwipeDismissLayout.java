package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/** A page that a rightward drag dismisses (issue #5). */
public final class SwipeDismissLayout extends FrameLayout {
    public final MainActivity activity;
    public Runnable onDismiss;

    public SwipeDismissLayout(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }
}
