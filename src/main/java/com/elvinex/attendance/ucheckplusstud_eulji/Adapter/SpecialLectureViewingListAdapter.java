/*
 * Shows a list of special lectures as rows in a RecyclerView, one row per
 * SpecialLectureViewingItem in the list given to the constructor. The view type of each position
 * is the item's own type field. Type SPECIAL_VIEWING_TYPE_LECTURE_ROW inflates
 * special_viewing_row_cell, and any other type gets an empty placeholder view. Binding fills the
 * professor, status, room, time range, subject and date from the item. A tap on the row is passed
 * to the listener, if one is set, together with the bound position, the item's type and the item.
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
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureViewingItem;

import java.util.ArrayList;

public class SpecialLectureViewingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The value an item's type field must hold to be drawn as a lecture row; every other value is
     * drawn as a blank view and is never bound.
     */
    public final static int SPECIAL_VIEWING_TYPE_LECTURE_ROW = 0;


    /**
     * Kept as the caller's reference, so the count, the view type and each bind all read the
     * current list contents.
     */
    private ArrayList<SpecialLectureItem> mItems;
    private Context mContext;
    /**
     * May stay null; the click handler checks for it before each call, so rows can be tapped even
     * when no listener is set.
     */
    private OnSpecialViewingListEventListener mListener;

    public SpecialLectureViewingListAdapter(Context context, ArrayList<SpecialLectureItem> items) {
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnSpecialViewingListEventListener(OnSpecialViewingListEventListener listener) {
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
        // Set by hand because the row is inflated with a null parent, so it gets full width and
        // its natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case SPECIAL_VIEWING_TYPE_LECTURE_ROW:
                View v = inflater.inflate(R.layout.special_viewing_row_cell, null);
                v.setLayoutParams(lp);
                return new SpecialViewingLectureRowItemViewHolder(v);

            default:
                // Fallback for unknown view types: a bare View with nothing to bind, so
                // onBindViewHolder skips it.
                return new ViewHolder(new View(mContext));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // The item decides its own row kind, so a list can mix types and onCreateViewHolder is
            // given that value.
            return mItems.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            switch (getItemViewType(position)) {
                case SPECIAL_VIEWING_TYPE_LECTURE_ROW:
                    // Both checks must pass: an item whose type is 0 but which is not a
                    // SpecialLectureViewingItem is not bound, and the holder keeps whatever text
                    // it showed before.
                    if (holder instanceof SpecialViewingLectureRowItemViewHolder && mItems.get(position) instanceof SpecialLectureViewingItem) {
                        SpecialViewingLectureRowItemViewHolder specialViewingLectureRowItemViewHolder = (SpecialViewingLectureRowItemViewHolder) holder;

                        final SpecialLectureViewingItem specialLectureViewingItem = (SpecialLectureViewingItem) mItems.get(position);
                        specialViewingLectureRowItemViewHolder.specialLectureProfNameTv.setText(specialLectureViewingItem.teacher_nm); // 교수명

                        // isDigitsOnly keeps parseInt from throwing on text such as "A". "1" shows
                        // the open status, "2" shows the limited status, and "3", "" or a null
                        // value show the unknown-status text.
                        if (!TextUtils.isEmpty(specialLectureViewingItem.s_lecture_type) && TextUtils.isDigitsOnly(specialLectureViewingItem.s_lecture_type)) {
                            int specialLectureType = Integer.parseInt(specialLectureViewingItem.s_lecture_type);
                            switch (specialLectureType) {
                                case 1:
                                    specialViewingLectureRowItemViewHolder.specialLectureStateTv.setText(mContext.getString(R.string.attend_special_open));
                                    break;
                                case 2:
                                    specialViewingLectureRowItemViewHolder.specialLectureStateTv.setText(mContext.getString(R.string.attend_special_limited));
                                    break;
                                default:
                                    specialViewingLectureRowItemViewHolder.specialLectureStateTv.setText(mContext.getString(R.string.unknown_status_type_string));
                                    break;
                            }
                        } else {
                            specialViewingLectureRowItemViewHolder.specialLectureStateTv.setText(mContext.getString(R.string.unknown_status_type_string));
                        }

                        specialViewingLectureRowItemViewHolder.specialLectureLocationTv.setText(specialLectureViewingItem.room_nm); // 강의실 명

                        // Both values are joined as they are with a "~" between them, for example
                        // "0900" and "1000" become "0900~1000".
                        specialViewingLectureRowItemViewHolder.specialLectureTimeRangeTv.setText(specialLectureViewingItem.start_time + "~" + specialLectureViewingItem.end_time); // 강좌 시간대

                        specialViewingLectureRowItemViewHolder.specialLectureUnitNameTv.setText(specialLectureViewingItem.curriculum_nm); // 과목명

                        // lecture_date is read as yyyyMMdd from its first 8 characters. For
                        // example, "12345678" becomes "1234-56-78". If the date is empty or
                        // shorter than 8 characters, no date is shown.
                        if (!TextUtils.isEmpty(specialLectureViewingItem.lecture_date) && specialLectureViewingItem.lecture_date.length() >= 8) {
                            String year = specialLectureViewingItem.lecture_date.substring(0, 4);
                            String month = specialLectureViewingItem.lecture_date.substring(4, 6);
                            String day = specialLectureViewingItem.lecture_date.substring(6, 8);

                            specialViewingLectureRowItemViewHolder.specialLectureSpecialDateTv.setText(year + "-" + month + "-" + day); // 휴보강 일자 : YYYY-MM-DD
                        } else {
                            // Set explicitly so that a recycled row does not keep the date of the
                            // item it showed earlier.
                            specialViewingLectureRowItemViewHolder.specialLectureSpecialDateTv.setText("");
                        }

                        // A new listener is set on every bind. It holds the position and item of
                        // this bind and reads the type from mItems again when the row is tapped.
                        specialViewingLectureRowItemViewHolder.specialLectureUnitCheckRowLL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mListener != null) {
                                    mListener.onListItemSelected(position, mItems.get(position).type, specialLectureViewingItem);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that hosts the list. listItem is the bound
     * SpecialLectureViewingItem, passed as its base type.
     */
    public interface OnSpecialViewingListEventListener {
        void onListItemSelected(int position, int target_view_type, SpecialLectureItem listItem);
    }


    /**
     * Plain holder used only for the placeholder view of unknown types.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up each child view once when the row is inflated, so binds only set text and click
     * handlers.
     */
    private class SpecialViewingLectureRowItemViewHolder extends ViewHolder {

        public LinearLayout specialLectureUnitCheckRowLL;
        public TextView specialLectureProfNameTv;
        public TextView specialLectureStateTv;
        public TextView specialLectureLocationTv;
        public TextView specialLectureTimeRangeTv;
        public TextView specialLectureUnitNameTv;
        public TextView specialLectureSpecialDateTv;

        public SpecialViewingLectureRowItemViewHolder(@NonNull View itemView) {
            super(itemView);

            specialLectureUnitCheckRowLL = itemView.findViewById(R.id.special_viewing_row_ll);
            specialLectureUnitNameTv = itemView.findViewById(R.id.special_viewing_lecture_unit_name_tv); // 과목명
            specialLectureSpecialDateTv =  itemView.findViewById(R.id.special_viewing_special_date_tv); // 휴보강 일자 : YYYY-MM-DD

            specialLectureProfNameTv = itemView.findViewById(R.id.special_viewing_prof_name_tv); // 교수명
            specialLectureStateTv = itemView.findViewById(R.id.special_viewing_check_status_tv); // 수강 상태
            specialLectureLocationTv = itemView.findViewById(R.id.special_viewing_lecture_location_tv); // 강의실 명
            specialLectureTimeRangeTv = itemView.findViewById(R.id.special_viewing_lecture_time_range_tv); // 강좌 시간대
        }
    }
}
