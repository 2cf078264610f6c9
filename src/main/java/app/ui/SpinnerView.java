package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.caltevel.dytest.MainActivity;

/**
 * Spinning arc indicator. Its animator starts in the constructor and stops when the view leaves its
 * window.
 */
public final class SpinnerView extends View {
    public float angle;
    public final MainActivity activity;
    public final boolean spinning;
    public final ValueAnimator animator;

    public SpinnerView(final MainActivity activity, final Context context) {
        super(context);
        this.activity = activity;
        this.spinning = true;
        final ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 360.0f);
        ofFloat.setDuration(850L);
        // -1 is ValueAnimator.INFINITE. The view turns once every 850 ms at constant speed.
        ofFloat.setRepeatCount(-1);
        ofFloat.setInterpolator(new LinearInterpolator());
        ofFloat.addUpdateListener(new SpinnerUpdateListener(this));
        ofFloat.start();
        this.animator = ofFloat;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.animator.cancel();
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // spinning is always true here, so drawing always happens.
        if (!this.spinning) {
            return;
        }
        final float width = (float)this.getWidth();
        final float height = (float)this.getHeight();
        final float n = width / 2.0f;
        final float n2 = height / 2.0f;
        final MainActivity activity = this.activity;
        // The radius is inset 3 dp so the 2.6 dp stroke stays inside. For example, a 48x40 px view
        // at density 1 gives radius 17.
        final float n3 = Math.min(width, height) / 2.0f - MainActivity.dp(activity, 3.0f);
        final Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(MainActivity.dp(activity, 2.6f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-1447442);
        canvas.drawCircle(n, n2, n3, paint);
        paint.setColor(-119723);
        // Draws a 96 degree arc starting at angle over the full track circle.
        canvas.drawArc(new RectF(n - n3, n2 - n3, n + n3, n2 + n3), this.angle, 96.0f, false, paint);
    }
}
