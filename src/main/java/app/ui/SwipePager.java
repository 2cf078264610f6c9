package app.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/** Horizontal paging of a row of pages (issue #8). */
public final class SwipePager extends FrameLayout {
    public final MainActivity activity;
    public int pageWidth;
    public int pageGap;
    public int pageCount;
    public ResultCallback pageListener;

    public SwipePager(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }
}
