/*
 * Shows one row per lecture session with its attendance and leave times, attendance state and
 * objection state. Like the other adapters in this package, it lets each item's type field pick
 * the layout: type 0 gets attendance_viewing_detail_row_cell and any other type gets an empty
 * View. onBindViewHolder turns digit-string timestamps into date and time text. It maps the
 * attend_type code to a label, and to an icon through findResourceByAttendType. It chooses the
 * objection text from objection_status together with attend_type. A tapped row goes to the
 * listener set through setOnAttendanceViewingDetailListEventListener.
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
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendViewingDetailItem;

import java.util.ArrayList;

public class AttendanceViewingDetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Must be non-null by the time the RecyclerView calls getItemCount, which calls size() without
     * a check. The caller's list is kept by reference.
     */
    private ArrayList<AttendViewingDetailItem> mItems = null;

    /**
     * Type value that items must carry to be drawn with the lecture detail row layout.
     */
    public final static int ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW = 0;  // 0

    private class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holder for unknown types; its empty View shows nothing.
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    // 강의 상세 row
    private class AttendViewingLectureDetailRowItemViewHolder extends ViewHolder {
        public LinearLayout attendanceViewingDetailRowLL;
        public TextView attendanceViewingDetailWeekNumberTv;
        public TextView attendanceViewingDetailDayOfWeekTv;           // 출석 시간 - 년월일
        public TextView attendanceViewingDetailTimeTv;                // 출석 시간 - 시간
        public TextView attendanceViewingDetailDayOfWeekLeaveTv;      // 이석 시간 - 년월일
        public TextView attendanceViewingDetailTimeLeaveTv;           // 이석 시간 - 시간
        public TextView attendanceViewingDetailAttendStateTv;         // 출석 상태
        public TextView attendanceViewingDetailObjectionTv;           // 이의 상태

        /**
         * Caches every child view of the row once, so rebinding a recycled holder only sets text.
         */
        public AttendViewingLectureDetailRowItemViewHolder(View itemView) {
            super(itemView);

            attendanceViewingDetailRowLL = itemView.findViewById(R.id.attend_viewing_detail_row_ll);
            attendanceViewingDetailWeekNumberTv = itemView.findViewById(R.id.attend_viewing_detail_week_number_tv);
            attendanceViewingDetailDayOfWeekTv = itemView.findViewById(R.id.attend_viewing_detail_day_of_week_tv);
            attendanceViewingDetailTimeTv = itemView.findViewById(R.id.attend_viewing_detail_time_tv);
            attendanceViewingDetailDayOfWeekLeaveTv = itemView.findViewById(R.id.attend_viewing_detail_day_of_week_leave_tv);
            attendanceViewingDetailTimeLeaveTv = itemView.findViewById(R.id.attend_viewing_detail_time_leave_tv);
            attendanceViewingDetailAttendStateTv = itemView.findViewById(R.id.attend_viewing_detail_attend_state_tv);
            attendanceViewingDetailObjectionTv = itemView.findViewById(R.id.attend_viewing_detail_objection_tv);
        }
    }

    /**
     * Unlike the notice and beacon adapters, this constructor takes the context first and the list
     * second.
     */
    public AttendanceViewingDetailListAdapter(Context context, ArrayList<AttendViewingDetailItem> loadedItems) {
        this.mItems = loadedItems;
        this.mContext = context;
    }


    // 리스너
    private OnAttendanceViewingDetailListEventListener mListener;

    // 인터페이스
    public interface OnAttendanceViewingDetailListEventListener {
        void onListItemSelected(int position, int type, AttendViewingDetailItem item);
    }

    // 리스너 set을 위한 메소드
    public void setOnAttendanceViewingDetailListEventListener(OnAttendanceViewingDetailListEventListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Needed because the row is inflated with a null parent, which drops the root's layout
        // attributes; this makes the row full width and as tall as its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW:
                v = inflater.inflate(R.layout.attendance_viewing_detail_row_cell, null);
                v.setLayoutParams(layoutParams);
                return new AttendViewingLectureDetailRowItemViewHolder(v);
            default: // NO type
                v = new View(mContext);
                return new ViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems != null) {
            // An item whose type is not 0 gets the empty holder from onCreateViewHolder.
            return mItems.get(position).type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (mItems == null) {
            return;
        }

        // 수강한 과목의 row
        if (getItemViewType(position) == ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW) {
            // mItems is non-null here, so getItemViewType returns the item's type field, the same
            // value the other adapters read directly.
            if (holder instanceof AttendViewingLectureDetailRowItemViewHolder) {
                if (mItems.get(position) instanceof AttendLectureViewingDetailItem) {
                    AttendViewingLectureDetailRowItemViewHolder detailHolder = (AttendViewingLectureDetailRowItemViewHolder) holder;
                    AttendLectureViewingDetailItem detailItem = (AttendLectureViewingDetailItem) mItems.get(position);

                    // 출석 시간
                    if (!TextUtils.isEmpty(detailItem.attend_time) && TextUtils.isDigitsOnly(detailItem.attend_time)) {
                        // 년/월/일
                        if (detailItem.attend_time.length() >= 8) {
                            // The first 8 digits are read as year, month and day, so a value of
                            // 12345678901234 shows 1234/56/78.
                            String year = detailItem.attend_time.substring(0, 4);
                            String month = detailItem.attend_time.substring(4, 6);
                            String day = detailItem.attend_time.substring(6, 8);
                            detailHolder.attendanceViewingDetailDayOfWeekTv.setText(year + "/" + month + "/" + day);
                        } else {
                            // A digit string shorter than 8 shows a dash for the date. Because the
                            // time check is separate, a string of 8 to 13 digits shows its date
                            // but a dash for the time.
                            detailHolder.attendanceViewingDetailDayOfWeekTv.setText("-");
                        }
                        // 시/분/초
                        if (detailItem.attend_time.length() >= 14) {
                            // Digits 9 to 14 become hour:minute:second, so the same 12345678901234
                            // shows 90:12:34. Any digits past the 14th are ignored.
                            String hour = detailItem.attend_time.substring(8, 10);
                            String minute = detailItem.attend_time.substring(10, 12);
                            String second = detailItem.attend_time.substring(12, 14);
                            detailHolder.attendanceViewingDetailTimeTv.setText(hour + ":" + minute + ":" + second);
                        } else {
                            detailHolder.attendanceViewingDetailTimeTv.setText("-");
                        }
                    } else {
                        // An empty value, or one with any non-digit character such as a separator
                        // or space, shows dashes for both date and time.
                        detailHolder.attendanceViewingDetailDayOfWeekTv.setText("-");
                        detailHolder.attendanceViewingDetailTimeTv.setText("-");
                    }

                    // 이석 시간
                    if (!TextUtils.isEmpty(detailItem.leave_time) && TextUtils.isDigitsOnly(detailItem.leave_time)) {
                        // 년/월/일
                        if (detailItem.leave_time.length() >= 8) {
                            // Leave time uses the same digit layout and the same dash fallbacks as
                            // attendance time, filling the leave date and time views.
                            String year = detailItem.leave_time.substring(0, 4);
                            String month = detailItem.leave_time.substring(4, 6);
                            String day = detailItem.leave_time.substring(6, 8);
                            detailHolder.attendanceViewingDetailDayOfWeekLeaveTv.setText(year + "/" + month + "/" + day);
                        } else {
                            detailHolder.attendanceViewingDetailDayOfWeekLeaveTv.setText("-");
                        }
                        // 시/분/초
                        if (detailItem.leave_time.length() >= 14) {
                            String hour = detailItem.leave_time.substring(8, 10);
                            String minute = detailItem.leave_time.substring(10, 12);
                            String second = detailItem.leave_time.substring(12, 14);
                            detailHolder.attendanceViewingDetailTimeLeaveTv.setText(hour + ":" + minute + ":" + second);
                        } else {
                            detailHolder.attendanceViewingDetailTimeLeaveTv.setText("-");
                        }
                    } else {
                        detailHolder.attendanceViewingDetailDayOfWeekLeaveTv.setText("-");
                        detailHolder.attendanceViewingDetailTimeLeaveTv.setText("-");
                    }

                    // 출석 상태 텍스트
                    if (!TextUtils.isEmpty(detailItem.attend_type)) {
                        // Codes 1 to 6 each pick a string resource. Any other non-empty code
                        // leaves the label empty, because the default stays "".
                        String attendStateText = "";
                        if (detailItem.attend_type.equals("1")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_attended);
                        } else if (detailItem.attend_type.equals("2")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_lateness);
                        } else if (detailItem.attend_type.equals("3")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_early_leave);
                        } else if (detailItem.attend_type.equals("4")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_not_attended);
                        } else if (detailItem.attend_type.equals("5")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_rest_lecture);
                        } else if (detailItem.attend_type.equals("6")) {
                            attendStateText = mContext.getString(R.string.attend_viewing_detail_subj_half_attended);
                        }
                        detailHolder.attendanceViewingDetailAttendStateTv.setText(attendStateText);
                        // 출석 상태 이미지
                        int resNumber = findResourceByAttendType(detailItem.attend_type);
                        if (resNumber != 0) {
                            detailHolder.attendanceViewingDetailAttendStateTv.setCompoundDrawablesWithIntrinsicBounds(resNumber, 0, 0, 0);
                        }
                    } else {
                        // Clears the drawable as well as the text, so a recycled holder does not
                        // keep the previous row's state icon.
                        detailHolder.attendanceViewingDetailAttendStateTv.setText("");
                        detailHolder.attendanceViewingDetailAttendStateTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    // 주차 수
                    detailHolder.attendanceViewingDetailWeekNumberTv.setText(detailItem.lecture_week
                            + mContext.getString(R.string.attend_viewing_detail_week_scale_text));

                    // 이의 상태
                    if (!TextUtils.isEmpty(detailItem.objection_status)) {
                        // objection_status must be an integer string, since it is parsed here and
                        // again below. A dash appears only when the status is below 2 and
                        // attend_type is 1 or 5. Any other case, such as status 0 with type 2,
                        // gets its text from CommonUtil.getStringFromObjectionCode.
                        if (Integer.parseInt(detailItem.objection_status) < 2 &&
                                ("1".equalsIgnoreCase(detailItem.attend_type) || "5".equalsIgnoreCase(detailItem.attend_type))) {
                            detailHolder.attendanceViewingDetailObjectionTv.setText("-");
                        } else {
                            String commentString = CommonUtil.getStringFromObjectionCode(mContext, Integer.parseInt(detailItem.objection_status));
                            detailHolder.attendanceViewingDetailObjectionTv.setText(commentString);
                        }
                    } else {
                        // A missing status shows the unknown-status string, not a dash.
                        detailHolder.attendanceViewingDetailObjectionTv.setText(mContext.getString(R.string.unknown_status_type_string));
                    }

                    // row click 했을때
                    detailHolder.attendanceViewingDetailRowLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                // Passes the detailItem captured at bind time, while the type is
                                // re-read from mItems at the bound position.
                                mListener.onListItemSelected(position, mItems.get(position).type, detailItem);
                            }
                        }
                    });
                }
            }
        }
    }


    // 출석 상태에 맞는 아이콘 리소스를 찾는다
    private int findResourceByAttendType(String attend_type) {
        // 0 means no drawable, and the caller skips setting an icon in that case.
        if (TextUtils.isEmpty(attend_type)) {
            return 0;
        }

        // ic_absence is the default, so any code outside 1 to 6 gets the same icon as code 4.
        int resValue = R.drawable.ic_absence;
        if ("1".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_attendance;
        } else if ("2".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_late;
        } else if ("3".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_earlyleave;
        } else if ("4".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_absence;
        } else if ("5".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_rest_lecture;
        } else if ("6".equalsIgnoreCase(attend_type)) {
            resValue = R.drawable.ic_halfabs;
        }
        return resValue;
    }
}
