/*
 * Shows push notification options in a RecyclerView, one row per PushSettingSwitchItem with a
 * title, a description and an on/off switch. The switch state is read from the item's isYn text
 * when a row is bound. Each change, whether from the switch or from a tap anywhere on the row, is
 * written back to that item as "Y" or "N" and then reported to the OnPushSettingEventListener.
 * Items of any type other than NOTICE_TYPE_PUSH_SETTING_ROW get an empty placeholder View and are
 * not bound.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;

public class PushSettingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ArrayList<PushSettingItem> mItems;

    private Context mContext;

    private OnPushSettingEventListener mListener;

    public static final int NOTICE_TYPE_PUSH_SETTING_ROW = 0;

    public void setOnPushSettingEventListener(OnPushSettingEventListener listener)
    {
        mListener = listener;
    }

    public PushSettingListAdapter(ArrayList<PushSettingItem> items, Context context)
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
            case NOTICE_TYPE_PUSH_SETTING_ROW:
                // Inflated with no parent, so the layout's root size attributes are ignored; the
                // params set next give full width and content height.
                View view = inflater.inflate(R.layout.push_setting_row_cell, null);

                view.setLayoutParams(param);

                return new PushSettingSwitchItemViewHolder(view);
            default:
                // Other view types still need a holder, so an empty View is returned and never
                // filled.
                View v = new View(mContext);

                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if (mItems != null)
        {
            // Each item's type field is its view type; 0 selects the switch row.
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
        if ((mItems != null) && (mItems.get(position).type == NOTICE_TYPE_PUSH_SETTING_ROW))
        {
            // Both casts are guarded; a row-type item that is not a PushSettingSwitchItem leaves
            // the holder's views untouched.
            if ((holder instanceof PushSettingSwitchItemViewHolder) && (mItems.get(position) instanceof PushSettingSwitchItem))
            {
                final PushSettingSwitchItemViewHolder pushSettingRowItemViewHolder = (PushSettingSwitchItemViewHolder) holder;

                final PushSettingSwitchItem pushSettingRowItem = (PushSettingSwitchItem) mItems.get(position);

                pushSettingRowItemViewHolder.pushSettingTitleMsgTv.setText(pushSettingRowItem.titleMsg);

                pushSettingRowItemViewHolder.pushSettingDescriptionMsgTv.setText(pushSettingRowItem.descriptionMsg);

                // A null or empty isYn, or "N" in any case, means off. Every other value means on.
                // The listener of the item this holder showed before is taken off first, so setting
                // the state doesn't write into that item.
                pushSettingRowItemViewHolder.pushSettingOptionSwitch.setOnCheckedChangeListener(null);
                if ((TextUtils.isEmpty(pushSettingRowItem.isYn)) || (pushSettingRowItem.isYn.equalsIgnoreCase("N")))
                {
                    pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(false);
                }
                else
                {
                    pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(true);
                }

                // A change sets isYn to "Y" when checked and "N" when not, then reports the same
                // item, so the listener already sees the updated value.
                pushSettingRowItemViewHolder.pushSettingOptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        pushSettingRowItem.isYn = (isChecked) ? "Y" : "N";

                        if (mListener != null)
                        {
                            mListener.onSwitchValueChanged(pushSettingRowItem);
                        }
                    }
                });

                // A tap on the row toggles the switch, which runs the checked-change listener
                // above, so row taps and switch taps take the same path to the item and the
                // listener.
                pushSettingRowItemViewHolder.pushSettingRowLL.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        pushSettingRowItemViewHolder.pushSettingOptionSwitch.setChecked(!pushSettingRowItemViewHolder.pushSettingOptionSwitch.isChecked());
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

    private class PushSettingSwitchItemViewHolder extends ViewHolder
    {
        public LinearLayout pushSettingRowLL;

        public TextView pushSettingTitleMsgTv;

        public TextView pushSettingDescriptionMsgTv;

        /**
         * Its checked-change listener is replaced on each bind, tying it to the item this holder
         * currently shows.
         */
        public Switch pushSettingOptionSwitch;

        public PushSettingSwitchItemViewHolder(View itemView)
        {
            super(itemView);

            pushSettingRowLL = itemView.findViewById(R.id.push_setting_row_ll);

            pushSettingTitleMsgTv = itemView.findViewById(R.id.push_setting_option_title_msg_tv);

            pushSettingDescriptionMsgTv = itemView.findViewById(R.id.push_setting_option_description_msg_tv);

            pushSettingOptionSwitch = itemView.findViewById(R.id.push_setting_option_switch);
        }
    }


    public interface OnPushSettingEventListener
    {
        /**
         * Called after isYn on the item has been updated, once for each actual change of the
         * switch state.
         */
        public void onSwitchValueChanged(PushSettingSwitchItem item);
    }
}
