package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.PopQuizFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

/**
 * Hosts PopQuizFragment for the lecture in the "LECTURE_NUMBER", "CLASS_NO" and "LECTURE_NAME"
 * extras. Back on the insert page returns to the quiz list, which then reloads.
 */
public class PopQuizActivity extends BaseFragmentActivity {
    private PopQuizFragment mPopQuizFragment;
    private String mLectureName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mLectureName = intent.getStringExtra("LECTURE_NAME");

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.menu_popquiz));
        setBlueTitleBarText(mLectureName);

        // -1 makes the fragment send no request.
        mPopQuizFragment = new PopQuizFragment(intent.getIntExtra("LECTURE_NUMBER", -1), intent.getIntExtra("CLASS_NO", -1));
        mPopQuizFragment.setOnViewFlipperStateListener(new PopQuizFragment.OnViewFlipperStateListener() {
            @Override
            public void OnFlipStateChange(boolean isFlipped) {
                if (!isFlipped) {
                    mPopQuizFragment.refreshList();
                }
            }
        });
        setContentFragment(mPopQuizFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_menu_item) {
            if (mPopQuizFragment != null && mPopQuizFragment.isAdded()) {
                say(getString(R.string.reload));
                mPopQuizFragment.refreshList();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mPopQuizFragment != null && mPopQuizFragment.getIsFlipped()) {
            mPopQuizFragment.restoreViewFilpper();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_popquiz)));
    }
}
