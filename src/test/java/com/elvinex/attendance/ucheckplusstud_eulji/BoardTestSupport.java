package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the notice and Q&A board tests share: a registered student, the home screen, taps. */
final class BoardTestSupport {

    private BoardTestSupport() {
    }

    /** Student 20240001 as the app keeps him after registering. */
    static void registered(AttendanceServer server) {
        Context app = RuntimeEnvironment.getApplication();
        AttendanceServer.Student student = server.students.get("20240001");
        student.token = AttendanceServer.newToken();
        UniversityInformation.getInstance(app).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        UserInformation user = UserInformation.getInstance(app);
        user.setToken(student.token);
        user.setsNumber(student.number);
        user.setUserID(student.number);
        user.setStudentName(student.name);
    }

    /** The home screen once its lectures are loaded. */
    static ActivityController<AttendanceCheckActivity> home(AttendanceServer server) {
        ActivityController<AttendanceCheckActivity> home = Robolectric.buildActivity(AttendanceCheckActivity.class);
        answered(server, "sacApp2/getInfo", home::setup);
        return home;
    }

    /** Does the action, which may send its request at once, and runs the app until the server has answered the path. */
    static void answered(AttendanceServer server, String path, Runnable action) {
        int before = calls(server, path);
        action.run();
        assertTrue(path + " not called", AppHost.runUntil(() -> calls(server, path) > before));
        AppHost.runFor(300);
    }

    private static int calls(AttendanceServer server, String path) {
        synchronized (server) {
            return java.util.Collections.frequency(server.calls, path);
        }
    }

    /** Opens the drawer and taps the entry with the name. */

    /** The activity that the app started last, built but not yet created. */
    static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next);
    }

    /** Taps the text inside the view: the nearest parent that takes clicks. */

    /** Confirms the dialog on top (the button's listener runs on the main looper). */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
