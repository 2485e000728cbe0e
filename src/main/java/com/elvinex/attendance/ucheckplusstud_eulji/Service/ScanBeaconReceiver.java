/*
 * Makes one background attendance attempt per scan broadcast, and only when a token and a
 * university code are stored. It builds a callback for the device's Bluetooth type, starts a
 * classic, legacy LE or scanner-based LE scan from an AsyncTask, and posts a stop message 10
 * seconds later. Every callback writes into one synchronized map keyed by the reduced device name.
 * When mFoundBeaconHandler delivers the stop message, scanning halts and isScanning is cleared so
 * late results are dropped. The map is then matched against local lectures in progress, and at
 * most one match becomes a Volley POST whose successful result is written back to the local
 * database.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Encryption.AESHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.IntroInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs one timed scan per ACTION_SCAN_BEACON broadcast. It picks a scan method from the device's
 * Bluetooth type and collects named devices for SCAN_BEACON_TIME_OUT_MS. It then joins their names
 * with ';' and asks for the check-in of a lecture in progress whose beacon was among them.
 */
public class ScanBeaconReceiver extends BroadcastReceiver {

    public final static String ACTION_SCAN_BEACON = "ScanBeaconReceiver.scan";
    /**
     * Scan window of 1000 * 10 = 10,000 ms. It times both the stop message and the type-2 delayed
     * message.
     */
    private final long SCAN_BEACON_TIME_OUT_MS = 1000 * 10L;
    private ArrayList<FoundBluetoothDevices> mResultArr = new ArrayList<>();
    private Context mContext;
    private BluetoothScanCallback mBluetoothCallBack;        //콜백 저장용 객체입니다.

