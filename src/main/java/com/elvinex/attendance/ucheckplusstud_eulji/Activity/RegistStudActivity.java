/*
 * Hosts RegistStudFragment for student registration, with the info bar, the bottom bar and the
 * drawer disabled. Exiting needs a double back press: the first press shows an exit toast and arms
 * a timer that clears mIsBackPressed after BACK_KEY_DELAY. A second press before the timer fires
 * finishes the activity. The menu key is swallowed, and each resume announces the screen followed
 * by the login prompt.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.RegistStudFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class RegistStudActivity extends BaseFragmentActivity {

	/**
	 * Window in milliseconds in which a second back press exits.
	 */
	private final long BACK_KEY_DELAY = 2000;
	private boolean mIsBackPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStudentInfoBarVisibility(View.GONE);
		setBottomBarVisibility(View.GONE);
		disableDrawer();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.reg_student));
		setContentFragment(new RegistStudFragment());
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mIsBackPressed) {
				// 백버튼을 한번 누른 상태.
				mIsBackPressed = true;

				Toast.makeText(getContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
				startBackKeyTimer();
			} else {
				// 중복으로 백버튼을 눌렀을 상태
				mIsBackPressed = false;

				finish();
			}

			// super.onKeyDown is skipped for back, so only the branch above decides whether the
			// screen closes.
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each first press creates a new handler. For example, a press at t=0 arms a reset at t=2000,
	 * so a press at t=1500 finishes and a press at t=2500 counts as a first press again.
	 */
	private void startBackKeyTimer() {
		BackKeyTimerHandler handler = new BackKeyTimerHandler();
		// This what value is the one handleMessage checks, so any other message leaves the flag
		// untouched.
		handler.sendEmptyMessageDelayed(0x71A, BACK_KEY_DELAY);
	}

	private class BackKeyTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0x71A) {
				mIsBackPressed = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The login prompt string is appended after the formatted move-to-screen message.
		say(new StringBuilder(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.reg_student))).append(getString(R.string.tts_login)).toString());
	}
}
