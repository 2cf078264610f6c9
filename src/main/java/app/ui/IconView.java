/*
 * Draws one of several stroke-style line icons in a dark color, chosen by iconType and scaled to
 * the view's size. Each icon is drawn from the centre point and a radius derived from the smaller
 * side, so icons stay centred in non-square views. Sizes for strokes, dots and arrow heads come
 * from MainActivity.dp, so those keep their size as the view grows.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.caltevel.dytest.MainActivity;

public final class IconView extends View {
    public final int iconType;
    public final MainActivity activity;

    public IconView(MainActivity activity, Context context, int iconType) {
        super(context);
        this.activity = activity;
        this.iconType = iconType;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        float cy = height / 2f;
        // Radius is half the smaller side inset by dp(3.2), so the stroke and arrow heads stay
        // inside the view bounds.
        float radius = Math.min(width, height) / 2f - MainActivity.dp(activity, 3.2f);
        // A new Paint is built on each draw; stroke width, round caps and joins apply to all icons
        // unless a case switches to FILL.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(MainActivity.dp(activity, 1.6f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF161823);
        switch (iconType) {
            case 0: {
                float halfWidth = radius * 1.45f / 2f;
                float lineHeight = radius * 0.58f;
                canvas.drawLine(cx - halfWidth, cy - lineHeight, cx + halfWidth, cy - lineHeight, paint);
                canvas.drawLine(cx - halfWidth, cy, cx + halfWidth, cy, paint);
                canvas.drawLine(cx - halfWidth, cy + lineHeight, cx + halfWidth, cy + lineHeight, paint);
                break;
            }
            case 1: {
                RectF rect = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
                // Angles run clockwise from the 3 o'clock direction, so the arc starts at 55
                // degrees (lower right) and sweeps 285 degrees, leaving a 75 degree gap.
                canvas.drawArc(rect, 55f, 285f, false, paint);
                // The filled triangle is placed at the arc's start point on the circle, computed
                // from the same 55 degree angle.
                float arrowX = cx + (float) Math.cos(Math.toRadians(55)) * radius;
                float arrowY = cy + (float) Math.sin(Math.toRadians(55)) * radius;
                Path path = new Path();
                path.moveTo(arrowX - MainActivity.dp(activity, 3.4f), arrowY - MainActivity.dp(activity, 2.8f));
                path.lineTo(arrowX + MainActivity.dp(activity, 3.2f), arrowY - MainActivity.dp(activity, 0.6f));
                path.lineTo(arrowX - MainActivity.dp(activity, 1.2f), arrowY + MainActivity.dp(activity, 3.4f));
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
                break;
            }
            // The default case covers iconType 2 and any value not listed, whatever its position
            // in the switch. It draws the upper 160 degrees of an oval shifted down, a line from a
            // pivot below the centre toward the upper right, and a filled dot on the pivot.
            default: {
                RectF rect = new RectF(cx - radius, cy - radius * 0.55f, cx + radius, cy + radius * 1.45f);
                canvas.drawArc(rect, 190f, 160f, false, paint);
                canvas.drawLine(cx, cy + radius * 0.3f, cx + radius * 0.58f, cy - radius * 0.28f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + radius * 0.3f, MainActivity.dp(activity, 1.7f), paint);
                break;
            }
            // Two lines meeting at a point above the centre, forming an upward chevron 1.24 radius
            // wide.
            case 3: {
                float horizontalOffset = radius * 0.62f;
                float topY = cy - radius * 0.45f;
                float bottomY = cy + radius * 0.25f;
                canvas.drawLine(cx - horizontalOffset, bottomY, cx, topY, paint);
                canvas.drawLine(cx, topY, cx + horizontalOffset, bottomY, paint);
                break;
            }
            // A rounded rectangle of full width and 1.64 radius height, with a filled dot near its
            // upper left and a zigzag line across its lower half, each point given as a fraction
            // of the radius.
            case 4: {
                float halfSize = radius * 0.82f;
                RectF rect = new RectF(cx - radius, cy - halfSize, cx + radius, cy + halfSize);
                canvas.drawRoundRect(rect, MainActivity.dp(activity, 2.6f), MainActivity.dp(activity, 2.6f), paint);
                Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                eyePaint.setStyle(Paint.Style.FILL);
                eyePaint.setColor(0xFF161823);
                canvas.drawCircle(cx - radius * 0.42f, cy - radius * 0.32f, MainActivity.dp(activity, 1.6f), eyePaint);
                Path path = new Path();
                path.moveTo(cx - halfSize, cy + radius * 0.55f);
                path.lineTo(cx - radius * 0.18f, cy - radius * 0.12f);
                path.lineTo(cx + radius * 0.16f, cy + radius * 0.24f);
                path.lineTo(cx + radius * 0.42f, cy - radius * 0.02f);
                path.lineTo(cx + halfSize, cy + radius * 0.55f);
                canvas.drawPath(path, paint);
                break;
            }
            // A circle of 0.94 radius with two filled dots above the centre and a 130 degree arc
            // below them, starting at 25 degrees.
            case 5: {
                canvas.drawCircle(cx, cy, radius * 0.94f, paint);
                Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                eyePaint.setStyle(Paint.Style.FILL);
                eyePaint.setColor(0xFF161823);
                float eyeOffset = radius * 0.34f;
                canvas.drawCircle(cx - eyeOffset, cy - radius * 0.26f, MainActivity.dp(activity, 1.5f), eyePaint);
                canvas.drawCircle(cx + eyeOffset, cy - radius * 0.26f, MainActivity.dp(activity, 1.5f), eyePaint);
                float smileRadius = radius * 0.5f;
                RectF smileRect = new RectF(cx - smileRadius, cy - radius * 0.18f, cx + smileRadius, cy + smileRadius);
                canvas.drawArc(smileRect, 25f, 130f, false, paint);
                break;
            }
        }
    }
}
