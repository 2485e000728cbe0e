/*
 * Flips a row's expanded flag on each tap and tells the adapter, so the rows are bound again and
 * show the new state. Taps on items that are not ExpandableListItem change nothing. Every
 * constructor calls init, so the listener is set however the view is created, and a later
 * setOnItemClickListener replaces it.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list whose rows (ExpandableListItem) open their expanding block when tapped and close it when
 * tapped again.
 */
public class ExpandingListView extends ListView {

    public ExpandingListView(Context context) {
        super(context);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getItemAtPosition(position);
                if (item instanceof ExpandableListItem) {
                    ExpandableListItem expandableItem = (ExpandableListItem) item;
                    // The flag lives on the item itself, so it survives the row views being
                    // rebound after the adapter is notified.
                    expandableItem.setExpanded(!expandableItem.isExpanded());
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }
}
