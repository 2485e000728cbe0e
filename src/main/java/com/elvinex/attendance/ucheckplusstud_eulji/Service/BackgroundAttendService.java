/*
 * Keeps two repeating wake-up alarms running while the service lives: one broadcasts
 * ScanBeaconReceiver.ACTION_SCAN_BEACON every 30 seconds, and one broadcasts to RestartReceiver
 * every 10 seconds. Both first fire one second after they are registered. onStartCommand turns
 * both alarms on and onDestroy turns both off. The two boolean flags make a repeated start command
 * leave alarms that are already registered untouched.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

public class BackgroundAttendService extends Service {

    /**
     * Interval between scan broadcasts: 30 * 1000 = 30,000 ms.
     */
    private final long SCAN_REPEAT_TIME = 30 * 1000L;
    private final long SERVICE_ALIVE_CHECK_TIME = 10 * 1000L;
    /**
     * True once this instance has registered the scan alarm. A service the system recreates starts
     * with false, so it registers its alarms again.
     */
    private boolean mIsStarted;
    private boolean mIsRestartStarted;
    private AlarmManager mScanAlarmManager;
    private AlarmManager mRestartAlarmManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ULog.e("서비스의 onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ULog.e("서비스의 onStartCommand");
        scanBeaconAlarm(true);
        registerRestartAlarm(true);

        // START_STICKY lets the system recreate the service after it is killed. The new instance
        // then reaches onStartCommand and re-registers both alarms, because its flags start false.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanBeaconAlarm(false);
        registerRestartAlarm(false);
        ULog.e("서비스의 onDestroy");
    }

    public void scanBeaconAlarm(boolean isOnOff) {
        ULog.e("scanBeaconAlarm 호출됨, 활성상태 : " + isOnOff);
        if (isOnOff && mIsStarted) {
            // 이미 등록된 알람은 그대로 둔다.
            return;
        }
        Intent intent = new Intent(this, ScanBeaconReceiver.class);
        intent.setAction(ScanBeaconReceiver.ACTION_SCAN_BEACON);
        // Each call rebuilds the PendingIntent from the same component, action and request code 0.
        // It therefore matches the one given to setRepeating earlier, which lets cancel remove
        // that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        if (mScanAlarmManager != null) {
            mScanAlarmManager.cancel(sender);
        }

        mScanAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With isOnOff true this is reached only when no alarm is registered. With false, the
        // alarm is cancelled and the flag cleared, whatever the previous state was.
        if (isOnOff && !mIsStarted) {
            // 알람이 등록되어지지 않았을때..
            mIsStarted = true;
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. The first broadcast comes 1,000 ms from now, then every 30,000 ms.
            mScanAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1 * 1000L, SCAN_REPEAT_TIME, sender);
        } else {
            mScanAlarmManager.cancel(sender);
            mIsStarted = false;
        }
    }

    public void registerRestartAlarm(boolean isOnOff) {
        ULog.e("registerRestartAlarm 호출됨, 활성상태 : " + isOnOff);
        if (isOnOff && mIsRestartStarted) {
            // 이미 등록된 알람은 그대로 둔다.
            return;
        }
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.restart");
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        if (mRestartAlarmManager != null) {
            mRestartAlarmManager.cancel(sender);
        }
        mRestartAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (isOnOff && !mIsRestartStarted) {
            // 알람이 등록되어지지 않았을때..
            mIsRestartStarted = true;
            // Same scheme as the scan alarm, but it fires every 10,000 ms and targets
            // RestartReceiver.
            mRestartAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1 * 1000L, SERVICE_ALIVE_CHECK_TIME, sender);
        } else {
            mRestartAlarmManager.cancel(sender);
            mIsRestartStarted = false;
        }
    }
}
