/*
 * Reacts to any broadcast it gets, without reading the intent: it re-arms alarms through
 * AlarmScheduler, then starts the keep-alive guard only when "boost" is set in the "cfg"
 * preferences.
 */
package com.caltevel.dytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.ui.AlarmScheduler;

/**
 * 开机后刷新闹钟；开启保活时启动守护服务。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmScheduler.refreshSchedule(context);
        SharedPreferences prefs = context.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        if (prefs.getBoolean("boost", false)) {
            KeepAliveService.startGuard(context);
        }
    }
}
