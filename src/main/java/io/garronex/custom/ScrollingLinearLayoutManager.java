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
        // The rows from the visible ones to position, at the mean row size. LinearLayoutManager
        // gives its range along its own orientation, so one range serves both orientations.
        final int rows = Math.max(1, position < findFirstVisibleItemPosition() ? findFirstVisibleItemPosition() - position : position - findLastVisibleItemPosition());
        final int distance = Math.max(1, rows * (computeVerticalScrollRange(state) / Math.max(1, state.getItemCount())));
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return duration / (float) distance;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
