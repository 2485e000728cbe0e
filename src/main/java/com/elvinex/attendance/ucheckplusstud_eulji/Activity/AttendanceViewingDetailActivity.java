/*
 * Shows one lecture's attendance detail inside the base screen. The lecture from the
 * ATTEND_LEC_ITEM extra goes to a fragment that onCreate creates and hands to setContentFragment.
 * That fragment's list is reloaded on each resume and from the refresh menu item, and both paths
 * first check isAdded so refreshList only runs on an attached fragment.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.AttendanceViewingDetailFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;

/**
 * Hosts AttendanceViewingDetailFragment for the lecture in the "ATTEND_LEC_ITEM" extra. The list
 * loads on every resume, so it shows an objection filed in the meantime, and from the refresh item.
 */
public class AttendanceViewingDetailActivity extends BaseFragmentActivity {

    private AttendanceViewingDetailFragment mAttendanceViewingDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item is read as a Serializable extra; if the extra is absent, lecItem is null and is
        // still passed to the fragment.
        AttendLectureViewingItem lecItem = (AttendLectureViewingItem) getIntent().getSerializableExtra("ATTEND_LEC_ITEM");

        // Hiding the student-info and bottom bars leaves the content area to the detail list.
        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.attendance_list_header_title));

        mAttendanceViewingDetailFragment = new AttendanceViewingDetailFragment(lecItem);
        setContentFragment(mAttendanceViewingDetailFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads only an attached fragment, and the item still goes on to the base class,
        // which offers it to the drawer toggle first.
        if (item.getItemId() == R.id.refresh_menu_item && mAttendanceViewingDetailFragment.isAdded()) {
            mAttendanceViewingDetailFragment.refreshList();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Spoken through the base class, which stays silent when voice is turned off in the
        // settings.
        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.attendance_list_header_title)));

        if (mAttendanceViewingDetailFragment.isAdded()) {
            mAttendanceViewingDetailFragment.refreshList();
        }
    }
}
