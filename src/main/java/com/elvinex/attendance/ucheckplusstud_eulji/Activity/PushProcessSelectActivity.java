/*
 * Shows a chooser for a push notification that carries URLs. It hides the app bars and reads the
 * "URLS" string array from the launching intent. If that array is missing or empty, it goes
 * straight to IntroActivity in a fresh task. Otherwise a list dialog offers do-nothing, start-app
 * and one entry per URL, and each choice or a cancel ends by dismissing the dialog and finishing
 * the activity.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;

public class PushProcessSelectActivity extends BaseFragmentActivity {
	private Context mContext;
	private String[] mUrls = null;
	private AlertDialog mDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBottomBarVisibility(View.GONE);
		setToolBarVisibility(View.GONE);
		setStudentInfoBarVisibility(View.GONE);
		mContext = this;
		setContentView(R.layout.push_process_select_activity);

		Intent intent = getIntent();
		mUrls = intent.getStringArrayExtra("URLS");
		if(mUrls == null || mUrls.length == 0){
			startIntroActivity();

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mContext.getString(R.string.push_select_action));
			// The list is two fixed actions followed by the URLs, so 3 URLs give 5 entries and URL
			// k sits at index k+2.
			final String[] items = new String[mUrls.length+2];
			items[0] = mContext.getString(R.string.push_action_do_nothing);
			items[1] = mContext.getString(R.string.push_action_start_app);
			for(int i=2; i<mUrls.length+2; i++){
				items[i] = mUrls[i-2];
			}

			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0){
						finish();
					} else if(item == 1){
						startIntroActivity();
					} else {
						// Indexes 2 and up are copied straight from mUrls, so the chosen entry's
						// text is itself the address opened.
						CommonUtil.openWebpageByUrl(mContext, items[item]);
					}

					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}

					// The do-nothing branch already called finish; every branch reaches this
					// second call, so no choice leaves the activity open.
					finish();
				}
			});

			mDialog = builder.create();
			// A back press or an outside touch cancels instead of clicking, so finishing here
			// keeps the layout-only activity from staying behind the closed dialog.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}

					finish();
				}
			});

			// The dialog is not shown if the activity is already finishing.
			if(!isFinishing()){
				mDialog.show();
			}

		}

	}

	private void startIntroActivity(){
		Intent intent = new Intent(mContext, IntroActivity.class);
		// NEW_TASK together with CLEAR_TASK discards the current task, so IntroActivity starts as
		// the only screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

}
