package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.caltevel.dytest.MainActivity;

/**
 * A grey track circle with a red arc over it. progress is a fraction: 1 is full, values above 1
 * are capped, and 0 or less draws only the track. With a total set, the arc and the centre text
 * show done out of total instead.
 */
public final class ProgressRingView extends View {
    public float progress;
    public int done;
    public int total;
    public final MainActivity activity;

    public ProgressRingView(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        // The 1.5dp inset keeps half of the 2.2dp stroke inside the view.
        float radius = Math.min(width, height) / 2f - MainActivity.dp(activity, 1.5f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(MainActivity.dp(activity, 2.2f));
        paint.setColor(0xFFE9E9EF);

        canvas.drawCircle(cx, cy, radius, paint);

        float shown = total > 0 ? (float) done / total : progress;
        if (total > 0) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFF161823);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(radius * 0.42f);
            canvas.drawText(done + "/" + total, cx, cy + radius * 0.15f, textPaint);
        }
        if (shown > 0f) {
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(MainActivity.dp(activity, 2.2f));
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setColor(0xFFFE2C55);

            RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            // The arc starts at the top (-90 degrees) and sweeps clockwise. A progress of 0.25
            // sweeps 90 degrees.
            canvas.drawArc(rect, -90f, 360f * Math.min(1f, shown), false, ringPaint);
        }
    }
}
