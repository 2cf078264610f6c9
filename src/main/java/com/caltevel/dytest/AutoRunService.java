/*
 * Runs one automated sending pass as a foreground service and keeps its working state in public
 * fields, which the app.ui task and callback classes reach through the instance passed to them as
 * outer. onCreate shows an ongoing notification and loads the "targets" set. It then either stops
 * at once or starts a worker thread with AutoRunTask mode 1. The string fields hold page scripts;
 * before each one is evaluated in webView, the code replaces a placeholder in it. runTargets
 * handles one list index at a time and posts step tasks on mainHandler with the list and index.
 * finishRun is guarded by finished: it records the run, posts a summary, and releases the WebView
 * and wake lock.
 */
package com.caltevel.dytest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ui.AlarmScheduler;
import app.ui.AutoRunCallback;
import app.ui.AutoRunCallback2;
import app.ui.AutoRunStepTask;
import app.ui.AutoRunTask;
import app.ui.NotificationChannels;
import app.ui.ServiceStepTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 前台服务：在隐藏 WebView 中依次给目标会话执行自动续火花。
 */
public class AutoRunService extends Service {

    /**
     * Set to 0 by the static initializer below rather than at the declaration.
     */
    public static final int DEFAULT_INDEX;

    /**
     * Foreground notification id; it differs from 3001 (KeepAliveService) and 3002
     * (AlarmReceiver), so the three can be shown at the same time.
     */
    private static final int NOTIF_ID = 3003;

    /**
     * The completion summary and the failure message use separate ids, so a failure notice does
     * not overwrite a summary.
     */
    private static final int NOTIF_SPARK_DONE = 1001;
    private static final int NOTIF_FAIL_ID = 1002;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Released and nulled in release(); release checks isHeld first.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Bound to the main looper, so everything posted here, including timeoutRunnable and the step
     * tasks, runs on the UI thread where the WebView lives.
     */
    public Handler mainHandler;

    public SharedPreferences prefs;

    /**
     * Each script defaults to the empty string; readAsset also returns "" when a read fails, and
     * runTargets skips scrolling while scrollScript is empty.
     */
    public String resetScript = "";
    public String pageScript = "";
    public String sendScript = "";
    public String clickScript = "";
    public String scrollScript = "";
    public String checkScript = "";
    public String loginScript = "";
    public String readyScript = "";
    public String stateScript = "";
    public String closeScript = "";
    public String dismissScript = "";

    public WebView webView;
    public WindowManager windowManager;
    /**
     * Insertion order matters: indexOfTarget turns a name's position in this map into a row number
     * for scrolling.
     */
    public final LinkedHashMap sessions = new LinkedHashMap<>();
    public Set targets = new HashSet<>();
    /**
     * Volatile because onDestroy sets it on the main thread while worker threads started here may
     * read it.
     */
    public volatile boolean destroyed = false;
    public String status = "unknown";
    public int pendingCount = 0;
    public int failCount = 0;
    public int stepCount = 0;
    public int sessionCount = 0;
    public boolean enabled = false;
    /**
     * Once true, resetPage, sendText and runTargets return without doing anything, and finishRun
     * cannot run twice.
     */
    public boolean finished = false;

    /**
     * Held in a field so release() can remove it from mainHandler by identity.
     */
    public final AutoRunTask timeoutRunnable = new AutoRunTask(this, 3);

    /**
     * Static with an explicit outer so the app.ui classes can call it; the __RESET__ placeholder
     * becomes the bare JS literal true or false, and the result goes to AutoRunCallback mode 1.
     */
    public static void resetPage(AutoRunService outer, boolean wait) {
        if (outer.finished) return;
        String code = outer.resetScript
                .replace("__RESET__", wait ? "true" : "false");
        outer.webView.evaluateJavascript(code, new AutoRunCallback(outer, 1));
    }

    /**
     * A linear scan over the map values, each read as a JSONObject with an "n" name; for sessions
     * named A, B, C in insertion order, "C" gives 2 and an unknown name gives -1.
     */
    public final int indexOfTarget(String n) {
        int idx = 0;
        for (Object o : sessions.values()) {
            if (n.equals(((JSONObject) o).optString("n", ""))) return idx;
            idx++;
        }
        return -1;
    }