    private BluetoothHelper.BluetoothType mBluetoothType;           //단말기의 비컨 타입입니다.
    private boolean isScanning;                                     //단말기가 현재 블루투스 검색을 하고 있는 상태인지 나타냅니다.
    /**
     * Found devices, keyed by the name left after CommonUtil.getStringOfLettersOrDigitsOnly. A
     * later device with the same key replaces the earlier pair, so the last device and RSSI seen
     * under that key win. A new map is made at each scan.
     */
    private Map<String, Pair<BluetoothDevice, Integer>> mCurrentlyConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored for the whole scan, because the handler, the task and the callbacks reach the
        // context through this field after onReceive has returned.
        mContext = context;
        if (intent.getAction().equals(ACTION_SCAN_BEACON)) {
            //백그라운드 출석 조건 체크(로그인 유무, 코드등록 유무 등등..)
            if (checkBackgroundCheckAvailable()) {
                Toast.makeText(context, "비컨을 검색합니다.", Toast.LENGTH_SHORT).show();
                scanBluetoothBeacon();
            } else {
                ULog.e("비컨 검색이 불가능한 상태입니다.");
            }

        }
    }


    private void scanBluetoothBeacon() {

        ULog.e("비컨 검색 개시 from BroadcastReceiver");
        if (!BluetoothHelper.getInstance().bluetoothIsEnabled()) {
            BluetoothHelper.getInstance().enableBluetoothAdapter();
        }

        // A fresh map for each scan. It is synchronized because scan callbacks may write to it
        // while the handler thread reads it.
        mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());
        mBluetoothType = BluetoothHelper.getInstance().getBluetoothDeviceType(mContext);
        mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);    // 여기서 콜백이 정해짐.


        // Starting through the handler runs procSearchBeaconForTest on the handler's Looper. The
        // same Looper later delivers the stop message.
        mFoundBeaconHandler.sendEmptyMessage(SCAN_BEACON_MSG);

    }

    private void cancelAllDiscovery() {
        // Cleared first, so every callback ignores results that arrive while the scan is being
        // stopped and the map is read.
        isScanning = false;
        switch (mBluetoothCallBack.getType()) {
            case NORMAL:
                cancelDiscovery();

                try {
                    // unregisterReceiver throws when the receiver is not registered. That case is
                    // caught and only logged, so matching still runs.
                    mContext.unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.i("[오류] 클래식 블루투스 스캔 브로드캐스트가 이미 등록해제되어있다.");
                }
                break;
            case BLE:
                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;
            case NEW_BLE:
                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;
            default:
                break;
        }

        // Runs for every scan type, including an unknown one, so the lecture lookup happens even
        // when no device was found.
        filteringScannedBeacons();
    }


    private void filteringScannedBeacons() {
        // Example: keys A1 and B2 give "A1;B2", in the map's iteration order. A single key gives
        // no separator, and an empty map gives an empty string.
        Iterator iterator = mCurrentlyConnected.keySet().iterator();
        StringBuilder scannedBeacons = new StringBuilder("");
        ArrayList<String> majorMinorList = new ArrayList<>();
        while (iterator.hasNext()) {
            majorMinorList.add((String) iterator.next());
        }

        for (int i = 0; i < majorMinorList.size(); i++) {
            scannedBeacons.append(majorMinorList.get(i));
            if (i < majorMinorList.size() - 1) {
                scannedBeacons.append(";");
            }
        }

        requestBackgroundSearchAttend(scannedBeacons.toString());
    }


    /**
     * The joined string only feeds the log and the toast. The matching below reads
     * mCurrentlyConnected directly.
     */
    private void requestBackgroundSearchAttend(String beaconListString) {
        UserInformation userInformation = UserInformation.getInstance(mContext);
        UniversityInformation universityInformation = UniversityInformation.getInstance(mContext);

        ULog.e("서버로 전송할 대학 코드 : " + universityInformation.getUniversityCode());
        ULog.e("서버로 전송할 비컨들 : " + beaconListString);
        String debugText = "서버로 전송되는 대학 코드 : " + universityInformation.getUniversityCode()
                + "\n\n서버로 전송되는 비컨들 : " + beaconListString;

        Toast.makeText(mContext, debugText, Toast.LENGTH_LONG).show();

        // 오늘 진행 중인 강좌 중 강의실 비컨(MAC 주소 또는 로컬 네임)이 검색된 첫 강좌에 출석을 요청한다.
        // 이미 출석 상태가 기록된 강좌는 다시 요청하지 않는다.
        LectureSQLiteHelper lectureDB = new LectureSQLiteHelper(mContext, "lecture.sqlite", null, Integer.parseInt(mContext.getString(R.string.db_version)));
        SQLiteDatabase db = lectureDB.getReadableDatabase();
        // The whole list is read and the database closed before the loop, so matching runs on
        // memory only.
        ArrayList<LectureItem> lectures = lectureDB.selectLectureList(db, true);
        db.close();
        lectureDB.close();

        for (LectureItem item : lectures) {
            AttendanceLectureItem lecture = (AttendanceLectureItem) item;
            // A lecture is considered only if attend_use_yn is Y in either case, state_cd_attend
            // is still empty, and the current minute lies within its start and end times.
            if (!"Y".equalsIgnoreCase(lecture.attend_use_yn) || !TextUtils.isEmpty(lecture.state_cd_attend) || !isInProgress(lecture)) {
                continue;
            }
            // 검색된 장치는 글자와 숫자만 남긴 이름으로 저장되어 있으므로, 강좌의 로컬 네임도 같은 형태로 비교한다.
            for (Map.Entry<String, Pair<BluetoothDevice, Integer>> found : mCurrentlyConnected.entrySet()) {
                boolean listedName = false;
                for (String name : lecture.local_name) {
                    // The |= keeps the result true once any listed name equals the found key, so
                    // every listed name is compared.
                    listedName |= CommonUtil.getStringOfLettersOrDigitsOnly(name).equals(found.getKey());
                }
                // A lecture matches when b_maddr contains the device's MAC or one of its names
                // matches. The first match wins and return ends the search. One scan therefore
                // sends at most one request, chosen by lecture order first and map order second.
                if (lecture.b_maddr.contains(found.getValue().first.getAddress()) || listedName) {
                    requestAttending(lecture, found.getValue());
                    return;
                }
            }
        }
        ULog.e("비컨이 검색된 진행 중인 강좌가 없다.");
    }

    /**
     * 현재 시각이 강좌의 시작(HH:mm)과 끝(HH:mm) 사이에 있는지.
     */
    private boolean isInProgress(AttendanceLectureItem lecture) {
        try {
            Calendar now = Calendar.getInstance();
            // Minutes since midnight. Example: start 09:00 gives 540 and end 10:15 gives 615. Both
            // bounds are inclusive, so 10:15 (615) counts as in progress and 10:16 (616) does not.
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            String[] start = lecture.start_time.split(":");
            String[] end = lecture.end_time.split(":");
            return minute >= Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1])
                    && minute <= Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1]);
        } catch (Exception e) {
            ULog.e("강좌 시간 비교 실패 : " + e.getMessage());
            return false;
        }
    }

    /**
     * 검색된 비컨으로 출석(attend_request_type 1)을 요청한다. 성공하면 결과를 로컬 DB 에 기록하고 토스트로 알린다.
     */
    private void requestAttending(final AttendanceLectureItem lecture, final Pair<BluetoothDevice, Integer> beacon) {
        // The application context is used because the Volley listeners run after onReceive has
        // returned.
        final Context context = mContext.getApplicationContext();
        // A new receiver is created for every broadcast, so each request has its own queue, stopped
        // once the answer has come.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url = UniversityInformation.getInstance(context).getUniversityUrl() + "/sacApp2/attendCheck.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This queue serves one request, so both the success and the error listener stop
                // it once the answer has come.
                requestQueue.stop();
                ULog.i("백그라운드 출석 응답 : " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // message starts as the text CommonUtil derives from the value field, and it
                    // is shown whatever result the server sent.
                    String message = CommonUtil.getResultMsgResFromResultString(object.optString("value"), context);
                    // Only result 1 writes attend_type to the local database and puts the
                    // curriculum name and the attend-type text in front of the message.
                    if (object.optInt("result") == 1) {
                        int attendType = object.optInt("attend_type");
                        LectureSQLiteHelper lectureDB = new LectureSQLiteHelper(context, "lecture.sqlite", null, Integer.parseInt(context.getString(R.string.db_version)));
                        lectureDB.updateAttendState(lectureDB.getWritableDatabase(), lecture.lecture_no, 1, attendType, lecture.class_no, lecture.cur_week);
                        lectureDB.close();
                        message = lecture.curriculum_nm + " : " + CommonUtil.getStringFromAttendCode(context, attendType) + "\n" + message;
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ULog.e("백그라운드 출석 응답 처리 실패 : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                ULog.e("백그라운드 출석 네트워크 에러 : " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // 출석 다이얼로그와 같은 방식으로 memo 를 암호화한다.
                String memo;
                // memo is the concatenation of user ID, Android ID, lecture number and class
                // number. It is AES-encrypted with a key and IV built from IntroInformation bytes,
                // then encoded as hex with Guava base16. Any failure sends an empty memo and the
                // request still goes out.
                try {
                    Key key = AESHelper.makeKey(new String(IntroInformation.getInstance().getIntroImage2(), Charset.forName("UTF-8")));
                    String iv = new String(IntroInformation.getInstance().getIntroImageName(), Charset.forName("UTF-8"));
                    String memoRaw = UserInformation.getInstance(context).getUserID() + Setting.getInstance(context).getAndroidID() + lecture.lecture_no + lecture.class_no;
                    ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();
                    AESHelper.encrypt(key, iv, memoRaw.getBytes(Charset.forName("UTF-8")), encryptedBuffer);
                    memo = BaseEncoding.base16().encode(encryptedBuffer.toByteArray());
                } catch (Exception e) {
                    memo = "";
                }

                Map<String, String> param = new HashMap<>();
                param.put("lno", String.valueOf(lecture.lecture_no));
                param.put("token", UserInformation.getInstance(context).getToken());
                param.put("cno", String.valueOf(lecture.class_no));
                param.put("memo", memo);
                param.put("room_cd", lecture.room_cd);
                param.put("lecture_week", String.valueOf(lecture.cur_week));
                param.put("attend_request_type", "1");
                param.put("lecture_type", String.valueOf(lecture.lecture_type));
                param.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                param.put("locale", CommonUtil.getDeviceLanguage(context));
                param.put("err_date", "");
                param.put("auth_code", "");
                param.put("ap_type", lecture.ap_type == null ? "" : lecture.ap_type);
                // local_name sends the device name as the device reports it, not the reduced map
                // key. rssi is -1 for devices found by classic discovery.
                param.put("local_name", beacon.first.getName());
                param.put("rssi", String.valueOf(beacon.second));
                param.put("bc_maddr40", beacon.first.getAddress());
                return param;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Bound to the Looper of the thread that constructs the receiver. Message 0 starts a scan, and
     * message 3 stops it and then runs the matching.
     */
    private Handler mFoundBeaconHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_BEACON_MSG:
                    procSearchBeaconForTest();
                    //비콘 검색 시작 호출
                    break;


                case BLUETOOTH_CANCEL_DISCOVERY_DELAY_MESSAGE:
                    //블루투스 검색 중지 시작
                    cancelAllDiscovery();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected final static int SCAN_BEACON_MSG = 0;
    protected final static int SCAN_BEACON_DELEY_ALARM_MSG = 2;
    protected final static int BLUETOOTH_CANCEL_DISCOVERY_DELAY_MESSAGE = 3;


    private void procSearchBeaconForTest() {
        // Removes any type-2 message still pending from an earlier scan on this receiver before
        // posting a new one, so only one stays queued.
        mFoundBeaconHandler.removeMessages(SCAN_BEACON_DELEY_ALARM_MSG);

        mResultArr.clear();

        //비컨 검색 시작 시, 특정 시간 이후 알람 체크
        mFoundBeaconHandler.sendEmptyMessageDelayed(SCAN_BEACON_DELEY_ALARM_MSG, SCAN_BEACON_TIME_OUT_MS);
        // Cleared here as well, so each scan starts from an empty map before the task begins.
        mCurrentlyConnected.clear();
        BeaconDiscoveryTask task = new BeaconDiscoveryTask(mBluetoothCallBack);
        // execute runs doInBackground off the calling thread. The three integer params are never
        // read.
        task.execute(0, 0, 0);
    }


    private boolean checkBackgroundCheckAvailable() {
        UserInformation userInformation = UserInformation.getInstance(mContext);
        UniversityInformation universityInformation = UniversityInformation.getInstance(mContext);

        // Both values must be non-empty. An empty token or an empty university code skips the scan
        // and only logs.
        return !TextUtils.isEmpty(userInformation.getToken())
                && !TextUtils.isEmpty(universityInformation.getUniversityCode());
    }


    private void cancelDiscovery() {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Each cancel variant acts only while the adapter is enabled. With Bluetooth off, there is
        // no scan to stop.
        if (bluetooth.isEnabled()) {
            bluetooth.cancelDiscovery();
        }
    }

    private void cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth.isEnabled()) {
            ULog.e("BLE 장치 검색 취소");
            bluetooth.stopLeScan(callback);
        }
    }

    @SuppressLint("NewApi")
    private void cancelDiscovery(ScanCallback callback) {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth.isEnabled()) {
            BluetoothLeScanner scanner = bluetooth.getBluetoothLeScanner();
            if (scanner != null) {
                ULog.e("NEW BLE 장치 검색 취소");
                scanner.stopScan(callback);
            }
        }
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(ScanCallback callback) {
        return scanAllBluetoothDevices(null, callback);
    }

    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback) {
        return scanAllBluetoothDevices(callback, null);
    }

    public ArrayList<BluetoothDevice> scanAllBluetoothDevices() {
        return scanAllBluetoothDevices(null, null);
    }

    /**
     * 블루투스 기기 검색을 시작합니다.
     *
     * @param callback     : BLE 검색용 콜백
     * @param scanCallback : 5.0 이상 BLE 검색용 콜백
     * @return ArrayList<BluetoothDevice> : 비컨 디바이스를 담는 리스트
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback, ScanCallback scanCallback) {
        ULog.i("블루투스 기기 검색 개시");
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

        procBluetoothScan(bluetooth, callback, scanCallback);

        // Found devices reach the receiver through the callbacks into mCurrentlyConnected. This
        // list is returned as it was created.
        return deviceList;
    }

    @SuppressLint("NewApi")
    private void procBluetoothScan(BluetoothAdapter bt, BluetoothAdapter.LeScanCallback callback, ScanCallback scanCallback) {

        // 10초 후 검색 중지
        mFoundBeaconHandler.sendEmptyMessageDelayed(BLUETOOTH_CANCEL_DISCOVERY_DELAY_MESSAGE, SCAN_BEACON_TIME_OUT_MS);
        // Which argument is non-null picks the scan: neither gives classic startDiscovery,
        // scanCallback gives the LE scanner, and callback alone gives the legacy startLeScan.
        if (callback == null && scanCallback == null) {
            ULog.i("startScan for ALL");
            bt.startDiscovery();
        } else if (scanCallback != null) {

            BluetoothLeScanner scanner = bt.getBluetoothLeScanner();
            if (scanner != null) {

                ULog.i("startScan for 5.0+");

                // An empty filter list matches every advertiser, and a report delay of 0 delivers
                // each result at once instead of in batches.
                List<ScanFilter> scanFilter = new ArrayList<>();
                ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                builder.setReportDelay(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 매칭 모드 : aggressive
                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                    // 매칭 개수 : 최대
                    builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    // 콜백 타입 : 모든 매칭마다 호출
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                ScanSettings scanSetting = builder.build();
                scanner.startScan(scanFilter, scanSetting, scanCallback);
            } else {
                ULog.i("ie scanner is null");
            }
        } else if (callback != null) {
            ULog.i("startLeScan for 4.3+");
            bt.startLeScan(callback);
        } else {
            ULog.i("unknown");
        }

    }


    /**
     * 비컨 복수검색용 비동기 처리
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {
        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback mCallBack) {
            this.mCallBack = mCallBack;

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Set before the scan starts so the callbacks accept its results. This runs on the
            // task's worker thread.
            isScanning = true;
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀타입 블루투스 디바이스 검색 개시");
                    // The callback's receiver is registered for discovery broadcasts before
                    // startDiscovery, so ACTION_FOUND events from this scan reach it.
                    // cancelAllDiscovery unregisters it again.
                    if (mBluetoothCallBack != null) {
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);                // 검색 용 브로드캐스트
                        f.addAction(BluetoothDevice.ACTION_UUID);
                        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                        mContext.registerReceiver(mBluetoothCallBack.broadcastReceiver, f);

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
                default:
                    break;
            }

            // The result value is not read by anyone.
            return 0;
        }
    }

    /**
     * 비컨검색시 디바이스타입에 따른 콜백을 부여합니다.
     */
    public class BluetoothScanCallback {
        private BluetoothHelper.BluetoothType type;
        private BluetoothAdapter.LeScanCallback leScanCallback;
        private BroadcastReceiver broadcastReceiver;

        @SuppressLint("NewApi")
        private ScanCallback scanCallback;

        /***
         * 비콘 검색시 필요한 콜백
         */
        public BluetoothScanCallback(BluetoothHelper.BluetoothType type, final Map<String, Pair<BluetoothDevice, Integer>> connectedDevice) {
            // Only the callback field for the given type is built. The getters return null for the
            // other two, and an unknown type leaves all three null.
            this.type = type;

            switch (type) {
                case NORMAL:
                    // 노멀 콜백 : 클래식 블루투스 검색용
                    ULog.i("normal, broadcast receiver 생성");
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Drops broadcasts that arrive outside the scan window set by
                            // isScanning.
                            if (!isScanning) {
                                return;
                            }

                            ULog.i("normal bluetooth onReceive : " + intent.toString());
                            final String action = intent.getAction();

                            // 장치를 검색한 경우 BluetoothDevice로부터 입력받음
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                                // BluetoothDevice 객체 얻어냄
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                if (device != null) {
                                    String deviceName = "";
                                    if (!TextUtils.isEmpty(device.getName())) {
                                        deviceName = device.getName();
                                    }
                                    String deviceMac = device.getAddress();
                                    // 이름이 없는 장치는 제외
                                    if (!TextUtils.isEmpty(deviceName)) {

                                        deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                        ULog.i("블루투스 장치 발견(NORMAL), name : " + deviceName + " mac : " + deviceMac);
                                        // Classic discovery gives no RSSI on this path, so -1 is
                                        // stored as the pair's second value.
                                        connectedDevice.put(deviceName, new Pair<>(device, -1));
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    // BLE 콜백
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                            String deviceName = "";
                            if (device == null || !isScanning) {  // 넘겨받은 블루투스 장치가 null 이거나 검색 중이 아닐 경우
                                return;
                            }

                            deviceName = device.getName();
                            if (!TextUtils.isEmpty(deviceName)) {
                                deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                ULog.i("블루투스 장치 발견(BLE) name : " + deviceName);
                                // Uses the same reduced-name key as the other callbacks, paired
                                // with the RSSI of this advertisement.
                                connectedDevice.put(deviceName, new Pair<>(device, rssi));
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    // SCAN 콜백 : 신형 이벤트 핸들백임
                    ULog.i("bluetooth ble_new");
                    scanCallback = new ScanCallback() {
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            if (result == null) {
                                return;
                            }

                            String deviceName = "";
                            BluetoothDevice device = result.getDevice();


                            if (device == null || !isScanning) {  // 넘겨받은 블루투스 장치가 null 이거나 검색 중이 아닐 경우
                                return;
                            }

                            deviceName = device.getName();
                            int rssi = result.getRssi();
                            if (!TextUtils.isEmpty(deviceName)) {
                                deviceName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                ULog.i("블루투스 장치 발견(NEW_BLE) name : " + deviceName);
                                // With CALLBACK_TYPE_ALL_MATCHES this can run for every
                                // advertisement, and each call overwrites the same key with the
                                // newest device and RSSI.
                                connectedDevice.put(deviceName, new Pair<>(device, rssi));
                            }

                        }
                    };
                    break;
                default:
                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
            }
        }

        public BluetoothHelper.BluetoothType getType() {
            return type;
        }

        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }
    }


}
