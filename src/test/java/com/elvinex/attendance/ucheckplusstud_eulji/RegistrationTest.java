package com.elvinex.attendance.ucheckplusstud_eulji;

import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void studentRegistersWithRightPassword() {
        UniversityInformation.getInstance(RuntimeEnvironment.getApplication()).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        RegistStudActivity activity = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        AppHost.runUntil(() -> activity.findViewById(R.id.regist_student_auth_btn) != null);
        ((EditText) activity.findViewById(R.id.regist_student_id_field_et)).setText("20240001");
        ((EditText) activity.findViewById(R.id.regist_student_pw_field_et)).setText("pass1234");
        activity.findViewById(R.id.regist_student_auth_btn).performClick();

        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        System.out.println(AppHost.visibleTexts(activity));
        assertEquals(server.students.get("20240001").token, UserInformation.getInstance(activity).getToken());
    }
}
