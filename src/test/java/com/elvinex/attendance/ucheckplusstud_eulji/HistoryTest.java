/*
 * Drives the student app end to end under Robolectric against a stub attendance server that is
 * started before and stopped after each test. Each test logs a student in, opens the home screen
 * and works through menus, the drawer and taps: QR check-in with and without a fingerprint step,
 * the per-lecture attendance history, the exam-only lecture list, and filing, viewing, downloading
 * and withdrawing objections with attachments. Results are checked on both sides: the server's
 * recorded calls, attendance, objections and files, and the texts, toasts and dialogs the app
 * shows. Many steps poll the app through AppHost until a request reaches the server, so the order
 * of taps and waits matters.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttendanceViewingDetailListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.SpecialViewingDetailListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QRScanActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.SpecialViewingFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.ObjectionFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall screen, so that every week of a history list is laid out at once
public class HistoryTest {

    /**
     * Holds the state that tests seed before acting and inspect afterwards: students, lectures,
     * attendance, history, files, unavailable paths and the list of called paths.
     */
    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logged in as 20240001 the way registration leaves the app, on the home screen with the week's lectures loaded. */
    private AttendanceCheckActivity home() {
        AttendanceServer.Student student = server.students.get("20240001");
        // A fresh token goes both to the server's student and to UserInformation below, so the
        // app's requests carry a token the server accepts; clearing the server side later makes
        // that token unknown.
        student.token = AttendanceServer.newToken();
        android.content.Context app = RuntimeEnvironment.getApplication();
        UniversityInformation.getInstance(app).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        UserInformation user = UserInformation.getInstance(app);
        user.setsNumber(student.number);
        user.setStudentName(student.name);
        user.setToken(student.token);
        Setting.getInstance(app).setNeedDBUpgrade(true);
        // setup() runs create, start and resume, which makes the screen request its lectures at
        // once.
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        // Returns only after the lecture name is visible, that is, after the week's lectures came
        // back from the server; the assertion fails the test if it never appears.
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains("모바일프로그래밍")));
        return home;
    }

    /**
     * Counts every occurrence, so a path requested twice counts twice. The read happens under the
     * server's monitor, the same lock BoardTestSupport takes for the same list.
     */
    private int count(String path) {
        synchronized (server) {
            return Collections.frequency(server.calls, path);
        }
    }

    /** Opens the drawer menu (at once: Robolectric draws no frames for its slide) and taps the entry. */

    /** Taps the view that shows the text: itself or its nearest clickable parent. */

    private static View dialogView() {
        // Throws if no dialog has been shown, so callers first open the dialog they expect.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The activity that the app started last, built and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be fetched only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the started intent hands its extras to the new activity, as the real
        // launch would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Leaves time for the requests the new screen sends while starting.
        AppHost.runFor(500);
        return activity;
    }

    /** Home's QR item, the notice's confirm and the scanner; the scanner hands back the text. */
    private void scanQr(AttendanceCheckActivity home, String scanned) {
        // The QR item opens a notice dialog; its OK button starts the scanner for a result.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.qr_menu_item));
        AppHost.runFor(200);
        dialogView().findViewById(R.id.attendance_check_qr_input_ok_btn).performClick();
        AppHost.runFor(600);
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QRScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Stands in for the scanner finishing: the scanned text goes back under the key the app
        // reads.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, scanned));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/qrAttendCheck"));
    }

    @Test
    public void qrCheckInIsRecorded() {
        AttendanceCheckActivity home = home();
        scanQr(home, "QR-101-E301");

        // Only one record after one scan; the scanned code ties it to lecture 101.
        assertEquals(1, server.attendance.size());
        assertEquals(101, server.attendance.get(0).optInt("lecture_no"));
        String shown = AppHost.visibleTexts(home);
        assertTrue(shown, shown.contains("모바일프로그래밍"));
        assertTrue(shown, shown.contains(home.getString(R.string.attend_code_attend)));
    }

    /** Home, the drawer's timetable and the lecture's row: the lecture's attendance history. */
    private AttendanceViewingDetailActivity history(AttendanceCheckActivity home, String lecture) {
        // Opens the timetable from the drawer and taps the lecture's row, which starts the history
        // screen; it must then load the weeks through attendList.
        AppHost.openDrawerEntry(home, home.getString(R.string.menu_time_table));
        AppHost.runFor(300);
        AppHost.tap(home.getWindow().getDecorView(), lecture);
        AttendanceViewingDetailActivity history = next(home, AttendanceViewingDetailActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList"));
        return history;
    }

    private static File downloads() {
        // mkdirs makes the folder if needed, so the files written into it below can be created;
        // its return value is ignored when the folder already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void historyShowsTheCheckInAndThePastWeeks() {
        AttendanceCheckActivity home = home();
        scanQr(home, "QR-101-E301");
        String time = server.attendance.get(0).optString("attend_time");
        // Closes the result dialog so the drawer and rows of the home window can be tapped.
        ShadowDialog.getLatestDialog().dismiss();

        AttendanceViewingDetailActivity history = history(home, "모바일프로그래밍");
        String shown = AppHost.visibleTexts(history);
        assertTrue(shown, shown.contains("3주차\n" + time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
                + "\n" + time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14)));
        // Weeks without a check-in show dashes: week 2 carries the class-off label, and week 1 the
        // absent and not-applied labels.
        assertTrue(shown, shown.contains("2주차\n-\n-\n-\n-\n휴강"));
        assertTrue(shown, shown.contains("1주차\n-\n-\n-\n-\n결석\n미신청"));
        // Three weeks listed, one attended: only the QR check-in counts.
        assertEquals("3", ((TextView) history.findViewById(R.id.attend_viewing_detail_total_cnt_tv)).getText().toString());
        assertEquals("1", ((TextView) history.findViewById(R.id.attend_viewing_detail_attended_cnt_tv)).getText().toString());
    }

    @Test
    public void objectionIsFiledWithAnAttachment() throws Exception {
        AttendanceViewingDetailActivity history = history(home(), "데이터베이스");
        AppHost.tap(history.getWindow().getDecorView(), "1주차");
        ObjectionActivity objection = next(history, ObjectionActivity.class);
        // The reasons arrive from the server; waiting for four entries keeps setSelection(3) from
        // running against an empty spinner.
        assertTrue(AppHost.runUntil(() -> ((Spinner) objection.findViewById(R.id.objection_method_spinner)).getCount() == 4));
        ((Spinner) objection.findViewById(R.id.objection_method_spinner)).setSelection(3);
        ((EditText) objection.findViewById(R.id.objection_contents_et)).setText("병원 진료로 결석했습니다.");
        File paper = new File(downloads(), "진단서.pdf");
        // A small file with a PDF header, so its extension is one the form accepts.
        Files.write(paper.toPath(), "%PDF-1.4 진단서".getBytes(StandardCharsets.UTF_8));
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_attach_file));
        ShadowActivity.IntentForResult picker = shadowOf(objection).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Returns the picker's result as the file's URI, as a document picker would.
        shadowOf(objection).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(paper)));

        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        // Confirms the are-you-sure dialog that sending opens.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objection"));

        JSONObject filed = server.history.objections.get(0);
        // Lecture 102 is the one named 데이터베이스; spinner position 3 arrives as reason code 03.
        assertEquals(102, filed.optInt("lecture_no"));
        assertEquals(1, filed.optInt("lecture_week"));
        assertEquals("03", filed.optString("objection_cd"));
        assertEquals("병원 진료로 결석했습니다.", filed.optString("objection_detail"));
        JSONObject file = filed.optJSONArray("attach_file").optJSONObject(0);
        assertEquals("진단서.pdf", file.optString("file_name"));
        // The server keeps uploads under file_id + "/" + file_no, for example "OBJ9/1" in filed();
        // the stored bytes must match the file exactly.
        assertArrayEquals(Files.readAllBytes(paper.toPath()), server.files.get(file.optString("file_id") + "/" + file.optString("file_no")));
        assertTrue(AppHost.visibleTexts(objection).contains(objection.getString(R.string.objection_saved)));
        // Confirming the saved message closes the form.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppHost.runFor(600);
        assertTrue(objection.isFinishing());
    }

    /** An objection 김학생 filed on 데이터베이스 week 1, with one attachment. */
    private void filed(int status) throws Exception {
        server.history.objections.add(new JSONObject().put("student_no", "20240001").put("lecture_no", 102).put("class_no", 1)
                .put("lecture_week", 1).put("attend_type", "4").put("objection_cd", "02").put("objection_detail", "앱이 멈췄습니다.")
                .put("objection_status", status).put("objection_reply", status == 3 ? "출석으로 정정했습니다." : null)
                .put("file_id", "OBJ9").put("attach_file", new JSONArray().put(new JSONObject().put("file_id", "OBJ9")
                        .put("file_no", "1").put("file_name", "화면.txt"))));
        server.files.put("OBJ9/1", "멈춘 화면".getBytes(StandardCharsets.UTF_8));
    }

    private ObjectionActivity objectionOfWeekOne() {
        // Week 1 of lecture 102 opens the objection screen, which asks the server for any
        // objection already filed.
        AttendanceViewingDetailActivity history = history(home(), "데이터베이스");
        AppHost.tap(history.getWindow().getDecorView(), "1주차");
        ObjectionActivity objection = next(history, ObjectionActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objectionDetail"));
        return objection;
    }

    @Test
    public void filedObjectionIsShownDownloadedAndCancelled() throws Exception {
        filed(2);
        ObjectionActivity objection = objectionOfWeekOne();
        String shown = AppHost.visibleTexts(objection);
        // Status 2 shows the in-progress label, followed by the reason text for code 02 and the
        // detail.
        assertTrue(shown, shown.contains("처리중\n사유\n기기 오류로 출석하지 못함\n내용\n앱이 멈췄습니다."));

        File saved = new File(downloads(), "화면.txt");
        AppHost.tap(objection.getWindow().getDecorView(), "화면.txt");
        // The positive button confirms the download; the file lands in Downloads under the
        // attachment's name.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(saved::exists));
        // Extra run time after the file appears, before its content is read back.
        AppHost.runFor(300);
        assertEquals("멈춘 화면", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // Withdrawing must remove both the objection and its stored file on the server and close
        // the screen.
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_objection_withdraw));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objectionCancel"));
        assertTrue(server.history.objections.isEmpty());
        assertFalse(server.files.containsKey("OBJ9/1"));
        assertTrue(objection.isFinishing());
    }

    @Test
    public void examOnlyLectureListOpensItsAttendance() {
        AttendanceCheckActivity home = home();
        // The exam-only list loads through lectureReplace, not the weekly lecture call.
        AppHost.openDrawerEntry(home, home.getString(R.string.menu_special_viewing));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/lectureReplace"));
        String date = server.history.examLectures.get(0).optString("lecture_date");
        String shown = AppHost.visibleTexts(home);
        // The row shows the eight-digit lecture_date as year-month-day separated by hyphens.
        assertTrue(shown, shown.contains("컴퓨터개론\n" + date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6)));

        AppHost.tap(home.getWindow().getDecorView(), "컴퓨터개론");
        SpecialViewingDetailActivity detail = next(home, SpecialViewingDetailActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList2"));
        // One session in total, one attended.
        assertEquals("1", ((TextView) detail.findViewById(R.id.special_viewing_detail_total_cnt_tv)).getText().toString());
        assertEquals("1", ((TextView) detail.findViewById(R.id.special_viewing_detail_attended_cnt_tv)).getText().toString());
    }

    @Test
    public void examOnlyListReloadThatFailsLeavesNoRows() {
        AttendanceCheckActivity home = home();
        AppHost.openDrawerEntry(home, home.getString(R.string.menu_special_viewing));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/lectureReplace"));
        assertTrue(AppHost.visibleTexts(home).contains("컴퓨터개론"));

        // From now on the server refuses this path; a refresh must then clear the rows it showed
        // before.
        server.unavailable.add("sacApp2/lectureReplace");
        ((SpecialViewingFragment) home.getSupportFragmentManager().findFragmentById(R.id.base_content_container)).refreshList();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/lectureReplace"));
        assertFalse(AppHost.visibleTexts(home).contains("컴퓨터개론"));
    }

    @Test
    public void examOnlyDetailIsRemadeAndCanBeLeftWhileLoading() {
        AttendanceCheckActivity home = home();
        AppHost.openDrawerEntry(home, home.getString(R.string.menu_special_viewing));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/lectureReplace"));
        AppHost.tap(home.getWindow().getDecorView(), "컴퓨터개론");
        // Kept as a controller rather than an activity, so the screen can be recreated and then
        // destroyed below.
        ActivityController<SpecialViewingDetailActivity> detail =
                Robolectric.buildActivity(SpecialViewingDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList2"));

        // A rotation makes the screen again from what it saved.
        detail.recreate();
        // The recreated screen loads again on its own, and its title comes back from the saved
        // intent.
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList2"));
        assertTrue(AppHost.visibleTexts(detail.get()).contains("컴퓨터개론"));

        // The user leaves while a reload is on its way; its failure comes to no screen.
        server.unavailable.add("sacApp2/attendList2");
        // The refresh goes out just before the screen is destroyed.
        detail.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        detail.pause().stop().destroy();
        // Gives the refused reply time to arrive after destroy; the test passes when nothing
        // throws.
        AppHost.runFor(1500);
    }

    @Test
    public void timetableOpensTheExamOnlyLecture() {
        AttendanceCheckActivity home = home();
        AppHost.openDrawerEntry(home, home.getString(R.string.menu_time_table));
        AppHost.runFor(300);
        // From the timetable, an exam-only lecture must open the exam-only detail, not the weekly
        // history.
        AppHost.tap(home.getWindow().getDecorView(), "컴퓨터개론");
        SpecialViewingDetailActivity detail = next(home, SpecialViewingDetailActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList2"));
        assertEquals("1", ((TextView) detail.findViewById(R.id.special_viewing_detail_attended_cnt_tv)).getText().toString());
    }

    /** Opens the QR check-in of a university that wants the finger, up to its fingerprint step. */
    private static ShadowFingerprintManager qrFingerprintStep(AttendanceCheckActivity home) {
        // The flag is set on the shared UniversityInformation before the menu is used, so the QR
        // flow takes the fingerprint branch.
        UniversityInformation.getInstance(home).setFingerprintUseYN("Y");
        ShadowFingerprintManager fingerprints = AppHost.fingerprintReader();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.qr_menu_item));
        AppHost.runFor(200);
        dialogView().findViewById(R.id.attendance_check_qr_input_ok_btn).performClick();
        // The QR dialog switches to its fingerprint view; the helper returns once that view is
        // visible.
        assertTrue(AppHost.runUntil(() -> dialogView().findViewById(R.id.fingerprint_check_dialog_process_ll).getVisibility() == View.VISIBLE));
        return fingerprints;
    }

    @Test
    public void qrCheckInAsksForTheFingerprintFirstWhenTheUniversityWantsIt() {
        AttendanceCheckActivity home = home();
        ShadowFingerprintManager fingerprints = qrFingerprintStep(home);

        // The scanner waits for the finger.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        // A matching finger lets the flow go on to start the scanner.
        fingerprints.authenticationSucceeds();
        AppHost.runFor(200);
        assertEquals(QRScanActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void qrFingerprintStepLeftWithBackStopsListening() {
        AttendanceCheckActivity home = home();
        ShadowFingerprintManager fingerprints = qrFingerprintStep(home);
        // Back on the fingerprint dialog must end the authentication request.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Robolectric's fingerprint shadow throws when no request is pending, so this proves
        // listening stopped, and no scanner started either.
        assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void qrCheckInErrorsAreShownAndNothingIsRecorded() {
        AttendanceCheckActivity home = home();
        // A code the server refuses records nothing and shows the refusal message.
        scanQr(home, "QR-999-X");
        assertTrue(server.attendance.isEmpty());
        assertTrue(AppHost.visibleTexts(home).contains(home.getString(R.string.error_api_qr_incorrect)));
        ShadowDialog.getLatestDialog().dismiss();

        scanQr(home, "QR-101-E301");
        // The same valid code scanned twice: one record, then the already-processed message.
        scanQr(home, "QR-101-E301");
        assertEquals(1, server.attendance.size());
        assertTrue(AppHost.visibleTexts(home).contains(home.getString(R.string.error_api_already_processed)));
        ShadowDialog.getLatestDialog().dismiss();

        // A scan given up sends nothing; a token the server no longer knows leads back to registration.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.qr_menu_item));
        AppHost.runFor(200);
        dialogView().findViewById(R.id.attendance_check_qr_input_ok_btn).performClick();
        AppHost.runFor(600);
        // A cancelled scanner result. Three qrAttendCheck calls come from the three scans above,
        // so the cancel added none.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.runFor(500);
        assertEquals(3, count("sacApp2/qrAttendCheck"));
        // With the server's token cleared, the next check-in is refused; the app must start
        // registration and drop its stored token.
        server.students.get("20240001").token = null;
        scanQr(home, "QR-101-E301");
        assertEquals(RegistStudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserInformation.getInstance(home).getToken());
    }

    @Test
    public void historyRowsOfferWhatEachWeekAllows() {
        AttendanceCheckActivity home = home();
        scanQr(home, "QR-101-E301");
        ShadowDialog.getLatestDialog().dismiss();
        // Set before the history opens, so the rows load with this objection period.
        server.history.objectionWeeks = 1;
        AttendanceViewingDetailActivity history = history(home, "모바일프로그래밍");
        // Drops intents queued earlier, so the null check at the end sees only what these taps
        // start.
        shadowOf(history).clearNextStartedActivities();

        AppHost.tap(history.getWindow().getDecorView(), "3주차");
        // Week 3, the attended one, refuses with a toast; week 1 reports the period as over.
        assertEquals(history.getString(R.string.attendance_list_error), ShadowToast.getTextOfLatestToast());
        AppHost.tap(history.getWindow().getDecorView(), "1주차");
        assertEquals(history.getString(R.string.attendance_list_expired_error), ShadowToast.getTextOfLatestToast());
        AppHost.tap(history.getWindow().getDecorView(), "2주차");
        // Week 2, the class-off week, fetches the make-up sessions and shows them in a dialog
        // instead of opening a screen.
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/supplementList"));
        String made = server.history.supplements.get(0).optString("start_time");
        // Expected text: the day cut from start_time as year-month-day, the times 18:00 and 19:15,
        // then the room on the next line.
        assertEquals(made.substring(0, 4) + "-" + made.substring(4, 6) + "-" + made.substring(6, 8) + " 18:00 ~ "
                + made.substring(0, 4) + "-" + made.substring(4, 6) + "-" + made.substring(6, 8) + " 19:15\n공학관 301", AppHost.dialogMessage());
        assertNull(shadowOf(history).getNextStartedActivity());

        // Tapping a block lists only its weeks.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The class-off label acts as a filter: after tapping it, only week 2 stays listed.
        AppHost.tap(history.getWindow().getDecorView(), history.getString(R.string.attend_viewing_detail_subj_rest_lecture));
        AppHost.runFor(200);
        String shown = AppHost.visibleTexts(history);
        assertTrue(shown, shown.contains("2주차") && !shown.contains("1주차") && !shown.contains("3주차"));
    }

    @Test
    public void objectionFormIsCheckedBeforeItIsSentAndServerRefusalsAreShown() throws Exception {
        ObjectionActivity objection = objectionOfWeekOne();
        Spinner reasons = objection.findViewById(R.id.objection_method_spinner);
        // With no reason picked, sending stops at a toast.
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        assertEquals(objection.getString(R.string.objection_no_reason), ShadowToast.getTextOfLatestToast());
        // With a reason but empty contents, sending shows a warning dialog instead.
        reasons.setSelection(1);
        AppHost.runFor(200);
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        assertEquals(objection.getString(R.string.contents_is_empty_warning), AppHost.dialogMessage());
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        File song = new File(downloads(), "노래.exe");
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_attach_file));
        shadowOf(objection).receiveResult(shadowOf(objection).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(song)));
        // The .exe file is refused by its extension and not added.
        assertEquals(objection.getString(R.string.file_is_not_allowed_extension), ShadowToast.getTextOfLatestToast());

        // The period ends while the form is open.
        server.history.objectionWeeks = 0;
        ((EditText) objection.findViewById(R.id.objection_contents_et)).setText("앱 오류");
        // The server now refuses with the period-expired code; the toast shows it, nothing is
        // stored, and the form stays open.
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objection"));
        assertEquals(objection.getString(R.string.error_api_objection_period_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(server.history.objections.isEmpty());
        assertFalse(objection.isFinishing());
    }

    @Test
    public void answeredObjectionShowsTheReplyAndCannotBeCancelled() throws Exception {
        filed(3);
        ObjectionActivity objection = objectionOfWeekOne();
        String shown = AppHost.visibleTexts(objection);
        // Status 3 shows the finished label and the reply text.
        assertTrue(shown, shown.contains("처리완료") && shown.contains("출석으로 정정했습니다."));
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_objection_withdraw));
        // Withdrawing a finished objection stops at a message in the app; no cancel request is
        // sent and the objection stays.
        assertEquals(objection.getString(R.string.error_api_objection_is_finished), AppHost.dialogMessage());
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("sacApp2/objectionCancel"));
        assertEquals(1, server.history.objections.size());
    }

    /**
     * Builds one week row of type 0 with no objection; attendType may be null or empty, which the
     * adapter tests below rely on.
     */
    private static AttendLectureViewingDetailItem week(int number, String attendType) {
        AttendLectureViewingDetailItem week = new AttendLectureViewingDetailItem();
        week.type = 0;
        week.lecture_week = number;
        week.attend_type = attendType;
        week.objection_status = "0";
        return week;
    }

    @Test
    public void weekWithoutAnAttendanceTypeIsListed() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The adapter is built directly with a plain parent, so a row can be bound without a
        // screen.
        AttendanceViewingDetailListAdapter adapter = new AttendanceViewingDetailListAdapter(app,
                new ArrayList<AttendViewingDetailItem>(Collections.singletonList(week(4, null))));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Binding must not fail on a null attend_type, and the row still shows the week label.
        adapter.onBindViewHolder(row, 0);
        assertEquals("4주차", ((TextView) row.itemView.findViewById(R.id.attend_viewing_detail_week_number_tv)).getText().toString());
    }

    @Test
    public void examOnlyRowShownAgainForARecordWithoutTypeShowsNoState() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        SpecialViewingDetailListAdapter adapter = new SpecialViewingDetailListAdapter(app,
                new ArrayList<AttendViewingDetailItem>(Arrays.asList(week(1, "1"), week(2, ""))));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Both rows are bound into one holder, as when a view is recycled; whatever state the
        // first row set must be cleared for the record with an empty type.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        TextView state = row.itemView.findViewById(R.id.attend_viewing_detail_attend_state_tv);
        assertEquals("", state.getText().toString());
        assertNull(state.getCompoundDrawables()[0]);
    }

    @Test
    public void refreshRefusedByTheServerLeavesNoStaleWeeks() {
        AttendanceViewingDetailActivity history = history(home(), "데이터베이스");
        assertTrue(AppHost.visibleTexts(history).contains("1주차"));
        // Lecture 102 no longer exists on the server, so the refresh is refused; the week rows
        // shown before must go.
        server.lectures.removeIf(lecture -> lecture.optInt("lecture_no") == 102);
        history.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/attendList"));
        assertFalse(AppHost.visibleTexts(history).contains("1주차"));
    }

    @Test
    public void formWithoutReasonsAfterThePeriodEndedIsNotSent() {
        AttendanceViewingDetailActivity history = history(home(), "데이터베이스");
        // The period ends before week 1 is tapped, so the form opens with the period already over.
        server.history.objectionWeeks = 0;
        AppHost.tap(history.getWindow().getDecorView(), "1주차");
        ObjectionActivity objection = next(history, ObjectionActivity.class);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objectionDetail"));
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        assertEquals(objection.getString(R.string.objection_no_reason), ShadowToast.getTextOfLatestToast());

        // The first form takes the same reply.
        objection.setContentFragment(new ObjectionFragment((AttendLectureViewingItem) objection.getIntent().getSerializableExtra("LEC_ITEM"),
                (AttendLectureViewingDetailItem) objection.getIntent().getSerializableExtra("LEC_DETAIL_ITEM"), false));
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/objectionDetail"));
        // Clears the earlier toast, so the check below sees only what the save button shows.
        ShadowToast.reset();
        objection.findViewById(R.id.objection_save_btn).performClick();
        assertEquals(objection.getString(R.string.objection_no_reason), ShadowToast.getTextOfLatestToast());
        // Neither form stored an objection on the server.
        assertTrue(server.history.objections.isEmpty());
    }

    /** Picks the file (written into Downloads) in the objection form's file picker. */
    private static File attach(ObjectionActivity objection, String name, byte[] content) throws Exception {
        // The file is written before the picker is answered, so the app can read it.
        File file = new File(downloads(), name);
        Files.write(file.toPath(), content);
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_attach_file));
        shadowOf(objection).receiveResult(shadowOf(objection).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    private ObjectionActivity filledForm() {
        ObjectionActivity objection = objectionOfWeekOne();
        ((Spinner) objection.findViewById(R.id.objection_method_spinner)).setSelection(3);
        ((EditText) objection.findViewById(R.id.objection_contents_et)).setText("병원 진료로 결석했습니다.");
        return objection;
    }

    private static void send(ObjectionActivity objection) {
        AppHost.tap(objection.getWindow().getDecorView(), objection.getString(R.string.layout_send));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Runs a fixed time instead of waiting for a call, because some tests expect no request at
        // all.
        AppHost.runFor(1000);
    }

    @Test
    public void attachmentsAreTakenByTheirExtensionAndSentAsTheyAre() throws Exception {
        ObjectionActivity objection = filledForm();
        // The .hwp file is refused by its extension; only the PDF attached after it is sent.
        attach(objection, "library.hwp", "한글 문서".getBytes(StandardCharsets.UTF_8));
        assertEquals(objection.getString(R.string.file_is_not_allowed_extension), ShadowToast.getTextOfLatestToast());
        File receipt = attach(objection, "gift_receipt.pdf", "%PDF-1.4 영수증".getBytes(StandardCharsets.UTF_8));
        send(objection);

        JSONArray files = server.history.objections.get(0).optJSONArray("attach_file");
        assertEquals(1, files.length());
        JSONObject file = files.optJSONObject(0);
        assertArrayEquals(Files.readAllBytes(receipt.toPath()), server.files.get(file.optString("file_id") + "/" + file.optString("file_no")));
    }

    @Test
    public void attachmentThatCannotBeReadStopsTheSending() throws Exception {
        ObjectionActivity objection = filledForm();
        // The device's decoder finds no picture in it, as a phone's does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        attach(objection, "사진.png", "사진이 아닙니다".getBytes(StandardCharsets.UTF_8));
        send(objection);
        // The unreadable picture stops the sending with the file error toast.
        assertEquals(objection.getString(R.string.file_not_exist_error), ShadowToast.getTextOfLatestToast());

        // The picture is taken off; a paper attached and then deleted from the device.
        objection.findViewById(R.id.file_attach_row_del_iv).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The PDF is attached and then deleted, so sending cannot find it and shows the same
        // toast.
        assertTrue(attach(objection, "진단서.pdf", "%PDF-1.4".getBytes(StandardCharsets.UTF_8)).delete());
        ShadowToast.reset();
        send(objection);
        assertEquals(objection.getString(R.string.file_not_exist_error), ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the server.
        assertEquals(0, count("sacApp2/objection"));
    }
}
