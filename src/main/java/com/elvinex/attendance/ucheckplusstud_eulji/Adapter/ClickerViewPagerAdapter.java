/*
 * Splits a list of clicker count items into pages of four for a ViewPager and builds each page as
 * a row of toggle buttons with a left and a right arrow. The constructor fixes the page count from
 * the list size once. instantiateItem then uses that count to pick the slice of items for a page,
 * size each button and decide which arrows show. Taps on buttons and arrows go to the
 * OnCountEventListener set on the adapter, which is read at tap time so it can be set after pages
 * exist. showNavigationItem changes mNavigationShow and calls notifyDataSetChanged, and
 * getItemPosition answers POSITION_NONE, so every page is rebuilt with the new arrow state.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_Clicker.ClickerCountItem;

import java.util.ArrayList;

public class ClickerViewPagerAdapter extends PagerAdapter
{
    private Context mContext = null;

    private ArrayList<ClickerCountItem> mItems;

    private OnCountEventListener mOnCountEventListener;

    /**
     * Read only while a page is being built, so a change shows once the pages are rebuilt.
     */
    private boolean mNavigationShow = true;

    private int mPageCount;

    /**
     * Records whether the arrows were last hidden, so showNavigationItem can skip refreshes that
     * would change nothing.
     */
    private boolean isMoving = false;

    public static final int ITEM_COUNT_PER_PAGE = 4;

    public static final int MAX_PAGER_ITEM_COUNT = 20;

    /**
     * A refresh happens only when isMoving flips. Showing while moving clears it and redraws.
     * Hiding while not moving redraws and sets it. A call that asks for the state already shown
     * changes nothing.
     */
    public void showNavigationItem(boolean show)
    {
        mNavigationShow = show;

        if ((show) && (isMoving))
        {
            isMoving = false;

            notifyDataSetChanged();
        }
        else if ((!show) && (!isMoving))
        {
            notifyDataSetChanged();

            isMoving = true;
        }
    }

    public void setOnCountEventListener(OnCountEventListener eventListener)
    {
        mOnCountEventListener = eventListener;
    }

    public int getPageCount()
    {
        return mPageCount;
    }

    public ClickerViewPagerAdapter(Context context, ArrayList<ClickerCountItem> items)
    {
        mContext = context;
        mItems = items;

        // Rounds the page count up: 10 items give 10 / 4 = 2 with remainder 2, so 3 pages; 8 items
        // give exactly 2 pages; an empty list gives 0 pages. The count is set only here and is not
        // recomputed if the list changes later.
        mPageCount = mItems.size() / ITEM_COUNT_PER_PAGE;

        if ((mItems.size()) % (ITEM_COUNT_PER_PAGE) != 0)
        {
            mPageCount = mPageCount + 1;
        }
    }

    @Override
    public int getCount()
    {
        return mPageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return (view.equals(object));
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View view = null;
        if (mContext != null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.clicker_page, container, false);

            LinearLayout containerLL = view.findViewById(R.id.clicker_count_container_ll);

            TextView leftArrowTextView = view.findViewById(R.id.clicker_count_left_arrow_tv);

            TextView rightArrowTextView = view.findViewById(R.id.clicker_count_right_arrow_tv);

            leftArrowTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reports a left move only from a page after the first; on page 0 the click
                    // does nothing.
                    if ((mOnCountEventListener != null) && (position > 0))
                    {
                        mOnCountEventListener.onLeftArrowClicked();
                    }
                }
            });

            rightArrowTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reports a right move only before the last page; with 3 pages, positions 0
                    // and 1 report and position 2 does not.
                    if ((mOnCountEventListener != null) && (position < (mPageCount - 1)))
                    {
                        mOnCountEventListener.onRightArrowClicked();
                    }
                }
            });

            // Arrows show only when navigation is on and there are at least two pages. In that
            // case the left arrow is hidden on the first page and the right arrow on the last.
            // INVISIBLE rather than GONE keeps the space the arrows take in the layout.
            if (mNavigationShow)
            {
                if (mPageCount > 1)
                {
                    if (position < (mPageCount - 1))
                    {
                        rightArrowTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        rightArrowTextView.setVisibility(View.INVISIBLE);
                    }

                    if (position > 0)
                    {
                        leftArrowTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        leftArrowTextView.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    leftArrowTextView.setVisibility(View.INVISIBLE);

                    rightArrowTextView.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                leftArrowTextView.setVisibility(View.INVISIBLE);

                rightArrowTextView.setVisibility(View.INVISIBLE);
            }

            int startItemIndex = position * ITEM_COUNT_PER_PAGE;

            int itemSize = 0;

            // Only the last page can be short, and only when the list size is not a multiple of
            // four. With 10 items, page 2 starts at index 8 and holds 10 % 4 = 2 items, indexes 8
            // and 9; with 8 items the last page holds a full 4.
            if ((mPageCount == (position + 1)) && ((mItems.size() % ITEM_COUNT_PER_PAGE != 0)))
            {
                itemSize = mItems.size() % ITEM_COUNT_PER_PAGE;
            }
            else
            {
                itemSize = ITEM_COUNT_PER_PAGE;
            }

            for (int i = startItemIndex; i < startItemIndex + itemSize; i++)
            {
                View itemView = layoutInflater.inflate(R.layout.clicker_item, null);

                ToggleButton countToggleBtn = itemView.findViewById(R.id.clicker_item_tb);

                ViewGroup.LayoutParams layoutParams = countToggleBtn.getLayoutParams();

                int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;

                int reservedWidth = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics()));

                // Each button gets a quarter of the screen width left after 60dp is set aside,
                // even on a short last page. On a 1080 px screen at density 3 the 60dp is 180 px,
                // so each button is (1080 - 180) / 4 = 225 px wide.
                layoutParams.width = (displayWidth - reservedWidth) / (ITEM_COUNT_PER_PAGE);

                countToggleBtn.setLayoutParams(layoutParams);

                // The same label is set as the plain, on and off text, so toggling the button
                // never changes its wording.
                countToggleBtn.setText(mItems.get(i).count + mContext.getString(R.string.cha));

                countToggleBtn.setTextOn(mItems.get(i).count + mContext.getString(R.string.cha));

                countToggleBtn.setTextOff(mItems.get(i).count + mContext.getString(R.string.cha));

                // The checked state comes from the item's isSelected flag each time the page is
                // built.
                if (mItems.get(i).isSelected)
                {
                    countToggleBtn.setChecked(true);
                }
                else
                {
                    countToggleBtn.setChecked(false);
                }

                // Copies the loop index into a final local so the listener reports this button's
                // absolute index in mItems, alongside the page position.
                final int ITEM_IDX = i;
                countToggleBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mOnCountEventListener != null)
                        {
                            mOnCountEventListener.onCountClicked(mItems.get(ITEM_IDX), position, ITEM_IDX);
                        }
                    }
                });

                containerLL.addView(itemView);
            }
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Tells the ViewPager that no page survives a data change, so notifyDataSetChanged
        // destroys and rebuilds every page.
        return POSITION_NONE;
    }

    public interface OnCountEventListener
    {
        void onCountClicked(ClickerCountItem item, int page, int itemIdx);

        void onLeftArrowClicked();

        void onRightArrowClicked();
    }
}
