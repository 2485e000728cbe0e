/*
 * Drives the pop quiz and clicker screens through the app against a stub attendance server,
 * checking what the screens show and what the server stores among its quiz answers and clicks.
 * Most tests start with loginToHome, which registers the student through the registration screen
 * and builds the home activity from the intent that screen records. openFromDrawer then shows a
 * list inside that same home activity. Robolectric records started activities without running
 * them, so a test builds each next activity from its recorded intent. Checks that depend on a
 * server reply wait through AppHost.runUntil.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.PopQuizFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PopQuizClickerTest {

    /**
     * Question text expected on the pop quiz list of lecture 101; several tests wait for it to
     * appear or check that it is gone.
     */
    private static final String QUESTION = "Activity 생명주기에서 화면이 보이기 직전에 불리는 메서드는?";

    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void popQuizAnswerIsSavedAndListed() throws Exception {
        // The pop quiz list lives inside the home activity; tapping a lecture records an intent
        // carrying lecture number 101 and class number 1, which is checked before the quiz
        // activity is built from it.
        Activity home = openFromDrawer(loginToHome(), "팝퀴즈", R.id.popquiz_lv);
        AppHost.tap(home, "모바일프로그래밍");

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PopQuizActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, intent.getIntExtra("LECTURE_NUMBER", -1));
        assertEquals(1, intent.getIntExtra("CLASS_NO", -1));
        Activity quiz = Robolectric.buildActivity(PopQuizActivity.class, intent).setup().get();
        assertTrue(AppHost.runUntil(() -> shows(quiz, QUESTION)));

        // The add button switches to the insert page and the insert button sends the memo; the
        // confirm dialog's button text showing up is the sign that the save returned.
        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        ((EditText) quiz.findViewById(R.id.popquiz_insert_et)).setText("onResume");
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        assertTrue(AppHost.runUntil(() -> shows(quiz, "확인")));

        // The first stored answer must carry the registered student's number, the lecture number
        // from the intent and the typed memo.
        JSONObject answer = server.quiz.answers.get(0);
        assertEquals("20240001", answer.getString("student_no"));
        assertEquals(101, answer.getInt("lecture_no"));
        assertEquals("onResume", answer.getString("memo"));

        // Confirming goes back to the list, which now holds the answer beside the quiz.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> shows(quiz, "onResume") && shows(quiz, QUESTION)));
    }

    @Test
    public void popQuizWithoutQuizOrTextSavesNothing() throws Exception {
        Activity home = openFromDrawer(loginToHome(), "팝퀴즈", R.id.popquiz_lv);
        AppHost.tap(home, "데이터베이스");
        Activity quiz = Robolectric.buildActivity(PopQuizActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // This lecture has no quiz, so the list shows its empty view rather than rows.
        assertTrue(AppHost.runUntil(() -> quiz.findViewById(R.id.popquiz_no_lecture_rl).getVisibility() == View.VISIBLE));

        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        // With the text box empty the app stops at a toast, and the server's call log shows that
        // no save request was sent.
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("sacApp2/popquizSave"));

        // No quiz is posed for this lecture: the server refuses the answer.
        ((EditText) quiz.findViewById(R.id.popquiz_insert_et)).setText("답");
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        assertTrue(AppHost.runUntil(() -> "해당하는 데이터가 없습니다.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.quiz.answers.isEmpty());

        // Back on the insert page returns to the list; Back on the list leaves.
        back(quiz);
        // Child 0 of the flipper is the list page, so the first Back only flipped pages and the
        // activity keeps running.
        assertEquals(0, ((ViewFlipper) quiz.findViewById(R.id.popquiz_viewflipper)).getDisplayedChild());
        assertFalse(quiz.isFinishing());
        back(quiz);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void popQuizKeepsItsLectureWhenRemadeAndDropsRowsAReloadRefuses() {
        loginToHome();
        // Built straight from extras rather than through the list tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopQuizActivity.class)
                .putExtra("LECTURE_NUMBER", 101).putExtra("CLASS_NO", 1).putExtra("LECTURE_NAME", "모바일프로그래밍");
        ActivityController<PopQuizActivity> quiz = Robolectric.buildActivity(PopQuizActivity.class, intent).setup();
        assertTrue(AppHost.runUntil(() -> shows(quiz.get(), QUESTION)));

        // A rotation makes the screen again: each quiz page it holds still lists the lecture's quiz.
        quiz.recreate();
        // After recreate the fragment manager may hold several quiz pages; the loop returns false
        // at the first PopQuizFragment with an empty list, so the wait ends only when every page
        // has rows.
        assertTrue(AppHost.runUntil(() -> {
            for (Fragment page : quiz.get().getSupportFragmentManager().getFragments()) {
                if (page instanceof PopQuizFragment
                        && ((RecyclerView) page.getView().findViewById(R.id.popquiz_lv)).getAdapter().getItemCount() == 0) {
                    return false;
                }
            }
            return true;
        }));

        // The lecture is gone from the server: the reload's refusal leaves no rows behind.
        server.lectures.removeIf(lecture -> lecture.optInt("lecture_no") == 101);
        quiz.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        assertTrue(AppHost.runUntil(() -> "출석 정보가 없습니다.".equals(ShadowToast.getTextOfLatestToast())));
        // Lets any queued list update land before the question is checked as gone.
        AppHost.runFor(200);
        assertFalse(shows(quiz.get(), QUESTION));
    }

    @Test
    public void popQuizWithoutLectureLeavesTheScreenFree() {
        // With no extras the activity has no lecture; inserting text must not raise any dialog
        // within 200 ms.
        Activity quiz = Robolectric.buildActivity(PopQuizActivity.class).setup().get();
        quiz.findViewById(R.id.popquiz_add_btn_rl).performClick();
        ((EditText) quiz.findViewById(R.id.popquiz_insert_et)).setText("답");
        quiz.findViewById(R.id.popquiz_insert_btn).performClick();
        AppHost.runFor(200);
        assertNull(AppHost.topDialog());
    }

    @Test
    public void clickerChoiceIsRecorded() throws Exception {
        Activity home = openFromDrawer(loginToHome(), "클리커", R.id.clicker_lv);
        // The taps pick the lecture, then round 3, then answer 2; the confirmation text repeats
        // both before anything is sent.
        AppHost.tap(home, "모바일프로그래밍");
        AppHost.tap(home, "3차");
        AppHost.tap(home, "2번");
        assertTrue(shows(home, "3차 2번 답을 전송하시겠습니까?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> "답을 전송했습니다.".equals(ShadowToast.getTextOfLatestToast())));
        // The stored click carries order 3 and number 2, matching the two taps.
        JSONObject click = server.quiz.clicks.get(0);
        assertEquals(101, click.getInt("lecture_no"));
        assertEquals(3, click.getInt("order"));
        assertEquals(2, click.getInt("number"));

        // Back on the answer page returns to the lecture list; Back again to the home screen.
        back(home);
        // After the first Back the lecture list shows again and no answer button remains.
        assertTrue(AppHost.runUntil(() -> shows(home, "데이터베이스") && !shows(home, "2번")));
        back(home);
        // The second Back removes the clicker list but leaves the home activity open.
        assertTrue(AppHost.runUntil(() -> home.findViewById(R.id.clicker_lv) == null));
        assertFalse(home.isFinishing());
    }

    @Test
    public void clickerWithReplacedTokenReturnsToRegistration() throws Exception {
        Activity home = openFromDrawer(loginToHome(), "클리커", R.id.clicker_lv);
        AppHost.tap(home, "모바일프로그래밍");
        // The student's server token is replaced after the list has loaded, so the click request
        // is the one refused.
        server.students.get("20240001").token = AttendanceServer.newToken();
        AppHost.tap(home, "1번");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused click finishes the home activity, starts registration and clears the stored
        // token, and no click is stored.
        assertTrue(AppHost.runUntil(home::isFinishing));

        assertTrue(server.quiz.clicks.isEmpty());
        assertEquals(RegistStudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserInformation.getInstance(home).getToken());
    }

    @Test
    public void clickerAndPopQuizListsTakeAStoredEndTimeWithoutColon() throws Exception {
        Activity home = loginToHome();
        // Edits the app's own lecture database: lecture 102's end time becomes '2300' in both
        // lecture tables, so either table the lists read holds the colonless form.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("lecture.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE lecture_list SET lecture_end_time = '2300' WHERE lecture_number = 102");
        db.execSQL("UPDATE lecture_list_week SET lecture_end_time = '2300' WHERE lecture_number = 102");
        db.close();
        openFromDrawer(home, "클리커", R.id.clicker_lv);
        // Each list must still open, with the wait in openFromDrawer passing, and still show
        // lecture 101.
        assertTrue(shows(home, "모바일프로그래밍"));
        back(home);
        openFromDrawer(home, "팝퀴즈", R.id.popquiz_lv);
        assertTrue(shows(home, "모바일프로그래밍"));
    }

    /** Registers 20240001 through the app and waits until the home screen has loaded today's lectures. */
    private Activity loginToHome() {
        // The university URL is set first so the registration request goes to the stub server.
        UniversityInformation.getInstance(RuntimeEnvironment.getApplication()).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        Activity regist = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        // Waits until the registration layout is in place before filling in the fields.
        AppHost.runUntil(() -> regist.findViewById(R.id.regist_student_auth_btn) != null);
        ((EditText) regist.findViewById(R.id.regist_student_id_field_et)).setText("20240001");
        ((EditText) regist.findViewById(R.id.regist_student_pw_field_et)).setText("pass1234");
        regist.findViewById(R.id.regist_student_auth_btn).performClick();
        assertTrue(AppHost.runUntil(() -> shows(regist, "학생 인증이 완료되었습니다.")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home is built from the intent the registration screen recorded once the success dialog
        // was confirmed, and is returned only after its list shows a lecture.
        Activity home = Robolectric.buildActivity(AttendanceCheckActivity.class, shadowOf(regist).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.runUntil(() -> shows(home, "데이터베이스")));
        return home;
    }

    /** Opens the drawer (at once: its slide runs on drawing frames) and taps the entry. */
    private static Activity openFromDrawer(Activity activity, String entry, int listId) {
        AppHost.openDrawerEntry(activity, entry);
        // Waiting for a lecture name as well means the list has data, not just its view.
        assertTrue(AppHost.runUntil(() -> activity.findViewById(listId) != null && shows(activity, "데이터베이스")));
        return activity;
    }

    private static void back(Activity activity) {
        // A down then up pair, because Activity calls onBackPressed on the up event of a Back
        // press that it began tracking on the down; runFor then lets the resulting work run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.runFor(100);
    }

    private static boolean shows(Activity activity, String text) {
        // Substring match over all visible text, so a short target such as an answer number also
        // matches any longer text that contains it.
        return AppHost.visibleTexts(activity).contains(text);
    }

    /** Taps the shown text as a user would: the view itself or the nearest parent that takes the tap. */

}
