package com.v1.v1golf2.library;

import android.widget.TextView;

/**
 * Supplies the tab views of a {@link SwipeyTabs} strip; implemented by the pager adapter whose
 * pages the tabs name.
 */
public interface SwipeyTabsAdapter {
    /**
     * Called once per page by setAdapter. The view is added as a child, so it must not already
     * have a parent.
     */
    TextView getTab(int position, SwipeyTabs root);
}
