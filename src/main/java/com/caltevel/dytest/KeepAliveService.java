/*
 * BootReceiver starts this service through startGuard, and MainActivity stops it through
 * stopGuard. onCreate registers the guard channel and shows the foreground notification, whose tap
 * opens MainActivity. It then takes the wake lock when boost is on, refreshes the schedule, and
 * posts guardTask to the main handler 30 seconds later. onDestroy undoes the handler post and the
 * wake lock. Because onStartCommand returns START_STICKY, the system may recreate the service
 * after a kill, which runs onCreate and this same setup again.
 */
package com.caltevel.dytest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.ui.AlarmScheduler;
import app.ui.DelayedAction;
import app.ui.NotificationChannels;

/**
 * 保活服务：显示常驻前台通知，开启 boost 时持有 WakeLock，并刷新闹钟。
 */
public class KeepAliveService extends Service {

    /**
     * Differs from 3002 and 3003, so the guard notification is not replaced by the alarm or run
     * notifications.
     */
    private static final int NOTIF_ID = 3001;

    public PowerManager.WakeLock wakeLock;
    public Handler mainHandler;

    /**
     * Kept in a field so onDestroy can remove exactly this callback from mainHandler.
     */
    public final DelayedAction guardTask = new DelayedAction(this, 4);

    /**
     * On API 26+ the start goes through NotificationChannels.startService; exceptions are dropped.
     */
    public static void startGuard(Context context) {
        try {
            Intent i = new Intent(context, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startService(context, i);
            } else {
                context.startService(i);
            }
        } catch (Exception ignored) { }
    }

    /**
     * stopService runs onDestroy, which clears the pending guardTask and releases the wake lock.
     */
    public static void stopGuard(MainActivity activity) {
        try {
            activity.stopService(new Intent(activity, KeepAliveService.class));
        } catch (Exception ignored) { }
    }

    // =====================================================================
    // Service 生命周期
    // =====================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());

        // ---- 创建前台通知 ----
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = NotificationChannels.createGuardChannel();
                NotificationChannels.disableBadge(ch);
                nm.createNotificationChannel(ch);
            }
        }

        Intent launchIntent = new Intent(this, MainActivity.class);
        // Request code 2001 separates this PendingIntent from AlarmReceiver's 2002 for the same
        // activity.
        PendingIntent pi = PendingIntent.getActivity(this, 2001, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = NotificationChannels.createGuardBuilder(this)
                    .setContentTitle("晨光自动续火花正在守护")
                    .setContentText("到点会自动续火花，请勿关闭")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build();
        } else {
            n = new Notification.Builder(this)
                    .setContentTitle("晨光自动续火花正在守护")
                    .setContentText("到点会自动续火花，请勿关闭")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setContentIntent(pi)
                    .build();
        }
        // Called before the wake lock and schedule steps, so the foreground notification is
        // already up if either of those steps fails.
        startForeground(NOTIF_ID, n);

        // PARTIAL_WAKE_LOCK：保持 CPU 运行，不点亮屏幕；在 onDestroy 中释放
        if (getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("boost", false)) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chenguang:guard");
                // With reference counting off, one release() frees the lock no matter how many
                // times it was acquired.
                wakeLock.setReferenceCounted(false);
                // No timeout is given, so the lock stays held until onDestroy releases it.
                wakeLock.acquire();
            }
        }

        AlarmScheduler.refreshSchedule(this);
        // guardTask first runs 30 s after creation; onDestroy removes it if it is still pending.
        mainHandler.postDelayed(guardTask, 30000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 被系统杀掉后由系统尝试重启
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(guardTask);
        }
        // release() is called only while the lock is held, which covers both the case where no
        // lock was taken and the case where the lock is no longer held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
