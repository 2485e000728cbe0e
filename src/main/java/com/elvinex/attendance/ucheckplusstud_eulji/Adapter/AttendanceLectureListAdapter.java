/*
 * Fills a ListView with lecture rows for attendance checking. Each row has a name, status text,
 * location, time range, an expandable block with four check buttons and their status icons, and
 * the time windows in which checks are open. getView inflates the row cell once per new view,
 * caches its children in a holder stored as the view's tag, and always ends in setData, which
 * rebinds every field for the current position. Button taps call
 * OnAttendEventListener.onRequestAttend with a request type only while that slot's status code is
 * empty or "0"; otherwise they show a toast. The expanded state and the heights come from each
 * lecture item, and the item is also registered as the block's size listener.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView.ExpandingLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AttendanceLectureListAdapter extends BaseAdapter {

    /**
     * Type-0 rows are the only ones setData binds, and it casts them to AttendanceLectureItem, so
     * every type-0 entry must be of that class.
     */
    public static final int ATTENDANCE_ITEM_TYPE_LECTURE = 0; // 과목정보

    /**
     * The first argument of onRequestAttend, telling the listener which button was tapped: first
     * check, half check, end check, or auth-code check.
     */
    public static final int ATTENDANCE_REQ_TYPE_FIRST = 1;
    public static final int ATTENDANCE_REQ_TYPE_HALF = 2;
    public static final int ATTENDANCE_REQ_TYPE_END = 3;
    public static final int ATTENDANCE_REQ_TYPE_AUTH_CODE = 4;

    private OnAttendEventListener mAttendListener;

    /**
     * onOpenAttendBlock fires each time an expanded row is bound, not once per expansion, so it
     * can be called repeatedly for the same item as the list scrolls or redraws.
     */
    public static interface OnAttendEventListener {
        void onRequestAttend(int type, AttendanceLectureItem item);

        void onOpenAttendBlock(AttendanceLectureItem item);
    }

    /**
     * The listener is read when a row is bound and when a button is tapped; if it is null, button
     * taps do nothing, with no request and no toast.
     */
    public void setOnAttendEventListener(OnAttendEventListener listener) {

        this.mAttendListener = listener;
    }

    /**
     * Indexed directly by getCount, getItem, and getItemViewType with no null check, so the list
     * must be non-null whenever the ListView queries the adapter.
     */
    private ArrayList<LectureItem> mItems;
    private Context mContext;

    // 과목 디테일 항목----------------------------------------------
    class ViewHolder {
    }

    /**
     * Its fields are filled once in makeViewHolder and reused through the convertView tag each
     * time the view is recycled.
     */
    class AttendanceLectureItemViewHolder extends ViewHolder {

        LinearLayout lectureUnitRowLL;
        TextView lectureNameTv;
        TextView lectureUsingCheckStateTv;
        TextView lectureProfNameTv;
        TextView lectureAttendanceStateTv;
        TextView lectureLocationTv;
        TextView lectureTimeRangeTv;
        TextView firstAttendanceTv;
        TextView halfAttendanceTv;
        TextView endAttendanceTv;
        LinearLayout firstAttendanceLL;
        LinearLayout halfAttendanceLL;
        LinearLayout endAttendanceLL;
        LinearLayout authCodeAttendanceLL;

        ExpandingLayout expandingLayout;
        TextView firstAttendRangeTv;
        TextView laterAttendRangeTv;
        TextView endAttendRangeTv;

        ImageView stateAttendIv;
        ImageView stateMiddleIv;
        ImageView stateLeaveIv;
        ImageView stateAuthIv;
    }

    public AttendanceLectureListAdapter(Context context,
                                        ArrayList<LectureItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Builds the holder for a newly inflated cell. For type 0 it looks up every child view once
     * and fixes the row container's height to the item's collapsed height. If the list or the item
     * is null, it logs and returns the holder with all fields left null.
     */
    private ViewHolder makeViewHolder(View convertView, int position) {

        ViewHolder holder;

        switch (getItemViewType(position)) {

            case ATTENDANCE_ITEM_TYPE_LECTURE: {

                holder = new AttendanceLectureItemViewHolder();
                if (mItems == null || mItems.get(position) == null) {

                    ULog.e("[오류] 수신된 데이터가 없습니다!");
                    break;
                }

                ((AttendanceLectureItemViewHolder) holder).lectureUnitRowLL = convertView
                        .findViewById(R.id.attendance_lecture_unit_check_ll);
                // The collapsed height is applied only here, when the view is first built; setData
                // does not set it again when the view is reused for another position.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        mItems.get(position).getCollapsedHeight());
                ((AttendanceLectureItemViewHolder) holder).lectureUnitRowLL
                        .setLayoutParams(params);
                ((AttendanceLectureItemViewHolder) holder).lectureNameTv = convertView
                        .findViewById(R.id.attendance_lecture_unit_name_tv);
                ((AttendanceLectureItemViewHolder) holder).lectureUsingCheckStateTv = convertView
                        .findViewById(R.id.attendance_lecture_using_check_state_tv);
                ((AttendanceLectureItemViewHolder) holder).lectureProfNameTv = convertView
                        .findViewById(R.id.attendance_lecture_prof_name_tv);
                ((AttendanceLectureItemViewHolder) holder).lectureAttendanceStateTv = convertView
                        .findViewById(R.id.attendance_lecture_state_tv);
                ((AttendanceLectureItemViewHolder) holder).lectureLocationTv = convertView
                        .findViewById(R.id.attendance_lecture_location_tv);
                ((AttendanceLectureItemViewHolder) holder).lectureTimeRangeTv = convertView
                        .findViewById(R.id.attendance_lecture_time_range_tv);
                ((AttendanceLectureItemViewHolder) holder).firstAttendanceTv = convertView
                        .findViewById(R.id.attendance_first_btn_tv);
                ((AttendanceLectureItemViewHolder) holder).halfAttendanceTv = convertView
                        .findViewById(R.id.attendance_half_btn_tv);
                ((AttendanceLectureItemViewHolder) holder).endAttendanceTv = convertView
                        .findViewById(R.id.attendance_end_btn_tv);
                ((AttendanceLectureItemViewHolder) holder).firstAttendanceLL = convertView
                        .findViewById(R.id.attendance_first_btn_ll);
                ((AttendanceLectureItemViewHolder) holder).halfAttendanceLL = convertView
                        .findViewById(R.id.attendance_half_btn_ll);
                ((AttendanceLectureItemViewHolder) holder).endAttendanceLL = convertView
                        .findViewById(R.id.attendance_end_btn_ll);
                ((AttendanceLectureItemViewHolder) holder).authCodeAttendanceLL = convertView
                        .findViewById(R.id.attendance_authcode_btn_ll);
                ((AttendanceLectureItemViewHolder) holder).expandingLayout = convertView
                        .findViewById(R.id.expanding_layout);

                ((AttendanceLectureItemViewHolder) holder).firstAttendRangeTv = convertView.findViewById(R.id.attend_first_range_tv);
                ((AttendanceLectureItemViewHolder) holder).laterAttendRangeTv = convertView.findViewById(R.id.attend_later_range_tv);
                ((AttendanceLectureItemViewHolder) holder).endAttendRangeTv = convertView.findViewById(R.id.attend_end_range_tv);

                ((AttendanceLectureItemViewHolder) holder).stateAttendIv = convertView.findViewById(R.id.attendance_first_btn_iv);
                ((AttendanceLectureItemViewHolder) holder).stateMiddleIv = convertView.findViewById(R.id.attendance_half_btn_iv);
                ((AttendanceLectureItemViewHolder) holder).stateLeaveIv = convertView.findViewById(R.id.attendance_end_btn_iv);
                ((AttendanceLectureItemViewHolder) holder).stateAuthIv = convertView.findViewById(R.id.attendance_auth_btn_iv);

                break;
            }

            default: {

                // Any type other than 0 gets an empty holder that setData never touches.
                holder = new ViewHolder();
                break;
            }

        }

        return holder;
    }

    private View makeConvertView(int position) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The cell is inflated without a parent, which drops its root layout params; setData
        // replaces them with AbsListView params on every bind.
        return inflater.inflate(getLayoutId(position), null);
    }

    private int getLayoutId(int position) {

        // Only type 0 has a layout; any other type falls through to 0.
        switch (getItemViewType(position)) {

            case ATTENDANCE_ITEM_TYPE_LECTURE: {

                return R.layout.lecture_list_row_cell;
            }
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // BaseAdapter's default view type count is one, and getViewTypeCount is not overridden
        // here, so every item's type is expected to be 0 to match the recycling the ListView does.
        return mItems.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new view gets a fresh holder stored as its tag. A recycled view reuses the tag stored
        // for it earlier. Both paths then rebind everything through setData.
        if (convertView == null) {

            convertView = makeConvertView(position);
            holder = makeViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        setData(convertView, holder, position);

        return convertView;
    }

    @Override
    public int getCount() {

        return mItems.size();
    }

    @Override
    public Object getItem(int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the row id, so ids are not stable if the list changes.
        return position;
    }

    private void setData(View convertView, ViewHolder holder, int position) {

        int type = getItemViewType(position);

        if (type == ATTENDANCE_ITEM_TYPE_LECTURE) { // 과목번호, 과목명 등

            // The cast throws if a type-0 entry is a plain LectureItem, so the data source must
            // supply AttendanceLectureItem for these rows.
            final AttendanceLectureItem item = (AttendanceLectureItem) mItems.get(position);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            AttendanceLectureItemViewHolder attendanceHolder = (AttendanceLectureItemViewHolder) holder;
            attendanceHolder.lectureNameTv.setText(item.curriculum_nm);

            // When auto_attend_yn is "Y" in any case, a localized tag is appended in parentheses;
            // for example, a lecture named "Math" shows as "Math(" + tag + ")".
            if (!TextUtils.isEmpty(item.auto_attend_yn) && item.auto_attend_yn.equalsIgnoreCase("Y")) {
                attendanceHolder.lectureNameTv.append(
                        "("
                        + mContext.getString(R.string.lecture_cont_tag)
                        + ")"
                );
            }

            // The usage-state label is derived from lecture_type through CommonUtil's mapping.
            attendanceHolder.lectureUsingCheckStateTv.setText(CommonUtil
                    .getLeaveStatusFromLectureTypeCode(mContext,
                            item.lecture_type));

            // The status text and the end button's text color depend on two flags. If attend use
            // is "Y" and out_check_yn is "Y", the row shows attend_use_y with the impactText
            // color. If attend use is "Y" but out_check_yn is not "Y", it shows attend_use_n with
            // titleText. If attend use is empty or not "Y", it shows attend_use_yn_no with
            // titleText.
            if (!TextUtils.isEmpty(item.attend_use_yn)
                    && item.attend_use_yn.toUpperCase().equalsIgnoreCase("Y")) {

                // out_check_yn is read without an empty check, so it must be non-null whenever
                // attend_use_yn is "Y"; it is read again unconditionally when the exit window is
                // computed.
                if (item.out_check_yn.equalsIgnoreCase("Y")) {

                    attendanceHolder.lectureAttendanceStateTv
                            .setText(mContext
                                    .getString(R.string.attend_use_y));
                    attendanceHolder.endAttendanceTv.setTextColor(mContext.getResources().getColor(R.color.impactText));
                } else {

                    attendanceHolder.lectureAttendanceStateTv
                            .setText(mContext
                                    .getString(R.string.attend_use_n));
                    attendanceHolder.endAttendanceTv.setTextColor(mContext.getResources().getColor(R.color.titleText));
                }
            } else {

                attendanceHolder.lectureAttendanceStateTv
                        .setText(mContext
                                .getString(R.string.attend_use_yn_no));
                attendanceHolder.endAttendanceTv.setTextColor(mContext.getResources().getColor(R.color.titleText));
            }

            attendanceHolder.lectureProfNameTv.setText(item.teacher_nm);
            // The room code is added only when present; for example, name "Hall" with code "A101"
            // shows "Hall (A101)", and with no code shows just "Hall".
            if (!TextUtils.isEmpty(item.room_cd)) {
                attendanceHolder.lectureLocationTv.setText(item.room_nm + " ("
                        + item.room_cd + ")");
            } else {
                attendanceHolder.lectureLocationTv.setText(item.room_nm);
            }
            // Joins the raw start and end strings with a tilde, for example "09:00~10:15".
            attendanceHolder.lectureTimeRangeTv.setText(item.start_time + "~"
                    + item.end_time);

            // The item stores its own expanded height and expanded flag and listens for size
            // changes, so a recycled view shows whatever state belongs to the item now bound to
            // it.
            attendanceHolder.expandingLayout.setExpandedHeight(item.getExpandedHeight()); //계산된 높이값 전달
            attendanceHolder.expandingLayout.setSizeChangedListener(item);
            // A collapsed row hides the block on a white background. An expanded row shows the
            // block on light gray and notifies the listener.
            if (!item.isExpanded()) {

                attendanceHolder.expandingLayout.setVisibility(View.GONE);
                convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));


            } else {

                attendanceHolder.expandingLayout.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.lightgray));

                if (mAttendListener != null) {

                    mAttendListener.onOpenAttendBlock(item);
                }
            }

            // 출석상태 등
            // An empty or non-numeric code shows the slot's own icon, as the default case does.

            if (!TextUtils.isEmpty(item.state_cd_attend)
                    && TextUtils.isDigitsOnly(item.state_cd_attend)) {

                // Maps the first-check code to an icon: 1, 4 and 5 show ic_attendance, 2 shows
                // ic_late, 3 shows ic_attendance_part, and 0 or any other number shows the slot's
                // default icon. A zero-padded code such as "02" parses to 2 and shows ic_late.
                switch (Integer.parseInt(item.state_cd_attend)) {

                    case 1:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 2:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.ic_late);
                        break;

                    case 3:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.ic_attendance_part);
                        break;

                    case 4:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 5:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 0:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.attend_first_icon);
                        break;
                    default:
                        attendanceHolder.stateAttendIv
                                .setImageResource(R.drawable.attend_first_icon);
                        break;

                }
            } else {
                attendanceHolder.stateAttendIv
                        .setImageResource(R.drawable.attend_first_icon);
            }

            if (!TextUtils.isEmpty(item.state_cd_middle)
                    && TextUtils.isDigitsOnly(item.state_cd_middle)) {

                // Same mapping for the half-check slot, with attend_half_icon as the default.
                switch (Integer.parseInt(item.state_cd_middle)) {

                    case 1:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 2:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.ic_late);
                        break;
                    case 3:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.ic_attendance_part);
                        break;

                    case 4:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;

                    case 5:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 0:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.attend_half_icon);
                        break;

                    default:
                        attendanceHolder.stateMiddleIv
                                .setImageResource(R.drawable.attend_half_icon);
                        break;

                }
            } else {
                attendanceHolder.stateMiddleIv
                        .setImageResource(R.drawable.attend_half_icon);
            }

            if (!TextUtils.isEmpty(item.state_cd_leave)
                    && TextUtils.isDigitsOnly(item.state_cd_leave)) {

                // Same mapping for the end-check slot, with attend_end_icon as the default.
                switch (Integer.parseInt(item.state_cd_leave)) {

                    case 1:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 2:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.ic_late);
                        break;
                    case 3:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.ic_attendance_part);
                        break;
                    case 4:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;

                    case 5:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 0:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.attend_end_icon);
                        break;

                    default:
                        attendanceHolder.stateLeaveIv
                                .setImageResource(R.drawable.attend_end_icon);
                        break;

                }
            } else {
                attendanceHolder.stateLeaveIv
                        .setImageResource(R.drawable.attend_end_icon);
            }

            if (!TextUtils.isEmpty(item.state_cd_cert)
                    && TextUtils.isDigitsOnly(item.state_cd_cert)) {

                // Same mapping for the auth-code slot, with attend_auth_icon as the default.
                switch (Integer.parseInt(item.state_cd_cert)) {

                    case 1:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 2:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.ic_late);
                        break;
                    case 3:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.ic_attendance_part);
                        break;
                    case 4:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;

                    case 5:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.ic_attendance);
                        break;
                    case 0:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.attend_auth_icon);
                        break;

                    default:
                        attendanceHolder.stateAuthIv
                                .setImageResource(R.drawable.attend_auth_icon);
                        break;

                }
            } else {
                attendanceHolder.stateAuthIv
                        .setImageResource(R.drawable.attend_auth_icon);
            }

            // Each handler re-reads the item at the position captured when the row was bound, so
            // it sees status codes updated in place on that object. A request goes out only while
            // the slot's code is empty or exactly "0"; for example, state_cd_attend "1" gives the
            // already_attended toast and no request.
            attendanceHolder.firstAttendanceLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mAttendListener != null) {
                        AttendanceLectureItem item = (AttendanceLectureItem) mItems.get(position);
                        if (item != null
                                && (TextUtils.isEmpty(item.state_cd_attend)
                                || "0".equalsIgnoreCase(item.state_cd_attend))) {
                            mAttendListener.onRequestAttend(
                                    ATTENDANCE_REQ_TYPE_FIRST, item);
                        } else {

                            Toast.makeText(mContext,
                                    mContext.getString(R.string.already_attended),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Same gate for the half check, based on state_cd_middle, sending
            // ATTENDANCE_REQ_TYPE_HALF.
            attendanceHolder.halfAttendanceLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mAttendListener != null) {

                        AttendanceLectureItem item = (AttendanceLectureItem) mItems.get(position);
                        if (item != null
                                && (TextUtils.isEmpty(item.state_cd_middle)
                                || "0".equalsIgnoreCase(item.state_cd_middle))) {

                            mAttendListener.onRequestAttend(ATTENDANCE_REQ_TYPE_HALF, item);

                        } else {

                            Toast.makeText(mContext,
                                    mContext.getString(R.string.already_attended),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Same gate for the end check, based on state_cd_leave, sending
            // ATTENDANCE_REQ_TYPE_END.
            attendanceHolder.endAttendanceLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (mAttendListener != null) {

                        AttendanceLectureItem item = (AttendanceLectureItem) mItems
                                .get(position);
                        if (item != null
                                && (TextUtils.isEmpty(item.state_cd_leave)
                                || "0"
                                .equalsIgnoreCase(item.state_cd_leave))) {

                            mAttendListener.onRequestAttend(
                                    ATTENDANCE_REQ_TYPE_END, item);

                        } else {

                            Toast.makeText(mContext,
                                    mContext.getString(R.string.already_attended),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Same gate for the auth-code check, based on state_cd_cert, sending
            // ATTENDANCE_REQ_TYPE_AUTH_CODE.
            attendanceHolder.authCodeAttendanceLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mAttendListener != null) {

                        AttendanceLectureItem item = (AttendanceLectureItem) mItems
                                .get(position);
                        if (item != null
                                && (TextUtils.isEmpty(item.state_cd_cert)
                                || "0"
                                .equalsIgnoreCase(item.state_cd_cert))) {

                            mAttendListener.onRequestAttend(
                                    ATTENDANCE_REQ_TYPE_AUTH_CODE, item);

                        } else {

                            Toast.makeText(mContext,
                                    mContext.getString(R.string.already_attended),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            });

            // 출석 가능 시간을 표시해 준다.
            SimpleDateFormat timeFormatMin = new SimpleDateFormat("HH:mm");

            // 오늘 날짜 기준으로 강의 시작/종료 시각을 설정
            Date currentDate = new Date();

            // Puts the lecture start on today's date. start_time must be "H:mm" or "HH:mm" with
            // numeric parts, or split and parseInt throw. Seconds are zeroed; milliseconds are
            // left as they are, which the HH:mm format never shows.
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(currentDate);
            startCal
                    .set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.start_time.split(":")[0]));
            startCal.set(Calendar.MINUTE, Integer.parseInt(item.start_time.split(":")[1]));
            startCal.set(Calendar.SECOND, 0);

            // Builds the lecture end the same way from end_time, and it is used only for the exit
            // window.
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(currentDate);
            endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.end_time.split(":")[0]));
            endCal.set(Calendar.MINUTE, Integer.parseInt(item.end_time.split(":")[1]));
            endCal.set(Calendar.SECOND, 0);

            // Both labels default to empty, so a row with missing or non-numeric minute fields
            // clears any text left from a recycled row.
            String startAttendTime = "";
            String laterAttendTime = "";

            // Both attend_smin and attend_emin must be non-empty and all digits before any window
            // is shown.
            if (!TextUtils.isEmpty(item.attend_smin)
                    && !TextUtils.isEmpty(item.attend_emin)
                    && TextUtils.isDigitsOnly(item.attend_smin)
                    && TextUtils.isDigitsOnly(item.attend_emin)) {

                // Converts the minute offsets to milliseconds so they can be added to the
                // Calendar's epoch time.
                long startMinMillis = Integer.parseInt(item.attend_smin) * 60 * 1000;
                long endMinMillis = Integer.parseInt(item.attend_emin) * 60 * 1000;
                // later_min is optional; when it is missing, the late window collapses to a single
                // time, such as "09:10~09:10".
                long laterMinMillis = 0;
                if (!TextUtils.isEmpty(item.later_min)
                        && TextUtils.isDigitsOnly(item.later_min)) {

                    laterMinMillis = Integer.parseInt(item.later_min) * 60 * 1000;
                }

                // The on-time window runs from attend_smin minutes before the start to attend_emin
                // minutes after it, and the late window continues for later_min more minutes. For
                // example, a 09:00 start with smin 10, emin 10 and later 20 gives 08:50~09:10 and
                // then 09:10~09:30. HH:mm wraps past midnight, so a 00:05 start with smin 10 shows
                // 23:55.
                Date attendFrom = new Date(startCal.getTimeInMillis()
                        - startMinMillis);
                Date attendTo = new Date(startCal.getTimeInMillis()
                        + endMinMillis);
                Date laterTo = new Date(startCal.getTimeInMillis()
                        + endMinMillis + laterMinMillis);

                String timeFrom = timeFormatMin.format(attendFrom);
                String timeTo = timeFormatMin.format(attendTo);
                String laterToStr = timeFormatMin.format(laterTo);

                startAttendTime = mContext.getString(R.string.attend_first_range_tag) + " "
                        + timeFrom + "~" + timeTo;

                laterAttendTime = mContext.getString(R.string.attend_later_range_tag) + " "
                        + timeTo + "~" + laterToStr;
            }

            String endAttendTimeStr = "";

            // The exit window is shown only when out_check_yn is "Y" and out_smin and out_emin are
            // both all digits.
            if (item.out_check_yn.equalsIgnoreCase("Y") && !TextUtils.isEmpty(item.out_smin)
                    && !TextUtils.isEmpty(item.out_emin)
                    && TextUtils.isDigitsOnly(item.out_smin)
                    && TextUtils.isDigitsOnly(item.out_emin)) {

                // 퇴실 가능 시간: 종료시각 - out_smin ~ 종료시각 + out_emin
                long startMinMillis = Integer.parseInt(item.out_smin) * 60 * 1000;
                // For example, a 10:15 end with out_smin 5 and out_emin 10 gives an exit window of
                // 10:10~10:25.
                long endMinMillis = Integer.parseInt(item.out_emin) * 60 * 1000;

                Date timeFromMin = new Date(
                        endCal.getTimeInMillis() - startMinMillis);
                Date timeToMin = new Date(
                        endCal.getTimeInMillis() + endMinMillis);

                String timeFrom_min = timeFormatMin.format(timeFromMin);
                String timeTo_min = timeFormatMin.format(timeToMin);

                endAttendTimeStr = mContext.getString(R.string.attend_end_range_tag)
                        + " " + timeFrom_min + "~" + timeTo_min;
            }
            // All three labels are set on every bind, including empty ones, so a recycled view
            // never shows a previous lecture's windows.
            attendanceHolder.firstAttendRangeTv.setText(startAttendTime);
            attendanceHolder.laterAttendRangeTv.setText(laterAttendTime);
            attendanceHolder.endAttendRangeTv.setText(endAttendTimeStr);
        }
    }
}
