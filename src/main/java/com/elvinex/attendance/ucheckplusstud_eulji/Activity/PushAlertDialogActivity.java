package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;

/**
 * A push message that arrives while the app is in the foreground, shown as a dialog over the
 * current screen: the "TITLE" extra as its title, the "MESSAGE" extra, and one button for each
 * link in "URLS".
 * A newer message replaces the one shown (the activity is started SINGLE_TOP).
 */
public class PushAlertDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_alert_dialog_activity);

        findViewById(R.id.push_alert_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        showMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        setTitle(intent.getStringExtra("TITLE"));
        ((TextView) findViewById(R.id.push_alert_message_tv)).setText(intent.getStringExtra("MESSAGE"));

        String[] urls = intent.getStringArrayExtra("URLS");
        LinearLayout linksLl = findViewById(R.id.push_alert_links_ll);
        linksLl.removeAllViews();
        if (urls != null) {
            for (final String url : urls) {
                Button linkBtn = new Button(this);
                linkBtn.setAllCaps(false);
                linkBtn.setText(url);
                linkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtil.openWebpageByUrl(PushAlertDialogActivity.this, url);
                        finish();
                    }
                });
                linksLl.addView(linkBtn);
            }
        }
        findViewById(R.id.push_alert_links_tag_tv).setVisibility(urls == null || urls.length == 0 ? View.GONE : View.VISIBLE);
    }
}
