/*
 * Runs a timed check that the phone can detect a beacon for one subject, after adding the school's
 * test beacons to the subject's MAC address and local name lists. onCreateView picks a scan type
 * from the device's Bluetooth LE support and SDK level, builds the matching listener, and posts a
 * start message to a Handler that drives the whole test. A background task starts the scan. Each
 * listener records devices in a shared synchronized map and reposts every entry as a found-beacon
 * message, which the handler compares with the subject's semicolon-separated MAC list. A match,
 * the 12-second timeout or a Bluetooth failure ends the test through showReadyScreen, which stops
 * the scan and shows the result.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TestBeaconInfo.TestBeaconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TestBeaconFragment extends BaseFragment {

    /**
     * Chosen once in onCreateView; it decides which listener BluetoothScanCallback builds and how
     * scanning is started and stopped.
     */
    private BluetoothType mBluetoothType;

    public enum BluetoothType {
        /**
         * Classic discovery through startDiscovery and ACTION_FOUND broadcasts, chosen when there
         * is no context or the device lacks the Bluetooth LE feature.
         */
        NORMAL,
        /**
         * 4.3 ~ 5.0 미만 경우의 스캔 타입
         * 5.0 이상부터는 새로운 BLE스캔 API가 적용됨.
         */
        BLE,

        /**
         * 5.0 이상의 BLE Scan API. 해당 API 에서만 서비스데이터로 BEACON 의 배터리 잔량을 확인할 수 있다.
         */
        NEW_BLE
    }

    /**
     * Holds the one listener that matches mBluetoothType; cancelAllDiscovery reads its type to
     * know which scan to stop.
     */
    private BluetoothScanCallback mBluetoothCallBack;
    /**
     * Scan listeners write to this map and showCurrentDevices reads it. The LE listeners store
     * each device twice, under its address and under its cleaned name, while classic discovery
     * stores it by address only. It is cleared at the start of each test.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;

    private LinearLayout mTestBeaconReadyLL;
    private LinearLayout mTestBeaconRunningLL;
    private TextView mTestBeaconResultTv;
    private TextView mTestFoundListTv;
    private ImageView mTestResultIconIv;
    /**
     * 12000 ms, so a test that finds no match ends as not found after 12 seconds.
     */
    private final long TEST_TIME_OUT_MS = 12000L;

    /**
     * Message codes for the what field of mTestBeaconHandler; each case of handleMessage handles
     * one of them.
     */
    private final int SEARCH_BEACON_TEST = 0;
    private final int FOUND_TEST_BEACON = 1;
    private final int TEST_SEARCH_TIMEOUT = 2;
    private final int FAILED_TO_OPEN_BLUETOOTH = 3;
    private final int NOT_SUPPORT_FOR_OLD_DEVICES = 4;

    /**
     * 현재 주어진 시간 안에 발견된 비컨 목록
     */
    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<FoundBluetoothDevices>();

    /**
     * 과목 정보
     */
    private AttendLectureViewingItem mAttendLectureViewingItem;


    /**
     * The system uses this constructor when it makes the fragment again; the subject then comes
     * only from the arguments bundle.
     */
    public TestBeaconFragment() {
    }

    /**
     * Appends each test beacon's MAC address and local name to the subject, each prefixed with a
     * semicolon, so the handler's match accepts test beacons as well as the subject's own. For
     * example, b_maddr "AA" and one test beacon "BB" give "AA;BB". A null b_maddr first becomes
     * "", giving ";BB", whose split yields an empty entry and "BB". The passed subject object
     * itself is changed.
     */
    public TestBeaconFragment(AttendLectureViewingItem subject, Context context) {
        super();
        mAttendLectureViewingItem = subject;


        // Null becomes empty so that the concatenation below starts from "" and not from the text
        // "null".
        if(mAttendLectureViewingItem.b_maddr == null) {
            mAttendLectureViewingItem.b_maddr = "";
        }

        ArrayList<TestBeaconItem> testBeaconArr = UniversityInformation.getInstance(context).getTestBeaconArr();

        for(int i = 0; i < testBeaconArr.size(); i++) {
            mAttendLectureViewingItem.b_maddr += ";" + testBeaconArr.get(i).mac_address;
            mAttendLectureViewingItem.local_name_arr += ";" + testBeaconArr.get(i).local_address;
        }

        // The subject, test beacons included, is kept in the arguments too, so a fragment that the
        // system makes again with the no-argument constructor reads it back in onCreate.
        Bundle args = new Bundle();
        args.putSerializable("ATTEND_LEC_ITEM", mAttendLectureViewingItem);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAttendLectureViewingItem = (AttendLectureViewingItem) getArguments().getSerializable("ATTEND_LEC_ITEM");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test_beacon_fragment, null);

        bindEvent(v);
        // The map and the listener must exist before the start message is handled, because
        // procSearchBeaconForTest clears the map and hands the listener to the scan task.
        mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());

        mBluetoothType = this.getBluetoothDeviceType(getContext());
        mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);

        // The start message is queued, not run here; the handler runs it on its own thread once
        // views, map and listener are set.
        mTestBeaconHandler.sendEmptyMessage(SEARCH_BEACON_TEST);

        return v;
    }

    @Override
    public void onDestroy() {
        // Stops any running scan and unregisters the classic receiver when the fragment goes away.
        cancelAllDiscovery();
        super.onDestroy();
    }

    private void bindEvent(View v) {
        mTestBeaconReadyLL = v.findViewById(R.id.test_beacon_ready_ll);
        mTestBeaconRunningLL = v.findViewById(R.id.test_beacon_running_ll);
        mTestBeaconResultTv = v.findViewById(R.id.test_beacon_result_tv);
        mTestFoundListTv = v.findViewById(R.id.test_found_list_tv);
        mTestResultIconIv = v.findViewById(R.id.test_beacon_result_icon_iv);
    }

    /**
     * Runs each step of the test from its message queue on the thread whose Looper the handler was
     * built with, so scan callbacks on other threads reach the views only through messages.
     */
    private Handler mTestBeaconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_BEACON_TEST:
                    procSearchBeaconForTest();
                    break;
                case FOUND_TEST_BEACON:
                    // Like the cases below, a report that comes after the fragment is removed is
                    // dropped, since getString needs the fragment attached.
                    if (!(msg.obj instanceof FoundBluetoothDevices) || !isAdded()) {
                        break;
                    }
                    FoundBluetoothDevices foundDevice = (FoundBluetoothDevices)msg.obj;
                    if(mBluetoothCallBack.getType() == BluetoothType.NORMAL) {
                        if(!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {
                            // A found MAC address matches when it equals any semicolon-separated
                            // entry, ignoring case. With b_maddr ";AA:BB;CC:DD" and a device at
                            // "cc:dd", the entries are "", "AA:BB" and "CC:DD", and the third one
                            // matches.
                            String[] b_maddr_arr = mAttendLectureViewingItem.b_maddr.split(";");
                            // String.split never returns null, but it drops trailing empty
                            // entries, so a b_maddr made only of semicolons, such as ";;", yields
                            // length 0 and the test fails with the not-exist message.
                            if(b_maddr_arr != null && b_maddr_arr.length > 0) {
                                for(int j = 0; j < b_maddr_arr.length; j++) {
                                    if(b_maddr_arr[j].equalsIgnoreCase(foundDevice.bluetoothMac)) {
                                        StringBuilder sb = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                        //테스트 비컨이 발견된 경우 추가로 어떤 비컨이 발견되었는지 detect method를 음성으로 나레이션한다.
                                        UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());
                                        // The extra line is added only when the found device is
                                        // one of the test beacons, not one of the subject's own
                                        // beacons.
                                        if(universityInfo.getTestBeaconArr() != null) {
                                            for(int i = 0; i < universityInfo.getTestBeaconArr().size(); i++) {
                                                String mac = universityInfo.getTestBeaconArr().get(i).mac_address;
                                                if(!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase(foundDevice.bluetoothMac)) {
                                                    sb.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));

                                                    break;
                                                }
                                            }
                                        }

                                        // The timeout is removed first so it cannot replace this
                                        // success message. showReadyScreen then stops the scan.
                                        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT); //타이머 종료
                                        showReadyScreen(true, sb.toString(), R.drawable.check_green);
                                        // This leaves the entry loop. showReadyScreen has already
                                        // removed the queued reports, so the other devices from
                                        // this pass are not checked.
                                        break;
                                    }
                                }
                            } else {
                                ULog.e("[오류] 파싱결과 설치된 비컨 맥 주소가 한 건도 발견되지 않았다.");
                                showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                            }
                        } else {
                            ULog.e("[오류] 3.0 비컨 맥 주소가 한 건도 없다.");
                            // A classic scan with no MAC list is reported through the old-device
                            // message instead of directly; that case also removes the timeout.
                            mTestBeaconHandler.sendEmptyMessage(NOT_SUPPORT_FOR_OLD_DEVICES);
                        }
                    } else {
                        // The LE scan types use the same MAC comparison against b_maddr as the
                        // classic branch.
                        if(!TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr)) {

                            String[] b_maddr_arr = mAttendLectureViewingItem.b_maddr.split(";");
                            if(b_maddr_arr != null && b_maddr_arr.length > 0) {
                                for(int j = 0; j < b_maddr_arr.length; j++) {
                                    if(b_maddr_arr[j].equalsIgnoreCase(foundDevice.bluetoothMac)) {
                                        StringBuilder sb = new StringBuilder(getString(R.string.test_beacon_found_beacon_successfully));
                                        //테스트 비컨이 발견된 경우 추가로 어떤 비컨이 발견되었는지 detect method를 음성으로 나레이션한다.
                                        UniversityInformation universityInfo = UniversityInformation.getInstance(getContext());
                                        if(universityInfo.getTestBeaconArr() != null) {
                                            for(int i = 0; i < universityInfo.getTestBeaconArr().size(); i++) {
                                                String mac = universityInfo.getTestBeaconArr().get(i).mac_address;
                                                if(!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase(foundDevice.bluetoothMac)) {
                                                    sb.append("\n" + getString(R.string.test_beacon_found_beacon_successfully_method));

                                                    break;
                                                }
                                            }
                                        }

                                        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT); //타이머 종료
                                        showReadyScreen(true, sb.toString(), R.drawable.check_green);
                                        break;
                                    }
                                }
                            } else {
                                ULog.e("[오류] 파싱결과 설치된 비컨 로컬네임이 한 건도 발견되지 않았다.");
                                showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                            }
                        } else {
                            ULog.e("[오류] 4.3+ 비컨 로컬네임이 한 건도 없다.");
                            showReadyScreen(true, getString(R.string.test_beacon_not_exist), R.drawable.x_red);
                        }
                    }

                    break;
                // Fires 12 seconds after a test starts, unless a match or a failure removed it
                // first.
                case TEST_SEARCH_TIMEOUT:
                    if (isAdded()) {
                        showReadyScreen(true, getString(R.string.test_beacon_not_found), R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT);
                    }
                    break;
                // Posted from the scan task when there is no adapter or Bluetooth is turned off.
                case FAILED_TO_OPEN_BLUETOOTH:
                    if (isAdded()) {
                        showReadyScreen(true, getString(R.string.error_failed_to_search_bluetooth_offline), R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT);
                    }
                    break;
                case NOT_SUPPORT_FOR_OLD_DEVICES:
                    if(isAdded()) {
                        showReadyScreen(true, getString(R.string.attendance_check_not_support_with_old_devices), R.drawable.x_red);
                        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT);
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * 테스트 비컨 찾기 시작.
     */
    private void procSearchBeaconForTest() {
        // Drops a timeout left from an earlier run, so only this run's timer is pending.
        mTestBeaconHandler.removeMessages(TEST_SEARCH_TIMEOUT);
        mResultArr.clear();
        // && binds tighter than ||, so the subject counts as having no beacon when both lists are
        // empty or both hold the text "null". In that case no scan or timer starts.
        if((TextUtils.isEmpty(mAttendLectureViewingItem.local_name_arr) && TextUtils.isEmpty(mAttendLectureViewingItem.b_maddr))
                || mAttendLectureViewingItem.local_name_arr.equalsIgnoreCase("null") && mAttendLectureViewingItem.b_maddr.equalsIgnoreCase("null")) { //비컨 없는 과목이 걸린 경우.
            showReadyScreen(true, getString(R.string.attendance_check_not_support), R.drawable.x_red);
        } else {
            // The timer is set before the scan starts, so even a scan that never reports anything
            // ends after TEST_TIME_OUT_MS.
            mTestBeaconHandler.sendEmptyMessageDelayed(TEST_SEARCH_TIMEOUT, TEST_TIME_OUT_MS);
            mTestFoundListTv.setText("");
            // With isReady false only the running layout is shown; the message and the icon are
            // ignored.
            showReadyScreen(false,null, R.drawable.x_red);

            // Devices from an earlier run are forgotten so they are not reported again.
            mCurrentlyConnected.clear();
            //현재 블루투스 타입에 맞는 스캐너를 실행.
            new BeaconDiscoveryTask(mBluetoothCallBack).execute(0, 0, 0);
        }
    }

    /**
     * isReady true ends the test and shows the result; false shows the running layout.
     */
    private void showReadyScreen(boolean isReady, String msg, int iconResId) {
        if(isReady) {

            // Every result, whether success, failure or timeout, stops scanning and drops the
            // found-beacon reports still queued before the screen changes.
            cancelAllDiscovery();
            mTestBeaconHandler.removeMessages(FOUND_TEST_BEACON);

            mTestBeaconReadyLL.setVisibility(View.VISIBLE);
            mTestBeaconRunningLL.setVisibility(View.GONE);
            mTestResultIconIv.setImageResource(iconResId);

            // An empty message keeps the previous result text and skips say.
            if(!TextUtils.isEmpty(msg)) {
                say(msg);
                mTestBeaconResultTv.setText(msg);
            }
        } else {
            mTestBeaconReadyLL.setVisibility(View.GONE);
            mTestBeaconRunningLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 현재 발견된 모든 장비 결과를 핸들러로 전달한다.
     */
    private void showCurrentDevices(String battery, byte[] record) {
        // The keys are copied under the map's lock, so a scan callback that adds a device meanwhile
        // doesn't break the pass.
        Iterator<String> keyIterator = new ArrayList<String>(mCurrentlyConnected.keySet()).iterator();
        // Turns every entry of the shared map into a FOUND_TEST_BEACON message, not only the
        // device just seen, so an LE device stored under two keys is reported twice per call. The
        // battery value and record given to this call are applied to every entry.
        while (keyIterator.hasNext()) {
            FoundBluetoothDevices foundDevice = new FoundBluetoothDevices();
            String key = keyIterator.next();
            Pair<BluetoothDevice, Integer> devicePair = mCurrentlyConnected.get(key);

            foundDevice.localName = devicePair.first.getName();
            // Classic discovery stores -1 as the signal value, so its devices show "-1dB" and
            // their distance is derived from -1.
            foundDevice.rssi = String.valueOf(devicePair.second) + "dB";
            foundDevice.distance = CommonUtil.getDistance(devicePair.second);
            foundDevice.bluetoothMac = devicePair.first.getAddress();

            // Without a record, uuid stays empty and major and minor are -1.
            foundDevice.uuid = ( record != null ) ? CommonUtil.parseBTUUIDFromScanRecord(record) : "";
            foundDevice.batteryLife = battery;
            foundDevice.major = ( record != null ) ? CommonUtil.parseBTMajorFromScanRecord(record) : -1;
            foundDevice.minor = ( record != null ) ?  CommonUtil.parseBTMinorFromScanRecord(record) : -1;

            // Message.obtain ties the message to the handler, so it is handled on the handler's
            // thread even when a scan callback on another thread calls this.
            mTestBeaconHandler.sendMessage(Message.obtain(mTestBeaconHandler, FOUND_TEST_BEACON, foundDevice));
        }
    }

    /**
     * 모든 비컨의 핸들러를 취소시킨다. 즉 검색 종료.
     */
    private void cancelAllDiscovery() {
        // Stops the scan that matches the listener's type. The listener builds only the callback
        // for its own type, so the other two getters would return null.
        switch (mBluetoothCallBack.getType()) {
            case NORMAL:
                cancelDiscovery();
                try {
                    // A null getActivity() and a receiver that is no longer registered both throw
                    // here and are caught. That lets this run more than once, as it does from
                    // showReadyScreen and then onDestroy.
                    this.getActivity().unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) { //등록을 해지할때 이미 등록해제 되어 있는 경우에 예외스킵.
                    ULog.i("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }
                break;
            case BLE:
                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;
            case NEW_BLE:
                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;
        }
    }

    /**
     * Each stop variant does nothing when there is no adapter or Bluetooth is off.
     */
    private void cancelDiscovery() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            btAdapter.cancelDiscovery();
        }
    }

    private void cancelDiscovery(BluetoothAdapter.LeScanCallback leScanCallback) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            btAdapter.stopLeScan(leScanCallback);
        }
    }

    private void cancelDiscovery(ScanCallback scanCallback) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null && btAdapter.isEnabled()) {
            BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null when Bluetooth is off, hence this check.
            if(scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * The overloads choose the kind of scan by which callback is non-null; with none, classic
     * discovery runs.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(ScanCallback scanCallback) {
        return scanAllBluetoothDevices(null,scanCallback);
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback leScanCallback) {
        return scanAllBluetoothDevices(leScanCallback,null);
    }

    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        return scanAllBluetoothDevices(null,null);
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        ULog.i("블루투스 기기 검색 개시");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();

        // 블루투스가 켜져있어야 장치 검색이 시작된다.
        if (btAdapter != null && btAdapter.isEnabled()) {
            ULog.i("블루투스 켜져 있음. 속행");
        } else {
            ULog.i("블루투스가 꺼져 있음.");
            // This is sent from the scan task's background thread; the handler then shows the
            // offline error and removes the timeout.
            mTestBeaconHandler.sendEmptyMessage(FAILED_TO_OPEN_BLUETOOTH);
            return bluetoothDeviceList;
        }

        procBluetoothScan(btAdapter, leScanCallback, scanCallback);

        return bluetoothDeviceList;
    }

    private void procBluetoothScan(BluetoothAdapter btAdapter, BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {
        if (leScanCallback == null && scanCallback == null) {
            ULog.i("startScan for ALL");
            // Classic discovery: found devices arrive as ACTION_FOUND broadcasts to the receiver
            // that the scan task registered.
            btAdapter.startDiscovery();
        } else if (scanCallback != null) { // Android 5.0 or above
            BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                ULog.i("startScan for 5.0+");
                // An empty filter list lets every advertisement through; the match against the
                // subject happens later, in the handler.
                ArrayList<ScanFilter> filters = new ArrayList<>();

                // A report delay of 0 hands each result to the callback at once instead of
                // batching it. Low power mode trades scan frequency for battery use.
                ScanSettings.Builder settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .setReportDelay(0);
                // These setters exist from API 23 (M). They make the scanner accept a match from
                // fewer and weaker sightings and call back for every matching advertisement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }

                scanner.startScan(filters, settings.build(), scanCallback);
            } else {
                ULog.i("ie scanner is null");
            }
        } else if (leScanCallback != null) {
            ULog.i("startLeScan for 4.3+");
            // The pre-5.0 LE API; its results go to onLeScan.
            btAdapter.startLeScan(leScanCallback);
        } else {
            ULog.i("unknown");
        }
    }

    /**
     * Starts the scan for the listener's type off the calling thread, so a slow adapter call does
     * not block the handler's thread.
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {

        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callBack) {
            mCallBack = callBack;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected Integer doInBackground(Integer... params) {

            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀타입 블루투스 디바이스 검색 개시");
                    if (mBluetoothCallBack != null) {
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        // The receiver acts only on ACTION_FOUND; the other actions are delivered
                        // but ignored.
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                        // Registered before discovery starts so the first broadcasts are not
                        // missed; cancelAllDiscovery unregisters it.
                        getActivity().registerReceiver(mBluetoothCallBack.broadcastReceiver, filter);
                        scanAllBluetoothDevices();
                    }

                    break;
                case BLE:
                    ULog.i("BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getLeScanCallback());
                    break;
                case NEW_BLE:
                    ULog.i("NEW_BLE 타입 블루투스 디바이스 검색 개시");
                    scanAllBluetoothDevices(mCallBack.getScanCallback());
                    break;
            }

            return 0;
        }
    }

    /**
     * A device with the LE feature gets NEW_BLE on API 21 or higher and BLE below 21. A null
     * context counts as having no LE feature, so it gets NORMAL.
     */
    private BluetoothType getBluetoothDeviceType(Context ctx) {
        if (ctx != null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return BluetoothType.NEW_BLE;
            } else {
                return BluetoothType.BLE;
            }
        } else {
            return BluetoothType.NORMAL;
        }
    }

    /**
     * Builds only the listener for its own type, so the getters for the other two listeners return
     * null.
     */
    public class BluetoothScanCallback {
        private BluetoothType type;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;
        private BroadcastReceiver broadcastReceiver;

        public BluetoothScanCallback(BluetoothType type, final Map<String, Pair<BluetoothDevice, Integer>> connectedDevices) {
            this.type = type;
            switch (type) {
                case BLE:
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {

                                String deviceName = device.getName();
                                // Devices without a name are only logged and never reach the map.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    ULog.i("블루투스 장비 발견(BLE) name : " + deviceName);
                                    final String address = device.getAddress();
                                    if (!TextUtils.isEmpty(address))
                                        connectedDevices.put(address, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    // The same device goes into the map under its address and
                                    // under its cleaned name; a later sighting replaces the
                                    // earlier signal value.
                                    connectedDevices.put(deviceName, new Pair<BluetoothDevice, Integer>(device, rssi));

                                    // Passes "-1" as the battery value, the same text that NEW_BLE
                                    // produces when no service data is found.
                                    showCurrentDevices("-1", scanRecord);

                                } else {
                                    ULog.i("이름없는 블루투스 장비 발견(BLE): " + device.toString());
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // A null result is skipped without touching the map.
                            if (result == null) {
                                return;
                            }
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {

                                // A result may come without a scan record: no uuid, major,
                                // minor or battery is read then.
                                byte[] originalScanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;

                                String deviceName = device.getName();
                                int rssi = result.getRssi();

                                if (!TextUtils.isEmpty(deviceName)) {
                                    deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    ULog.i("블루투스 장비 발견(NEW_BLE) name : " + deviceName);
                                    final String address = device.getAddress();
                                    if (!TextUtils.isEmpty(address)) {
                                        connectedDevices.put(address, new Pair<BluetoothDevice, Integer>(device, rssi));
                                    }
                                    connectedDevices.put(deviceName, new Pair<BluetoothDevice, Integer>(device, rssi));

                                    // 서비스 데이터의 첫 바이트를 배터리 값으로 사용한다.
                                    byte[] serviceData = originalScanRecord != null ? result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) : null;

                                    // (byte)0xFF is -1 as a signed byte, so String.valueOf gives
                                    // "-1" when there is no service data. A first byte of 0x64
                                    // gives "100", and bytes from 0x80 upward give negative text.
                                    byte batteryData = (byte)0xFF;
                                    if(serviceData != null && serviceData.length > 0) {
                                        batteryData = serviceData[0];
                                    } else {
                                        ULog.i("Service byte 가 없음. : " + result.getScanRecord());
                                    }

                                    // Passes the whole raw record, or null, which
                                    // showCurrentDevices parses for uuid, major and minor.
                                    showCurrentDevices(String.valueOf(batteryData), originalScanRecord);
                                } else {
                                    ULog.i("이름없는 블루투스 장비 발견(NEW_BLE): " + device.toString());
                                }
                            }
                        }
                    };
                    break;
                case NORMAL:
                    ULog.i("normal, broadcast receiver 생성");

                    broadcastReceiver = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            ULog.i("normal bluetooth onReceive : " + intent.toString());
                            String action = intent.getAction();
                            // When discovery finds a device
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                // The UUID extra is read from the ACTION_FOUND intent; when
                                // present, it is used in place of a scan record.
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                ParcelUuid uuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if (device != null) {
                                    String deviceName = (!TextUtils.isEmpty(device.getName()) ? device.getName() : "");
                                    String addr = (device.getAddress());
                                    String deviceClassName = (bluetoothClass != null && !TextUtils.isEmpty(bluetoothClass.toString())) ? bluetoothClass.toString() : "";
                                    if (!TextUtils.isEmpty(addr)) {
                                        ULog.i("블루투스 장비 발견(NORMAL), name : " + deviceName + " mac : " + addr);
                                        // Classic results are stored with -1 as the signal value,
                                        // since it is not read from the intent here.
                                        connectedDevices.put(addr, new Pair<>(device, -1));

                                        // Each branch below replaces this buffer, except when
                                        // getBytes throws; then the 32 zero bytes stay.
                                        byte[] serialData = new byte[32];

                                        // The record becomes the UUID text as UTF-8 bytes. Without
                                        // a UUID, it is generated from name, class text and
                                        // address when name and class are both known. Otherwise it
                                        // is null, and showCurrentDevices leaves uuid empty and
                                        // major and minor at -1.
                                        if(uuid != null) {
                                            try {
                                                serialData = uuid.getUuid().toString().getBytes("UTF-8");
                                            } catch (Exception e) {
                                                ULog.e("[오류] convert uuid failed : " + e.getMessage());
                                            }
                                        } else if(!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceClassName)) {
                                            ULog.i("UUID가 존재하지 않아 Generate 한다.");
                                            serialData = CommonUtil.getGeneratedUUID(deviceName, deviceClassName, addr);
                                        } else {
                                            serialData = null;
                                        }

                                        showCurrentDevices("-1", serialData);
                                    }
                                }
                            }
                        }
                    };
                    break;
                default:
                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
            }


        }

        public BluetoothType getType() {
            return this.type;
        }

        /**
         * Null unless the type is BLE.
         */
        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return this.leScanCallback;
        }

        /**
         * Null unless the type is NEW_BLE.
         */
        public ScanCallback getScanCallback() {
            return this.scanCallback;
        }
    }
}
