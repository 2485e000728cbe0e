/*
 * Shows a single Q&A article passed in as a Parcelable extra. The article is handed to
 * QnaBoardViewFragment's constructor. A reload happens only from the refresh menu item, through
 * refreshData. Unlike the list screen, a resume only announces the screen and does not reload.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.QnaBoardViewFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaArticleRowItem;

public class QnaBoardViewActivity extends BaseFragmentActivity {
    private QnaBoardViewFragment mQnaBoardViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras is dereferenced directly. An
        // absent key yields null, which then goes to the fragment.
        QnaArticleRowItem rowItem = intent.getExtras().getParcelable("QNA_ARTICLE_ROW_ITEM");

        setStudentInfoBarVisibility(View.GONE);
        setBottomBarVisibility(View.GONE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.menu_qnaboard_view));

        // The fragment keeps this article and uses it again when refreshData is called from the
        // menu.
        mQnaBoardViewFragment = new QnaBoardViewFragment(rowItem);
        setContentFragment(mQnaBoardViewFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.refresh_menu_item){
            if(mQnaBoardViewFragment != null){
                say(getString(R.string.reload));
                // The view fragment reloads through refreshData rather than refreshList.
                mQnaBoardViewFragment.refreshData();
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();

        say(String.format(getResources().getString(R.string.tts_move_to_screen), getResources().getString(R.string.menu_qnaboard_view)));
    }

}
