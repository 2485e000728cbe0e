package com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView;

import android.view.ViewGroup;

/**
 * A row of an ExpandingListView: whether its expanding block is open, the height of the row's top
 * part, and the height that its ExpandingLayout measured when it was last open.
 */
public class ExpandableListItem {
    private boolean mIsExpanded;
    private int mCollapsedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mExpandedHeight = -1;

    public ExpandableListItem() {
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
    }

    public int getCollapsedHeight() {
        return mCollapsedHeight;
    }

    public int getExpandedHeight() {
        return mExpandedHeight;
    }

    // ExpandingLayout 가 측정한 높이를 알려준다.
    public void onSizeChanged(int newHeight) {
        mExpandedHeight = newHeight;
    }
}