    /**
     * Keeps a per-name history as a JSON array of {t, ts} under "m:"+name; runTargets later reads
     * the ts of the last entry to decide whether a name was already handled today.
     */
    public static void appendLog(AutoRunService outer, String name, String text) {
        try {
            JSONArray arr = new JSONArray(outer.prefs.getString("m:" + name, "[]"));
            JSONObject obj = new JSONObject();
            obj.put("t", text);
            obj.put("ts", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
            arr.put(obj);
            // Each pass drops the oldest entry by copying indexes 1 onward. With 51 entries, one
            // pass leaves 50 and the loop stops.
            while (arr.length() > 50) {
                JSONArray ne = new JSONArray();
                for (int i = 1; i < arr.length(); i++) ne.put(arr.opt(i));
                arr = ne;
            }
            // apply() writes asynchronously, and any JSON or preference error is swallowed, so the
            // history entry is simply lost when something fails.
            outer.prefs.edit().putString("m:" + name, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static void sendText(int startIndex, int offset,
                                 AutoRunService outer, String name, List list) {
        if (outer.finished) return;
        // The "es" string (default "") and the "et" int (default 0) are not used here; they are
        // handed on to AutoRunCallback2 with the offset, the list and the name.
        String firstAt = outer.prefs.getString("es", "");
        int delay = outer.prefs.getInt("et", 0);
        String text = outer.prefs.getString("content", "续火花");
        String js = outer.sendScript
                .replace("__TEXT__", JSONObject.quote(text));
        outer.webView.evaluateJavascript(js,
                new AutoRunCallback2(outer, offset, list, startIndex, name, firstAt, delay));
    }

    /** 开关已打开，且截止日期为空或不早于今天。 */
    public final boolean isEnabledAndNotExpired() {
        if (!prefs.getBoolean(AlarmScheduler.decodeString(0), false)) {
            return false;
        }
        String until = prefs.getString(AlarmScheduler.decodeString(1), "");
        if (until.length() == 0) {
            return true;
        }
        // Plain string comparison works because yyyy-MM-dd is fixed-width and zero-padded, so text
        // order equals date order; an equal string gives 0 and still counts as enabled.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()).compareTo(until) <= 0;
    }

    /**
     * Posts on the spark channel with id 1002, so a later failure replaces the earlier one;
     * exceptions are dropped.
     */
    public final void notifyFailure(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = NotificationChannels.createSparkBuilder(this);
            } else {
                b = new Notification.Builder(this);
            }
            b.setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle("自动续火花")
                    .setContentText(text)
                    .setAutoCancel(true);
            nm.notify(NOTIF_FAIL_ID, b.build());
        } catch (Exception ignored) { }
    }

    /** 以 UTF-8 读取 assets 中的文件，失败时返回空串。 */
    public final String readAsset(String name) {
        try {
            InputStream in = getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (true) {
                int read = in.read(buf);
                // read() returns -1 at end of stream, and the <= 0 test also ends the loop on a
                // zero-length read.
                if (read <= 0) break;
                out.write(buf, 0, read);
            }
            in.close();
            // Decoding happens once, after all bytes are collected, so a multi-byte UTF-8
            // character split across two 4096-byte reads is still decoded correctly.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // =====================================================================
    // 后台启动（供 AlarmReceiver 调用）
    // =====================================================================

    public static void startInBackground(Context context) {
        // Any exception from starting the service is dropped, so callers get no signal when the
        // start fails.
        try {
            Intent i = new Intent(context, AutoRunService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startService(context, i);
            } else {
                context.startService(i);
            }
        } catch (Exception ignored) { }
    }

    // =====================================================================
    // Service 生命周期
    // =====================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        // Uses the same "cfg" file the receivers and KeepAliveService read.
        prefs = getSharedPreferences("cfg", Context.MODE_PRIVATE);

        // The autorun and spark channels are registered here, before any notification that uses
        // them is built, including the later summary and failure ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel ch = NotificationChannels.createAutorunChannel();
                NotificationChannels.disableBadge(ch);
                nm.createNotificationChannel(ch);
                NotificationChannel spark = NotificationChannels.createSparkChannel();
                nm.createNotificationChannel(spark);
            }
        }

        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = NotificationChannels.createAutorunBuilder(this)
                    .setContentTitle("晨光自动续火花")
                    .setContentText("正在自动续火花…")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
        } else {
            n = new Notification.Builder(this)
                    .setContentTitle("晨光自动续火花")
                    .setContentText("正在自动续火花…")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
        }
        // startForeground runs before the early-exit check, so a run that stops at once has still
        // shown its notification first.
        startForeground(NOTIF_ID, n);

        targets = prefs.getStringSet("targets", new HashSet<>());

        // 同一分钟内已运行过则不再重复执行
        String nowMin = new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(new Date());
        // Minute-resolution key; when it equals the stored "lastRunMin", a second start within the
        // same clock minute stops.
        final boolean triggeredThisMinute = nowMin.equals(prefs.getString("lastRunMin", ""));

        // Any one of these stops the service: "auto" off, the flag under decoded key 0 off,
        // AlarmScheduler reporting a run in progress, no targets, or a run already this minute.
        if (!prefs.getBoolean("auto", false)
                || !prefs.getBoolean(AlarmScheduler.decodeString(0), false)
                || AlarmScheduler.isRunning(this)
                || targets.isEmpty()
                || triggeredThisMinute) {
            stopSelf();
            return;
        }
        // The pass starts on a separate thread; onCreate itself returns immediately.
        new Thread(new AutoRunTask(this, 1)).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOT_STICKY: if the system kills the service, it is not recreated, so a killed pass is
        // not resumed until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set before release() so threads still running can see the service is going away.
        destroyed = true;
        release();
        super.onDestroy();
    }

