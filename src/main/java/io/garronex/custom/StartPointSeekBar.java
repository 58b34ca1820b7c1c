/*
 * Draws a horizontal track from min to max, a coloured segment from 0 to the current value, and a
 * round thumb at the value. toX maps a value to a pixel position inside the padding, inset by the
 * thumb radius so the thumb is never clipped. onTouchEvent inverts that mapping to set the value
 * from the finger's x position. The listener hears every change while dragging and once more when
 * the touch ends.
 */
package io.garronex.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// A seek bar whose start point (0) sits inside the range, so the value runs negative to the left
// and positive to the right. The range comes from android:min/android:max (default -10 to 10).
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(StartPointSeekBar bar, double value);

        void onStopTrackingTouch(StartPointSeekBar bar, double value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private double min = -10, max = 10, value;
    private OnSeekBarChangeListener listener;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // obtainStyledAttributes needs the ids in ascending order: max comes before min.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
            max = a.getInt(0, (int) max);
            min = a.getInt(1, (int) min);
            a.recycle();
        }
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(double value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float toX(double v) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // Linear map of [min, max] onto [left, right]. With width 200, no padding, density 1 and
        // the default range, left is 8 and right is 192, so 0 maps to 8 + 10/20 × 184 = 100.
        return (float) (left + (v - min) / (max - min) * (right - left));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for the thumb diameter plus vertical padding as its height, which is 32px
        // at density 2 with no padding. resolveSize lets the parent's spec cap or override that
        // height.
        int h = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        paint.setColor(Color.parseColor("#e65880"));
        canvas.drawLine(toX(0), y, toX(value), y, paint);
        canvas.drawCircle(toX(value), y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float left = toX(min), right = toX(max);
        // The touch x is clamped to the track and then mapped back to a value. The divisor's floor
        // of 1 stops a zero-width track from dividing by zero.
        setProgress(min + (Math.max(left, Math.min(right, event.getX())) - left) / Math.max(1f, right - left) * (max - min));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as a scroll view from taking over the drag. ACTION_DOWN then
                // falls through to MOVE, so the value is reported on the first touch too.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (listener != null) listener.onOnSeekBarValueChange(this, value);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP falls through to CANCEL, so the parent is released and the stop
                // callback fires for both.
                performClick();
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this, value);
                break;
        }
        return true;
    }
}
