/*
 * Vertical picker that shows 0 to count−1 as two-digit labels, with the selection held as a pixel
 * offset and each row 42 dp tall. Dragging changes offset directly, and releasing snaps it to the
 * nearest row with a Scroller that computeScroll feeds back into offset. onDraw renders from
 * offset alone, so getSelectedIndex is the value callers read.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.caltevel.dytest.MainActivity;

import java.util.Locale;

/** Number wheel view. */
public final class NumberWheelView extends View {
    public final MainActivity activity;
    public final int count;
    public final float itemHeight;
    /**
     * Distance in pixels from item 0 to the centre row, kept within 0 to (count−1)·itemHeight;
     * with count 0 both clamps give 0.
     */
    public float offset;
    public final Scroller scroller;
    public final Paint paint = new Paint(1);
    public float lastY;

    public NumberWheelView(MainActivity context, int count, int initialValue) {
        super(context);
        this.activity = context;
        this.count = count;
        this.itemHeight = context.dp(42);
        // initialValue is clamped first, so count 24 with initialValue 30 starts on 23.
        this.offset = Math.max(0, Math.min(count - 1, initialValue)) * this.itemHeight;
        this.scroller = new Scroller(context);
        this.paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getSelectedIndex() {
        // Rounds to the nearest row: with itemHeight 42 px, an offset of 63 gives 1.5, which
        // rounds to 2.
        return Math.max(0, Math.min(this.count - 1, Math.round(this.offset / this.itemHeight)));
    }

    @Override
    public void computeScroll() {
        Scroller scroller = this.scroller;
        if (scroller.computeScrollOffset()) {
            // Scroller positions are clamped again so the animation cannot leave the range.
            this.offset = Math.max(0, Math.min(scroller.getCurrY(), (this.count - 1) * this.itemHeight));
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float f = getHeight() / 2.0f;
        Paint p = this.paint;
        p.setStyle(Paint.Style.FILL);
        p.setColor(-592136);
        MainActivity main = this.activity;
        // 中间选中行的高亮底板
        canvas.drawRoundRect(main.dp(2), f - (this.itemHeight / 2.0f), getWidth() - main.dp(2), (this.itemHeight / 2.0f) + f, main.dp(12), main.dp(12), p);
        // f2 is the fractional index currently at the centre.
        float f2 = this.offset / this.itemHeight;
        int i = 0;
        while (i < this.count) {
            float abs = i - f2;
            // Rows more than 2.4 away from the centre are skipped, since the view is only five
            // rows tall.
            if (Math.abs(abs) > 2.4f) {
                i++;
            } else {
                // Opacity falls linearly to 0.18 at 2.4 rows away, and text shrinks from 28 dp at
                // the centre to 19 dp at one row or more. At 0.5 rows this gives 23.5 dp text and
                // alpha near 0.83.
                float min = 1.0f - Math.min(Math.abs(abs) / 2.4f, 1.0f);
                float R = (this.activity.dp(9) * (1.0f - Math.min(Math.abs(abs), 1.0f))) + this.activity.dp(19);
                p.setStyle(Paint.Style.FILL);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setTextSize(R);
                p.setColor(-15329245);
                p.setAlpha((int) ((min * 0.82f + 0.18f) * 255.0f));
                // Shifting the baseline down by a third of the text size roughly centres the
                // digits on their row.
                canvas.drawText(String.format(Locale.CHINA, "%02d", i), getWidth() / 2.0f, (R / 3.0f) + ((abs * this.itemHeight) + f), p);
                i++;
            }
        }
        p.setAlpha(255);
    }

    @Override
    public void onMeasure(int i, int i2) {
        int size = MeasureSpec.getSize(i);
        // The height is always five rows, and the width takes the spec's size whatever its mode.
        setMeasuredDimension(size, (int) (this.itemHeight * 5.0f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        Scroller scroller = this.scroller;
        // ACTION_DOWN stops a snap in progress and blocks parent interception, so a surrounding
        // scroll view does not take over the drag.
        if (actionMasked == 0) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            this.lastY = event.getY();
            return true;
        }
        float f = this.itemHeight;
        // 抬起或取消时吸附到最近的一项
        if (actionMasked == 1 || actionMasked == 3) {
            int selectedIndex = getSelectedIndex();
            int i = (int) this.offset;
            // For example, offset 100 with itemHeight 42 selects index 2 and scrolls by 84 − 100 =
            // −16 px over 200 ms.
            scroller.startScroll(0, i, 0, (int) ((selectedIndex * f) - i), 200);
            invalidate();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        // Any action other than down, up, cancel or move falls to the default handling.
        if (actionMasked != 2) {
            return super.onTouchEvent(event);
        }
        // Dragging down lowers offset, which brings lower numbers to the centre.
        this.offset -= event.getY() - this.lastY;
        this.lastY = event.getY();
        this.offset = Math.max(0, Math.min(this.offset, (this.count - 1) * f));
        invalidate();
        return true;
    }
}
