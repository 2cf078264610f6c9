/*
 * Robolectric tests of the pages MainActivity opens through ActionListener codes: 14 opens
 * settings, 5 the test send, 13 the dashboard and 4 the developer page, while 29 and 8 close pages
 * in these tests. Each test starts from a fresh activity marked logged in. Pages and dialogs are
 * built in code, so the helpers find views by walking the tree for a text prefix and climbing to
 * the clickable row. Results are checked in SharedPreferences keys such as "content", "h",
 * "targets", "m:"+name, "auto" and "nextAt", and WebView steps are answered by hand as in the chat
 * tests.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.ui.ActionListener;
import app.ui.AlarmScheduler;
import app.ui.ProgressRingView;
import app.ui.ToggleSwitch;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * Kept so tests can pause and resume the activity, which stands for coming back from another
     * screen.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity a;

    @Before
    public void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        a.loggedIn = true;              // on the chat site: the QR fetch and cookie poll stand still
    }

    // ---- job 1: the settings page: daily text, time, targets, permission rows, back ----
    @Test
    public void settingsPageEditsTextTimeAndTargetsAndCloses() throws Exception {
        // The targets picker lists names from sessions, so one conversation named 小明 is seeded for
        // it.
        a.sessions.put("k1", new JSONObject().put("n", "小明"));
        new ActionListener(a, 14).onClick(null);
        View page = a.settingsPage;
        // messageRow opens a dialog. Its text item opens an editor, and saving stores "content"
        // and updates the row's value view, child 1.
        a.messageRow.performClick();
        row(dialog(), "文字内容").performClick();
        ((EditText) find(dialog(), v -> v instanceof EditText)).setText("早安");
        click("保存");
        assertEquals("早安", a.prefs.getString("content", ""));
        assertEquals("早安", ((TextView) a.messageRow.getChildAt(1)).getText().toString());

        row(page, "每日续火花时间").performClick();
        // Saving the time picker unchanged stores hour 8, shown as 08:00.
        click("保存");
        assertEquals(8, a.prefs.getInt("h", -1));
        assertEquals("08:00", value(page, "每日续火花时间"));

        row(page, "自动续火花对象").performClick();
        row(dialog(), "小明").performClick();
        click("保存");
        assertEquals(set("小明"), a.prefs.getStringSet("targets", null));
        assertEquals("已选 1 个", value(page, "自动续火花对象"));

        ShadowSettings.setCanDrawOverlays(true);
        // The overlay permission row is read again on resume, so after the pause/resume it shows
        // the permission as on.
        ctl.pause().resume();           // back from the permission screen
        assertEquals("已开启", value(page, "悬浮窗权限"));
        row(page, "悬浮窗权限").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        row(page, "打开自启动").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Code 29 closes settings: settingsPage is cleared at once, but the view leaves rootLayout
        // only after the 400 ms animation. A later showSettingsPanel builds a new page object.
        new ActionListener(a, 29).onClick(null);
        assertNull(a.settingsPage);
        idle(400);
        assertEquals(-1, a.rootLayout.indexOfChild(page));
        a.showSettingsPanel();
        assertTrue(a.settingsPage != null && a.settingsPage != page);
    }

    @Test
    public void settingsRefuseEmptyTextAndTargetsBeforeTheList() {
        a.prefs.edit().putString("content", "早安").apply();
        new ActionListener(a, 14).onClick(null);
        a.messageRow.performClick();
        row(dialog(), "文字内容").performClick();
        ((EditText) find(dialog(), v -> v instanceof EditText)).setText("   ");
        click("保存");
        // A blank text is refused with a toast, and the stored "content" stays 早安.
        assertEquals("文字内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("早安", a.prefs.getString("content", ""));

        row(a.settingsPage, "自动续火花对象").performClick();
        // With sessions empty, the targets picker refuses to open and asks for a list refresh
        // instead.
        assertEquals("先刷新出会话列表", ShadowToast.getTextOfLatestToast());
    }

    // ---- job 2: the test send ----
    @Test
    public void testSendOpensFillsSendsAndLogs() throws Exception {
        a.sessions.put("k1", new JSONObject().put("n", "小明").put("l", new JSONArray().put("小明").put("在吗")));
        a.prefs.edit().putStringSet("targets", set("小明")).apply();
        // No "content" is saved here, so the text sent and logged is 续火花.
        new ActionListener(a, 5).onClick(null);
        click("确认测试");
        assertEquals("开始测试发送", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("\"小明\""));
        answer("\"opened\"");           // open.js found the conversation
        idle(2200);
        answer("\"noinput\"");          // input not there yet: openSession again
        idle(800);
        // After "ok" the entry is logged at once, with a "ts" that starts with today's MM-dd, and
        // it becomes the row's last text before the page is filled.
        answer("\"ok\"");
        JSONArray log = new JSONArray(a.prefs.getString("m:小明", "[]"));
        assertEquals(1, log.length());
        assertEquals("续火花", log.getJSONObject(0).getString("t"));
        assertTrue(log.getJSONObject(0).getString("ts").startsWith(today()));
        assertEquals("续火花", a.sessions.get("k1").getJSONArray("l").getString(1));
        idle(700);
        // 700 ms after "ok" the fill script carries the text. "filled" leads to sendclick.js 600
        // ms later, and 2400 ms after "clicked" the done toast appears.
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("\"续火花\""));
        answer("\"filled\"");           // fill.js
        idle(600);
        answer("\"clicked\"");          // sendclick.js
        idle(2400);
        assertEquals("测试发送完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testSendExplainsWithoutTargetsAndSkipsWhatIsNotFound() {
        new ActionListener(a, 5).onClick(null);
        // With no targets, the dialog only explains: it has no cancel button, just an acknowledge
        // button.
        assertEquals(null, text(dialog(), "取消"));
        click("知道了");

        a.prefs.edit().putStringSet("targets", set("小红")).apply();
        new ActionListener(a, 5).onClick(null);
        click("确认测试");
        // A target missing from the page answers "noitem". The run still finishes after 800 ms,
        // and nothing is logged for it.
        answer("\"noitem\"");
        idle(800);
        assertEquals("测试发送完成", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", a.prefs.getString("m:小红", "[]"));
    }

    // ---- job 3: the dashboard ----
    @Test
    public void dashboardCountsTodayAndSwipesAway() throws Exception {
        // Only 小明 has a log entry dated today, so the ring shows 1 of 2 done.
        a.prefs.edit().putStringSet("targets", set("小明", "小红"))
                .putString("m:小明", new JSONArray().put(new JSONObject().put("t", "x").put("ts", today() + " 08:00")).toString())
                .putString("content", "早安").apply();
        new ActionListener(a, 13).onClick(null);
        View page = a.dashboardPage;
        assertEquals(1, ring(page).done);
        assertEquals(2, ring(page).total);
        assertEquals("已完成", value(page, "小明"));
        assertEquals("未完成", value(page, "小红"));
        assertTrue(text(page, "早安") != null);   // the daily text

        idle(400);
        ViewGroup cell = (ViewGroup) text(page, "待进行").getParent();
        // If the text is centred, left + lineWidth + left equals the cell width, within 2 px. For
        // example, with a cell of 200 and a line of 60, left is 70.
        for (int i = 0; i < 2; i++) {   // number and label centred in their quarter of the card
            TextView v = (TextView) cell.getChildAt(i);
            float left = v.getLeft() + v.getPaddingLeft() + v.getLayout().getLineLeft(0);
            assertEquals(cell.getWidth(), 2 * left + v.getLayout().getLineWidth(0), 2);
        }
        a.prefs.edit().putString("m:小红", a.prefs.getString("m:小明", "")).apply();
        // After 小红 gets an entry dated today, resuming rebuilds the open dashboard with 2 done.
        ctl.pause().resume();           // a run sent meanwhile: the open dashboard is built again
        page = a.dashboardPage;
        assertEquals(2, ring(page).done);
        assertEquals("已完成", value(page, "小红"));
        swipe(page, 10);                // short drag: springs back
        assertEquals(page, a.dashboardPage);
        assertEquals(0f, page.getTranslationX(), 0.5f);
        // A drag of 10 px springs back, while a drag of half the screen width closes the page and
        // detaches it.
        swipe(page, a.getResources().getDisplayMetrics().widthPixels / 2);
        assertNull(a.dashboardPage);
        assertEquals(-1, a.rootLayout.indexOfChild(page));
    }

    // ---- job 4: the developer page and its 10-second test ----
    @Test
    public void developerPageShowsTimesAndArmsTheTenSecondTest() {
        long at = System.currentTimeMillis() + 3600000L;
        a.prefs.edit().putLong("nextAt", at).putString("lastRun", "x").apply();
        new ActionListener(a, 4).onClick(null);
        View page = a.developerPage;
        // nextAt is shown as MM-dd HH:mm:ss, here one hour ahead.
        assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(at)), a.nextRunText.getText().toString());
        assertEquals("从未", a.lastRunText.getText().toString());

        // The test button checks in order that auto is on, that targets exist and that the overlay
        // is allowed. Each failed check stops with a toast or, for the overlay, a dialog.
        View test = row(page, "后台定时测试");
        test.performClick();
        assertEquals("先打开自动续火花", ShadowToast.getTextOfLatestToast());
        a.prefs.edit().putBoolean("auto", true).apply();
        test.performClick();
        assertEquals("先选择续火花对象", ShadowToast.getTextOfLatestToast());
        a.prefs.edit().putStringSet("targets", set("小明")).apply();
        ShadowSettings.setCanDrawOverlays(false);
        test.performClick();
        click("去开启");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // Going to the overlay settings leaves lastRun in place. Only an armed test removes it and
        // sets nextAt to about now plus 10 s, within a 2 s margin.
        assertTrue(a.prefs.contains("lastRun"));
        ShadowSettings.setCanDrawOverlays(true);
        test.performClick();
        assertFalse(a.prefs.contains("lastRun"));
        assertEquals(System.currentTimeMillis() + 10000L, a.prefs.getLong("nextAt", 0), 2000);
        assertTrue(text(dialog(), "10 秒后测试") != null);

        // Code 8 closes the developer page; the view is detached after 400 ms.
        new ActionListener(a, 8).onClick(null);
        assertNull(a.developerPage);
        idle(400);
        assertEquals(-1, a.rootLayout.indexOfChild(page));
    }

    // ---- job 5: the switches ----
    @Test
    public void switchesSaveAndAutoNeedsMembership() {
        new ActionListener(a, 14).onClick(null);
        View page = a.settingsPage;
        toggle(page, "发送完成通知").performClick();
        // "notify" defaults to true in this check, so one click stores false.
        assertFalse(a.prefs.getBoolean("notify", true));

        ToggleSwitch boost = toggle(page, "极端保险模式");
        boost.performClick();
        // The boost switch asks first, and cancelling leaves both the switch and "boost" off.
        click("取消");
        assertFalse(boost.checked);
        assertFalse(a.prefs.getBoolean("boost", false));

        ToggleSwitch auto = toggle(page, "自动续火花");
        // With the flag under the key AlarmScheduler.decodeString(0) unset, the auto switch is
        // refused with a toast and springs back off.
        auto.performClick();            // no membership: refused, switch back off
        assertEquals("请先登录火花账号", ShadowToast.getTextOfLatestToast());
        assertFalse(auto.checked);
        assertFalse(a.prefs.getBoolean("auto", false));

        a.prefs.edit().putBoolean(AlarmScheduler.decodeString(0), true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        auto.performClick();
        // With that flag true, turning auto on stores it, schedules nextAt in the future and,
        // because the overlay is off, shows the go-open dialog.
        assertTrue(a.prefs.getBoolean("auto", false));
        assertTrue(a.prefs.getLong("nextAt", 0) > System.currentTimeMillis());
        click("去开启");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    }

    // ---- helpers ----
    private static void idle(long ms) {
        // Moves the main looper clock by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Answers the callback of the most recently evaluated script with a JSON-encoded value.
     */
    private void answer(String value) {
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * Formats with MM-dd in Locale.CHINA, which matches the start of stored "ts" values such as
     * 05-01 08:00.
     */
    private static String today() {
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
    }

    private static View dialog() {
        // Only the latest dialog is searched, so click always acts on the most recently shown
        // dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(String label) {
        text(dialog(), label).performClick();
    }

    /** The first view in the tree that matches. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order, depth-first search: the view itself is tested before its children. It returns
        // null when nothing matches.
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The first TextView whose text starts with prefix (titles carry their badge after it). */
    private static TextView text(View root, String prefix) {
        // EditText is excluded so typed field contents never match. A null result is what the
        // absence checks, like the missing cancel button, look for.
        return (TextView) find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** A row (infoRow, settingRow or a picker row) by the start of its title. */
    private static ViewGroup row(View root, String title) {
        View v = text(root, title);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    private static String value(View root, String title) {
        ViewGroup column = (ViewGroup) text(root, title).getParent();
        // The title sits in a column that is one child of the row, and the row's child 1 holds the
        // value. For example, the time row gives 08:00.
        return ((TextView) ((ViewGroup) column.getParent()).getChildAt(1)).getText().toString();
    }

    private static ProgressRingView ring(View page) {
        return (ProgressRingView) find(page, v -> v instanceof ProgressRingView);
    }

    /** The switch of the switchRow whose title starts with title. */
    private static ToggleSwitch toggle(View root, String title) {
        // A switch matches when its parent's child 0 contains a title starting with the given
        // text.
        return (ToggleSwitch) find(root, v -> v instanceof ToggleSwitch
                && text(((ViewGroup) v.getParent()).getChildAt(0), title) != null);
    }

    /** A rightward drag of dx pixels on the page, then the release and its animation. */
    private static void swipe(View page, int dx) {
        long t = SystemClock.uptimeMillis();
        // The drag presses at x=5, then moves to half of dx and to the full dx, with events 10 ms
        // apart. After the release, idle(600) lets the spring-back or close animation finish.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5 + dx / 2f, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5 + dx, 300, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5 + dx, 300, 0));
        idle(600);
    }
}
