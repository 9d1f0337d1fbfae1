/*
 * Scroll listener that asks for the next page once the user nears the loading edge, then waits for
 * the item count to grow before asking again.
 */
package com.jalrilin.ducommcore.callback;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore with the next page number when the list is scrolled near its end, or near its
 * top when loadAtEnd is false (a chat that loads older messages above).
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private final boolean loadAtEnd;
    private int previousTotal = 0;
    /**
     * Starts true, so nothing loads until the first items arrive. It is cleared only when the
     * count grows, so a page that adds no items blocks further loads.
     */
    private boolean loading = true;
    /**
     * Page 1 counts as already loaded, so the first request is for page 2.
     */
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this(layoutManager, true);
    }

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager, boolean loadAtEnd) {
        this.layoutManager = layoutManager;
        this.loadAtEnd = loadAtEnd;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // Example with loadAtEnd: 20 items and last visible position 15 give 15 + 5 >= 20, so
        // scrolling down loads. Loading at the top needs the first visible position to be at most
        // 5 while scrolling up.
        boolean near = loadAtEnd
                ? dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total
                : dy < 0 && layoutManager.findFirstVisibleItemPosition() <= VISIBLE_THRESHOLD;
        if (!loading && near) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int currentPage);
}
