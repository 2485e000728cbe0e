/*
 * Runs the journeyapps CaptureActivity scanner unchanged and lays an orange text prompt over it.
 * The TextView is added with addContentView after super.onCreate, so it sits on top of the
 * scanner's own layout instead of replacing it.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.R;

public class QRScanActivity extends CaptureActivity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// addContentView applies these match_parent params, which take the place of the
		// wrap_content params set on the view itself.
		LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		TextView textView = new TextView(this);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textParam);
		// An alpha of 00 makes the background fully transparent, so the camera preview shows
		// through.
		textView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		// setPadding takes raw pixels, so the offset varies with screen density.
		textView.setPadding(150, 100, 100, 100);
		textView.setTextColor(Color.parseColor("#FF8800"));
		textView.setTextSize(30);
		textView.setText(getString(R.string.attendant_qr_check_now_msg));

		addContentView(textView, mainParam);
	}
}
