package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.TestBeaconFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;

/**
 * Hosts TestBeaconFragment for the lecture passed as "ATTEND_LEC_ITEM". The search for the
 * lecture's beacons starts as soon as the fragment's view is created.
 */
public class TestBeaconActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_test_beacon));

        AttendLectureViewingItem lecItem = (AttendLectureViewingItem) getIntent().getSerializableExtra("ATTEND_LEC_ITEM");
        setContentFragment(new TestBeaconFragment(lecItem, getContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_test_beacon)));
    }
}
