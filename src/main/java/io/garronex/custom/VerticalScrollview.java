/*
 * Intercepts touches like a ScrollView, except during moves that have travelled further sideways
 * than vertically since the down event. The child keeps those moves.
 */
package io.garronex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// A ScrollView that leaves mostly horizontal drags to its children (pagers, sliders).
public class VerticalScrollview extends ScrollView {

    private float startX, startY;

    public VerticalScrollview(Context context) {
        super(context);
    }

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - startX) > Math.abs(ev.getY() - startY)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
