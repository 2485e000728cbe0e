/*
 * Hosts RegistUnivFragment for choosing a university, with the bars and the drawer disabled. The
 * refresh menu item reloads the list through setUnivList when the fragment is attached. Back uses
 * a double-press scheme: the first press speaks and toasts an exit notice and arms a reset timer,
 * and a second press within BACK_KEY_DELAY finishes the activity. The menu key is swallowed, and
 * each resume announces the screen.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.RegistUnivFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class RegistUnivActivity extends BaseFragmentActivity {

	/**
	 * Window in milliseconds in which a second back press exits.
	 */
	private final long BACK_KEY_DELAY = 2000;
	private boolean mIsBackPressed = false;

	private RegistUnivFragment mRegistUnivFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStudentInfoBarVisibility(View.GONE);
		setBottomBarVisibility(View.GONE);
		disableDrawer();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.reg_univ));

		mRegistUnivFragment = new RegistUnivFragment();
		setContentFragment(mRegistUnivFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == R.id.refresh_menu_item){
			// The field is always assigned in onCreate, so only attachment is checked before the
			// list is reloaded.
			if(mRegistUnivFragment.isAdded()){
				say(getString(R.string.reload));
				mRegistUnivFragment.setUnivList();
			}
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mIsBackPressed) {
				// 백버튼을 한번 누른 상태.
				mIsBackPressed = true;
				// The exit notice is spoken as well as shown as a toast.
				say(getString(R.string.exit));
				Toast.makeText(getContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
				startBackKeyTimer();
			} else {
				// 중복으로 백버튼을 눌렀을 상태
				mIsBackPressed = false;

				finish();
			}

			// Returning without calling super keeps the default back handling from running, so
			// closing happens only through the finish call above.
			return false;
		}

		// A false return here also skips super, so the menu key opens nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each first press posts a fresh delayed message. A press at t=0 clears the flag at t=2000, so
	 * a press at t=1800 exits and one at t=2100 starts over.
	 */
	private void startBackKeyTimer() {
		BackKeyTimerHandler handler = new BackKeyTimerHandler();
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

		// The reg_univ title fills the placeholder in the move-to-screen announcement.
		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.reg_univ)));
	}

}
