/*
 * Drives the university choice and student registration screens against a stub server that each
 * test starts fresh. Where a request is expected, tests wait on the server's call log with
 * runUntilCalled instead of a fixed delay, then check the stored UserInformation or
 * UniversityInformation, the server's student record, dialogs, toasts and the next started
 * activity. setUp stores the stub's address as the university address before any screen is built.
 * The tests cover a successful registration, an id typed with spaces, picking and reloading the
 * university list, a wrong password, an empty id, and a phone change that moves the account and
 * ends the old token.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistUnivActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Registration reads the stored university address, so it is set before any screen is
        // opened.
        UniversityInformation.getInstance(RuntimeEnvironment.getApplication()).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RegistStudActivity openRegistration(String id, String password) {
        RegistStudActivity activity = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        // The auth button is only checked for after the screen finishes loading, so the loop waits
        // until it exists before fields are filled.
        AppHost.runUntil(() -> activity.findViewById(R.id.regist_student_auth_btn) != null);
        ((EditText) activity.findViewById(R.id.regist_student_id_field_et)).setText(id);
        ((EditText) activity.findViewById(R.id.regist_student_pw_field_et)).setText(password);
        return activity;
    }

    @Test
    public void studentRegistersWithRightPassword() {
        RegistStudActivity activity = openRegistration("20240001", "pass1234");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        // The token saved on the phone is the one the server issued for this student.
        assertEquals(server.students.get("20240001").token, UserInformation.getInstance(activity).getToken());
        // The server records this device's id as the student's phone (maddr).
        assertEquals(AppHost.ANDROID_ID, server.students.get("20240001").maddr);
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Accepting the success dialog starts the home screen.
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idTypedWithSpacesIsStoredAsSent() {
        RegistStudActivity activity = openRegistration(" 20240001 ", "pass1234");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        // Typed as " 20240001 ", the id is stored locally without the spaces.
        assertEquals("20240001", UserInformation.getInstance(activity).getUserID());
    }

    @Test
    public void universityIsPickedFromServerList() {
        RegistUnivActivity activity = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "ucheck/customer/list"));
        // Typing the name narrows the list to that university, and the row is chosen.
        ((EditText) activity.findViewById(R.id.regist_univ_input_et)).setText("Demo");
        // Gives the name filter time to run before the adapter's row count is read.
        AppHost.runFor(300);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.regist_univ_recycler_list);
        // Only one university matches the typed name.
        assertEquals(1, list.getAdapter().getItemCount());
        clickFirstRow(list);
        activity.findViewById(R.id.regist_univ_btn).performClick();
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        UniversityInformation university = UniversityInformation.getInstance(activity);
        assertEquals("Demo", university.getUniversityCode());
        // The chosen row's settings are stored with it, here auth code use "Y".
        assertEquals("Y", university.getAuthcodeUseYN());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadThatFindsNoUniversityLeavesNoRows() {
        RegistUnivActivity activity = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "ucheck/customer/list"));
        assertTrue(AppHost.visibleTexts(activity).contains("데모대학교"));

        // Emptying the server's customer list makes the reload return no universities, and the row
        // shown before must disappear.
        server.customers.clear();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        assertTrue(AppHost.runUntilCalled(server, "ucheck/customer/list"));
        assertFalse(AppHost.visibleTexts(activity).contains("데모대학교"));
    }

    private static void clickFirstRow(androidx.recyclerview.widget.RecyclerView list) {
        // Measuring and laying out the RecyclerView makes it create its child rows; without this
        // getChildAt(0) would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        android.view.View row = list.getChildAt(0);
        // Descends through first children until it finds a view with a click listener; if a leaf
        // is reached without one, that leaf is clicked anyway.
        while (!row.hasOnClickListeners() && row instanceof android.view.ViewGroup) {
            row = ((android.view.ViewGroup) row).getChildAt(0);
        }
        row.performClick();
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        RegistStudActivity activity = openRegistration("20240001", "wrong");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        // The dialog shows the app's login-failed text, and no token is stored.
        assertEquals(activity.getString(R.string.error_api_login_failed), AppHost.dialogMessage());
        assertNull(UserInformation.getInstance(activity).getToken());
    }

    @Test
    public void emptyIdIsRefusedBeforeAnyRequest() {
        RegistStudActivity activity = openRegistration("", "pass1234");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();
        // A fixed wait is used here because no request should come to wait on.
        AppHost.runFor(500);

        assertEquals(activity.getString(R.string.id_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("sacApp2/getToken"));
    }

    @Test
    public void phoneChangeMovesTheAccountAndEndsTheOldToken() {
        AttendanceServer.Student student = server.students.get("20240001");
        // The server believes the student is on another phone with another token, so the first
        // login answers with the wrong-phone message.
        student.maddr = "other-phone";
        student.token = "old-token";
        RegistStudActivity activity = openRegistration("20240001", "pass1234");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        assertEquals(activity.getString(R.string.error_api_incorrect_phone), AppHost.dialogMessage());

        activity.findViewById(R.id.regist_change_phonenumber_btn).performClick();
        // Confirming the phone change sends phoneInit, after which the server holds this device's
        // id.
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/phoneInit"));
        assertEquals(AppHost.ANDROID_ID, student.maddr);

        // The old phone's token is no longer accepted: the home screen sends that user back to registration.
        UserInformation user = UserInformation.getInstance(activity);
        // The old token and the student's details are put back in the stored user data to stand
        // for the old phone; getInfo with it must clear the token and open registration.
        user.setToken("old-token");
        user.setStudentName("김학생");
        user.setsNumber("20240001");
        Activity home = Robolectric.buildActivity(AttendanceCheckActivity.class).setup().get();
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getInfo"));
        assertNull(user.getToken());
        assertEquals(RegistStudActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
