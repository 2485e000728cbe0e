/*
 * Tests the app's local storage under Robolectric: the lecture database helper, the
 * failed-attendance log helper, and the AES helper on both byte streams and files. Each database
 * test builds its helper on the application context and opens a writable database. It then checks
 * what the helper's insert, select and delete calls return. The lecture test works out "today"
 * from Calendar when it runs, so which rows count as today's is never fixed in the test.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import com.elvinex.attendance.ucheckplusstud_eulji.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Robolectric's application context gives each test its own sandbox, where the databases and
     * the cache files below are created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one lecture row in the JSON shape the helper reads. The end time copies the start
     * time, and the two b_maddr entries are later compared as a list. An empty startTime exercises
     * the no-time case.
     */
    private static JSONObject lecture(int no, int dayWeek, String startTime) throws Exception {
        return new JSONObject().put("lecture_no", no).put("curriculum_nm", "강의" + no)
                .put("day_week", String.valueOf(dayWeek)).put("start_time", startTime).put("end_time", startTime)
                .put("b_maddr", new org.json.JSONArray(Arrays.asList("AA:BB", "CC:DD")));
    }

    @Test
    public void weekOfLecturesGivesTodayBack() throws Exception {
        LectureSQLiteHelper helper = new LectureSQLiteHelper(context, "lecture.sqlite", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        List<JSONObject> week = new ArrayList<>();
        week.add(lecture(1, today, "09:00"));
        // today % 7 + 1 moves to the next weekday within Calendar's 1..7 range: Saturday 7 gives 7
        // % 7 + 1 = 1 (Sunday), and Monday 2 gives 3. This lecture can therefore never fall on
        // today.
        week.add(lecture(2, today % 7 + 1, "10:00"));
        week.add(lecture(3, today, ""));
        assertTrue(helper.insertLectureInformation(db, week, LectureSQLiteHelper.INSERT_TYPE_ONE_WEEK));

        // Passing false reads the one-week rows; the items are cast to AttendanceLectureItem
        // below.
        ArrayList<LectureItem> todays = helper.selectLectureList(db, false);
        // Lectures 1 and 3 fall on today, and lecture 2 does not. The test expects lecture 1 to
        // come back first.
        assertEquals(2, todays.size());
        AttendanceLectureItem first = (AttendanceLectureItem) todays.get(0);
        assertEquals(1, first.lecture_no);
        assertEquals(Arrays.asList("AA:BB", "CC:DD"), first.b_maddr);
        // A lecture without times spans the whole day.
        AttendanceLectureItem noTime = (AttendanceLectureItem) todays.get(1);
        assertEquals("00:00", noTime.start_time);
        assertEquals("24:00", noTime.end_time);
        // The daily table stays empty until day data arrives.
        assertEquals(0, helper.selectLectureList(db, true).size());
    }

    @Test
    public void failedInsertEndsItsTransaction() throws Exception {
        LectureSQLiteHelper helper = new LectureSQLiteHelper(context, "lecture.sqlite", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Insert type 2 is expected to make the helper return false. The test then checks that the
        // failure leaves no transaction open on the shared connection.
        assertFalse(helper.insertLectureInformation(db, Collections.singletonList(lecture(1, 1, "09:00")), 2));
        assertFalse(db.inTransaction());
    }

    @Test
    public void failedLogIsStoredAndRemoved() {
        AttendFailedLogSQLiteHelper helper = new AttendFailedLogSQLiteHelper(context, "log.sqlite", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        // An empty log string must be rejected with false rather than stored.
        assertFalse(helper.insertLog(db, ""));
        assertTrue(helper.insertLog(db, "encrypted-log"));
        SparseArray<String> logs = helper.selectLog(db);
        assertEquals(1, logs.size());
        assertEquals("encrypted-log", logs.valueAt(0));
        // The SparseArray keys are the row ids that deleteLog takes.
        assertTrue(helper.deleteLog(db, logs.keyAt(0)));
        assertEquals(0, helper.selectLog(db).size());
    }

    @Test
    public void aesRoundTripNeedsTheSameKey() {
        // The key is derived from a string, so decrypting needs the key made from that same
        // string.
        Key key = AESHelper.makeHashKey("test-hash-key");
        String iv = "0123456789abcdef";
        byte[] plain = "20241234".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        assertTrue(AESHelper.encrypt(key, iv, plain, encrypted));

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        assertTrue(AESHelper.decrypt(key, iv, encrypted.toByteArray(), decrypted));
        assertArrayEquals(plain, decrypted.toByteArray());

        ByteArrayOutputStream wrong = new ByteArrayOutputStream();
        // A key made from another string must make decrypt return false rather than throw.
        assertFalse(AESHelper.decrypt(AESHelper.makeHashKey("other"), iv, encrypted.toByteArray(), wrong));
        // An empty IV makes encrypt return false.
        assertFalse(AESHelper.encrypt(key, "", plain, new ByteArrayOutputStream()));
    }

    @Test
    public void fileDecryptedWithTheWrongKeyFails() throws Exception {
        Key key = AESHelper.makeHashKey("test-hash-key");
        String iv = "0123456789abcdef";
        File plain = new File(context.getCacheDir(), "log.txt");
        File encrypted = new File(context.getCacheDir(), "log.enc");
        File decrypted = new File(context.getCacheDir(), "log.dec");
        // The Korean text makes the file round trip cover multibyte UTF-8.
        Files.write(plain.toPath(), "20241234 출석 실패".getBytes(StandardCharsets.UTF_8));
        assertTrue(AESHelper.encrypt(key, iv, plain, encrypted));

        // The wrong-key attempt runs first and writes to the same output file. The later
        // successful decrypt must still produce the exact plaintext bytes.
        assertFalse(AESHelper.decrypt(AESHelper.makeHashKey("other"), iv, encrypted, decrypted));
        assertTrue(AESHelper.decrypt(key, iv, encrypted, decrypted));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(decrypted.toPath()));
    }
}
