/*
 * Hosts QnaBoardWriteFragment for composing a question, with the student-info and bottom bars
 * hidden. While the fragment is attached, the back key is intercepted so the fragment's
 * close-confirmation dialog decides whether to leave. A resume announces the screen.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.QnaBoardWriteFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class QnaBoardWriteActivity extends BaseFragmentActivity {
    private QnaBoardWriteFragment mQnaBoardWriteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.menu_qnaboard_write));

        mQnaBoardWriteFragment = new QnaBoardWriteFragment();
        setContentFragment(mQnaBoardWriteFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press. If the fragment is null or not attached, the key
        // falls through to the superclass handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mQnaBoardWriteFragment != null){
                if(mQnaBoardWriteFragment.isAdded()){
                    mQnaBoardWriteFragment.openCloseConfirmDialog();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_qnaboard_write)));
    }

}
