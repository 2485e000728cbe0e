package com.elvinex.attendance.ucheckplusstud_eulji.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

/**
 * Receives the restart broadcast of BackgroundAttendService's alarm and starts the service again,
 * which brings it back after the system has stopped it.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RestartReceiver.restart".equals(intent.getAction())) {
            ULog.e("서비스 재시작 브로드캐스트 수신");
            context.startService(new Intent(context, BackgroundAttendService.class));
        }
    }
}
