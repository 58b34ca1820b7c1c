/*
 * Replaces the default smooth scroller with one whose speed comes from the duration given at
 * construction, spread over the total scroll range.
 */
package io.garronex.custom;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

// A LinearLayoutManager whose smooth scroll to a position takes about duration milliseconds.
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Both ranges are added so that either orientation supplies its range. The floor of 1
        // keeps the division below from dividing by zero on an empty list.
        final int distance = Math.max(1, computeVerticalScrollRange(state) + computeHorizontalScrollRange(state));
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: duration 1000 over a 5000px range gives 0.2ms/px, so a
                // 2500px scroll takes about 500ms.
                return duration / (float) distance;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
