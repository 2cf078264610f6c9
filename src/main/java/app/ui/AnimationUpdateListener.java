/*
 * Forwards each frame of a ValueAnimator to one of two views, chosen by mode: mode 0 scrolls a
 * SwipePager horizontally to the animated value, and any other mode sets a PullRefreshView's pull
 * offset.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final FrameLayout target;
    public final int mode;

    public AnimationUpdateListener(FrameLayout target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int mode = this.mode;
        FrameLayout target = this.target;
        // The animator must produce Integer values for mode 0 and Float values otherwise, and
        // target must be the matching view class; a mismatch makes the cast throw
        // ClassCastException on the first frame.
        switch (mode) {
            case 0: {

                ((SwipePager) target).scrollTo(((Integer) animation.getAnimatedValue()).intValue(), 0);
                break;
            }
            default: {

                ((PullRefreshView) target).setPullOffset(
                        ((Float) animation.getAnimatedValue()).floatValue());
                break;
            }
        }
    }
}
