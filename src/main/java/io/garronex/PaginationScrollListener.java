/*
 * Subclasses supply isLoading, isLastPage and loadMoreItems. onScrolled asks the first two on
 * every scroll event before checking positions. isLoading therefore has to turn true as soon as a
 * load starts, or the next scroll events call loadMoreItems again.
 */
package io.garronex;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list scrolled downwards shows its last item, unless a page is
 * loading, the last page is reached, or there is only one page.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private final RecyclerView.LayoutManager layoutManager;
    private final int totalPages;

    public PaginationScrollListener(RecyclerView.LayoutManager layoutManager, int totalPages) {
        this.layoutManager = layoutManager;
        this.totalPages = totalPages;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // dy <= 0 covers upward scrolls and layout passes with no movement. Only a
        // LinearLayoutManager, or a subclass of it, exposes the positions used below; any other
        // manager never triggers loading.
        if (dy <= 0 || totalPages <= 1 || isLoading() || isLastPage()
                || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int visibleItemCount = manager.getChildCount();
        int totalItemCount = manager.getItemCount();
        int firstVisibleItemPosition = manager.findFirstVisibleItemPosition();
        // Example: with 10 items, the first visible at position 6 and 4 on screen, 4 + 6 >= 10
        // loads more. The first visible position is -1 while nothing is laid out, which the first
        // check rejects.
        if (firstVisibleItemPosition >= 0 && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
            loadMoreItems();
        }
    }

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    public abstract void loadMoreItems();
}
