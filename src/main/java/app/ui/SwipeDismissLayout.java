package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/**
 * A page that follows a rightward drag. Let go past a quarter of the screen width, it slides out
 * and runs onDismiss; short of that, or with no onDismiss, it springs back.
 */
public final class SwipeDismissLayout extends FrameLayout {
    public final MainActivity activity;
    public Runnable onDismiss;
    /** Where the gesture went down, in screen coordinates (the page itself moves). */
    public float downX;
    public float downY;
    public boolean dragging;

    public SwipeDismissLayout(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // A clearly horizontal move to the right takes the gesture from the scrolling
                // content; vertical moves stay with it.
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(dy) * 2) dragging = true;
                break;
            }
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                setTranslationX(Math.max(0, event.getRawX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                int width = activity.getResources().getDisplayMetrics().widthPixels;
                if (onDismiss != null && getTranslationX() > width / 4f) {
                    animate().translationX(width).setDuration(160).withEndAction(onDismiss).start();
                } else {
                    animate().translationX(0).setDuration(160).start();
                }
                return true;
            }
            default:
                return true;
        }
    }
}
