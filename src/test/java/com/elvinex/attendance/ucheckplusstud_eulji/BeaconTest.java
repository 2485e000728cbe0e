/*
 * Runs the app against a stub attendance server from AppHost under Robolectric, with Bluetooth on
 * at the start of each test and the server stopped after it. Most tests log in through
 * RegistStudActivity and open the home screen first. They then fire alarms, send broadcasts, tap
 * views and deliver simulated LE scan results. Finally they check toasts, visible texts, and the
 * calls and attendance records the server kept. Beacons are name@address strings put in range by
 * AppHost, and hearBeacons waits for Bluetooth and a registered scan callback before a test goes
 * on.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.BeaconScanListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.TestBeaconActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Service.BackgroundAttendService;
import com.elvinex.attendance.ucheckplusstud_eulji.Service.RestartReceiver;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.Service.ScanBeaconReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.stream.Collectors;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background attendance (BackgroundAttendService, ScanBeaconReceiver, RestartReceiver) and the
 * beacon screens (BeaconScanFragment, TestBeaconSelectFragment, TestBeaconActivity), with the
 * host's beacons in range of the running LE scans.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * The beacon of the lecture's room. OTHER_ROOM_BEACON belongs to another room and is used
     * where no check-in may follow.
     */
    private static final String ROOM_BEACON = "P_E301@00:11:22:33:44:55";
    private static final String OTHER_ROOM_BEACON = "P_E410@00:11:22:33:44:77";

    private AttendanceServer server;
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for every test; tearDown stops it.
        server = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts on; tests that need it off turn it off themselves.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backgroundScanChecksInToTheLectureInProgress() throws Exception {
        // Logs in first, so the home screen has started the background service that the next line
        // picks up.
        openHome();
        ShadowAlarmManager alarms = startBackgroundService();
        ShadowAlarmManager.ScheduledAlarm scanAlarm = scanAlarm(alarms);
        // The 30 s alarm must target ScanBeaconReceiver, since firing it is what starts a scan.
        assertEquals(ScanBeaconReceiver.class.getName(), shadowOf(scanAlarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the alarm starts a scan. The beacon is then heard, and the main looper is
        // advanced 10 s so the work the scan posted can run.
        alarms.fireAlarm(scanAlarm);
        hearBeacons(ROOM_BEACON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // A toast that starts with the lecture name shows that the check-in result reached the
        // user.
        assertTrue(AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("모바일프로그래밍")));
        // The scan's notice names the university and the beacons, not the student's token.
        assertTrue(ShadowToast.showedToast("서버로 전송되는 대학 코드 : Eulji\n\n서버로 전송되는 비컨들 : PE301"));
        // Exactly one record: lecture 101 with request type 1, the check-in.
        assertEquals(1, server.attendance.size());
        JSONObject record = server.attendance.get(0);
        assertEquals(101, record.optInt("lecture_no"));
        assertEquals(1, record.optInt("attend_request_type"));

        // The next scan finds the check-in recorded and asks for none again.
        alarms.fireAlarm(scanAlarm(alarms));
        hearBeacons(ROOM_BEACON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.runFor(500);
        // The count stays at 1, so the second scan sent no attendCheck of its own.
        assertEquals(1, server.calls.stream().filter("sacApp2/attendCheck"::equals).count());
    }

    @Test
    public void backgroundScanSkipsWhatItCannotCheckIn() throws Exception {
        openHome();
        ShadowAlarmManager alarms = startBackgroundService();

        // Bluetooth off: the scan turns it on. Only another room's beacon is in range: no check-in.
        shadowOf(adapter).setEnabled(false);
        alarms.fireAlarm(scanAlarm(alarms));
        hearBeacons(OTHER_ROOM_BEACON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.runFor(500);
        // The scan turned Bluetooth back on, yet the other room's beacon led to no attendCheck.
        assertTrue(adapter.isEnabled());
        assertFalse(server.calls.contains("sacApp2/attendCheck"));

        // Without a login no scan starts.
        UserInformation.getInstance(app).clearData();
        alarms.fireAlarm(scanAlarm(alarms));
        AppHost.runFor(500);
        // No registered callback means that, without a stored user, the fired alarm started no
        // scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The restart broadcast brings the service back.
        app.sendBroadcast(new Intent("RestartReceiver.restart").setClass(app, RestartReceiver.class));
        AppHost.runFor(100);
        assertEquals(BackgroundAttendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceKeepsItsScanAndRestartAlarmsWhenStartedAgain() {
        // Two start commands on one service. The set of alarm intervals must be exactly 30 s for
        // the scan and 10 s for the restart, so any third interval fails the check.
        ServiceController<BackgroundAttendService> service = Robolectric.buildService(BackgroundAttendService.class).create().startCommand(0, 1);
        service.startCommand(0, 2);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(new HashSet<>(Arrays.asList(30000L, 10000L)),
                alarms.getScheduledAlarms().stream().map(ShadowAlarmManager.ScheduledAlarm::getIntervalMs).collect(Collectors.toSet()));
    }

    @Test
    public void beaconScanScreenListsBeaconsInRange() {
        AttendanceCheckActivity home = openHome();
        AppHost.openDrawerEntry(home, "비콘 검색");
        // Stopped while Bluetooth turns on: no scan starts later.
        shadowOf(adapter).setEnabled(false);
        AppHost.tap(home.findViewById(R.id.beacon_scan_list_btn), "SCAN");
        AppHost.tap(home.findViewById(R.id.beacon_scan_list_btn), "STOP");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.runFor(500);
        // With no callback left after the 3 s wait, STOP also cancelled the start that was waiting
        // for Bluetooth.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(false);
        AppHost.tap(home.findViewById(R.id.beacon_scan_list_btn), "SCAN");
        // Bluetooth was off: the screen turns it on and starts the scan 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        hearBeacons(ROOM_BEACON);

        // The room beacon's row reads ***301 (-65dBm) once the scan has heard it.
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains("***301 (-65dBm)")));
        // Two beacons: each row keeps its own beacon's UUID.
        hearBeacons(ROOM_BEACON, OTHER_ROOM_BEACON);
        RecyclerView rows = home.findViewById(R.id.qna_article_recycler_list);
        // Waits until both rows are laid out before clicking them.
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2));
        // The listener records each clicked row's localName and uuid. Two entries with different
        // UUIDs show that the rows do not share one item's data.
        Map<String, String> uuids = new HashMap<>();
        ((BeaconScanListAdapter) rows.getAdapter()).setOnBeaconListEventListener((position, type, item) ->
                uuids.put(((BeaconScanListItem) item).localName, ((BeaconScanListItem) item).uuid));
        rows.getChildAt(0).findViewById(R.id.beacon_list_row_ll).performClick();
        rows.getChildAt(1).findViewById(R.id.beacon_list_row_ll).performClick();
        assertEquals(2, uuids.size());
        assertNotEquals(uuids.get("P_E301"), uuids.get("P_E410"));
        // A beacon heard without its scan record is listed too.
        hearWithoutRecord("P_E205", "00:11:22:33:44:99");
        // A result without a record still yields a row, here with the -70 that hearWithoutRecord
        // reports.
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains("***205 (-70dBm)")));

        // STOP must unregister the scan callback.
        AppHost.tap(home.findViewById(R.id.beacon_scan_list_btn), "STOP");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void beaconRowShownAgainForAnUnnamedDeviceShowsOnlyThatDevice() {
        // One view holder is bound to a named row and then to an unnamed one, as a recycled row
        // would be. The second binding must not keep the first row's name or antenna icon.
        BeaconScanListItem named = new BeaconScanListItem(), unnamed = new BeaconScanListItem();
        named.type = unnamed.type = BeaconScanListAdapter.BEACON_SCAN_TYPE_BEACON_LIST_ROW;
        named.localName = "P_E301";
        named.rssi = "-65";
        unnamed.localName = "";
        unnamed.rssi = "";
        BeaconScanListAdapter adapter = new BeaconScanListAdapter(new ArrayList<BeaconScanItem>(Arrays.asList(named, unnamed)), app);
        // Creates a single holder with view type 0 and binds it to position 0 and then to position
        // 1.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.beacon_list_row_local_name_tv)).getText().toString());
        // A null drawable shows that the named row's antenna icon was cleared.
        assertNull(((ImageView) row.itemView.findViewById(R.id.beacon_list_row_antenna_iv)).getDrawable());
    }

    @Test
    public void beaconTestFindsTheLectureBeacon() {
        TestBeaconActivity test = openBeaconTest("모바일프로그래밍").get();
        hearBeacons(ROOM_BEACON);

        // This text appears only when the screen heard the lecture's beacon.
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(test).contains("강의실 비컨을 찾았습니다. 출석 체크를 할 수 있습니다.")));
    }

    @Test
    public void beaconTestFindsTheLectureBeaconHeardWithoutItsRecord() {
        TestBeaconActivity test = openBeaconTest("모바일프로그래밍").get();
        // Waits for the screen's scan callback to exist, since hearWithoutRecord reaches only
        // callbacks that are already registered.
        assertTrue(AppHost.runUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        // Same name and address as ROOM_BEACON, but delivered with a null scan record.
        hearWithoutRecord("P_E301", "00:11:22:33:44:55");
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(test).contains("강의실 비컨을 찾았습니다. 출석 체크를 할 수 있습니다.")));
    }

    @Test
    public void beaconTestIsRemadeAndCanBeLeftBeforeALateReport() {
        // A rotation makes the screen again from what it saved; the test still finds the beacon.
        ActivityController<TestBeaconActivity> test = openBeaconTest("모바일프로그래밍");
        // recreate runs the save-and-restore path that a rotation takes.
        test.recreate();
        hearBeacons(ROOM_BEACON);
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(test.get()).contains("강의실 비컨을 찾았습니다. 출석 체크를 할 수 있습니다.")));

        // The user leaves a running test; a scan report already on its way comes after.
        AppHost.setBeaconsInRange();
        // With no beacons in range now, the only report the new screen gets is the one delivered
        // by hand below.
        ActivityController<TestBeaconActivity> again = Robolectric.buildActivity(TestBeaconActivity.class, test.get().getIntent()).setup();
        assertTrue(AppHost.runUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        // The callback is taken before destroy, so a report can still be delivered to it
        // afterwards.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        again.pause().stop().destroy();
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(beacon).setName("P_E301");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -65, 0));
        // Lets the posted work run. There is no assertion after this, so the test passes when
        // handling the late report throws nothing.
        AppHost.runFor(200);
    }

    @Test
    public void beaconTestReportsMissingBeaconAndBluetoothOff() {
        TestBeaconActivity test = openBeaconTest("모바일프로그래밍").get();
        hearBeacons(OTHER_ROOM_BEACON);
        // Advancing the main looper 12 s lets a timed search end before the missing-beacon text is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(test).contains("주변에서 강의실 비컨을 찾지 못했습니다.")));

        // The user turns Bluetooth off and runs the test again.
        shadowOf(adapter).setEnabled(false);
        // A new screen built from the same intent, now with Bluetooth off, must report that
        // Bluetooth is unavailable.
        TestBeaconActivity again = Robolectric.buildActivity(TestBeaconActivity.class, test.getIntent()).setup().get();
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(again).contains("블루투스를 사용할 수 없습니다.")));
    }

    /** Logs in through the registration screen and lets the home screen load today's lectures. */
    private AttendanceCheckActivity openHome() {
        // The university IntroActivity sets up on the first run.
        UniversityInformation.getInstance(app).setUniversityCode("Eulji");
        // Points the app at the stub server, so every request in the test reaches it.
        UniversityInformation.getInstance(app).setUniversityUrl(AttendanceServer.UNIVERSITY_URL);
        RegistStudActivity regist = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        // Waits until the registration screen shows its button before filling in the fields.
        AppHost.runUntil(() -> regist.findViewById(R.id.regist_student_auth_btn) != null);
        ((EditText) regist.findViewById(R.id.regist_student_id_field_et)).setText("20240001");
        ((EditText) regist.findViewById(R.id.regist_student_pw_field_et)).setText("pass1234");
        regist.findViewById(R.id.regist_student_auth_btn).performClick();
        // Login has gone through once the stub server received getToken. The positive button then
        // confirms the dialog that follows.
        assertTrue(AppHost.runUntilCalled(server, "sacApp2/getToken"));
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The home screen is built from the intent that registration started, as the system would.
        Intent next = shadowOf(app).getNextStartedActivity();
        AttendanceCheckActivity home = Robolectric.buildActivity(AttendanceCheckActivity.class, next).setup().get();
        // The lecture name on screen shows that today's lectures were loaded.
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(home).contains("모바일프로그래밍")));
        return home;
    }

    /** Runs the service that the home screen started, the way the system would. */
    private ShadowAlarmManager startBackgroundService() {
        // Skips other started services until BackgroundAttendService. If none was started, the
        // next started service is null and the loop throws.
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(BackgroundAttendService.class.getName()));
        // Creates the service from that intent and starts it with start id 1. Its alarms are then
        // read from the shadow AlarmManager.
        Robolectric.buildService(BackgroundAttendService.class, service).create().startCommand(0, 1);
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The repeating alarm of the background scan, every 30 s. */
    private static ShadowAlarmManager.ScheduledAlarm scanAlarm(ShadowAlarmManager alarms) {
        // Matches by interval, so it finds the 30 s alarm in whatever order the alarms were
        // scheduled; get throws if there is none.
        return alarms.getScheduledAlarms().stream().filter(alarm -> alarm.getIntervalMs() == 30000L).findFirst().get();
    }

    /** Opens the beacon test from the drawer, picks the lecture and confirms. */
    private ActivityController<TestBeaconActivity> openBeaconTest(String lecture) {
        AttendanceCheckActivity home = openHome();
        AppHost.openDrawerEntry(home, "비콘 테스트");
        // Taps the lecture by its text in the timetable list, then confirms the dialog.
        AppHost.tap(home.findViewById(R.id.attendance_timetable_list), lecture);
        AppHost.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The started activity must be the beacon test screen before it is built.
        assertEquals(TestBeaconActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TestBeaconActivity.class, next).setup();
    }

    /** The running LE scans hear the named device once, in an advertisement without a scan record. */
    private void hearWithoutRecord(String name, String address) {
        // The device's shadow sets the name the app reads from the scan result.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered callback gets one result with a null scan record and RSSI -70.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -70, 0));
        }
    }

    /** Puts the beacons in range and lets the running LE scan hear them. */
    private void hearBeacons(String... beacons) {
        AppHost.setBeaconsInRange(beacons);
        // Waits until Bluetooth is on and a scan callback exists, then 200 ms more so the scan can
        // deliver the beacons now in range.
        assertTrue(AppHost.runUntil(() -> adapter.isEnabled() && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        AppHost.runFor(200);
    }

    /** Taps the view under root that shows the text (or its nearest parent with a click listener). */

}
