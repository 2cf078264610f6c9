/*
 * Turns a downward drag into a pull on the list. onInterceptTouchEvent records where each gesture
 * goes down and takes over later moves once checkPull sees a pull. onTouchEvent then follows the
 * finger through setPullOffset. The offset field, the last child's translation and the ring's
 * progress move together. While refreshing is set, no new pull starts and the ring keeps its
 * value.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.caltevel.dytest.MainActivity;

/**
 * Pull-to-refresh around the conversation list, its last child. A downward drag while the list is
 * at its top moves the list by half the finger's way and fills the progress ring; let go past
 * 72 dp, it re-reads the list and DelayedAction 19 ends the pull; short of that it springs back.
 */
public final class PullRefreshView extends FrameLayout {
    public final MainActivity activity;
    public boolean refreshing;
    public float offset;
    /**
     * Set on every ACTION_DOWN in both handlers, because a child may take the down and only later
     * moves reach onTouchEvent.
     */
    private float startY;
    private boolean pulling;

    public PullRefreshView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    /**
     * Latches: once the finger is further down than the touch slop and the list cannot scroll
     * further up, pulling stays true until a release or a new down clears it.
     */
    private boolean checkPull(MotionEvent event) {
        if (!pulling && !refreshing && event.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && !getChildAt(getChildCount() - 1).canScrollVertically(-1)) {
            pulling = true;
        }
        return pulling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            pulling = false;
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && checkPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Half the drag and never negative: a 200 px drag gives an offset of 100 px.
                if (checkPull(event)) setPullOffset(Math.max(0f, (event.getY() - startY) / 2f));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) return true;
                pulling = false;
                float threshold = activity.dp(72);
                if (offset >= threshold) {
                    // Set before the animation starts, so setPullOffset stops driving the ring
                    // while the list is held at three quarters of the threshold.
                    refreshing = true;
                    animatePullBack(threshold * 0.75f);
                    activity.refreshChats();
                    activity.mainHandler.postDelayed(new DelayedAction(this, 19), 1200L);
                } else {
                    animatePullBack(0f);
                }
                return true;
            default:
                return true;
        }
    }

    public void setPullOffset(float offset) {
        this.offset = offset;
        getChildAt(getChildCount() - 1).setTranslationY(offset);
        // Progress reaches 1 at the 72 dp threshold; setPullProgress caps the ring's alpha at 1.
        if (!refreshing) MainActivity.setPullProgress(activity, offset / activity.dp(72));
    }

    public void animatePullBack(float to) {
        // Starts from the current offset, so the list springs back from wherever the finger let
        // go.
        ValueAnimator animator = ValueAnimator.ofFloat(offset, to);
        animator.setDuration(200L);
        animator.addUpdateListener(new AnimationUpdateListener(this, 1));
        animator.start();
    }
}
