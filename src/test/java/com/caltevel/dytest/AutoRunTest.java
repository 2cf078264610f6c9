/*
 * Tests the daily automatic run through its parts, without the activity: AlarmScheduler arms
 * alarms from the "auto", "h" and "m" prefs, and AlarmReceiver posts a notification, re-arms and
 * starts AutoRunService. The service loads a WebView and runs page scripts; BootReceiver and
 * KeepAliveService re-arm the alarm and start runs that were missed. The components share state
 * through the "cfg" preferences, which the tests write directly. run plays the chat site: it
 * matches each evaluated script against the service's own templates and returns canned answers
 * through the WebView callback. AccountServer takes the run report.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.ValueCallback;


import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import app.ui.AlarmScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import spark.AccountServer;

/** The daily auto-run: schedule, alarm, service run, refusals, boot and the keep-alive guard. */
@RunWith(RobolectricTestRunner.class)
public class AutoRunTest {
    private Application app;
    private SharedPreferences prefs;
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        // Allows exact alarms, so the scheduler's exact path is permitted in every test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        server = new AccountServer().start(0);
        MainActivity.BASE_URL = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Test code only: the membership the account server would have granted. */
    private void setMember(String until) {
        // Besides membership, this sets three targets. Ghost never appears in the list that answer
        // serves, so it exercises the target-not-found path.
        prefs.edit().putBoolean("auto", true).putBoolean(AlarmScheduler.decodeString(0), true)
                .putString(AlarmScheduler.decodeString(1), until)
                .putStringSet("targets", new HashSet<>(Arrays.asList("Alice", "Bob", "Ghost"))).apply();
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under that id.
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void scheduleFollowsTheAutoSwitchAndTheDailyTime() {
        prefs.edit().putBoolean("auto", true).putInt("h", 7).putInt("m", 30).apply();
        AlarmScheduler.refreshSchedule(app);
        // peek leaves the alarm in the shadow's queue, so the cancel checks below still see the
        // real state.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The next occurrence: within the coming day, never in the past.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The 24 h upper bound covers a 7:30 that has already passed today, which moves the alarm
        // to tomorrow.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24L * 3600 * 1000);
        // The chosen trigger time is also stored as nextAt; KeepAliveService's missed-run check
        // reads that key.
        assertEquals(alarm.getTriggerAtMs(), prefs.getLong("nextAt", 0));
        // The alarm's PendingIntent must target AlarmReceiver, which the next test drives
        // directly.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Switching auto off and rescheduling cancels the alarm.
        prefs.edit().putBoolean("auto", false).apply();
        AlarmScheduler.refreshSchedule(app);
        assertNull(alarms().peekNextScheduledAlarm());

        // The developer page's test arms one exact alarm at the given time.
        long in10s = System.currentTimeMillis() + 10000L;
        AlarmScheduler.scheduleExactAlarm(app, in10s);
        assertEquals(in10s, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        AlarmScheduler.cancelAlarm(app);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmNotifiesReschedulesAndStartsTheRun() {
        prefs.edit().putBoolean("auto", true).apply();
        // An empty Intent is enough: the receiver gets no extras.
        new AlarmReceiver().onReceive(app, new Intent());
        assertTrue(prefs.getString("lastAlarmAt", "").length() > 0);
        Notification n = notification(3002);
        // The notification with id 3002 is posted on the "alarm" channel.
        assertEquals("alarm", n.getChannelId());
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertEquals(AutoRunService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Answers the page scripts of a run as the chat site would; Bob's row does not open. */
    private String answer(AutoRunService s, String js, String fill) throws Exception {
        // Each branch matches one script exactly. Templates are read from the service's fields and
        // their placeholders filled the same way, so a changed template still matches. The count
        // answer of 3 comes back later as the report's total.
        if (js.equals("document.querySelectorAll('[data-e2e=\"conversation-item\"]').length")) return "3";
        // The reset script is answered the same way whichever value fills __RESET__. WebView
        // callbacks receive JSON values, so the list JSON is quoted once more into a JSON string.
        if (js.equals(s.resetScript.replace("__RESET__", "true")) || js.equals(s.resetScript.replace("__RESET__", "false"))) {
            JSONArray items = new JSONArray();
            for (String name : new String[] {"Alice", "Bob", "Carol"}) {
                // Each item carries "l", the name followed by "hi", and "a", an image URL built
                // from the name.
                items.put(new JSONObject().put("l", new JSONArray().put(name).put("hi")).put("a", "https://img/" + name));
            }
            return JSONObject.quote(new JSONObject().put("items", items).put("atBottom", true).toString());
        }
        // Bob's row reports "noitem" while Alice's opens. Carol is listed but is not a target, so
        // her script is never evaluated.
        if (js.equals(s.pageScript.replace("__NAME__", JSONObject.quote("Bob")))) return "\"noitem\"";
        if (js.equals(s.pageScript.replace("__NAME__", JSONObject.quote("Alice")))) return "\"opened\"";
        // The send script's reply is the caller's fill, which lets tests choose between a
        // successful fill and a missing input box.
        if (js.equals(s.sendScript.replace("__TEXT__", JSONObject.quote("早安")))) return fill;
        if (js.equals(s.readyScript.replace("__SRC__", JSONObject.quote("https://e/1.png")))) return "\"clicked\"";
        if (js.equals(s.clickScript) || js.equals(s.loginScript)) return "\"clicked\"";
        // An unmatched script is left unanswered; run just keeps idling.
        return null;
    }

    /** Starts a member's run and answers each script until it finishes; counts the fills. */
    private AutoRunService run(String fill, int[] fills) throws Exception {
        setMember("");
        prefs.edit().putString("content", "早安").putString(AlarmScheduler.decodeString(5), "tok").apply();
        server.addAccount("u", "p");
        server.tokens.put("tok", server.accounts.get("u"));
        ShadowSettings.setCanDrawOverlays(true);
        AutoRunService s = Robolectric.buildService(AutoRunService.class).create().get();
        ValueCallback<String> answered = null;
        for (int i = 0; i < 400 && !s.finished; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Nothing is answered until the service has created its WebView.
            if (s.webView == null) continue;
            ShadowWebView w = shadowOf(s.webView);
            ValueCallback<String> cb = w.getLastEvaluatedJavascriptCallback();
            // The shadow keeps reporting the last script until a new one is evaluated, so
            // callbacks are compared by identity to answer each script only once.
            if (cb == null || cb == answered) continue;
            String value = answer(s, w.getLastEvaluatedJavascript(), fill);
            if (value == null) continue;
            // Identity, not equals: only the send branch returns the fill object itself. fill must
            // therefore differ from the literal replies, or the count would be off.
            if (value == fill) fills[0]++;
            answered = cb;
            cb.onReceiveValue(value);
        }
        return s;
    }

    @Test
    public void runSendsToEachFoundTargetLogsAndReports() throws Exception {
        AutoRunService s = run("\"filled\"", new int[1]);
        assertTrue(s.finished);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        // lastRun holds today's date as yyyyMMdd.
        assertEquals(today, prefs.getString("lastRun", ""));
        // Each target's message log is stored under "m:" plus its name as a JSON array; "t" is the
        // text that was sent.
        JSONArray alice = new JSONArray(prefs.getString("m:Alice", "[]"));
        assertEquals(1, alice.length());
        assertEquals("早安", alice.getJSONObject(0).getString("t"));
        // Bob's row did not open and Ghost is not in the list: both are skipped.
        assertFalse(prefs.contains("m:Bob"));
        assertFalse(prefs.contains("m:Ghost"));
        assertEquals("已给 1 个会话发送消息",
                notification(1001).extras.getString(Notification.EXTRA_TEXT));
        // One report per run. total matches the count script's 3, and done counts only Alice.
        assertEquals(1, server.reports.size());
        assertEquals(3, server.reports.get(0).getInt("total"));
        assertEquals(1, server.reports.get(0).getInt("done"));
        assertFalse(AlarmScheduler.isRunning(app));
    }

    @Test
    public void runRetriesAMissingInputThenSkipsAndSendsTheEmojiWhenSet() throws Exception {
        int[] fills = new int[1];
        assertTrue(run("\"noinput\"", fills).finished);
        // With the input always missing, the send script was tried five times for Alice before she
        // was skipped, and nothing was logged.
        assertEquals(5, fills[0]);
        assertFalse(prefs.contains("m:Alice"));

        // With an emoji source set, the panel opens and the logged text carries the emoji mark.
        prefs.edit().putString("es", "https://e/1.png").remove("lastRunMin").apply();
        assertTrue(run("\"filled\"", new int[1]).finished);
        assertEquals("早安 [表情]", new JSONArray(prefs.getString("m:Alice", "[]")).getJSONObject(0).getString("t"));
    }

    @Test
    public void aRunThatHangsEndsAtTheSixMinuteTimeout() throws Exception {
        // No token or content is set, and answer is never called, so the page scripts go
        // unanswered and the run stalls.
        setMember("");
        ShadowSettings.setCanDrawOverlays(true);
        AutoRunService s = Robolectric.buildService(AutoRunService.class).create().get();
        // At most 200 rounds wait for the WebView; the timeout is measured from there.
        for (int i = 0; i < 200 && s.webView == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AlarmScheduler.isRunning(app));
        // Five simulated minutes are not enough and six are, so the limit falls between the two
        // after the page appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(s.finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(s.finished);
        assertFalse(AlarmScheduler.isRunning(app));
    }

    @Test
    public void runIsRefusedWithoutMembershipOrWhenItExpired() throws Exception {
        // No membership pref: the service stops at once and opens no page.
        prefs.edit().putBoolean("auto", true).putStringSet("targets", new HashSet<>(Arrays.asList("Alice"))).apply();
        // create() alone runs the refusal: no membership flag means no WebView and a stopSelf.
        AutoRunService none = Robolectric.buildService(AutoRunService.class).create().get();
        assertNull(none.webView);
        assertTrue(shadowOf(none).isStoppedBySelf());

        // Expired membership: the local check refuses and the reason is posted.
        setMember("2000-01-01");
        ShadowSettings.setCanDrawOverlays(true);
        AutoRunService expired = Robolectric.buildService(AutoRunService.class).create().get();
        // The expired check ends in stopSelf after some looper work, so the test idles until the
        // shadow reports it.
        for (int i = 0; i < 200 && !shadowOf(expired).isStoppedBySelf(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(expired.webView);
        assertTrue(notification(1002).extras.getString(Notification.EXTRA_TEXT).startsWith("会员校验未通过"));
    }

    @Test
    public void bootReschedulesAndStartsTheGuardOnlyWithBoost() {
        // With boost off, boot only re-arms the alarm and starts no service.
        prefs.edit().putBoolean("auto", true).putBoolean("boost", false).apply();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("boost", true).apply();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void guardHoldsTheWakeLockAndStartsAMissedRun() {
        prefs.edit().putBoolean("auto", true).putBoolean("boost", true).apply();
        KeepAliveService guard = Robolectric.buildService(KeepAliveService.class).create().get();
        // The guard posts the notification with id 3001 and takes a wake lock on create.
        assertNotNull(notification(3001));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Creating the guard also stores a future nextAt, so a fresh guard sees no missed run.
        assertTrue(prefs.getLong("nextAt", 0) > System.currentTimeMillis());

        // The run was due three minutes ago and did not happen: the next guard pass starts it.
        prefs.edit().putLong("nextAt", System.currentTimeMillis() - 180000L).apply();
        // 31 simulated seconds are enough for the guard's next pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(AutoRunService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        guard.onDestroy();
        // onDestroy releases the wake lock taken on create.
        assertFalse(lock.isHeld());
    }
}
