/*
 * Hosts PushSettingFragment as the screen's content, titled with the push-setting menu string and
 * with the student-info and bottom bars hidden. The fragment's refreshList is called from the
 * refresh menu item and again on each resume while the fragment is attached. Each resume also
 * speaks a move-to-screen announcement through say.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.PushSettingFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class PushSettingActivity extends BaseFragmentActivity {

	private PushSettingFragment mPushSettingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStudentInfoBarVisibility(View.GONE);
		setBottomBarVisibility(View.GONE);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.menu_push_setting));

		mPushSettingFragment = new PushSettingFragment();
		setContentFragment(mPushSettingFragment);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the refresh item gets extra handling; every item, including this one, is still
		// passed on to the superclass.
		if(item.getItemId() == R.id.refresh_menu_item){
			if(mPushSettingFragment != null){
				say(getString(R.string.reload));
				mPushSettingFragment.refreshList();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// tts_move_to_screen is a format string whose placeholder receives the screen title.
		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_push_setting)));

		if(mPushSettingFragment != null){
			// When the fragment is not yet attached, the reload is skipped.
			if(mPushSettingFragment.isAdded()){
				mPushSettingFragment.refreshList();
			}
		}
	}
}
