/*
 * Shows the attendance records of a lecture in a RecyclerView, one row per
 * AttendLectureViewingDetailItem. The view type comes from each item's type field. Type
 * ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW inflates special_viewing_detail_row_cell, and other
 * types get an empty view. Binding cuts attend_time into a date and a time, turns attend_type into
 * a label, and uses findResourceByAttendType for the matching icon. A tap passes the position, the
 * item's type and the item to the listener, if one is set.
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
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import java.util.ArrayList;

public class SpecialViewingDetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The only type value that gets a real row; items with any other type are shown as blank
     * views.
     */
    public final static int ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW = 0;


    /**
     * The caller's list itself, read again on every count, type lookup, bind and tap.
     */
    private ArrayList<AttendViewingDetailItem> mItems;
    private Context mContext;
    /**
     * Optional; each tap checks it for null before calling it.
     */
    private OnAttendanceViewingDetailListEventListener mListener;

    public SpecialViewingDetailListAdapter(Context context, ArrayList<AttendViewingDetailItem> items) {
        this.mItems = items;
        this.mContext = context;
    }

    public void setOnAttendanceViewingDetailListEventListener(OnAttendanceViewingDetailListEventListener listener) {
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
        // Needed because the row is inflated with a null parent, so it stretches to the list width
        // and wraps its height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW:
                View v = inflater.inflate(R.layout.special_viewing_detail_row_cell, null);
                v.setLayoutParams(lp);
                return new AttendViewingLectureDetailRowItemViewHolder(v);

            default:
                // An unbound blank view, so unknown types still give a valid holder.
                return new ViewHolder(new View(mContext));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // Each item carries its own view type, and that value is what onCreateViewHolder
            // receives.
            return mItems.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (mItems != null) {
            switch (getItemViewType(position)) {
                case ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW:
                    // Rows whose holder or item is of the wrong class are left as they are, with
                    // no text and no click handler set.
                    if (holder instanceof AttendViewingLectureDetailRowItemViewHolder && mItems.get(position) instanceof AttendLectureViewingDetailItem) {
                        final AttendViewingLectureDetailRowItemViewHolder attendViewingLectureDetailRowItemViewHolder = (AttendViewingLectureDetailRowItemViewHolder) holder;

                        final AttendLectureViewingDetailItem attendLectureViewingDetailItem = (AttendLectureViewingDetailItem) mItems.get(position);

                        // attend_time must be all digits. It is read as yyyyMMddHHmmss, and each
                        // part is shown only if the string is long enough for it. For example,
                        // "12345678901234" shows "1234/56/78" and "90:12:34". With only 8 digits
                        // the time shows "-", and with 7 digits both show "-".
                        if (!TextUtils.isEmpty(attendLectureViewingDetailItem.attend_time) && TextUtils.isDigitsOnly(attendLectureViewingDetailItem.attend_time)) {
                            if (attendLectureViewingDetailItem.attend_time.length() >= 8) {
                                String year = attendLectureViewingDetailItem.attend_time.substring(0, 4);
                                String month = attendLectureViewingDetailItem.attend_time.substring(4, 6);
                                String day = attendLectureViewingDetailItem.attend_time.substring(6, 8);

                                attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailDayOfWeekTv.setText(year + "/" + month + "/" + day);
                            } else {
                                attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailDayOfWeekTv.setText("-");
                            }

                            if (attendLectureViewingDetailItem.attend_time.length() >= 14) {
                                String hour = attendLectureViewingDetailItem.attend_time.substring(8, 10);
                                String minute = attendLectureViewingDetailItem.attend_time.substring(10, 12);
                                String second = attendLectureViewingDetailItem.attend_time.substring(12, 14);

                                attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailTimeTv.setText(hour + ":" + minute + ":" + second);
                            } else {
                                attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailTimeTv.setText("-");
                            }

                        } else {
                            attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailDayOfWeekTv.setText("-");

                            attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailTimeTv.setText("-");
                        }

                        // When attend_type is empty, both the label and the icon are cleared.
                        if (!TextUtils.isEmpty(attendLectureViewingDetailItem.attend_type)) {
                            // attend_type values "1" to "4" pick a label. Any other non-empty
                            // value, such as "5", leaves the label empty, while the icon lookup
                            // still gives that value an icon.
                            String attendText = "";
                            if (attendLectureViewingDetailItem.attend_type.equals("1")) {
                                attendText = mContext.getString(R.string.attend_viewing_detail_subj_attended);
                            } else if (attendLectureViewingDetailItem.attend_type.equals("2")) {
                                attendText = mContext.getString(R.string.attend_viewing_detail_subj_lateness);
                            } else if (attendLectureViewingDetailItem.attend_type.equals("3")) {
                                attendText = mContext.getString(R.string.attend_viewing_detail_subj_early_leave);
                            } else if (attendLectureViewingDetailItem.attend_type.equals("4")) {
                                attendText = mContext.getString(R.string.attend_viewing_detail_subj_not_attended);
                            }

                            attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailAttendStateTv.setText(attendText);

                            // This branch only runs for non-empty attend_type, and for those the
                            // lookup returns a drawable in every case, so the icon is set here.
                            int image_res_id = findResourceByAttendType(attendLectureViewingDetailItem.attend_type);
                            if (image_res_id != 0) {
                                // The icon is drawn at its own size to the left of the text, and
                                // the other three sides are cleared.
                                attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailAttendStateTv.setCompoundDrawablesWithIntrinsicBounds(image_res_id, 0, 0, 0);
                            }
                        } else {
                            attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailAttendStateTv.setText("");
                            attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailAttendStateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                        // Re-set on every bind, so a recycled holder reports the item it is
                        // showing now. The type is read from mItems when the row is tapped.
                        attendViewingLectureDetailRowItemViewHolder.attendanceViewingDetailRowLL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mListener != null) {
                                    mListener.onListItemSelected(position, mItems.get(position).type, attendLectureViewingDetailItem);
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
     * Maps an attend_type code to a status icon. Empty or null gives 0, meaning no icon. "1" to
     * "5" each have their own drawable, and any other value, such as "9", falls back to the
     * absence icon. equalsIgnoreCase acts like equals here because the codes are digits.
     */
    private int findResourceByAttendType(String attendType) {
        if (TextUtils.isEmpty(attendType)) {
            return 0;
        } else if ("1".equalsIgnoreCase(attendType)) {
            // 출석
            return R.drawable.ic_attendance;
        } else if ("2".equalsIgnoreCase(attendType)) {
            // 지각
            return R.drawable.ic_late;
        } else if ("3".equalsIgnoreCase(attendType)) {
            // 조퇴
            return R.drawable.ic_earlyleave;
        } else if ("4".equalsIgnoreCase(attendType)) {
            // 결석
            return R.drawable.ic_absence;
        } else if ("5".equalsIgnoreCase(attendType)) {
            // 휴강
            return R.drawable.ic_rest_lecture;
        } else {
            return R.drawable.ic_absence;
        }
    }

    /**
     * Receives row taps; listItem is the bound AttendLectureViewingDetailItem, passed as its base
     * type.
     */
    public interface OnAttendanceViewingDetailListEventListener {
        void onListItemSelected(int position, int target_view_type, AttendViewingDetailItem listItem);
    }


    /**
     * Holder for the blank fallback view only.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Caches the row container and the three text views when the row is created, so binds do not
     * search the view tree again.
     */
    private class AttendViewingLectureDetailRowItemViewHolder extends ViewHolder {

        public LinearLayout attendanceViewingDetailRowLL;
        public TextView attendanceViewingDetailDayOfWeekTv;
        public TextView attendanceViewingDetailTimeTv;
        public TextView attendanceViewingDetailAttendStateTv;


        public AttendViewingLectureDetailRowItemViewHolder(@NonNull View itemView) {
            super(itemView);

            attendanceViewingDetailRowLL = itemView.findViewById(R.id.attend_viewing_detail_row_ll);

            attendanceViewingDetailDayOfWeekTv = itemView.findViewById(R.id.attend_viewing_detail_day_of_week_tv);
            attendanceViewingDetailTimeTv = itemView.findViewById(R.id.attend_viewing_detail_time_tv);
            attendanceViewingDetailAttendStateTv = itemView.findViewById(R.id.attend_viewing_detail_attend_state_tv);
        }
    }

}
