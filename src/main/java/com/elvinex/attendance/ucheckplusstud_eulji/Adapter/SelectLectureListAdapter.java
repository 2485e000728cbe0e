/*
 * Shows lectures to choose from in a RecyclerView, with one row layout for items of type
 * CLICKER_TYPE_LECTURE_ROW. Each item's type field gives its view type. onBindViewHolder fills a
 * row only for a SelectedLectureListItem, writing the curriculum name, teacher, room, a start~end
 * time range and two status texts taken from string resources. Binding can also write lecture_type
 * back onto the item. A row tap sends the bound item to the listener set through
 * setOnClickerListEventListener.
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
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.LectureListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.SelectedLectureListItem;

import java.util.ArrayList;

public class SelectLectureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Value stored in an item's type field for a lecture row, and compared in onCreateViewHolder
     * and onBindViewHolder.
     */
    public static final int CLICKER_TYPE_LECTURE_ROW = 0;

    private Context mContext;
    private OnClickerListEventListener mListener;
    /**
     * The caller's list, assigned without a copy, so changes the caller makes show after the
     * adapter is notified.
     */
    private ArrayList<LectureListItem> mItems;

    public SelectLectureListAdapter(Context context,ArrayList<LectureListItem> items){
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnClickerListEventListener(OnClickerListEventListener l){mListener = l;}

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // With a null root on inflate, the XML root's layout params are lost, so full width and
        // content height are applied here.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType){
            case CLICKER_TYPE_LECTURE_ROW:
                v = inflater.inflate(R.layout.clicker_list_cell, null);
                v.setLayoutParams(param);
                holder = new ClickerRowItemViewHolder(v);
                break;

            // Any other type becomes a blank View in the base holder and is not bound.
            default:
                v = new View(mContext);
                holder = new ViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        if(mItems != null){
            return mItems.get(position).type;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(mItems != null){
            // Goes through getItemViewType, so the type checked here is the same one that chose
            // the holder in onCreateViewHolder.
            int viewtype = getItemViewType(position);
            if(viewtype == CLICKER_TYPE_LECTURE_ROW && holder instanceof ClickerRowItemViewHolder){
                // The item must also be a SelectedLectureListItem before the cast. A row of the
                // right type but another class stays unbound.
                if(mItems.get(position) instanceof SelectedLectureListItem){
                    ClickerRowItemViewHolder itemHolder = (ClickerRowItemViewHolder)holder;
                    final SelectedLectureListItem lectureClickerListItem = (SelectedLectureListItem)mItems.get(position);


                    itemHolder.clickerLectureUnitNameTv.setText(lectureClickerListItem.curriculum_nm);

                    // An attend_use_yn of "Y", in any case, sets lecture_type to 1 on the list item
                    // before the status text is looked up. That change stays on the item after
                    // binding. Any other value, or none, shows the "not used" text instead.
                    if("Y".equalsIgnoreCase(lectureClickerListItem.attend_use_yn)){
                        lectureClickerListItem.lecture_type = 1;
                        // The text comes from CommonUtil.getLeaveStatusFromLectureTypeCode, given
                        // the code 1 that was just set.
                        itemHolder.clickerLectureUsingCheckStateTv.setText(CommonUtil.getLeaveStatusFromLectureTypeCode(mContext, lectureClickerListItem.lecture_type));
                    }
                    else{
                        itemHolder.clickerLectureUsingCheckStateTv.setText(mContext.getString(R.string.attend_use_yn_no));
                    }
                    itemHolder.clickerLectureProfNameTv.setText(lectureClickerListItem.teacher_nm);
                    // An out_check_yn of "Y" in any case shows attend_use_y, and anything else
                    // shows attend_use_n.
                    itemHolder.clickerLectureStateTv.setText((lectureClickerListItem.out_check_yn.toUpperCase().equalsIgnoreCase("Y")) ? mContext.getString(R.string.attend_use_y) : mContext.getString(R.string.attend_use_n));
                    itemHolder.clickerLectureLocationTv.setText(lectureClickerListItem.room_nm);
                    // Both times are joined exactly as given, so "09:00" and "10:30" show as
                    // "09:00~10:30".
                    itemHolder.clickerLectureTimeRangeTv.setText(lectureClickerListItem.start_time + "~" + lectureClickerListItem.end_time);

                    itemHolder.clickerLectureUnitCheckRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mListener != null){
                                // Passes the item captured at bind time. The type is read again
                                // from mItems at the captured position when the tap happens.
                                mListener.onListItemSelected(position, mItems.get(position).type, lectureClickerListItem);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * RecyclerView.ViewHolder is abstract, so the default case needs this empty subclass.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row layout and its six text views once per holder, so a bind only sets their
     * text.
     */
    private class ClickerRowItemViewHolder extends ViewHolder{
        public LinearLayout clickerLectureUnitCheckRowLL;
        public TextView clickerLectureUnitNameTv;
        public TextView clickerLectureUsingCheckStateTv;
        public TextView clickerLectureProfNameTv;
        public TextView clickerLectureStateTv;
        public TextView clickerLectureLocationTv;
        public TextView clickerLectureTimeRangeTv;
        public ClickerRowItemViewHolder(View itemView) {
            super(itemView);
            this.clickerLectureUnitCheckRowLL = itemView.findViewById(R.id.clicker_row_ll);
            this.clickerLectureUnitNameTv = itemView.findViewById(R.id.clicker_lecture_unit_name_tv);
            this.clickerLectureUsingCheckStateTv = itemView.findViewById(R.id.clicker_use_checking_state_tv);
            this.clickerLectureProfNameTv = itemView.findViewById(R.id.clicker_prof_name_tv);
            this.clickerLectureStateTv = itemView.findViewById(R.id.clicker_check_status_tv);
            this.clickerLectureLocationTv = itemView.findViewById(R.id.clicker_lecture_location_tv);
            this.clickerLectureTimeRangeTv = itemView.findViewById(R.id.clicker_lecture_time_range_tv);
        }
    }

    /**
     * Implemented by the owner of the list to react when a lecture row is tapped. It receives the
     * position, the type and the lecture item.
     */
    public interface OnClickerListEventListener{
        void onListItemSelected(int position, int type, LectureListItem item);
    }
}
