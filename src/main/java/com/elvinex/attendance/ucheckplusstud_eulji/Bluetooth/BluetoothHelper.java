package com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth;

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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Pair;

import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothHelper {

    /**
     * 블루투스 활성화 대기 타임아웃 시간
     */
    private final int ENABLE_TIMEOUT_TIME = 2000;

    /**
     * 블루투스 스캔 타임아웃 시간
     */
    private final int SCAN_TIMEOUT_TIME = 12000;


    /**
     * 스캔 기타 연산 로프 타임 0.1초
     */
    private final int LOOP_TIME = 100;         // 0.1초


    public static final int BT_SCAN_FOUND = 0;
    public static final int BT_SCAN_UNABLE = 1;
    public static final int BT_SCAN_FAILED = 2;
    public static final int BT_SCAN_TIMEOUT = 3;
    public static final int BT_SCAN_CLOSE = 4;

    /**
     * 스캔이 오래 걸리는 기종의 경우 설정
     */
    private final String SLOW_SCAN_MODEL[] = new String[]{"TG-L900S", "TG-L800S", "LG-F520", "NEXUS 5X", "NEXUS 7"};

    /**
     * 스캔 타임아웃 시간 (길게)
     */
    private final int SCAN_TIMEOUT_TIME_LONG = 20000;


    private static BluetoothHelper mInstance;

    private BluetoothAdapter mBluetoothAdapter = null;                                          // 페어링 할 어댑터

    // 스캔된 장치 목록
    private Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> mCurrentlyConnected;


    public static BluetoothHelper getInstance() {
        return mInstance == null ? mInstance = new BluetoothHelper() : mInstance;
    }

    private BluetoothHelper() {

        // The adapter is read once, when the singleton is first created. On a device without
        // Bluetooth it stays null for the life of the process.
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();      // 어댑터 생성, 내부에서 기본 블루투스 어댑테 받아오기
        // Synchronized because scan callbacks write entries while scanBluetoothDevice reads and
        // clears the map from its own thread.
        this.mCurrentlyConnected = Collections.synchronizedMap(new HashMap<>());    // 검색된 장치 목록 맵 생성
    }

    /**
     * 블루투스 페어링 타입
     */
    public enum BluetoothType {
        /**
         * getBluetoothDeviceType never returns the BluetoothType value. The callback switch has no
         * case for it, so all three callback fields stay null.
         */
        NORMAL, BLE, BluetoothType, NEW_BLE
    }


    /**
     * 장치지원 블루투스 페어링 타입 반환
     * @param context context
     * @return 페어링 타입
     */
    public BluetoothHelper.BluetoothType getBluetoothDeviceType(Context context) {
        BluetoothType currentType;

        // A null context, or a device without the BLE feature, gets NORMAL.
        if (context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Android Version이 5.0(Lollipop 버전) 이상인 경우,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentType = BluetoothType.NEW_BLE;
            } else {
                currentType = BluetoothType.BLE;
            }
        } else {
            // BLE 미지원 장치
            currentType = BluetoothType.NORMAL;
        }
        return currentType;
    }

    /**
     * 블루투스 어댑터 반환
     * @return 어댑터
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * 장치 활성화 여부 반환
     * @return 블루투스 활성 여부
     */
    public boolean bluetoothIsEnabled() {
        return (this.mBluetoothAdapter != null)
                && this.mBluetoothAdapter.isEnabled();
    }

    /**
     * 블루투스 활성화
     * @return 블루투스 활성화 성공여부
     */
    public boolean enableBluetoothAdapter() {
        boolean enabled;

        if(mBluetoothAdapter == null) {
            enabled = false;
        } else {
            // enable() is only called when the adapter is off. Its true result means the request
            // was accepted, not that the adapter is already on; the wait loop in
            // scanBluetoothDevice covers that gap.
            enabled = bluetoothIsEnabled() || mBluetoothAdapter.enable();
        }
        return enabled;
    }

    /**
     * 블루투스 비 활성화
     * @return 활성화 성공 및 실패 여부
     */
    public boolean disableBluetoothAdapter() {

        // Stays false when the adapter is already off or missing.
        boolean disabled = false;

        if(bluetoothIsEnabled()) {
            int retry = 0;

            // A refused or failed attempt is retried once. After the second attempt the loop ends,
            // with false if the adapter refused both.
            while(!disabled && retry < 2) {
                try {
                    // "비활성화 시도"
                    disabled = mBluetoothAdapter.disable();
                } catch(Exception e) {
                    // 두 번째 예외에서 중단
                    if(retry == 1) {
                        break;
                    }

                }
                retry++;
            }
        }
        return disabled;
    }

    /**
     * 블루투스 스캔 콜백을 위한 클래스
     * 블루투스 타입별 콜백을 생성
     */
    public static class BluetoothScanCallback {
        /**
         * Builds only the listener that matches type; the other two getters return null.
         */
        public BluetoothScanCallback(BluetoothType type,
                                     Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> connectedDevice,
                                     Context context) {

            this.type = type;               // 콜백 타입과 함께 대기장치 목록 명시

            switch(type) {
                case NORMAL:
                    // 클래식 블루투스 검색 리시버
                    this.broadcastReceiver = new BroadcastReceiver() {

                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();                 // 블루투스 액션 명시

                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {  // 액션이 검색된 장치 일때

                                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                final BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                final ParcelUuid parcelUuid = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                if (bluetoothDevice != null) {

                                    String macAddress = bluetoothDevice.getAddress();       // 맥 주소

                                    String localName = !TextUtils.isEmpty(bluetoothDevice.getName())
                                            ? bluetoothDevice.getName() : "";              // 로컬 네임

                                    String classText = (bluetoothClass == null)
                                            || TextUtils.isEmpty(bluetoothClass.toString()) ? "" : bluetoothClass.toString();    // 블루투스 클래스

                                    // Classic devices with an empty name are dropped. Named ones
                                    // are keyed only by MAC, and batteryLife is "-1" because no
                                    // battery data is read for them.
                                    if (!TextUtils.isEmpty(localName)) {
                                        ULog.i("찾은 classic bluetooth name: "
                                                + localName + " mac : "
                                                + macAddress + " btClass : " + classText);

                                        // 추출되는 정보를모델 객체화
                                        foundBluetoothDevices = new FoundBluetoothDevices();
                                        foundBluetoothDevices.localName = localName;
                                        foundBluetoothDevices.bluetoothMac = bluetoothDevice.getAddress();
                                        foundBluetoothDevices.batteryLife = "-1";
                                        if (parcelUuid != null && parcelUuid.getUuid() != null
                                                && !TextUtils.isEmpty(parcelUuid.getUuid().toString())) {

                                            try {
                                                //uuid는 16진수로 온다
                                                final String uuidString = parcelUuid.getUuid().toString();
                                                // These bytes are the UTF-8 characters of the UUID's
                                                // text form, not its 16 binary bytes, and they go to
                                                // the same parsers used for scan records.
                                                byte[] uuidByte = uuidString.getBytes("UTF-8");
                                                foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(uuidByte);
                                                foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(uuidByte);
                                                foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(uuidByte);
                                            } catch (Exception e) {
                                                foundBluetoothDevices.uuid = "";
                                                foundBluetoothDevices.major = -1;
                                                foundBluetoothDevices.minor = -1;
                                                ULog.e("convert uuid failed : " + e.getMessage());
                                            }
                                        } else {
                                            ULog.e("uuid is not exist, generate uuid");
                                            ULog.e("name : " + localName);
                                            ULog.e("btClass : " + classText);
                                            ULog.e("mac : " + macAddress);
                                            ULog.e("uuid is not exist, generate uuid");
                                            // A UUID is generated only when both the name and the
                                            // class text are non-empty. classText is "" when no
                                            // class extra was sent. Otherwise uuid is "" and major
                                            // and minor are -1.
                                            if (!TextUtils.isEmpty(localName) && !TextUtils.isEmpty(classText)) {
                                                byte[] generatedTextByte = CommonUtil.getGeneratedUUID(localName, classText, macAddress);
                                                ULog.e("generate uuid : " + CommonUtil.parseBTUUIDFromScanRecord(generatedTextByte));
                                                foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(generatedTextByte);
                                                foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(generatedTextByte);
                                                foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(generatedTextByte);
                                            } else {
                                                foundBluetoothDevices.uuid = "";
                                                foundBluetoothDevices.major = -1;
                                                foundBluetoothDevices.minor = -1;
                                            }
                                        }
                                        Pair<BluetoothDevice, FoundBluetoothDevices> connectedInfo = new Pair<>(bluetoothDevice, foundBluetoothDevices);
                                        connectedDevice.put(macAddress, connectedInfo);
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i("4.3+ 스캔 콜백 생성");
                    // 4.3 이상 상위 버전 콜백 처리
                    this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                            String localName;

                            if (bluetoothDevice != null) {
                                final String name = bluetoothDevice.getName();
                                if (!TextUtils.isEmpty(name)) {
                                    // The name key is the result of
                                    // getStringOfLettersOrDigitsOnly, not the raw name; the scan
                                    // compares listed local names in that form.
                                    localName = CommonUtil.getStringOfLettersOrDigitsOnly(name);
                                    foundBluetoothDevices = new FoundBluetoothDevices();
                                    foundBluetoothDevices.localName = localName;
                                    foundBluetoothDevices.bluetoothMac = bluetoothDevice.getAddress();
                                    foundBluetoothDevices.rssi = String.valueOf(rssi);
                                    foundBluetoothDevices.distance = CommonUtil.getDistance(rssi);
                                    foundBluetoothDevices.bluetoothMac = bluetoothDevice.getAddress();
                                    foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(bytes);
                                    foundBluetoothDevices.batteryLife = "-1";
                                    foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(bytes);
                                    foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(bytes);

                                    Pair<BluetoothDevice, FoundBluetoothDevices> connectedInfo = new Pair<>(bluetoothDevice, foundBluetoothDevices);
                                    // Stored under both keys so either a MAC list or a name list
                                    // can match. A later result with the same name or MAC replaces
                                    // the earlier entry. Two devices sharing a name overwrite each
                                    // other's name entry.
                                    connectedDevice.put(localName, connectedInfo);
                                    connectedDevice.put(foundBluetoothDevices.bluetoothMac, connectedInfo);
                                } else {
                                    ULog.i("ble name is empty : " + name);
                                }
                            }
                        }
                    };
                    break;
                case NEW_BLE:
                    ULog.i("5.0+ 스캔 콜백 생성");
                    // 5.0 이상 상위 버전 콜백 처리
                    this.scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                        }

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            String localName;
                            // A null result is ignored. Unnamed devices are skipped here as in the
                            // 4.3+ callback.
                            if (result == null) {
                                return;
                            }
                            BluetoothDevice bluetoothDevice = result.getDevice();
                            if (bluetoothDevice != null) {
                                final String name = bluetoothDevice.getName();
                                int rssi = result.getRssi();
                                if (!TextUtils.isEmpty(name)) {
                                    localName = CommonUtil.getStringOfLettersOrDigitsOnly(name);
                                    // A result may come without a scan record: no uuid, major,
                                    // minor or tx power is read then.
                                    byte[] bytes = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                                    foundBluetoothDevices = new FoundBluetoothDevices();
                                    foundBluetoothDevices.localName = localName;
                                    foundBluetoothDevices.bluetoothMac = bluetoothDevice.getAddress();
                                    foundBluetoothDevices.rssi = String.valueOf(rssi);
                                    foundBluetoothDevices.distance = CommonUtil.getDistance(rssi);
                                    foundBluetoothDevices.bluetoothMac = bluetoothDevice.getAddress();
                                    foundBluetoothDevices.uuid = CommonUtil.parseBTUUIDFromScanRecord(bytes);
                                    // Battery data is read only on this 5.0+ path; the other
                                    // callback types store "-1".
                                    foundBluetoothDevices.batteryLife = String.valueOf(getBatteryLife(result));
                                    foundBluetoothDevices.major = CommonUtil.parseBTMajorFromScanRecord(bytes);
                                    foundBluetoothDevices.minor = CommonUtil.parseBTMinorFromScanRecord(bytes);
                                    if (result.getScanRecord() != null) {
                                        foundBluetoothDevices.txPowerLv = result.getScanRecord().getTxPowerLevel();
                                    }

                                    Pair<BluetoothDevice, FoundBluetoothDevices> connectedInfo = new Pair<>(bluetoothDevice, foundBluetoothDevices);
                                    connectedDevice.put(localName, connectedInfo);
                                    connectedDevice.put(foundBluetoothDevices.bluetoothMac, connectedInfo);
                                }
                            }
                        }
                    };
                    break;
            }
        }

        private BluetoothAdapter.LeScanCallback leScanCallback;
        private ScanCallback scanCallback;
        private BroadcastReceiver broadcastReceiver;
        private FoundBluetoothDevices foundBluetoothDevices;

        private BluetoothType type;         // 해당 블루투스 타입


        /**
         * 해당 객체 블루투스 타입 반환
         * @return 블루투스 타입
         */
        public BluetoothType getType() {
            return type;
        }

        /**
         * 블루투스 스캔 콜백 반환
         * @return 블루투스 스캔 콜백
         */
        public BluetoothAdapter.LeScanCallback getLeScanCallback() {
            return leScanCallback;
        }

        /**
         * 블루투스 스캔 콜백 반환
         * @return 블루투스 스캔 콜백
         */
        public ScanCallback getScanCallback() {
            return scanCallback;
        }

        /**
         * 블루투스 스캔 콜백 반환
         * @return 블루투스 브로드캐스트 리시버
         */
        public BroadcastReceiver getBroadcastReceiver() {
            return broadcastReceiver;
        }

        /**
         * Get Beacon Battery Life
         * @param result 스캔 결과
         * @return 일부 장치 사용 가능
         */
        private int getBatteryLife(ScanResult result) {
            int batteryLife = -1;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final String batteryUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
                    // Only the first byte of the service data is used, and it is sign-extended to
                    // int. Example: 0x64 gives 100, 0xC8 gives -56. Without service data, or on
                    // any exception, the result is -1.
                    byte[] batteryLifeB = result.getScanRecord().getServiceData(ParcelUuid.fromString(batteryUUID));
                    if (batteryLifeB != null && batteryLifeB.length > 0)
                        batteryLife = batteryLifeB[0];
                } catch (Exception e) {
                    ULog.e("Cannot parse battery life : "+e.getMessage());
                }
            }
            return batteryLife;
        }
    }

    /**
     * This is the map scanBluetoothDevice polls. A BluetoothScanCallback only feeds it when this
     * same map is passed as its connectedDevice argument.
     */
    public Map<String, Pair<BluetoothDevice, FoundBluetoothDevices>> getCurrentlyConnected() {
        return this.mCurrentlyConnected;
    }

    /**
     * 장치 스캔하고 스캔된 장치 리턴
     * @param macAddress    맥어드래스
     * @param localName     로컬 네임
     * @return Pair 연결 장치
     */
    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> macAddress, List<String> localName) {
        // Runs a classic discovery scan.
        return scanBluetoothDevice(macAddress, localName, null, null);
    }

    /**
     * (BLE 4.3)
     * 장치 스캔하고 스캔된 장치 리턴
     * @param macAddress    맥어드래스
     * @param localName     로컬 네임
     * @param leScanCallback    lescan
     * @return 스캔된 장치
     */
    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> macAddress, List<String> localName, BluetoothAdapter.LeScanCallback leScanCallback) {
        return scanBluetoothDevice(macAddress, localName, leScanCallback, null);
    }

    /**
     * (BLE 5.0)
     * 장치 스캔하고 스캔된 장치 리턴
     * @param macAddress    맥어드래스
     * @param localName     로컬 네임
     * @param scanCallback     lescan
     * @return 스캔된 장치
     */
    public Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> macAddress, List<String> localName, ScanCallback scanCallback) {
        return scanBluetoothDevice(macAddress, localName, null, scanCallback);
    }

    /**
     * 장치 스캔하고 스캔된 장치 리턴
     * @param macAddress    맥어드래스
     * @param localName     로컬 네임
     * @param leScanCallback 블루투스 lescan 콜백
     * @return 스캔된 장치
     */
    private Pair<Integer, FoundBluetoothDevices> scanBluetoothDevice(List<String> macAddress, List<String> localName, BluetoothAdapter.LeScanCallback leScanCallback, ScanCallback scanCallback) {

        ArrayList<String> listen = new ArrayList<>();       // 리시브 맥용

        listen.addAll(macAddress);
        listen.addAll(localName);

        // Waits up to about 2 s for the adapter. Checks run at 100, 200 … 2000 ms, each followed
        // by a 100 ms sleep (20 sleeps). The 21st check sees 2100 > 2000 and returns
        // BT_SCAN_UNABLE even if that check read the adapter as on. Even when it is on at the
        // first check, one 100 ms sleep happens before the loop breaks.
        int enableTime = LOOP_TIME;
        // 블루투스 활성화를 기다림
        do {
            boolean bluetoothEnable = bluetoothIsEnabled();
            if (enableTime > ENABLE_TIMEOUT_TIME) {
                return new Pair<>(BT_SCAN_UNABLE, null);
            }
            try {
                Thread.sleep(LOOP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            enableTime += LOOP_TIME;
            if(bluetoothEnable) {
                break;
            }
        } while (true);

        // 블루투스 디스커버리를 진행 하고 스캔될 때까지 블락
        // 컬백이 없는 경우는 Nomal Bluetooth
        if (leScanCallback == null && scanCallback == null) {
            // 클래식 디스커버리 시작
            boolean scanStarted = startDiscovery();
            if (!scanStarted) {
                ULog.e("클래식 스캔 실패");
                return new Pair<>(BT_SCAN_FAILED, null);
            }
        } else if (leScanCallback != null && scanCallback == null) {
            // 4.3+ 디스커버리 시작
            boolean scanStarted = startDiscovery(leScanCallback);
            if (!scanStarted) {
                ULog.e("4.3+ 스캔 실패");
                return new Pair<>(BT_SCAN_FAILED, null);
            }
        } else if (leScanCallback == null) {
            // 5.0+ 디스커버리 시작
            boolean scanStarted = startDiscovery(scanCallback);
            if (!scanStarted) {
                ULog.e("5.0+ 스캔 실패");
                return new Pair<>(BT_SCAN_FAILED, null);
            }
        } else {
            ULog.e("기타 스캔 실패");
            return new Pair<>(BT_SCAN_FAILED, null);
        }

        // The model name must match a listed one exactly, ignoring case. Then the timeout is 20000
        // ms instead of 12000 ms.
        int timeout = SCAN_TIMEOUT_TIME;
        if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
            for (int i = 0; i < SLOW_SCAN_MODEL.length; i++) {
                if (SLOW_SCAN_MODEL[i].equalsIgnoreCase(android.os.Build.MODEL)) {
                    ULog.e("검색 속도 느린 모델 발견, : "+SLOW_SCAN_MODEL[i]);
                    timeout = SCAN_TIMEOUT_TIME_LONG;
                    break;
                }
            }
        }
        // 디스커버리 동작 대기
        int time = LOOP_TIME;
        do {
            // 타임아웃 초과 여부
            if (time > timeout) {
                ULog.e("블루투스 타임아웃");
                // The next scan starts from an empty map, so nothing seen in this one matches it.
                mCurrentlyConnected.clear();
                break;
            } else {
                // Both lists are checked against one map: LE callbacks store each device under its
                // filtered name and its MAC, classic discovery only under its MAC. MACs come first
                // in the list, so a MAC hit is taken before a name hit in the same poll. Keys
                // starting with either of the two listed prefixes, in any case, never count as a
                // match. A listed name is looked up in the filtered form of the keys.
                for (String listenStr : listen) {
                    String key = mCurrentlyConnected.containsKey(listenStr) ? listenStr : CommonUtil.getStringOfLettersOrDigitsOnly(listenStr);
                    if (mCurrentlyConnected.containsKey(key)
                            && !(listenStr.toLowerCase().startsWith("sitin"))
                            &&  !(listenStr.toLowerCase().startsWith("elvinex")) ) {
                        ULog.i("해당하는 mac 또는 localName 발견, 인식성공, 인증된 단말정보 : "+listenStr);
                        Pair<BluetoothDevice, FoundBluetoothDevices> connectedDevice = mCurrentlyConnected.get(key);
                        if(connectedDevice != null && connectedDevice.second != null) {
                            Pair<Integer, FoundBluetoothDevices> result = new Pair<>(BT_SCAN_FOUND, connectedDevice.second);
                            // The shared map is cleared on a match and on a timeout.
                            mCurrentlyConnected.clear();
                            return result;
                        } else {
                            ULog.e("검색된 블루투스 디바이스가 null 입니다.");
                            // Returns a null status rather than one of the BT_SCAN codes, so
                            // callers must check for null before unboxing the first value.
                            Pair<Integer, FoundBluetoothDevices> result = new Pair<>(null, null);
                            mCurrentlyConnected.clear();
                            return result;
                        }
                    }
                }
            }

            try {
                // An interrupt is caught and the loop carries on; the thread's interrupted status
                // is not restored. This method blocks its calling thread for up to the full
                // timeout.
                Thread.sleep(LOOP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            time += LOOP_TIME;
        } while (true);


        return new Pair<>(BT_SCAN_TIMEOUT, null);
    }

    /**
     * 블루투스 디스커버리 시작
     * @return 디스커블 성공여부
     */
    public boolean startDiscovery() {
        ULog.i("startDiscovery started at normal ");
        return bluetoothIsEnabled() && mBluetoothAdapter.startDiscovery();
    }

    /**
     * 블루투스 디스커버리 시작(API 18+)
     * @param leScanCallback 디스커버리 콜백
     * @return 디스커블 성공여부
     */
    public boolean startDiscovery(BluetoothAdapter.LeScanCallback leScanCallback) {
        if (bluetoothIsEnabled()) {
            ULog.i("startDiscovery started at 4.3+ ");
            // Returns true whenever the adapter is on, regardless of what startLeScan returns.
            mBluetoothAdapter.startLeScan(leScanCallback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 블루투스 디스커버리 시작(API 21+)
     * @param scanCallback 디스커버리 콜백
     * @return 디스커블 성공여부
     */
    public boolean startDiscovery(ScanCallback scanCallback) {
        if (bluetoothIsEnabled()) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                ULog.i("startDiscovery started at 5.0+ ");
                List<ScanFilter> scanFilters = new ArrayList<>();
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // The empty filter list reports every advertisement; matching by MAC or name
                // happens in scanBluetoothDevice. A report delay of 0 sends each result to
                // onScanResult, so onBatchScanResults is not relied on.
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                builder.setReportDelay(0L);
                // Match mode, match count and callback type are only set on API 23 and above.
                // Older versions keep the builder defaults.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                    builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                // Returns true once startScan is called. A scan that fails later is only reported
                // to onScanFailed, which just calls super.
                bluetoothLeScanner.startScan(scanFilters, builder.build(), scanCallback);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 디스커버리 종료
     * @return 종료 성공여부
     */
    public boolean cancelDiscovery() {
        // Returns false without calling the adapter when Bluetooth is off or the adapter is null.
        return bluetoothIsEnabled() && mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * 디스커버리 종료
     * @param leScanCallback 디스커버리 콜백(API 18+)
     * @return 종료 성공여부
     */
    public boolean cancelDiscovery(BluetoothAdapter.LeScanCallback leScanCallback) {
        if (bluetoothIsEnabled()) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 디스커버리 종료
     * @param scanCallback 디스커버리 콜백(API 21+)
     * @return 종료 성공여부
     */
    public boolean cancelDiscovery(ScanCallback scanCallback) {
        if (bluetoothIsEnabled()) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Get Bluetooth MAC Address from Mobile Phone
     * @return Mobile Phone Bluetooth Mac
     */
    public String getBluetoothMacAddress() {
        // Requires a non-null adapter.
        return mBluetoothAdapter.getAddress();
    }

    /**
     * Get Bonded Bluetooth Info
     * @return Bonded Bluetooth Device
     */
    public ArrayList<String> getBondedBluetoothInfo() {
        // Requires a non-null adapter. getName may give null, so the list can contain null
        // entries.
        Set<BluetoothDevice> bonded = mBluetoothAdapter.getBondedDevices();
        ArrayList<String> names = new ArrayList<>();
        for(BluetoothDevice device : bonded) {
            names.add(device.getName());
        }
        return names;
    }

}
