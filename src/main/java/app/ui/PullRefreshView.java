package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/** Pull-to-refresh around the conversation list (issue #3). */
public final class PullRefreshView extends FrameLayout {
    public final MainActivity activity;
    public boolean refreshing;

    public PullRefreshView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    public void setPullOffset(float offset) { throw new UnsupportedOperationException("issue #3"); }

    public void animatePullBack(float to) { throw new UnsupportedOperationException("issue #3"); }
}
