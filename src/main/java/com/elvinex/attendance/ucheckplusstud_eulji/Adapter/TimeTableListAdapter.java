/*
 * Builds a weekly timetable list in which each RowTimeTableItem becomes one day row. The row's
 * inner container is filled with one inflated child cell per RowChildTableItem in rowChildArr. The
 * view type is taken from each item's type field. Type TIME_TABLE_TYPE_ROW gets a real row, and
 * TIME_TABLE_TYPE_CHILD_ROW or any other type gets an empty view. Every bind clears and rebuilds
 * the child cells, and a tap on a child cell passes the day row's position and type with that
 * child's item to the listener, if one is set.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;

public class TimeTableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final static int TIME_TABLE_TYPE_ROW = 0;
    /**
     * Has a constant but no layout of its own; items with this type are drawn as blank views,
     * because children are shown inside their day row.
     */
    public final static int TIME_TABLE_TYPE_CHILD_ROW = 1;

    /**
     * The caller's list itself; a day row and its children are read from it on each bind.
     */
    private ArrayList<TimeTableItem> mItems;
    private Context mContext;
    private OnTimeTableListEventListener mListener;

    public TimeTableListAdapter(Context context, ArrayList<TimeTableItem> items) {
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnTimeTableListEventListener(OnTimeTableListEventListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case TIME_TABLE_TYPE_ROW:
                View v = inflater.inflate(R.layout.time_table_row_cell, null);
                v.setLayoutParams(lp);
                return new TimeTableRowViewHolder(v);

            case TIME_TABLE_TYPE_CHILD_ROW:
            default:
                // Child-row items and unknown types both fall through to this blank, unbound view.
                return new ViewHolder(new View(mContext));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            return mItems.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            switch (getItemViewType(position)) {
                case TIME_TABLE_TYPE_ROW:
                    if (holder instanceof TimeTableRowViewHolder && mItems.get(position) instanceof RowTimeTableItem) {
                        TimeTableRowViewHolder timeTableRowViewHolder = (TimeTableRowViewHolder) holder;
                        // Needed because holders are recycled: without it, the cells of the day
                        // shown earlier would stay and new ones would be added after them.
                        timeTableRowViewHolder.timeTableInnerContainerLL.removeAllViews();

                        RowTimeTableItem rowTimeTableItem = (RowTimeTableItem) mItems.get(position);

                        // The day label comes from CommonUtil.getStringDay, given the row's
                        // dayOfWeek value and the context.
                        timeTableRowViewHolder.dayOfWeekTagTv.setText(CommonUtil.getStringDay(rowTimeTableItem.dayOfWeek, mContext));
                        // For each child, one cell is inflated, filled and added in list order. An
                        // empty rowChildArr leaves the day with its label only.
                        for (int index = 0; index < rowTimeTableItem.rowChildArr.size(); index++) {
                            final RowChildTableItem rowChildTableItem = rowTimeTableItem.rowChildArr.get(index);

                            View view = LayoutInflater.from(mContext).inflate(R.layout.time_table_child_row_cell, null);
                            TextView lecture_unit_tv = view.findViewById(R.id.child_lecture_unit_tv);
                            TextView lecture_prof_tv = view.findViewById(R.id.child_lecture_prof_tv);
                            TextView lecture_location_tv = view.findViewById(R.id.child_lecture_location_tv);
                            TextView lecture_time_range_tv = view.findViewById(R.id.child_lecture_time_range_tv);
                            LinearLayout child_table_row_ll = view.findViewById(R.id.child_time_table_row_ll);

                            // An empty or null name, teacher or room shows "-" so the cell keeps
                            // its layout.
                            lecture_unit_tv.setText(TextUtils.isEmpty(rowChildTableItem.curriculum_nm) ? "-" : rowChildTableItem.curriculum_nm);
                            lecture_prof_tv.setText(TextUtils.isEmpty(rowChildTableItem.teacherNm) ? "-" : rowChildTableItem.teacherNm);
                            lecture_location_tv.setText(TextUtils.isEmpty(rowChildTableItem.roomNm) ? "-" : rowChildTableItem.roomNm);
                            // The start and end times are joined as they are with "~". This field
                            // has no "-" fallback.
                            lecture_time_range_tv.setText(rowChildTableItem.lecture_start_time + "~" + rowChildTableItem.lecture_end_time);

                            child_table_row_ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mListener != null) {
                                        // The position and type belong to the day row, not the
                                        // child. Only the third argument tells which lecture in
                                        // the day was tapped.
                                        mListener.onListItemSelected(position, getItemViewType(position), rowChildTableItem);
                                    }
                                }
                            });

                            timeTableRowViewHolder.timeTableInnerContainerLL.addView(view);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public interface OnTimeTableListEventListener {
        /**
         * listItem may be a RowChildTableItem, which is passed here as a TimeTableItem.
         */
        void onListItemSelected(int position, int target_view_type, TimeTableItem listItem);
    }


    /**
     * Holder for the blank view used by child and unknown types.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the day label and the inner container that each bind clears and fills again with child
     * cells.
     */
    private class TimeTableRowViewHolder extends ViewHolder {

        public LinearLayout timeTableRowLL;
        public LinearLayout timeTableInnerContainerLL;
        public TextView dayOfWeekTagTv;

        public TimeTableRowViewHolder(@NonNull View itemView) {
            super(itemView);

            timeTableRowLL = itemView.findViewById(R.id.time_table_row_ll);
            timeTableInnerContainerLL = itemView.findViewById(R.id.time_table_inner_contaner_ll);
            dayOfWeekTagTv = itemView.findViewById(R.id.time_table_day_of_week_tag_tv);
        }
    }
}
