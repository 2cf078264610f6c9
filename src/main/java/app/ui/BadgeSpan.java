/*
 * Draws a run of text as a badge: white text on a filled rounded rectangle, padded by the given
 * amounts. getSize reserves the padded width and widens the line's font metrics by the vertical
 * padding, and draw paints the background and text inside that reserved space.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public final class BadgeSpan extends ReplacementSpan {
    public final float horizontalPadding;
    public final float verticalPadding;
    public final float cornerRadius;
    /**
     * Mutable, unlike the other style fields, so a caller may recolor the badge before it is
     * drawn.
     */
    public int backgroundColor = 0xFFE5484D;
    public final int textColor = Color.WHITE;

    public BadgeSpan(float horizontalPadding, float verticalPadding, float cornerRadius) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        float measured = paint.measureText(text, start, end);
        // Width is rounded up so the background is never clipped; for example measured 20.3 with
        // padding 4 gives ceil(28.3) = 29.
        int width = (int) Math.ceil(measured + horizontalPadding * 2);
        if (fm != null) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent and descent are pushed out by verticalPadding, rounded away from the
            // baseline, so the line is tall enough for the background; fm is null when only the
            // width is asked for.
            int basePad = (int) Math.ceil(metrics.descent + verticalPadding);
            int top = (int) Math.floor(metrics.ascent - verticalPadding);
            fm.ascent = top;
            fm.descent = basePad;
            fm.top = top;
            fm.bottom = basePad;
        }
        return width;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textWidth = paint.measureText(text, start, end);
        // The paint is shared with the rest of the text, so its color and style are saved here and
        // restored at the end.
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // The rectangle spans from the text's ascent to its descent around baseline y, plus
        // vertical padding, and from x to x plus text width and both side paddings, which matches
        // the width getSize reserved.
        RectF rect = new RectF(
                x,
                y + paint.ascent() - verticalPadding,
                horizontalPadding * 2 + textWidth + x,
                y + paint.descent() + verticalPadding
        );
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + horizontalPadding, y, paint);

        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
