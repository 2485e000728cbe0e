package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.SpecialViewingDetailFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureViewingItem;

/**
 * Hosts SpecialViewingDetailFragment for the exam-only lecture in the "SPECIAL_LEC_ITEM" extra. The
 * fragment loads its list itself when its view is made; the refresh item loads it again.
 */
public class SpecialViewingDetailActivity extends BaseFragmentActivity {

    private SpecialViewingDetailFragment mSpecialViewingDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SpecialLectureViewingItem lecItem = getIntent().getParcelableExtra("SPECIAL_LEC_ITEM");

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_special_viewing));

        mSpecialViewingDetailFragment = new SpecialViewingDetailFragment(lecItem);
        setContentFragment(mSpecialViewingDetailFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_menu_item && mSpecialViewingDetailFragment.isAdded()) {
            mSpecialViewingDetailFragment.refreshList();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_special_viewing)));
    }
}
