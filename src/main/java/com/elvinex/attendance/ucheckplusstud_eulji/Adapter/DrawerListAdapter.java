/*
 * Feeds a RecyclerView drawer menu from a list of DrawerMenuItem, where each item's type field
 * selects its view type. Only type ITEM_ROW_TYPE gets a real row showing the item name; any other
 * type gets an empty placeholder View and is left unbound. A tap on a row passes its position,
 * type and item to the listener set through setOnDrawerListEventListener.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList.ItemDrawerMenuItem;

import java.util.ArrayList;

public class DrawerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context mContext;

    private ArrayList<DrawerMenuItem> mItems;

    private OnDrawerListEventListener mListener;

    public static final int ITEM_ROW_TYPE = 1;

    public void setOnDrawerListEventListener(OnDrawerListEventListener listener)
    {
        mListener = listener;
    }

    public DrawerListAdapter(ArrayList<DrawerMenuItem> items, Context context)
    {
        mItems = items;

        mContext = context;
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType)
        {
            case ITEM_ROW_TYPE:
                // Inflated with no parent, so the layout's own root size attributes are not
                // applied; the params set next make the row full width and as tall as its content.
                View view = inflater.inflate(R.layout.drawer_item_cell, null);

                view.setLayoutParams(param);

                return new ItemViewHolder(view);
            default:
                // Unknown types still need a holder, so a bare View with no content stands in and
                // shows nothing.
                View v = new View(mContext);

                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if (mItems != null)
        {
            // The item's own type field is the view type, so onCreateViewHolder receives 1 for
            // menu rows.
            return mItems.get(position).type;
        }
        else
        {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if ((mItems != null) && (mItems.get(position).type == ITEM_ROW_TYPE))
        {
            // Both the holder and the item must be the row classes before casting; a type-1 item
            // of any other class leaves the row unbound.
            if ((holder instanceof ItemViewHolder) && (mItems.get(position) instanceof ItemDrawerMenuItem))
            {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                ItemDrawerMenuItem item = (ItemDrawerMenuItem) mItems.get(position);

                itemViewHolder.itemNameTv.setText(item.itemName);

                itemViewHolder.itemRowLL.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The listener is read at tap time, so it may be set or replaced after
                        // rows are bound.
                        if (mListener != null)
                        {
                            mListener.onListItemSelected(position, mItems.get(position).type, mItems.get(position));
                        }
                    }
                });
            }
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class ItemViewHolder extends ViewHolder
    {
        LinearLayout itemRowLL;

        TextView itemNameTv;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            itemRowLL = itemView.findViewById(R.id.item_row_ll);

            itemNameTv = itemView.findViewById(R.id.item_name_tv);
        }
    }


    public interface OnDrawerListEventListener
    {
        public void onListItemSelected(int idx, int type, DrawerMenuItem item);
    }
}
