/*
 * Base class of the app's screens. onCreate sets the shared layout, creates the Volley queue with
 * a ten-second retry policy, starts Korean text-to-speech and builds the drawer from two parallel
 * lists of labels and target classes. Subclasses call super.onCreate first and then use the
 * protected queue and policy for their requests, plus the public helpers for bars, content
 * fragments, speech and dialogs. Registering an OnBaseFragmentEventListener also starts a
 * date-change receiver and a phone service-state listener, and onDestroy removes both along with
 * the speech engine.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.DrawerListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.BeaconScanFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.TestBeaconSelectFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.ClickerFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.PopQuizListFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.NoticeFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.SpecialViewingFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.TimeTableFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList.DrawerMenuItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_DrawerList.ItemDrawerMenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every screen: the action bar with the drawer menu, a blue title bar, the student-info
 * bar, the content fragment, the bottom bar and a full-screen loading overlay, plus speech, the
 * request queue and the day-change and phone-state events.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Timeout in milliseconds: 1000 * 10 = 10,000 ms, used as the initial timeout of mPolicy.
     */
    protected final int SOCKET_TIMEOUT = 1000 * 10;
    /**
     * Created in onCreate, so subclasses can only add requests after calling super.onCreate.
     */
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;

    /**
     * The Korean language is set only when onInit reports SUCCESS, and that result arrives after
     * the constructor returns.
     */
    private TextToSpeech mTts;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Parallel lists: index i of mDrawerItems is the row shown at drawer position i, and index i
     * of mDrawerTargets is the class that row opens, so entries must always be added to both
     * together.
     */
    private final ArrayList<DrawerMenuItem> mDrawerItems = new ArrayList<>();
    private final ArrayList<Class<?>> mDrawerTargets = new ArrayList<>();

    private OnBaseFragmentEventListener mListener;
    private BroadcastReceiver mDayChangedReceiver;
    private PhoneStateListener mPhoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);

        mRequestQueue = Volley.newRequestQueue(this);
        // Volley's default retry count and backoff multiplier, with a 10 s timeout per try.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The callback reads mTts, which this same statement assigns before the callback can run.
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    mTts.setLanguage(Locale.KOREAN);
                }
            }
        });

        mDrawerLayout = findViewById(R.id.base_drawer_layout);
        // The toggle ties the action-bar home button to the drawer; syncState makes the indicator
        // match the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.syncState();

        // The rows must exist before the adapter is created, because the adapter is given
        // mDrawerItems.
        buildDrawerMenu();
        DrawerListAdapter drawerAdapter = new DrawerListAdapter(mDrawerItems, this);
        drawerAdapter.setOnDrawerListEventListener(new DrawerListAdapter.OnDrawerListEventListener() {
            @Override
            public void onListItemSelected(int idx, int type, DrawerMenuItem item) {
                // The adapter's type argument is dropped; only the position and item are passed
                // on.
                onDrawerItemSelected(idx, item);
            }
        });
        RecyclerView drawerRv = findViewById(R.id.base_drawer_rv);
        drawerRv.setLayoutManager(new LinearLayoutManager(this));
        drawerRv.setAdapter(drawerAdapter);

        ((TextView) findViewById(R.id.base_bottom_bar_tv)).setText(UniversityInformation.getInstance(this).getUniversityName());
        // Filled once here from the stored user; subclasses call notifyUserInfoBar again when that
        // data changes.
        notifyUserInfoBar();
    }

    // 메뉴에 나오는 화면들: 액티비티는 startActivity 로, 프래그먼트는 setContentFragment 로 연다.
    private void buildDrawerMenu() {
        // 시간표, 시험 대체 강의
        addDrawerEntry(R.string.menu_time_table, TimeTableFragment.class);
        addDrawerEntry(R.string.menu_special_viewing, SpecialViewingFragment.class);

        // 공지사항, 질문 게시판
        addDrawerEntry(R.string.its_notice_list_tag, NoticeFragment.class);
        addDrawerEntry(R.string.menu_qnaboard, QnaBoardActivity.class);

        // 팝퀴즈, 클리커
        addDrawerEntry(R.string.menu_popquiz, PopQuizListFragment.class);
        addDrawerEntry(R.string.menu_clicker, ClickerFragment.class);

        // 알림 설정
        addDrawerEntry(R.string.menu_push_setting, PushSettingActivity.class);

        // 비콘 검색, 비콘 테스트
        addDrawerEntry(R.string.menu_beacon_scan, BeaconScanFragment.class);
        addDrawerEntry(R.string.menu_test_beacon, TestBeaconSelectFragment.class);
    }

    /**
     * The order of these calls fixes both the row order in the drawer and the position handed to
     * onDrawerItemSelected.
     */
    private void addDrawerEntry(int nameRes, Class<?> target) {
        ItemDrawerMenuItem item = new ItemDrawerMenuItem();
        item.type = DrawerListAdapter.ITEM_ROW_TYPE;
        item.itemName = getString(nameRes);
        mDrawerItems.add(item);
        mDrawerTargets.add(target);
    }

    private void onDrawerItemSelected(int position, DrawerMenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // The row position doubles as the index into mDrawerTargets.
        Class<?> target = mDrawerTargets.get(position);
        // An Activity subclass is started as a new screen. Any other class is created by
        // reflection and cast to Fragment, which needs an accessible no-argument constructor; if
        // that or the cast fails, the error is only logged and the content stays as it was.
        if (Activity.class.isAssignableFrom(target)) {
            startActivity(new Intent(this, target));
        } else {
            try {
                setContentFragment((Fragment) target.newInstance());
            } catch (Exception e) {
                ULog.e("drawer menu failed : " + e.getMessage());
            }
        }
        // The listener hears of every pick with parentPosition -1, after the screen has been
        // opened or the failure logged.
        if (mListener != null) {
            mListener.onDrawerItemSelect(position, -1, item);
        }
    }

    /**
     * Shows the fragment as the content. The transaction is committed, not executed at once, so the
     * fragment is attached later. A later fragment goes over the earlier one, which stays with its
     * view on the back stack until Back shows it again.
     */
    public void setContentFragment(Fragment fragment) {
        // The fragment now in the container picks the mode. With none, a plain replace adds no
        // back-stack entry. Otherwise the new fragment is added on top with one entry, so each
        // later pick adds one step for Back to pop.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.base_content_container);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current == null) {
            transaction.replace(R.id.base_content_container, fragment);
        } else {
            transaction.hide(current).add(R.id.base_content_container, fragment).addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Returns the activity itself, so anonymous listeners in subclasses can reach a Context where
     * this would be the listener.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees the item first, so the home button opens or closes the drawer; any other
        // item gets the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open drawer, then steps back through the content fragments; only then is it
     * reported as handled, so that the screens' own Back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Each early return skips super.onKeyDown, so the default Back action does not
                // also run for the same press.
                return false;
            }
            // 클리커의 답 선택 화면에서는 강의 목록으로 돌아간다.
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.base_content_container);
            // Checked before the back-stack pop, so while the clicker is flipped, Back stays on
            // the clicker screen.
            if (content instanceof ClickerFragment && ((ClickerFragment) content).getIsFlipped()) {
                ((ClickerFragment) content).restoreViewFilpper();
                return false;
            }
            // With no entries left, Back falls through to the default handling below.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The receiver and the phone listener exist only after setOnBaseFragmentEventListener has
        // run, hence the null checks; LISTEN_NONE stops the service-state callbacks.
        if (mDayChangedReceiver != null) {
            unregisterReceiver(mDayChangedReceiver);
        }
        if (mPhoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mTts != null) {
            // Releases the speech engine started in onCreate.
            mTts.shutdown();
        }
        super.onDestroy();
    }

    /* 화면 구성 요소 */

    public void disableDrawer() {
        // The drawer is locked closed and its indicator removed, and the home-as-up arrow is
        // turned off too, so the action bar shows no home button.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Looks the view up in the current content view and skips it when absent, so the bar setters
     * do nothing in screens that call setContentView with their own layout.
     */
    private void setViewVisibility(int id, int visibility) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setLoadingWrapperViewVisibility(int visibility) {
        setViewVisibility(R.id.base_loading_wrapper_fl, visibility);
    }

    public void setStudentInfoBarVisibility(int visibility) {
        setViewVisibility(R.id.base_student_info_bar_tv, visibility);
    }

    public void setBottomBarVisibility(int visibility) {
        setViewVisibility(R.id.base_bottom_bar_tv, visibility);
    }

    public void setToolBarVisibility(int visibility) {
        // Any value other than VISIBLE, INVISIBLE as well as GONE, hides the action bar.
        if (visibility == View.VISIBLE) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    public void setBlueTitleBarText(String text) {
        TextView titleBar = findViewById(R.id.base_blue_title_bar_tv);
        if (titleBar != null) {
            titleBar.setText(text);
            // A null or empty text hides the title bar, and any other text shows it.
            titleBar.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    // 학생 정보 바: 이름(학번)과 이번 주차 / 전체 주차
    public void notifyUserInfoBar() {
        TextView infoBar = findViewById(R.id.base_student_info_bar_tv);
        if (infoBar == null) {
            return;
        }
        UserInformation user = UserInformation.getInstance(this);
        // Starts from name and student number in the info-bar format, then wraps that in the week
        // format only when both the current and total week are non-empty; for example, a current
        // week of 3 and a total of 15 adds both, and if either is empty only the name part
        // remains.
        String student = getString(R.string.student_info_bar_format, user.getStudentName(), user.getsNumber());
        if (!TextUtils.isEmpty(user.getCurrentWeek()) && !TextUtils.isEmpty(user.getTotalWeek())) {
            student = getString(R.string.student_info_bar_week_format, student, user.getCurrentWeek(), user.getTotalWeek());
        }
        // With no student name the bar is blanked, even if week data exists.
        infoBar.setText(TextUtils.isEmpty(user.getStudentName()) ? "" : student);
    }

    /* 음성, 알림 */

    // 음성 안내. 설정에서 음성을 끄지("N") 않았으면 읽어 준다.
    public void say(String msg) {
        // A null voice setting counts as on, and an empty message is ignored; QUEUE_FLUSH drops
        // whatever is still being read, so each call replaces the previous announcement.
        if (mTts != null && !TextUtils.isEmpty(msg) && !"N".equalsIgnoreCase(Setting.getInstance(this).getNeedVoiceYN())) {
            mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "say");
        }
    }

    public String getTimeInfo() {
        // The pattern comes from the time_info_format string resource and is applied to the
        // current time in the Korean locale.
        return new SimpleDateFormat(getString(R.string.time_info_format), Locale.KOREAN).format(new Date());
    }

    /**
     * When isFinish is true confirming the dialog finishes the activity; isCancelable tells
     * whether Back can close it.
     */
    public void showAlertDialog(String title, String msg, final boolean isFinish, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without isFinish, the button only closes the dialog.
                if (isFinish) {
                    finish();
                }
            }
        });
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            builder.show();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view, the decor view's window token is used so the keyboard can still be
        // hidden.
        View focus = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /* 날짜 변경, 휴대폰 서비스 상태 */

    public void setOnBaseFragmentEventListener(OnBaseFragmentEventListener listener) {
        // The listener can be replaced at any time. The receiver and phone listener are registered
        // only on the first call and always forward to whichever listener is current.
        mListener = listener;
        if (mDayChangedReceiver == null) {
            mDayChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mListener != null) {
                        mListener.onDayChanged();
                    }
                }
            };
            // ACTION_DATE_CHANGED is broadcast when the device date changes, for example at
            // midnight.
            registerReceiver(mDayChangedReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
        }
        if (mPhoneStateListener == null) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    if (mListener != null) {
                        mListener.onPhoneServiceStateChange(serviceState, telephonyManager);
                    }
                }
            };
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Callbacks to the registered listener: a date change, a service-state change together with
     * the TelephonyManager that listened, and a drawer pick.
     */
    public interface OnBaseFragmentEventListener {
        void onDayChanged();

        void onPhoneServiceStateChange(ServiceState serviceState, TelephonyManager telephonyManager);

        void onDrawerItemSelect(int position, int parentPosition, DrawerMenuItem item);
    }
}
