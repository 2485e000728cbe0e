/*
 * Shows the lecture timetable stored on the device, grouped under one header per weekday starting
 * from today, and after a confirmation dialog opens the beacon test screen for a tapped lecture.
 * onCreateView opens the lecture database, calls bindEvent, which calls setList, and asks for
 * Bluetooth to be turned on if it is off; onDestroyView closes the database. setList reads the
 * stored rows, and makeSortedTimeTable builds the day headers in the order from sortDayWeekArray,
 * files each lecture under its day and attaches a new adapter. refreshList repeats the read and
 * the adapter setup.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.TimeTableListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TestBeaconSelectFragment extends BaseFragment {

    private RecyclerView mTimeTableLv;
    private TimeTableListAdapter mTimeTableListAdapter;
    private ArrayList<TimeTableItem> mTimeTableItemArr;
    private LectureSQLiteHelper mLectureDB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 시간표 db
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null,
                Integer.parseInt(getString(R.string.db_version)));
        View fragmentView = inflater.inflate(R.layout.time_table_fragment, null);
        bindEvent(fragmentView);

        if (!BluetoothHelper.getInstance().getBluetoothAdapter().isEnabled()) {
            // enable() only starts turning the radio on and returns before Bluetooth is actually
            // ready.
            BluetoothHelper.getInstance().getBluetoothAdapter().enable();
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mLectureDB != null) {
            // The helper is set to null after closing, so a second onDestroyView skips the close.
            mLectureDB.close();
            mLectureDB = null;
        }
    }

    private void bindEvent(View fragmentView) {
        mTimeTableLv = fragmentView.findViewById(R.id.attendance_timetable_list);
        // Only the list is made here. The adapter is made in makeSortedTimeTable once the rows are
        // loaded, so the RecyclerView has no adapter until then.
        mTimeTableItemArr = new ArrayList<TimeTableItem>();
        mTimeTableLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mTimeTableLv.setItemAnimator(new DefaultItemAnimator());
        mTimeTableLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        setList();
    }

    private void setList() {
        // The database is closed right after selectTimeTableList returns, so the rows must already
        // be in the returned list.
        SQLiteDatabase database = mLectureDB.getReadableDatabase();
        ArrayList<RowChildTableItem> rowChildItemArr = mLectureDB.selectTimeTableList(database);
        database.close();
        makeSortedTimeTable(rowChildItemArr);
    }

    // 요일을 오늘 요일부터 시작하는 순서로 나열해주는 함수임 ex) input : 금,토,(오늘)목,월,화,수  output : (오늘)목,월,화,수,금,토
    private ArrayList<String> sortDayWeekArray(ArrayList<String> dayWeekArray) {
        // Puts the weekday codes in order starting from today. For example, on a Thursday,
        // DAY_OF_WEEK is 5, so input 2,3,4,5,6,7,1 finds 5 at index 3. The first loop then adds
        // 5,6,7,1 and the second loop adds 2,3,4. If today's code is not in the input, todayIndex
        // stays -1 and an empty list is returned.
        ArrayList<String> sortedDayWeekArray = new ArrayList<String>();
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        int dayOfweek = today.get(Calendar.DAY_OF_WEEK); // 1~7 -> 일~토

        String today_dayOfWeek = String.valueOf(dayOfweek);
        int todayIndex = -1;
        // 우선 오늘 요일을 리스트에서 찾기
        for (int i = 0; i < dayWeekArray.size(); i++) {
            if (dayWeekArray.get(i).equalsIgnoreCase(today_dayOfWeek)) {
                // 찾으면 그 요일부터 배열 리스트 끝까지 새로운 스트링 배열로 저장
                todayIndex = i;
                sortedDayWeekArray.add(dayWeekArray.get(i));
            } else if (todayIndex != -1) {
                if (i < dayWeekArray.size()) {
                    sortedDayWeekArray.add(dayWeekArray.get(i));
                }
            }
        }
        // 그 다음 처음부터 요일 찾은 값의 전까지 배열에 저장
        for (int i = 0; i < todayIndex; i++) {
            // Adds the days before today's position, after the days from today to the end.
            sortedDayWeekArray.add(dayWeekArray.get(i));
        }
        return sortedDayWeekArray;
    }

    // db에서 불러온 강의 리스트를 리스트에 있는 요일별로 나누어 인덱스별 순서로 재정렬해주는 함수
    private void makeSortedTimeTable(ArrayList<RowChildTableItem> rowChildItemArr) {
        // With no rows, the method returns before making an adapter, so the list stays as it was.
        if (rowChildItemArr == null)
            return;

        // 먼저 월~일 요일 리스트 만들기
        ArrayList<String> dayWeekArray = new ArrayList<String>();
        // The codes use Calendar numbering from 1 (Sunday) to 7 (Saturday), listed Monday to
        // Sunday, so Sunday sorts last once today's rotation is applied.
        dayWeekArray.add("2");
        dayWeekArray.add("3");
        dayWeekArray.add("4");
        dayWeekArray.add("5");
        dayWeekArray.add("6");
        dayWeekArray.add("7");
        dayWeekArray.add("1");

        // 이 요일 리스트를 오늘 요일 기준으로 재정렬
        ArrayList<String> sortedDayArray = sortDayWeekArray(dayWeekArray);

        // 그 다음 재정렬한 요일 기준으로 일별 강의 리스트 mTimeTableItemArr에 저장
        RowTimeTableItem rowTimeTableItem = null;
        // Cleared before rebuilding so a refresh does not add a second set of headers.
        mTimeTableItemArr.clear();
        for (int i = 0; i < sortedDayArray.size(); i++) {
            // Seven headers are added every time, one per day, including days that have no
            // lectures.
            rowTimeTableItem = new RowTimeTableItem();
            rowTimeTableItem.type = TimeTableListAdapter.TIME_TABLE_TYPE_ROW; // 요일 항목
            rowTimeTableItem.dayOfWeek = sortedDayArray.get(i);
            mTimeTableItemArr.add(rowTimeTableItem);
        }

        for (int i = 0; i < rowChildItemArr.size(); i++) {
            if (rowChildItemArr.get(i) instanceof RowChildTableItem) {
                RowChildTableItem rowChildTableItem = rowChildItemArr.get(i);
                // The headers are at indexes 0 to 6 in sortedDayArray order, so the day's position
                // in that list is also its header's index. On a Thursday, day_week "2" (Monday)
                // gives index 4.
                int index = sortedDayArray.indexOf(rowChildTableItem.day_week);
                rowTimeTableItem = (RowTimeTableItem) mTimeTableItemArr.get(index);
                rowTimeTableItem.rowChildArr.add(rowChildTableItem);
            }
        }
        // A new adapter and listener are made on each call, replacing the ones from the last load.
        mTimeTableListAdapter = new TimeTableListAdapter(getContext(), mTimeTableItemArr);
        mTimeTableListAdapter.setOnTimeTableListEventListener(new TimeTableListAdapter.OnTimeTableListEventListener() {
            @Override
            public void onListItemSelected(int position, int viewType, TimeTableItem timeTableItem) {
                if(viewType == TimeTableListAdapter.TIME_TABLE_TYPE_ROW) {
                    if(timeTableItem instanceof RowChildTableItem) {
                        RowChildTableItem rowChildTableItem = (RowChildTableItem)timeTableItem;
                        // The tapped row's fields are copied into an AttendLectureViewingItem,
                        // which is the form passed to the test screen under ATTEND_LEC_ITEM.
                        AttendLectureViewingItem attendLectureViewingItem = new AttendLectureViewingItem();
                        attendLectureViewingItem.lecture_no = rowChildTableItem.lecture_no;
                        attendLectureViewingItem.lecture_type = rowChildTableItem.lecture_type;
                        attendLectureViewingItem.attend_use_yn = rowChildTableItem.attend_use_yn;
                        attendLectureViewingItem.lecture_start_time = rowChildTableItem.lecture_start_time;
                        attendLectureViewingItem.lecture_end_time = rowChildTableItem.lecture_end_time;
                        attendLectureViewingItem.curriculum_nm = rowChildTableItem.curriculum_nm;
                        attendLectureViewingItem.day_week = rowChildTableItem.day_week;
                        attendLectureViewingItem.roomNm = rowChildTableItem.roomNm;
                        attendLectureViewingItem.teacherNm = rowChildTableItem.teacherNm;
                        attendLectureViewingItem.local_name_arr = rowChildTableItem.local_name;
                        attendLectureViewingItem.b_maddr = rowChildTableItem.b_maddr;

                        // The confirmation text goes to say and also fills the dialog.
                        say(getString(R.string.test_beacon_start_confirm_tag));
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                        alertDialog.setTitle(getString(R.string.dialog_tag));
                        alertDialog.setMessage(getString(R.string.test_beacon_start_confirm_tag));
                        alertDialog.setPositiveButton(getString(R.string.confirm_btn),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        say(getString(R.string.confirm_btn));
                                        Intent testbeaconIntent = new Intent(getContext(), TestBeaconActivity.class);
                                        // CLEAR_TOP with SINGLE_TOP reuses a test screen already
                                        // in the task instead of stacking another one.
                                        testbeaconIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        testbeaconIntent.putExtra("ATTEND_LEC_ITEM", attendLectureViewingItem);
                                        startActivity(testbeaconIntent);
                                        getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                                    }
                                });
                        alertDialog.setNegativeButton(getString(R.string.cancel_btn),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        say(getString(R.string.cancel_btn));
                                    }
                                });

                        // The dialog is skipped when the host activity is already finishing,
                        // because a dialog cannot be attached to a window that is closing.
                        if(!getActivity().isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
        mTimeTableLv.setAdapter(mTimeTableListAdapter);
    }

    public void refreshList() {
        // Reads the database again and rebuilds the headers and adapter. There is no lock, so each
        // call reloads.
        setList();
    }
}
