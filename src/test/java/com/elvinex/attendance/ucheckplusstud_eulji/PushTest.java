/*
 * Tests push handling against a stub attendance server: the push settings screen and its list
 * adapter, incoming Firebase messages in the foreground and in the background, and sending the
 * phone's Firebase token to the server. setUp logs the student in by writing the user record
 * directly with a token freshly issued on the server, so any test can make the server refuse by
 * issuing another token to student. Activities and services that Robolectric only records are
 * taken from its queues, with nextActivity or getNextStartedService, and then built and run by
 * hand. Checks read the server's push state and call log, toasts, notifications and default
 * preferences.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.PushSettingListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PushSettingActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.GCMPreferences;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.MyFirebaseInstanceIDService;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.MyFirebaseMessagingService;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.RegistrationIntentService;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingSwitchItem;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, used for strings, system services, preferences and the
     * started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AttendanceServer server;
    /**
     * The server-side record of the logged-in student; giving it a new token makes the server
     * refuse the one the app holds.
     */
    private AttendanceServer.Student student;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Logged in as the app leaves it after getToken.
        student = server.students.get("20240001");
        // Issued on the server and copied into UserInformation below, so requests carrying it are
        // accepted until a test issues another.
        student.token = AttendanceServer.newToken();
        UniversityInformation.getInstance(app).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        UserInformation user = UserInformation.getInstance(app);
        user.setUserID("20240001");
        user.setsNumber("20240001");
        user.setStudentName("김학생");
        user.setToken(student.token);
        user.setRole("S");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /* Push settings */

    @Test
    public void settingsOpenFromTheDrawerAndSavedSwitchesComeBack() throws Exception {
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // Lets the home screen's startup requests finish before the drawer is used.
        AppHost.runFor(500);
        AppHost.openDrawerEntry(home, app.getString(R.string.menu_push_setting));
        // The drawer entry only records an intent; it is taken here and the settings screen is
        // built from it.
        Intent opened = nextActivity(PushSettingActivity.class);

        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class, opened).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/viewUserPref"));
        RecyclerView list = screen.findViewById(R.id.qna_article_recycler_list);
        // Ten items from the server's stored preferences, plus at least one laid-out child,
        // because rowWithText searches child views rather than adapter items.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0));
        View attendRow = rowWithText(list, app.getString(R.string.push_attend_title_msg));
        Switch attendSwitch = attendRow.findViewById(R.id.push_setting_option_switch);
        assertTrue(attendSwitch.isChecked());
        // Tapping the row turns the attendance switch off before saving.
        attendRow.performClick();

        screen.findViewById(R.id.push_setting_save_btn).performClick();
        // Saving asks for confirmation first; only the positive button sends saveUserPref.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/saveUserPref"));
        // Only attendance was turned off, so its flag is stored as N while the other settings stay
        // Y.
        assertEquals("N", server.push.prefs.get("20240001").getString("push_attend_yn"));
        assertEquals("Y", server.push.prefs.get("20240001").getString("push_etc_yn"));
        assertTrue(AppHost.visibleTexts(screen).contains(app.getString(R.string.push_save_success_msg)));

        // OK on the success message reloads what the server now holds.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/viewUserPref"));
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0));
        Switch reloaded = rowWithText(list, app.getString(R.string.push_attend_title_msg)).findViewById(R.id.push_setting_option_switch);
        // The reloaded row reflects the N the server now holds.
        assertFalse(reloaded.isChecked());
    }

    @Test
    public void rowShownAgainForAnotherSettingLeavesTheFirstAsItWas() {
        // Two items of the switch-row type, one on and one off, so that a single view holder can
        // be reused across both.
        PushSettingSwitchItem on = new PushSettingSwitchItem(), off = new PushSettingSwitchItem();
        on.type = off.type = PushSettingListAdapter.NOTICE_TYPE_PUSH_SETTING_ROW;
        on.isYn = "Y";
        off.isYn = "N";
        PushSettingListAdapter adapter = new PushSettingListAdapter(new ArrayList<PushSettingItem>(Arrays.asList(on, off)), app);
        List<PushSettingSwitchItem> changed = new ArrayList<>();
        // Collects every item the adapter reports as changed through its switch.
        adapter.setOnPushSettingEventListener(changed::add);
        // One holder is created and then bound twice, the way a recycled row is.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Binding the holder to the second item turns its switch off; the next assertions require
        // that this change neither writes N into the first item nor reaches the listener.
        assertFalse(((Switch) row.itemView.findViewById(R.id.push_setting_option_switch)).isChecked());
        assertEquals("Y", on.isYn);
        assertTrue(changed.isEmpty());
    }

    @Test
    public void noStoredSettingsShowNoRowsAndCancelLeavesWithoutSaving() {
        // With no stored preferences the screen shows the no-data toast and an empty list.
        server.push.prefs.remove("20240001");
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/viewUserPref"));
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.qna_article_recycler_list)).getAdapter().getItemCount());

        screen.findViewById(R.id.push_setting_cancel_btn).performClick();
        // Cancel finishes the screen at once, and 300 ms later no save request has reached the
        // server.
        assertTrue(screen.isFinishing());
        AppHost.runFor(300);
        assertFalse(server.calls.contains("sacApp2/saveUserPref"));
    }

    @Test
    public void saveWithATokenNoLongerAcceptedGoesBackToRegistration() {
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/viewUserPref"));
        // The token is replaced only after the settings have loaded, so the save alone is refused.
        student.token = AttendanceServer.newToken();

        screen.findViewById(R.id.push_setting_save_btn).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/saveUserPref"));
        nextActivity(RegistStudActivity.class);
        assertNull(UserInformation.getInstance(app).getToken());
        // The refused save leaves the stored attendance flag at Y.
        assertEquals("Y", server.push.prefs.get("20240001").optString("push_attend_yn"));
    }

    /* Push messages */

    @Test
    public void messageInTheForegroundShowsADialogWithItsLinksAndIsAcknowledged() {
        // The phone's Firebase token is registered on the server for the student, so the server
        // accepts the receipt that follows.
        String phoneToken = FirebaseInstanceId.getInstance().getToken();
        server.push.gcmIds.put("20240001", phoneToken);
        // Keys of a notification message as they arrive in a bundle; notify_no is the notice
        // number that the receipt names.
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "휴강 안내");
        message.putString("gcm.notification.body", "내일 운영체제 휴강입니다. 자세히: https://attendance.example/notice/7");
        message.putString("notify_no", "7");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The message is delivered by calling onMessageReceived directly.
        service.onMessageReceived(new RemoteMessage(message));

        // In the foreground the message opens the dialog activity, and a receipt for notice 7 is
        // sent and recorded against the student.
        Intent shown = nextActivity(PushAlertDialogActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/ackPush"));
        assertEquals(Collections.singleton("20240001"), server.push.received.get("7"));

        PushAlertDialogActivity dialog = Robolectric.buildActivity(PushAlertDialogActivity.class, shown).setup().get();
        String texts = AppHost.visibleTexts(dialog);
        assertTrue(texts.contains("휴강 안내") && texts.contains("내일 운영체제 휴강입니다."));
        // The link in the body appears as a row in the links layout; tapping it opens the address
        // with ACTION_VIEW and closes the dialog.
        rowWithText(dialog.findViewById(R.id.push_alert_links_ll), "https://attendance.example/notice/7").performClick();
        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://attendance.example/notice/7", browser.getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void messageInTheBackgroundWithoutNoticeNumberIsNotifiedWithoutReceipt() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        // The shadow ActivityManager reports the app's only process as cached, so the message is
        // handled as one arriving in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Delivered as an intent bundle, the text only in the "data" JSON.
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("data", "{\"title\":\"보강 안내\",\"body\":\"보강 일정: www.example.com/makeup\"}");
        // Starting the service with the delivery intent runs its message handling.
        Robolectric.buildService(MyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is expected, with the title and body taken from the data JSON.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("보강 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("보강 일정: www.example.com/makeup", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        AppHost.runFor(500);
        // Without a notify_no no receipt is sent, even after 500 ms.
        assertFalse(server.calls.contains("sacApp2/ackPush"));

        // The notification's tap intent opens the chooser screen.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        PushProcessSelectActivity select = Robolectric.buildActivity(PushProcessSelectActivity.class, tapped).setup().get();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(2);
        assertEquals("http://www.example.com/makeup", shadowOf(select).getNextStartedActivity().getDataString());
        assertTrue(select.isFinishing());
    }

    @Test
    public void messageWithoutBodyIsDroppedAndAnUnknownPhoneGetsNoReceipt() {
        Bundle noBody = new Bundle();
        noBody.putString("gcm.notification.title", "제목만");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A title with no body is dropped and starts no activity.
        service.onMessageReceived(new RemoteMessage(noBody));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The server refuses the receipt of a phone whose token it doesn't hold; the message still shows.
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "공지");
        message.putString("gcm.notification.body", "새 공지가 있습니다.");
        message.putString("notify_no", "8");
        service.onMessageReceived(new RemoteMessage(message));
        nextActivity(PushAlertDialogActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/ackPush"));
        // The receipt for notice 8 was sent but nothing was recorded for it.
        assertNull(server.push.received.get("8"));
    }

    /* Push token */

    @Test
    public void homeScreenSendsThePushTokenToTheServer() {
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // Setting up the home screen starts the registration service; Robolectric only records it,
        // so it is built and its intent handled here.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/setGcmId"));
        String phoneToken = FirebaseInstanceId.getInstance().getToken();
        // Success shows in three places: the server's stored id, the token saved in the user
        // record and the sent flag in default preferences.
        assertEquals(phoneToken, server.push.gcmIds.get("20240001"));
        assertEquals(phoneToken, UserInformation.getInstance(home).getServerSavedGCDRegistrationToken());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void tokenRefreshSendsOnlyATokenTheServerLacks() {
        String phoneToken = FirebaseInstanceId.getInstance().getToken();
        // The saved token equals the current phone token, so a refresh sends nothing and still
        // sets the sent flag.
        UserInformation.getInstance(app).setServerSavedGCDRegistrationToken(phoneToken);
        refreshToken();
        AppHost.runFor(500);
        assertFalse(server.calls.contains("sacApp2/setGcmId"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, false));

        // A different saved token makes the same refresh send the phone's token.
        UserInformation.getInstance(app).setServerSavedGCDRegistrationToken("token-of-an-earlier-installation");
        refreshToken();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/setGcmId"));
        assertEquals(phoneToken, server.push.gcmIds.get("20240001"));
    }

    @Test
    public void tokenIsNotKeptWhenTheServerRefusesOrNobodyIsLoggedIn() {
        // A newly issued server token makes setGcmId refused.
        student.token = AttendanceServer.newToken();
        refreshToken();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/setGcmId"));
        // Read with a default of true, so the check passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, true));
        assertNull(UserInformation.getInstance(app).getServerSavedGCDRegistrationToken());
        assertNull(server.push.gcmIds.get("20240001"));

        // With the user data cleared and the flag forced to true, a refresh sends nothing: the
        // call count stays at the one refused call, and the flag is reset to false.
        UserInformation.getInstance(app).clearData();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        refreshToken();
        AppHost.runFor(500);
        assertEquals(1, Collections.frequency(server.calls, "sacApp2/setGcmId"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, true));
    }

    /* Helpers */

    /** The host calls onTokenRefresh, and then runs the service that it starts. */
    private void refreshToken() {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        service.onTokenRefresh();
        // The service that onTokenRefresh started must be the registration service; it is built
        // and its intent handled here because Robolectric only records it.
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }

    private static Intent nextActivity(Class<?> type) {
        // Drains the application's started-activity queue, skipping intents with no component or
        // with another class, until one for the given type turns up; skipped intents are gone from
        // the queue for later calls.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Fails with the missing activity's name when the queue runs out.
        assertTrue(type.getSimpleName() + " was not started", next != null);
        return next;
    }

    /** The direct child of the list whose views show the text. */
    private static View rowWithText(ViewGroup list, String text) {
        // Only direct children are checked, so the returned view is the whole row while showsText
        // searches inside it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean showsText(View view, String text) {
        // An exact text match, unlike the contains checks on AppHost.visibleTexts.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Recurses through nested groups, so a text view at any depth counts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
