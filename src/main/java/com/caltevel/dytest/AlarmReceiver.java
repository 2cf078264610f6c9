/*
 * Handles the alarm broadcast in four steps: it stores the current time under "lastAlarmAt" in the
 * "cfg" preferences, posts a notification that opens MainActivity when tapped, re-arms the
 * schedule through AlarmScheduler, and then starts AutoRunService. The notification step and the
 * schedule step each sit in their own try block. A failure in either one is dropped, so the
 * service is still started.
 */
package com.caltevel.dytest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.AlarmScheduler;
import app.ui.NotificationChannels;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context would make every later call fail, so the receiver returns before touching
        // preferences.
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("cfg", Context.MODE_PRIVATE);

        // The same formatted string goes into preferences and into the notification title, so the
        // two always show the same moment.
        String now = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        prefs.edit().putString("lastAlarmAt", now).apply();

        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Channels exist only from API 26 on, and the channel must be registered before a
                // notification is posted to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepareAlarmChannel();
                    NotificationChannel channel = NotificationChannels.createAlarmChannel();
                    NotificationChannels.disableBadge(channel);
                    nm.createNotificationChannel(channel);
                }
                Intent launch = new Intent(context, MainActivity.class);
                // Request code 2002 keeps this PendingIntent apart from the one KeepAliveService
                // builds with 2001 for the same activity, so FLAG_UPDATE_CURRENT never merges
                // them.
                PendingIntent pi = PendingIntent.getActivity(context, 2002, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder b;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    b = NotificationChannels.createAlarmBuilder(context);
                } else {
                    b = new Notification.Builder(context);
                }
                b.setContentTitle("到点提醒 " + now)
                        .setContentText("定时已触发，正在执行续火花")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setAutoCancel(true)
                        .setContentIntent(pi);
                // Fixed id 3002 makes each new alarm notification replace the previous one instead
                // of stacking.
                nm.notify(3002, b.build());
            }
        } catch (Exception ignored) { }

        try {
            AlarmScheduler.refreshSchedule(context);
        } catch (Exception ignored) { }
        // This call is outside both try blocks, and startInBackground catches its own exceptions.
        AutoRunService.startInBackground(context);
    }
}
