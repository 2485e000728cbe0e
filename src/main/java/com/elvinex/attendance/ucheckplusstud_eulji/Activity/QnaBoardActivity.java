/*
 * Hosts QnaBoardFragment as the Q&A list screen, with the student-info and bottom bars hidden. The
 * list reloads through refreshList both from the refresh menu item, after a spoken reload notice,
 * and on each resume once the fragment is attached. Each resume also announces the screen name.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.QnaBoardFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class QnaBoardActivity extends BaseFragmentActivity {
	private QnaBoardFragment mQnaBoardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStudentInfoBarVisibility(View.GONE);
		setBottomBarVisibility(View.GONE);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.menu_qnaboard));

		mQnaBoardFragment = new QnaBoardFragment();
		setContentFragment(mQnaBoardFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The refresh item is handled here and then still passed on to the superclass along with
		// every other item.
		if(item.getItemId() == R.id.refresh_menu_item){
			if(mQnaBoardFragment != null){
				say(getString(R.string.reload));
				mQnaBoardFragment.refreshList();
			}
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {
		super.onResume();

		say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_qnaboard)));

		if(mQnaBoardFragment != null){
			// A resume that comes before the fragment is attached skips the reload.
			if(mQnaBoardFragment.isAdded()){
				mQnaBoardFragment.refreshList();
			}
		}
	}

}
