package app.ui;

import android.animation.ValueAnimator;

public final class SpinnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpinnerView owner;

    public SpinnerUpdateListener(final SpinnerView spinnerView) {
        this.owner = spinnerView;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
        // Copies the animated 0–360 degree value into angle and requests a redraw.
        this.owner.angle = (float)valueAnimator.getAnimatedValue();
        this.owner.invalidate();
    }
}
