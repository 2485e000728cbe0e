/*
 * Covers app start, the home screen's lecture list and its check-in paths (beacon, auth code, NFC,
 * fingerprint and lock password), term switching and version and device checks, plus unit-level
 * checks on the lecture list adapter and the Bluetooth helper. Most tests first call registered to
 * store the university settings and a token shared with the stub server, set flags on the server
 * such as unavailable, cutShort or essentialVersion, then build activities and wait on the
 * server's call log. follow chains screens by reading the next started intent from the
 * application, asserting its class and opening it with open, which stops after create when the
 * screen finishes itself there. recorded finds the attendance record the server stored for a
 * lecture number. The AdapterThatStaysOn shadow stops the run once disable has been asked 100
 * times.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttendanceLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.NFCAttendanceActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog.AttendanceCheckingDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Collections;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The state that registration leaves: the university chosen and the student's token. */
    private void registered(String universityCode, String fingerprintYn, String authcodeYn) {
        UniversityInformation university = UniversityInformation.getInstance(RuntimeEnvironment.getApplication());
        university.setUniversityCode(universityCode);
        university.setUniversityName("샘플대학교");
        university.setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        university.setFingerprintUseYN(fingerprintYn);
        university.setAuthcodeUseYN(authcodeYn);
        AttendanceServer.Student student = server.students.get("20240001");
        // A new token on each call, so a test that changes the server's token afterwards creates a
        // mismatch on purpose.
        student.token = AttendanceServer.newToken();
        // Matching maddr to this device keeps the server from answering with the wrong-phone
        // error.
        student.maddr = AppHost.ANDROID_ID;
        UserInformation user = UserInformation.getInstance(RuntimeEnvironment.getApplication());
        user.setToken(student.token);
        user.setUserID(student.number);
        user.setsNumber(student.number);
        user.setStudentName(student.name);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        // Only create is run first: a screen that finishes itself in onCreate, such as the intro
        // forwarding an NFC tag, is not carried on to start, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Follows the activity that the screen starts; fails when it starts another one. */
    private static Activity follow(Activity from, Class<? extends Activity> expected) throws Exception {
        // Waits 1500 ms of main-thread time so start requests that are posted with a delay have
        // been made.
        AppHost.runFor(1500);
        // The next start is read from the application, so a start from any activity counts; if
        // none was made, next is null and the test fails on it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is opened with the started intent itself, so its extras reach it.
        return open(expected, next);
    }

    private AttendanceCheckActivity home() {
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // Returns only after getInfo, so the lecture list has been filled.
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getInfo"));
        return home;
    }

    /** Opens the first lecture's block on the home list and taps one of its buttons. */
    private static void tapLectureButton(Activity home, int buttonId) {
        ListView list = home.findViewById(R.id.attendance_check_list);
        // The item click opens the first lecture's block; the button is looked up inside that same
        // row after 200 ms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.runFor(200);
        list.getChildAt(0).findViewById(buttonId).performClick();
    }

    private JSONObject recorded(int lectureNo) {
        // Returns the first stored record with that lecture_no, or null, which tests use to show
        // nothing was recorded.
        for (JSONObject record : server.attendance) {
            if (record.optInt("lecture_no") == lectureNo) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void firstStartSetsUniversityAndOpensRegistration() throws Exception {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Activity home = follow(intro, AttendanceCheckActivity.class);
        // On a first start the intro stores the university code Eulji, then home sends the user to
        // registration because there is no token.
        assertEquals("Eulji", UniversityInformation.getInstance(intro).getUniversityCode());
        follow(home, RegistStudActivity.class);
    }

    @Test
    public void registeredStartRefreshesTokenAndShowsTodaysLectures() throws Exception {
        registered("Eulji", "N", "N");
        String oldToken = server.students.get("20240001").token;
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/refreshToken"));
        assertEquals(server.students.get("20240001").token, UserInformation.getInstance(intro).getToken());
        // The refresh replaces the old token with the server's new one.
        assertTrue(!oldToken.equals(UserInformation.getInstance(intro).getToken()));

        Activity home = follow(intro, AttendanceCheckActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getInfo"));
        String texts = AppHost.visibleTexts(home);
        // Only today's lectures are listed: the two expected names appear and the third does not.
        assertTrue(texts, texts.contains("모바일프로그래밍") && texts.contains("데이터베이스") && !texts.contains("운영체제"));
        assertTrue(texts, texts.contains("김학생 (20240001)"));
    }

    @Test
    public void invalidTokenAtStartSendsBackToRegistration() throws Exception {
        registered("Eulji", "N", "N");
        // The server's token no longer matches, so the refresh clears the stored token and the
        // intro goes to registration.
        server.students.get("20240001").token = "another";
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/refreshToken"));
        assertNull(UserInformation.getInstance(intro).getToken());
        follow(intro, RegistStudActivity.class);
    }

    @Test
    public void unreadableRefreshAnswerOffersToGoOnOrRetry() throws Exception {
        registered("Eulji", "N", "N");
        // The refresh answer is cut short so it cannot be read, and the intro must offer to go on
        // or retry.
        server.cutShort.add("sacApp2/refreshToken");
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/refreshToken"));
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && intro.getString(R.string.error_cont_ignore).equals(AppHost.dialogMessage())));
    }

    @Test
    public void permissionsGrantedOnTheScreenRefreshTheTokenOnce() {
        registered("Eulji", "N", "N");
        // Denying the camera permission makes the intro show its permission screen, whose button
        // asks for the missing permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        controller.get().findViewById(R.id.runtime_permission_introduce_btn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The permission dialog pauses the screen; its answer comes before the screen resumes.
        controller.pause();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        controller.resume();
        AppHost.runFor(1500);
        assertEquals(1, Collections.frequency(server.calls, "sacApp2/refreshToken"));
    }

    /** With the beacon in range, the first lecture's check-in button checks in to today's lecture 101. */
    private Activity beaconCheckInIsRecorded(String beacon) {
        // Each entry is given as name@address, here the room's beacon name and a MAC.
        AppHost.setBeaconsInRange(beacon);
        Activity home = home();
        tapLectureButton(home, R.id.attendance_first_btn_ll);

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendCheck"));
        // attend_type 1 is what the server records for this beacon check-in of lecture 101.
        assertEquals(1, recorded(101).optInt("attend_type"));
        return home;
    }

    @Test
    public void beaconCheckInIsRecordedAndShown() {
        registered("Eulji", "N", "N");
        Activity home = beaconCheckInIsRecorded("P_E301@00:11:22:33:44:55");
        assertTrue(AppHost.visibleTexts(home).contains(home.getString(R.string.success_api_attend)));
    }

    @Test
    public void beaconHeardUnderItsListedNameAtAnotherAddressIsFound() {
        registered("Eulji", "N", "N");
        // Same listed name at another address: the beacon is still found by its name.
        beaconCheckInIsRecorded("P_E301@00:11:22:33:44:99");
    }

    @Test
    public void fingerprintWantedOnAPhoneWithoutItsServiceChecksInByBeacon() {
        registered("Demo", "Y", "N");
        // The university wants fingerprints but the phone has no fingerprint service, so home
        // checks in by beacon as usual.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        beaconCheckInIsRecorded("P_E301@00:11:22:33:44:55");
    }

    @Test
    public void lectureWithoutBeaconListOrLeaveFlagIsRefusedByTheDialog() {
        registered("Eulji", "N", "N");
        Activity home = home();
        AttendanceLectureItem lecture = new AttendanceLectureItem();
        lecture.attend_use_yn = "Y";
        lecture.ap_type = "B";
        lecture.b_maddr = new ArrayList<>();
        // A lecture of type B with an empty beacon address list and no name list: the dialog
        // refuses at once with the unable message, led by a newline.
        AttendanceCheckingDialog dialog = new AttendanceCheckingDialog(home, "출석", lecture, 1);
        TextView message = dialog.findViewById(R.id.attendance_check_dialog_result_message_tv);
        assertEquals("\n" + home.getString(R.string.error_unable_electric_attendance), message.getText().toString());

        lecture.local_name = new ArrayList<>(Collections.singletonList("P_E301"));
        // With a name list but built with 3 and the leave title, the refusal changes to the
        // cannot-leave message.
        dialog = new AttendanceCheckingDialog(home, "퇴실", lecture, 3);
        message = dialog.findViewById(R.id.attendance_check_dialog_result_message_tv);
        assertEquals("\n" + home.getString(R.string.cannot_leave_attendance_state_message), message.getText().toString());
    }

    @Test
    public void noBeaconOfTheRoomIsReportedWithoutRequest() {
        registered("Eulji", "N", "N");
        // Only a beacon of another room is in range, so the app reports the wrong room and sends
        // no attendCheck.
        AppHost.setBeaconsInRange("P_E999@00:11:22:33:44:99");
        Activity home = home();
        tapLectureButton(home, R.id.attendance_first_btn_ll);

        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains(home.getString(R.string.check_is_valid_room))));
        assertTrue(!server.calls.contains("sacApp2/attendCheck"));
    }

    @Test
    public void lectureOutsideItsTimeIsRefusedBeforeScanning() {
        registered("Eulji", "N", "N");
        Activity home = home();
        ListView list = home.findViewById(R.id.attendance_check_list);
        // The second lecture (102) is outside its time, so it is refused before any scan and
        // nothing is recorded.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.runFor(200);
        list.getChildAt(1).findViewById(R.id.attendance_first_btn_ll).performClick();

        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains(home.getString(R.string.error_not_in_lecture_time_range_message))));
        assertNull(recorded(102));
    }

    @Test
    public void failedRequestKeepsLogThatNextRefreshUploads() {
        registered("Eulji", "N", "N");
        AppHost.setBeaconsInRange("P_E301@00:11:22:33:44:55");
        // attendCheck fails, so the app calls ucheck/date/get, shows a dialog and keeps one
        // failed-check log in log.sqlite.
        server.unavailable.add("sacApp2/attendCheck");
        Activity home = home();
        tapLectureButton(home, R.id.attendance_first_btn_ll);
        assertTrue(AppHost.runUntilCalled(server, "ucheck/date/get"));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AttendFailedLogSQLiteHelper logs = new AttendFailedLogSQLiteHelper(home, "log.sqlite", null, 1);
        assertEquals(1, logs.selectLog(logs.getReadableDatabase()).size());
        assertNull(recorded(101));

        // Back on line, the next refresh offers the stored log and sends it with its failure time.
        server.unavailable.clear();
        // The dialog is closed before a new home screen is built, so the later dialogMessage reads
        // the log offer.
        ShadowDialog.getLatestDialog().dismiss();
        Activity again = home();
        // The new home offers the stored log; accepting sends it with attendCheck, the server
        // records lecture 101 and the log table is empty again.
        assertTrue(AppHost.runUntil(() -> home.getString(R.string.log_send_dialog_default_message).equals(AppHost.dialogMessage())));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendCheck"));
        assertEquals(1, recorded(101).optInt("attend_type"));
        assertEquals(0, logs.selectLog(logs.getReadableDatabase()).size());
    }

    @Test
    public void authCodeCheckInNeedsTheLecturesCode() {
        registered("Eulji", "N", "N");
        Activity home = home();
        tapLectureButton(home, R.id.attendance_authcode_btn_ll);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.auth_code_dialog_input_et)).setText("111111");
        dialog.findViewById(R.id.auth_code_dialog_send_btn).performClick();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendCheck"));
        assertTrue(AppHost.visibleTexts(home).contains(home.getString(R.string.error_api_auth_code_incorrect)));
        assertNull(recorded(101));

        tapLectureButton(home, R.id.attendance_authcode_btn_ll);
        View second = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) second.findViewById(R.id.auth_code_dialog_input_et)).setText("246810");
        second.findViewById(R.id.auth_code_dialog_send_btn).performClick();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendCheck"));
        assertEquals(1, recorded(101).optInt("attend_request_type"));
    }

    @Test
    public void nfcTagChecksIn() throws Exception {
        registered("Eulji", "N", "N");
        // The intro finishes in onCreate and forwards the tag to the NFC screen, which sends
        // nfcAttend for lecture 101.
        Activity intro = open(IntroActivity.class, AppHost.nfcTagIntent("E301-NFC"));
        assertTrue(intro.isFinishing());
        Activity nfc = follow(intro, NFCAttendanceActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/nfcAttend"));
        assertEquals(1, recorded(101).optInt("attend_type"));
        assertTrue(AppHost.visibleTexts(nfc).contains("모바일프로그래밍"));

        // A tag without NDEF data opens the NFC screen too.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
        Activity other = open(IntroActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        follow(other, NFCAttendanceActivity.class);
    }

    @Test
    public void fingerprintIsCheckedBeforeHome() throws Exception {
        registered("Demo", "Y", "N");
        ShadowFingerprintManager fingerprints = AppHost.fingerprintReader();
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/refreshToken"));
        // With fingerprint use Y, the refresh is followed by the fingerprint screen and not home.
        Activity check = follow(intro, FingerPrintCheckActivity.class);

        // A successful scan lets the fingerprint screen go on to home.
        fingerprints.authenticationSucceeds();
        follow(check, AttendanceCheckActivity.class);
    }

    @Test
    public void withoutFingerprintTheServersAuthCodeIsAsked() throws Exception {
        registered("Demo", "Y", "Y");
        Activity check = open(FingerPrintCheckActivity.class, new Intent().putExtra("NEXT_ACTIVITY_ID", "HOME"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Asking for a code and confirming sends authCode; logging in with the server's code sends
        // authCode again, then home starts.
        dialog.findViewById(R.id.login_auth_request_btn).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/authCode"));

        ((EditText) dialog.findViewById(R.id.login_auth_input_et)).setText(server.students.get("20240001").authCode);
        dialog.findViewById(R.id.login_auth_login_btn).performClick();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/authCode"));
        follow(check, AttendanceCheckActivity.class);
    }

    @Test
    public void authCodeAskedWithoutUniversityAddressOnlyReturnsToRegistration() {
        registered("Demo", "Y", "Y");
        // With no university address the auth code request only sends the user back to
        // registration, showing no toast.
        UniversityInformation.getInstance(RuntimeEnvironment.getApplication()).setUniversityUrl(null);
        Activity check = open(FingerPrintCheckActivity.class, new Intent().putExtra("NEXT_ACTIVITY_ID", "HOME"));
        ShadowDialog.getLatestDialog().findViewById(R.id.login_auth_request_btn).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.runFor(1500);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockPasswordThatCannotBeEncryptedIsNotTakenAsSaved() {
        registered("Demo", "Y", "N");
        // The assertion shows that with this value set, the lock password is not taken as saved:
        // the code input part of the dialog stays GONE.
        IntroInformation.getInstance().setIntroImageName(new byte[0]);
        open(FingerPrintCheckActivity.class, new Intent().putExtra("NEXT_ACTIVITY_ID", "HOME"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.password_checking_input_et)).setText("135790");
        ((EditText) dialog.findViewById(R.id.password_checking_confirm_input_et)).setText("135790");
        dialog.findViewById(R.id.login_auth_request_btn).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.login_auth_input_dialog_ll).getVisibility());
    }

    @Test
    public void closingTheLockPasswordPromptKeepsTheRegistration() {
        registered("Demo", "Y", "N");
        // A lock password is already stored, so the dialog asks for it; closing and confirming
        // finishes the screen.
        UserInformation.getInstance(RuntimeEnvironment.getApplication()).setLockPassword("stored");
        Activity check = open(FingerPrintCheckActivity.class, new Intent().putExtra("NEXT_ACTIVITY_ID", "HOME"));
        ShadowDialog.getLatestDialog().findViewById(R.id.login_auth_close2_btn).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
        // Runs 31 seconds of main-thread tasks, after which the registration token must still be
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(server.students.get("20240001").token, UserInformation.getInstance(check).getToken());
    }

    @Test
    public void withoutFingerprintOrAuthCodeTheLockPasswordIsSetThenAsked() throws Exception {
        registered("Demo", "Y", "N");
        Activity check = open(FingerPrintCheckActivity.class, new Intent().putExtra("NEXT_ACTIVITY_ID", "HOME"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.password_checking_input_et)).setText("135790");
        ((EditText) dialog.findViewById(R.id.password_checking_confirm_input_et)).setText("135790");
        dialog.findViewById(R.id.login_auth_request_btn).performClick();

        ((EditText) dialog.findViewById(R.id.login_auth_input_et)).setText("000000");
        dialog.findViewById(R.id.login_auth_login_btn).performClick();
        assertEquals(check.getString(R.string.fingerprint_input_authcode_incorrect), AppHost.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) dialog.findViewById(R.id.login_auth_input_et)).setText("135790");
        dialog.findViewById(R.id.login_auth_login_btn).performClick();
        follow(check, AttendanceCheckActivity.class);
    }

    @Test
    public void otherTermIsChosenFromTheMenu() {
        registered("Eulji", "N", "N");
        Activity home = home();
        // Without an answer from the server the loading view goes away again.
        server.unavailable.add("sacApp2/selectYearTerm");
        home.onOptionsItemSelected(new RoboMenuItem(R.id.switching_menu_item));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/selectYearTerm"));
        assertEquals(View.GONE, home.findViewById(R.id.base_loading_wrapper_fl).getVisibility());

        server.unavailable.clear();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.switching_menu_item));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/selectYearTerm"));
        // Picking that term loads getInfo again, stores term "1" and shows the no-data text, since
        // that term has no lectures.
        AppHost.tap(home, "2026년 1학기");
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getInfo"));
        assertEquals("1", UserInformation.getInstance(home).getLastLectureTerm());
        assertTrue(AppHost.visibleTexts(home).contains(home.getString(R.string.no_data)));
    }

    @Test
    public void olderThanEssentialVersionMustUpdate() {
        registered("Eulji", "N", "N");
        // A required version of 2 brings up the required-update dialog, and its negative button
        // closes home.
        server.essentialVersion = 2;
        Activity home = home();
        assertEquals(home.getString(R.string.version_upgrade_dialog_essential_message), AppHost.dialogMessage());
        AppHost.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backTwiceLeavesHome() {
        registered("Eulji", "N", "N");
        Activity home = home();
        // The first back press only shows the exit toast; the second finishes home.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void phoneWithoutServiceIsBlockedWhereBothChecksAreOn() {
        registered("Eulji", "N", "N");
        // With both the university's mobile open flag and the carrier check set to Y, home is
        // blocked before getInfo by a message naming the university, and accepting it closes home.
        UniversityInformation.getInstance(RuntimeEnvironment.getApplication()).setUniversityMobileOpenYn("Y");
        UserInformation.getInstance(RuntimeEnvironment.getApplication()).setCarrierCheck("Y");
        Activity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        AppHost.runFor(1000);
        assertTrue(AppHost.dialogMessage().startsWith(home.getString(R.string.error_empty_device_not_allowed, "샘플대학교")));
        assertTrue(!server.calls.contains("sacApp2/getInfo"));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void lectureRowShownAgainForALectureWithoutStatesShowsItsButtons() {
        AttendanceLectureItem attended = new AttendanceLectureItem(), open = new AttendanceLectureItem();
        for (AttendanceLectureItem lecture : Arrays.asList(attended, open)) {
            lecture.type = AttendanceLectureListAdapter.ATTENDANCE_ITEM_TYPE_LECTURE;
            lecture.start_time = "09:00";
            lecture.end_time = "10:15";
            lecture.out_check_yn = "N";
            // Both lectures share the same times and windows, so the only difference between them
            // is the state codes.
            lecture.attend_smin = lecture.attend_emin = lecture.out_smin = lecture.out_emin = lecture.later_min = "10";
        }
        // The first lecture has every state set to "1"; the second has none.
        attended.state_cd_attend = attended.state_cd_middle = attended.state_cd_leave = attended.state_cd_cert = "1";
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AttendanceLectureListAdapter adapter = new AttendanceLectureListAdapter(app, new ArrayList<LectureItem>(Arrays.asList(attended, open)));
        FrameLayout parent = new FrameLayout(app);
        // Row 0's view is reused for row 1, so the check proves that each of the four icons is
        // reset to its default drawable and not left from the attended lecture.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        int[] icons = {R.id.attendance_first_btn_iv, R.id.attendance_half_btn_iv, R.id.attendance_end_btn_iv, R.id.attendance_auth_btn_iv};
        int[] defaults = {R.drawable.attend_first_icon, R.drawable.attend_half_icon, R.drawable.attend_end_icon, R.drawable.attend_auth_icon};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(defaults[i], shadowOf(((ImageView) row.findViewById(icons[i])).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void beaconHeardWithoutItsRecordIsFound() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHelper helper = BluetoothHelper.getInstance();
        BluetoothHelper.BluetoothScanCallback callback = new BluetoothHelper.BluetoothScanCallback(
                BluetoothHelper.BluetoothType.NEW_BLE, helper.getCurrentlyConnected(), RuntimeEnvironment.getApplication());
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(beacon).setName("P_E410");
        // An advertisement that comes without a scan record.
        callback.getScanCallback().onScanResult(1, new ScanResult(beacon, null, -70, 0));
        // No addresses, one name: the helper must find the device by name alone, taking its MAC
        // from the earlier result.
        FoundBluetoothDevices found = helper.scanBluetoothDevice(Collections.<String>emptyList(), Collections.singletonList("P_E410"), callback.getScanCallback()).second;
        assertEquals("00:11:22:33:44:77", found.bluetoothMac);
    }

    /** An adapter that stays on whatever it is asked; a caller that asks it a hundred times would never stop. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterThatStaysOn extends ShadowBluetoothAdapter {
        private int mAsked;

        @Implementation
        protected boolean disable() {
            // Counts every request to turn off; the hundredth one fails the test, so a caller
            // looping on false shows up as a failure and not a hang.
            if (++mAsked == 100) {
                throw new AssertionError("asked to turn off 100 times");
            }
            return false;
        }
    }

    @Test
    @Config(shadows = AdapterThatStaysOn.class)
    public void bluetoothThatStaysOnIsLeftOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The helper must report false when the adapter stays on, and return without asking 100
        // times.
        assertFalse(BluetoothHelper.getInstance().disableBluetoothAdapter());
    }
}
