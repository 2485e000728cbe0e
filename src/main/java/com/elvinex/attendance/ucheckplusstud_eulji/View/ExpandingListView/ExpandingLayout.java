/*
 * Lays out the opening block of a row as a LinearLayout whose height is capped once
 * setExpandedHeight gives a positive value. It passes each positive height it takes on to the
 * ExpandableListItem registered as its listener, which keeps it as that item's expanded height.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The block of a row that opens and closes. Once its height is known it keeps it, and it reports
 * each new height to the row's item.
 */
public class ExpandingLayout extends LinearLayout {
    private int mExpandedHeight = -1;
    private ExpandableListItem mSizeChangedListener;

    public ExpandingLayout(Context context) {
        super(context);
    }

    public ExpandingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setExpandedHeight(int expandedHeight) {
        mExpandedHeight = expandedHeight;
    }

    public void setSizeChangedListener(ExpandableListItem listener) {
        mSizeChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap of -1 or 0 leaves the parent's spec unchanged. A positive cap becomes an AT_MOST
        // spec, so the block may be shorter but never taller: a cap of 300 px allows any height
        // from 0 to 300.
        if (mExpandedHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mExpandedHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height of 0 is not reported, so the item keeps the last height the block had while
        // open.
        if (mSizeChangedListener != null && h > 0) {
            mSizeChangedListener.onSizeChanged(h);
        }
    }
}
