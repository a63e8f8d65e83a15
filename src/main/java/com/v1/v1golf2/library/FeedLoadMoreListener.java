package com.v1.v1golf2.library;

/**
 * Told by FeedAdapter when the list has been scrolled to its end, so the next page can be loaded.
 */
public interface FeedLoadMoreListener {
    /**
     * Takes no page number, so the listener has to track which page comes next.
     */
    void onLoadMore();
}