    /**
     * Can be called more than once: finishRun calls it, and onDestroy calls it again after
     * stopSelf; the second time, wakeLock and webView are already null.
     */
    public final void release() {
        mainHandler.removeCallbacks(timeoutRunnable);
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ignored) { }
        if (webView != null) {
            try {
                // The view is removed from the WindowManager before destroy() is called on it;
                // each step has its own try so one failure does not skip the other.
                if (windowManager != null) windowManager.removeView(webView);
            } catch (Exception ignored) { }
            try {
                webView.destroy();
            } catch (Exception ignored) { }
            webView = null;
        }
    }

    public final void returnToMain() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // A service has no task of its own, so NEW_TASK is needed to start an activity;
            // SINGLE_TOP reuses an instance already at the top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromAlarm", true);
            startActivity(intent);
        } catch (Exception ignored) { }
        stopSelf();
    }


    /**
     * Guarded by finished, so the bookkeeping, the notification and the release happen once per
     * service instance.
     */
    public final void finishRun() {
        if (finished) return;
        finished = true;

        // Clears the running flag first, so the schedule refresh below and the next onCreate do
        // not see this run as in progress.
        AlarmScheduler.setRunning(AutoRunService.this, false);
        prefs.edit()
                .putString("lastRun", new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                        .format(new Date()))
                .putLong("lastRunAt", System.currentTimeMillis())
                .apply();
        AlarmScheduler.refreshSchedule(AutoRunService.this);

        // The summary appears only when sessionCount is above zero and "notify" is on, which is
        // the default; count is copied at this point.
        if (sessionCount > 0 && prefs.getBoolean("notify", true)) {
            final int count = sessionCount;
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    Notification n;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        n = NotificationChannels.createSparkBuilder(this)
                                .setSmallIcon(android.R.drawable.stat_notify_chat)
                                .setContentTitle("自动续火花完成")
                                .setContentText("已给 " + count + " 个会话发送消息")
                                .setAutoCancel(true)
                                .build();
                    } else {
                        n = new Notification.Builder(this)
                                .setSmallIcon(android.R.drawable.stat_notify_chat)
                                .setContentTitle("自动续火花完成")
                                .setContentText("已给 " + count + " 个会话发送消息")
                                .setAutoCancel(true)
                                .build();
                    }
                    nm.notify(NOTIF_SPARK_DONE, n);
                }
            } catch (Exception ignored) { }
        }

        // When the preference under decoded key 5 is non-empty, AutoRunTask mode 0 runs on its own
        // thread, and this call waits at most 4500 ms for it before releasing the WebView.
        if (!prefs.getString(AlarmScheduler.decodeString(5),"").isEmpty()) {
            Thread t = new Thread(new AutoRunTask(AutoRunService.this, 0));
            t.start();
            try {
                t.join(4500);
            } catch (InterruptedException ignored) { }
        }

        release();
        stopSelf();
    }

    /**
     * 依次处理目标列表；全部处理完后结束本次运行。
     * 目标在会话列表中且（始终发送或今天尚未发送）时，先滚动到对应行，再延时发送。
     */
    public final void runTargets(List list, int index) {
        // Each call handles one index; when index reaches list.size(), the pass ends through
        // finishRun. An empty list finishes at once.
        if (finished) return;
        if (index >= list.size()) {
            finishRun();
            return;
        }
        String n = (String) list.get(index);

        boolean alreadyDoneToday = false;
        // The today check applies only when "always" is false (default true) and the name is in
        // sessions; otherwise the name is treated as not done.
        if (indexOfTarget(n) >= 0 && !prefs.getBoolean("always", true)) {
            try {
                JSONArray mm = new JSONArray(prefs.getString("m:" + n, "[]"));
                if (mm.length() != 0) {
                    JSONObject last = mm.optJSONObject(mm.length() - 1);
                    String today = new SimpleDateFormat("MM-dd", Locale.CHINA)
                            .format(new Date());
                    // Only the last history entry counts: its "MM-dd HH:mm" timestamp must start
                    // with today's "MM-dd".
                    if (last != null
                            && last.optString("ts", "").startsWith(today)) {
                        alreadyDoneToday = true;
                    }
                }
            } catch (Exception ignored) { }
        }

        if (!alreadyDoneToday && indexOfTarget(n) >= 0) {
            int rowIndex = indexOfTarget(n);
            // Rows are taken as 67 px tall, so row 3 scrolls to 201; the __TOP__ placeholder gets
            // that number.
            int scrollY = rowIndex < 0 ? 0 : rowIndex * 67;
            if (scrollScript.length() > 0) {
                String code = scrollScript.replace("__TOP__", String.valueOf(scrollY));
                webView.evaluateJavascript(code, null);
            }

            // The step task runs 500 ms after the scroll script, with the same index and name.
            mainHandler.postDelayed(new AutoRunStepTask(index, 1, this, n, list), 500);
        } else {
            // A name that was skipped goes to ServiceStepTask mode 2 after 400 ms, without
            // scrolling or sending.
            mainHandler.postDelayed(new ServiceStepTask(this, list, index, 2), 400);
        }
    }

}
