package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.ObjectionFragment2;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;

/**
 * Hosts ObjectionFragment2 for the lecture week in the "LEC_ITEM" and "LEC_DETAIL_ITEM" extras. The
 * fragment starts the file picker through this activity, so the picked file comes back here and is
 * handed on to the fragment.
 */
public class ObjectionActivity extends BaseFragmentActivity {

    private ObjectionFragment2 mObjectionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        AttendLectureViewingItem lecItem = (AttendLectureViewingItem) intent.getSerializableExtra("LEC_ITEM");
        AttendLectureViewingDetailItem lecDetailItem = (AttendLectureViewingDetailItem) intent.getSerializableExtra("LEC_DETAIL_ITEM");
        boolean isCascade = intent.getBooleanExtra("OBJECTION_CASCADE_FLAG", false);

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        getSupportActionBar().setTitle(getString(R.string.menu_objection));

        mObjectionFragment = new ObjectionFragment2(lecItem, lecDetailItem, isCascade);
        setContentFragment(mObjectionFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ObjectionFragment2.FILE_ATTACHMENT_REQ_CODE && resultCode == RESULT_OK && data != null) {
            mObjectionFragment.setAttachFileUri(data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_objection)));
    }
}
