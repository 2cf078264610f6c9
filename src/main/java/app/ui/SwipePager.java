package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/**
 * Horizontal paging of a row of pages. The row may be wider than the pager; a sideways drag
 * scrolls it, and on release it snaps to a page (AnimationUpdateListener mode 0) and tells
 * pageListener the page number as the result code.
 */
public final class SwipePager extends FrameLayout {
    public final MainActivity activity;
    public int pageWidth;
    public int pageGap;
    public int pageCount;
    public ResultCallback pageListener;
    public int page;
    private float downX;
    private float downY;
    private int downScroll;
    private boolean dragging;

    public SwipePager(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    /** The row is measured at its full width, not clipped to the pager's. */
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        super.measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), widthUsed, heightSpec, heightUsed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downScroll = getScrollX();
                dragging = false;
                // Keeps the page's own swipe and the scroll view off until the drag's direction
                // is known.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = event.getY() - downY;
                    if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                        // A vertical drag belongs to the scroll view around the pager.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    }
                    dragging = Math.abs(dx) > slop;
                }
                if (dragging) {
                    int max = (pageCount - 1) * (pageWidth + pageGap);
                    scrollTo(Math.max(0, Math.min(max, (int) (downScroll - dx))), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A drag of a fifth of a page turns it; a shorter one springs back.
                    int target = page;
                    if (dx < -pageWidth / 5f) target++;
                    else if (dx > pageWidth / 5f) target--;
                    showPage(target);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Scrolls to the page (clamped to the row) and tells pageListener. */
    public void showPage(int target) {
        page = Math.max(0, Math.min(pageCount - 1, target));
        ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), page * (pageWidth + pageGap));
        animator.addUpdateListener(new AnimationUpdateListener(this, 0));
        animator.setDuration(220);
        animator.start();
        if (pageListener != null) {
            pageListener.onResponse(page, null, null);
        }
    }
}
