/*
 * Runs a user-toggled Bluetooth scan for nearby devices and shows them in a list, strongest signal
 * first. Pressing the button builds a fresh scan callback for the kind of scan the phone supports:
 * classic discovery, the early BLE scan, or the Lollipop LE scanner. It turns Bluetooth on first
 * if needed, then starts the scan from an AsyncTask and starts a repeating refresh timer. Every
 * report from a callback becomes a display entry sent as a message to one handler, which makes all
 * list edits, and the timer's ticks also go through that handler to wipe the list and the
 * found-device map. Stopping, or pausing the fragment, stops or unregisters the same callback
 * instance that was started.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.BeaconScanListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Bluetooth.BluetoothHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.FoundBluetoothDevices;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconScanFragment extends BaseFragment {

    private RecyclerView mBeaconLv;
    private Button mBeaconScanBtn;
    private TextView mBeaconScanResultTv;
    private RelativeLayout mEmptyResultRL;
    /**
     * Wait, in milliseconds, between asking the adapter to turn on and starting the scan. Enabling
     * is not instant, so the start is delivered later as handler message 0.
     */
    private final int BT_INIT_MS = 3000;

    /**
     * Period of the refresh timer. Each tick, including the first one fired right away, empties
     * the list and the found-device map.
     */
    private final int LIST_REFRESH_INTERVAL_MS = 10000;

    private BeaconScanListAdapter mBeaconScanListAdapter;

    /**
     * Rows shown in the list. This is the list handed to the adapter in bindEvent; it is only
     * cleared and edited in place, never reassigned, and during a scan every edit runs on the
     * handler.
     */
    private ArrayList<BeaconScanItem> mBeaconScanListItemArr = new ArrayList<>();

    private BluetoothHelper mBluetoothHelper;
    private BluetoothScanCallback mBluetoothCallBack;
    // 블루투스 스캔 종류 ( 일반 블루투스 / 블루투스 LE / 롤리팝 이상 블루투스 LE )
    private BluetoothType mBluetoothType;
    // 스캔 중지, 시작 인지 확인
    private boolean mIsScanning;

    /**
     * Background task that starts the scan; it is replaced each time scanning starts.
     */
    private BeaconDiscoveryTask mDiscoveryTask;

    // 비콘 리스트 리프레시 타이머
    private Timer mListRefreshTimer = new Timer();

    // 현재 발견된 비콘들.
    private Map<String, Pair<BluetoothDevice,Integer>> mCurrentlyConnected;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view gets no layout params from the container.
        View view = inflater.inflate(R.layout.beacon_scan_fragment, null);

        bindEvent(view);

        return view;
    }

    /**
     * Finds the views, connects the adapter to the row list and makes the button toggle scanning.
     * It must run before any scan, since the handler and the toggle use these fields.
     */
    private void bindEvent(View view) {
        mEmptyResultRL = view.findViewById(R.id.qna_article_no_notices_rl);
        mBeaconLv = view.findViewById(R.id.qna_article_recycler_list);
        mBeaconScanBtn = view.findViewById(R.id.beacon_scan_list_btn);
        mBeaconScanResultTv = view.findViewById(R.id.beacon_scan_result_tv);

        mBeaconScanListAdapter =
                new BeaconScanListAdapter(mBeaconScanListItemArr, getContext());

        mBluetoothHelper = BluetoothHelper.getInstance();

        mBeaconLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mBeaconLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mBeaconLv.setItemAnimator(new DefaultItemAnimator());
        mBeaconLv.setAdapter(mBeaconScanListAdapter);

        mBeaconScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStopNearbyBT();
            }
        });

        // The selection listener is empty, so tapping a row has no effect.
        mBeaconScanListAdapter.setOnBeaconListEventListener(new BeaconScanListAdapter.OnBeaconListEventListener() {
            @Override
            public void onListItemSelected(int groupPosition, int childPosition, BeaconScanItem item) {

            }
        });
    }

    /**
     * Toggles on mIsScanning. The stop branch clears the flag before calling cancelAllDiscovery,
     * which relies on it being false so the refresh timer is cancelled rather than restarted.
     */
    private void startOrStopNearbyBT() {

        ULog.e("startOrStopNearbyBT");

        if (!mIsScanning) {
            ULog.e("startOrStopNearbyBT started");

            // 중지할 때 같은 콜백으로 해제해야 하므로 시작할 때만 새로 만든다.
            mCurrentlyConnected = Collections.synchronizedMap(new HashMap<String, Pair<BluetoothDevice, Integer>>());

            // Example: a phone with the BLE feature on API 21 or later gets NEW_BLE, so the
            // callback built next holds only a ScanCallback.
            mBluetoothType = getBluetoothDeviceType(getContext());

            mBluetoothCallBack = new BluetoothScanCallback(mBluetoothType, mCurrentlyConnected);

            say(getString(R.string.beacon_scan_started));
            Toast.makeText(getContext(), getString(R.string.beacon_scan_started), Toast.LENGTH_SHORT).show();

            mIsScanning = true;
            // Rows from an earlier scan are dropped before the new one reports.
            mBeaconScanListItemArr.clear();
            mBeaconScanListAdapter.notifyDataSetChanged();

            mBeaconScanBtn.setText("STOP");
            mBeaconScanResultTv.setText(getResources().getString(R.string.beacon_scan_started));

            // If enableBluetoothAdapter returns false, nothing is scheduled: the button stays on
            // STOP with no scan running until it is pressed again.
            if (!mBluetoothHelper.bluetoothIsEnabled()) {
                ULog.i("블루투스가 꺼져 있어서 켬");
                if (mBluetoothHelper.enableBluetoothAdapter()) {
                    // 블루투스가 켜지는 동안 Delay.
                    mBeaconScanHandler.sendEmptyMessageDelayed(0, BT_INIT_MS);
                }
            } else {
                // Bluetooth is already on, so the scan starts at once with no delay.
                startScanningProc();
            }
        } else {
            ULog.e("startOrStopNearbyBT stopped");
            say(getString(R.string.beacon_scan_stopped));
            Toast.makeText(getContext(), getString(R.string.beacon_scan_stopped), Toast.LENGTH_SHORT).show();
            mIsScanning = false;

            mBeaconScanBtn.setText("SCAN");
            mBeaconScanResultTv.setText(getResources().getString(R.string.beacon_scan_stopped));

            cancelAllDiscovery();
        }
    }


    /**
     * Start step shared by the direct path and the delayed message 0. The earlier task is
     * cancelled so that only one task is current, but that does not stop a scan the earlier task
     * already started.
     */
    private void startScanningProc() {

        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }

        mDiscoveryTask = new BeaconDiscoveryTask(mBluetoothCallBack);
        // doInBackground ignores the three arguments.
        mDiscoveryTask.execute(0, 0, 0);
        // mIsScanning is already true here, so this call takes the start branch.
        startOrStopListRefreshTimer();
    }

    /**
     * 정해진 시간마다 한번씩 리프레시 해준다.
     */
    private void startOrStopListRefreshTimer() {
        // The timer thread never touches the list itself; it posts message 4, so clearing happens
        // on the handler's thread. A new Timer is made on each start because a cancelled Timer
        // cannot be scheduled again.
        if (mIsScanning) {
            ULog.e("리프레시 타이머 개시");
            mListRefreshTimer = new Timer();
            mListRefreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // 비콘 리스트 새로고침. [ 들어올 애는 들어오고, 나갈 애는 나간다 ]
                    mBeaconScanHandler.sendEmptyMessage(4);
                }
            }, 0, LIST_REFRESH_INTERVAL_MS);
        } else {
            mListRefreshTimer.cancel();
        }
    }

    /**
     * 블루투스 종류를 return한다. ( 구형 블루투스, BLE, 신형 BLE )
     */
    public BluetoothType getBluetoothDeviceType(Context ctx) {
        // A null context, as when the fragment is detached, falls through to NORMAL. Example: the
        // BLE feature on API 19 gives BLE, and no BLE feature gives NORMAL on any version.
        if (ctx != null) {
            if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return BluetoothType.NEW_BLE;
                } else {
                    return BluetoothType.BLE;
                }
            }
        }
        return BluetoothType.NORMAL;
    }

    /**
     * 모든 디스커버리 작업 및 켜져 있는 스캔 종료 작업을 모두 종료시킨다.
     */
    private void cancelAllDiscovery() {

        // A scan still waiting for Bluetooth to turn on is not started.
        mBeaconScanHandler.removeMessages(0);

        // Without a callback nothing was ever started, because starting always builds one first.
        // This covers onPause or onDestroy before any scan.
        if (mBluetoothCallBack == null) {
            return;
        }

        // 리스트 타이머 중단
        startOrStopListRefreshTimer();

        // Callers clear mIsScanning before this point, so the timer call above took its cancel
        // branch.
        ULog.e("모든 스캔작업 정지");

        // 블루투스 디스커버리 및 BLE 스캔 종료
        switch (mBluetoothCallBack.getType()) {
            case NORMAL:
                cancelDiscovery();
                // The receiver may not be registered yet, if the task has not run, or may already
                // be unregistered. unregisterReceiver throws in both cases, and the catch absorbs
                // it; a null activity also lands in the catch.
                try {
                    getActivity().unregisterReceiver(mBluetoothCallBack.broadcastReceiver);
                    ULog.i("클래식 블루투스 스캔 브로드캐스트 등록해제");
                } catch (Exception e) {
                    ULog.i("broadcast receiver already unregister");
                }
                break;
            case BLE:
                ULog.i("ble 스캔 중단됨");
                // Stopping needs the same callback instance that started the scan, which is why
                // the callback object is kept in a field.
                cancelDiscovery(mBluetoothCallBack.getLeScanCallback());
                break;
            case NEW_BLE:
                ULog.i("new_ble 스캔 중단됨");
                cancelDiscovery(mBluetoothCallBack.getScanCallback());
                break;

        }
    }

    /**
     * 클래식 블루투스 디스커버리 REALtime Process 를 종료한다.
     */
    private void cancelDiscovery() {
        BluetoothAdapter adapter = BluetoothHelper.getInstance().getBluetoothAdapter();
        // When Bluetooth is already off, no cancel call is made.
        if (adapter.isEnabled())
            adapter.cancelDiscovery();
    }

    /**
     * 최초의 BLE 디스커버리 REAL TIME PROCESS를 종료한다.
     */
    private void cancelDiscovery(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = BluetoothHelper.getInstance().getBluetoothAdapter();
        if (adapter.isEnabled())
            adapter.stopLeScan(callback);
    }

    /**
     * 신형 BLE 디스커버리 REAL TIME PROCESS를 종료한다.
     */
    private void cancelDiscovery(ScanCallback callback) {
        // The LE scanner API exists only from Lollipop, so below it this does nothing. That
        // matches NEW_BLE being chosen only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter adapter = BluetoothHelper.getInstance().getBluetoothAdapter();
            if (adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                // The scanner can be null, for example while the adapter is switching off. In that
                // case the scan is not stopped and only a log line is written.
                if (scanner != null){
                    ULog.e("stopped scan");
                    scanner.stopScan(callback);
                }else{
                    ULog.e("NOT stopped scan");
                }
            }
        }
    }

    /**
     * These overloads choose which branch of the full method runs. A ScanCallback gives the
     * Lollipop scan, a LeScanCallback gives the early LE scan, and no callback gives classic
     * discovery.
     */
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
     * If both callbacks are given, the ScanCallback branch is taken and the LeScanCallback is
     * ignored.
     */
    private ArrayList<BluetoothDevice> scanAllBluetoothDevices(BluetoothAdapter.LeScanCallback callback, ScanCallback scanCallback) {

        ULog.i("블루투스 기기 검색 개시");

        BluetoothAdapter bluetoothAdapter = mBluetoothHelper.getBluetoothAdapter();
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

        if (bluetoothAdapter != null) {
            // noCallbackGiven is true when neither callback is given, and that case runs classic
            // discovery. Found devices arrive through the callbacks or the receiver, so the
            // returned list is always empty.
            boolean noCallbackGiven = callback == null && scanCallback == null;
            if (noCallbackGiven) {
                ULog.i("startScan for ALL, startDiscovery");
                bluetoothAdapter.startDiscovery();
                // broad receiver 에서 받음.
            // 5.0 이상.
            } else if (scanCallback != null) {
                BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();

                ArrayList<ScanFilter> filters = new ArrayList<>();
                // The empty filter list matches every advertisement, and low-power mode scans less
                // often to save battery.
                ScanSettings.Builder settingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                // A report delay of 0 delivers each result as it comes instead of in batches.
                settingBuilder.setReportDelay(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setCallbackType exists only from Marshmallow; ALL_MATCHES reports every
                    // advertisement seen, not just the first sighting of a device.
                    settingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                }
                ScanSettings scanSettings = settingBuilder.build();

                // With no scanner no scan starts, and nothing reports the failure; the list simply
                // stays empty.
                if (leScanner != null) {
                    ULog.i("startScan for 5.0+, startScan 개시, 콜백 대기");
                    leScanner.startScan(filters, scanSettings, scanCallback);
                }
            } else if (callback != null) {
                ULog.d("startLeScan for 4.3+, startLeScan");
                bluetoothAdapter.startLeScan(callback);
            }

        } else {
            ULog.e("블루투스 기능이 꺼져있습니다.");
        }
        return foundDevices;
    }

    /**
     * Orders rows by descending rssi. Example: rows at -70, -50 and -90 become -50, -70, -90. The
     * rssi is a numeric string parsed on every comparison, and rows that are not
     * BeaconScanListItem compare as equal. Collections.sort is stable, so rows with equal signal
     * keep their current order.
     */
    private void sortBeaconListItemWithRssi(ArrayList<BeaconScanItem> listItemArr) {
        if (listItemArr == null || listItemArr.size() == 0)
            return;

        Collections.sort(listItemArr, new Comparator<BeaconScanItem>() {
            @Override
            public int compare(BeaconScanItem currentItem, BeaconScanItem compareItem) {

                if (currentItem instanceof BeaconScanListItem
                        && compareItem instanceof BeaconScanListItem) {
                    int currentRssi = Integer.parseInt(((BeaconScanListItem) currentItem).rssi);
                    int compareRssi = Integer.parseInt(((BeaconScanListItem) compareItem).rssi);

                    if (currentRssi < compareRssi) {
                        return 1;
                    } else if (compareRssi < currentRssi) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Builds the display entry of the reporting device (with its rssi) and posts it to the
     * handler, so list changes happen on the handler's thread. The battery value and scan record
     * are that device's own. A null scanRecord gives an empty uuid and -1 for major and minor.
     */
    private void showCurrentDevices(Pair<BluetoothDevice, Integer> devicePair, String bLife, byte[] scanRecord) {

        // Built on whatever thread the scan callback uses, then sent as the message object, so the
        // handler receives a finished snapshot.
        FoundBluetoothDevices device = new FoundBluetoothDevices();

        device.localName = devicePair.first.getName();
        device.rssi = String.valueOf(devicePair.second);
        device.distance = CommonUtil.getDistance(devicePair.second);
        device.bluetoothMac = devicePair.first.getAddress();


        if(scanRecord != null){
            device.uuid = CommonUtil.parseBTUUIDFromScanRecord(scanRecord);

        }else{
            device.uuid = "";
        }



        device.batteryLife = bLife;

        device.major = scanRecord != null ? CommonUtil.parseBTMajorFromScanRecord(scanRecord) : -1;
        device.minor = scanRecord != null ? CommonUtil.parseBTMinorFromScanRecord(scanRecord) : -1;


        // Message 1 is handled on the handler's thread, so adding a row never overlaps with the
        // timer's clear or with the button's start and stop.
        mBeaconScanHandler.sendMessage(Message.obtain(mBeaconScanHandler, 1, device));
    }

    @SuppressLint("HandlerLeak")
    private Handler mBeaconScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startScanningProc();
                    break;
                case 1:
                    if (msg.obj instanceof FoundBluetoothDevices) {
                        try {
                            FoundBluetoothDevices device = (FoundBluetoothDevices) msg.obj;

                            // 찾은 디바이스를 리스트 꺼낼 때마다 RSSI 다운해서 들어왔던 애 나갔는지 확인.
                            try {
                                // Rows for other devices lose 2 on each report. Example: a row at
                                // -110 goes to -112, -114, -116, -118, then -120, which is kept
                                // because it is not below -120, then -122 and is removed, after
                                // six reports from other devices without one of its own.
                                for (Iterator<BeaconScanItem> it = mBeaconScanListItemArr.iterator(); it.hasNext(); ) {
                                    BeaconScanItem item = it.next();
                                    if (item instanceof BeaconScanListItem) {

                                        if (!TextUtils.isEmpty(device.bluetoothMac)
                                                && !device.bluetoothMac.equalsIgnoreCase(((BeaconScanListItem) item).macAddress)) {

                                            // 2씩 빼서 -120 미만이 되면 삭제
                                            ((BeaconScanListItem) item).rssi = String.valueOf(Integer.parseInt(((BeaconScanListItem) item).rssi) - 2);
                                            if (Integer.parseInt(((BeaconScanListItem) item).rssi) < -120) {
                                                it.remove();
                                                continue;
                                            }

                                        } else {
                                            // Reached when the row's MAC matches the report, and
                                            // also when the reported MAC is empty. The row is
                                            // removed through the list and the loop is left at
                                            // once, so the iterator is not used after the change;
                                            // rows after it are not lowered for this report.
                                            // Example: rows A, B, C with a report from B lower A,
                                            // remove B, leave C, and B's new row is appended
                                            // below.
                                            mBeaconScanListItemArr.remove(item);
                                            break;
                                        }
                                    }
                                }
                            } catch (ConcurrentModificationException e) {
                                ULog.e("ConcurrentModificationException : " + e.getMessage());
                            }


                            // A new row is always appended, so a device whose old row was found
                            // above gets its row replaced rather than duplicated.
                            BeaconScanListItem item = new BeaconScanListItem();

                            item.type = 0;
                            item.localName = device.localName;
                            item.macAddress = device.bluetoothMac;
                            item.uuid = device.uuid;
                            item.rssi = device.rssi;
                            item.major = device.major;
                            item.minor = device.minor;
                            item.txPower = device.txPowerLv;

                            mBeaconScanListItemArr.add(item);

                            // 신호가 강한 순서로 정렬.
                            sortBeaconListItemWithRssi(mBeaconScanListItemArr);
                            // A full refresh is needed because sorting may have moved any row.
                            mBeaconScanListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ULog.e("블루투스 장비가 발견되었으나 처리에 실패 e : " + e.getMessage());
                        }
                    }
                    break;
                case 2:
                    // Messages 2 and 3 switch between the list and the empty-result view.
                    mBeaconLv.setVisibility(View.VISIBLE);
                    mEmptyResultRL.setVisibility(View.GONE);
                    mBeaconScanListAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    mBeaconLv.setVisibility(View.GONE);
                    mEmptyResultRL.setVisibility(View.VISIBLE);
                    mBeaconScanListAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    // Both the list and the map are emptied together, so neither keeps devices the
                    // other has dropped.
                    mBeaconScanListItemArr.clear();
                    // The list and the map of found devices start anew with the devices
                    // reported after this tick.
                    mCurrentlyConnected.clear();
                    mBeaconScanListAdapter.notifyDataSetChanged();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onPause() {
        // Same state change as the stop branch of startOrStopNearbyBT, without the toast and
        // speech, so no scan keeps running once the fragment leaves the foreground. The flag is
        // cleared first so that the timer is cancelled.
        if (mIsScanning) {
            mIsScanning = false;
            mBeaconScanBtn.setText("SCAN");
            mBeaconScanResultTv.setText(getResources().getString(R.string.beacon_scan_stopped));
            cancelAllDiscovery();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // onPause runs before onDestroy and has already cleared mIsScanning, so the timer branch
        // here cancels again; a second unregister of the receiver is caught.
        cancelAllDiscovery();
        super.onDestroy();
    }

    /**
     * Chosen by getBluetoothDeviceType. It decides which single callback BluetoothScanCallback
     * builds and which start and stop path the task and cancelAllDiscovery take.
     */
    public enum BluetoothType {
        NORMAL,
        BLE,
        NEW_BLE
    }

    /**
     * 백그라운드로 블루투스 기기 스캔 작업을 실행한다.
     */
    public class BeaconDiscoveryTask extends AsyncTask<Integer, Integer, Integer> {

        private BluetoothScanCallback mCallBack;

        public BeaconDiscoveryTask(BluetoothScanCallback callback) {
            mCallBack = callback;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 시작하게 될 디스커버리 형태 ( 일반 블루투스, BLE(최초형태), BLE(롤리팝 이상 New Gen) )
            switch (mCallBack.getType()) {
                case NORMAL:
                    ULog.i("노멀 타입 블루투스 디바이스 검색 개시");
                    // This branch registers the receiver of the fragment's current callback, not
                    // mCallBack's, and cancelAllDiscovery unregisters that same one. The receiver
                    // is registered before discovery starts so no found event is missed. Of the
                    // four actions, only ACTION_FOUND is acted on.
                    if (mBluetoothCallBack != null) {
                        // 클래식 블루투스 브로드캐스트 등록해주기.
                        ULog.i("클래식 블루투스 스캔 브로드캐스트 등록");
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                        filter.addAction(BluetoothDevice.ACTION_UUID);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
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
     * 각 블루투스 타입 별로 스캔 콜백(브로드 캐스트 리시버, LE 스캔 콜백)을 만든다.
     */
    public class BluetoothScanCallback {

        /**
         * Only the field matching the type is set; the getters for the other two return null, so
         * callers choose by getType.
         */
        private BluetoothType type;

        private BroadcastReceiver broadcastReceiver;
        private ScanCallback scanCallback;
        private BluetoothAdapter.LeScanCallback leScanCallback;

        /**
         * connectedDevice is the fragment's synchronized map. Classic results are keyed by MAC and
         * LE results by the device name reduced to letters and digits, so LE devices with the same
         * reduced name share one entry.
         */
        public BluetoothScanCallback(BluetoothType type, Map<String, Pair<BluetoothDevice, Integer>> connectedDevice) {

            this.type = type;
            switch (this.type) {
                case NORMAL:
                    ULog.i("normal, broadcast receiver 생성");
                    broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            ULog.i("normal bluetooth onReceive : " + intent.toString());

                            String action = intent.getAction();

                            // 새로운 기기가 근처에서 발견되면
                            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                // 발견된 디바이스의 BluetoothClass
                                BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                                // 발견된 디바이스의 UUID
                                ParcelUuid deviceUUID = intent.getParcelableExtra(BluetoothDevice.EXTRA_UUID);

                                // A found event without a device is ignored.
                                if (device != null) {
                                    // 블루투스 기기 모델명
                                    String deviceName = (!TextUtils.isEmpty(device.getName())) ? device.getName() : "";
                                    String deviceUUIDName = "";
                                    // 블루투스 기기 MAC 주소 ( 클래식 블루투스의 경우 )
                                    String deviceMac = device.getAddress();
                                    // 블루투스 디바이스 클래스 이름
                                    String deviceClassName = "";
                                    // 블루투스 기기 UUID
                                    byte[] deviceBLEUUID =  new byte[32];

                                    if (deviceClass != null && !TextUtils.isEmpty(deviceClass.toString()))
                                        deviceClassName = deviceClass.toString();


                                    // Devices without a MAC are neither recorded nor shown.
                                    // Classic discovery gives no rssi here, so -1 is stored and
                                    // displayed.
                                    if (!TextUtils.isEmpty(deviceMac)) {
                                        // List 적재. ( 비콘 떨어져 나갔는지 안나갔는지 확인용. )
                                        connectedDevice.put(deviceMac, new Pair<>(device, -1));
                                        // UUID 파싱
                                        if (deviceUUID != null) {
                                            try {
                                                deviceUUIDName = deviceUUID.getUuid().toString();
                                                // The uuid's text form, encoded as UTF-8, is what
                                                // gets passed on. If conversion throws, the initial
                                                // 32-byte array is kept.
                                                deviceBLEUUID =  deviceUUIDName.getBytes("UTF-8");
                                            } catch (Exception e){
                                                ULog.e( "[오류] convert uuid failed : "+ e.getMessage());
                                            }
                                        } else {
                                            // Generated bytes need both a name and a class name.
                                            // Otherwise null is passed, and the row gets an empty
                                            // uuid and -1 for major and minor.
                                            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceClassName)) {
                                                // Generate UUID 생성
                                                ULog.i("UUID가 존재하지 않아 Generate 한다.");
                                                deviceBLEUUID = CommonUtil.getGeneratedUUID(deviceName, deviceClassName, deviceMac);
                                            } else {
                                                deviceBLEUUID = null;
                                            }
                                        }

                                        // 배터리 잔량, 기기 정보 세팅, 블루투스 LE UUID, 블루투스 LE MAC 주소.
                                        showCurrentDevices(new Pair<>(device, -1), "-1", deviceBLEUUID);
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    ULog.i("bluetooth ble");
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {
                                String deviceName = device.getName();
                                // Unnamed devices are skipped in both LE paths, so a device that
                                // advertises no name never reaches the list or the map.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    String stripName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    connectedDevice.put(stripName, new Pair<>(device, rssi));
                                    // 기기 정보 넣는다. ( 리스트 띄우기용 )
                                    showCurrentDevices(new Pair<>(device, rssi), "-1", scanRecord);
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

                            if (result == null)
                                return;

                            BluetoothDevice device = result.getDevice();

                            if (device != null) {
                                ULog.e("result : " + result.toString());
                                // A result may come without a scan record: no uuid, major,
                                // minor or battery is read then.
                                byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                                String deviceName = device.getName();
                                int rssi = result.getRssi();

                                // Same rule as the early LE path: a result without a name is
                                // dropped.
                                if (!TextUtils.isEmpty(deviceName)) {
                                    String stripName = CommonUtil.getStringOfLettersOrDigitsOnly(deviceName);
                                    connectedDevice.put(stripName, new Pair<>(device, rssi));

                                    // The battery value is the first byte of the service data
                                    // under this fixed service UUID. Missing or empty service data
                                    // gives -1.
                                    byte[] serviceData = scanRecord != null ? result.getScanRecord().getServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) : null;
                                    byte bLife;
                                    if (serviceData != null && serviceData.length > 0)
                                        bLife = serviceData[0];
                                    else bLife = -1;

                                    showCurrentDevices(new Pair<>(device, rssi), String.valueOf(bLife), scanRecord);

                                }
                            }
                        }
                    };
                    break;
                // Reached only for a type not listed above; then no callback is built, and every
                // getter returns null.
                default:
                    ULog.e("[오류] 알 수 없는 스캔 타입 검출.");
                    break;
            }
        }

        public BluetoothType getType() {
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
