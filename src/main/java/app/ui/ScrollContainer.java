package app.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Wraps one layout. Fill viewport stretches short content to the full height.
 */
public final class ScrollContainer extends ScrollView {
    public ScrollContainer(final Context context, final LinearLayout linearLayout) {
        super(context);
        this.setFillViewport(true);
        this.addView(linearLayout);
    }
}
