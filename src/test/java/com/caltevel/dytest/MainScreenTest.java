/*
 * Robolectric tests of MainActivity's main screen: QR login, the conversation list read from the
 * chat page, pull to refresh, logout, and moving back to the background after an alarm-started
 * open. Login state comes from the WebView CookieManager. It is cleared before each test, so only
 * a test that sets a session cookie before building the activity skips the QR page. The page is
 * simulated as in the chat tests: the latest evaluated script is answered through its callback,
 * and idle moves the looper clock to the next scheduled step. withList chains the count answer and
 * two scan answers to reach a loaded list.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import app.ui.ActionListener;
import app.ui.ActionTask;
import app.ui.ChatActionListener;
import app.ui.SpinnerView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Cookies are set for this address, and the login and list pages load under it.
     */
    private static final String SITE = "https://www.douyin.com";

    @Before
    public void noCookies() {
        // CookieManager.getInstance() returns one shared manager, so a cookie left by an earlier
        // test would log the next activity straight in. The null callback means no completion
        // report is wanted.
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private static void answer(MainActivity a, String value) {
        ShadowWebView web = shadowOf(a.webView);
        ((ValueCallback<String>) web.getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
    }

    /**
     * Builds one scan answer with rows from through to-1. Each row has "l" set to [好友i, 在吗 i] and
     * an avatar "a", plus the atBottom flag. The result is quoted once more because the page
     * returns a string, which evaluateJavascript hands back as a JSON string literal. For example,
     * scan(0, 2, true) carries 好友0 and 好友1.
     */
    private static String scan(int from, int to, boolean atBottom) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = from; i < to; i++) {
            items.put(new JSONObject().put("l", new JSONArray().put("好友" + i).put("在吗 " + i)).put("a", "https://img/" + i));
        }
        return JSONObject.quote(new JSONObject().put("items", items).put("atBottom", atBottom).toString());
    }

    /** Logged in (session cookie), the list read through the count script and two scans. */
    private static MainActivity withList(int rows) throws Exception {
        CookieManager.getInstance().setCookie(SITE, "sessionid=abc");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 5500 ms brings the count script. 1800 ms after its answer comes the first scan, which is
        // not at the bottom, and 800 ms later a second scan that is at the bottom ends the read.
        idle(5500);
        answer(a, "3");
        idle(1800);
        // Both scans carry the same rows. Since theListShowsTwentyRowsThenMore... expects 25
        // sessions after two scans of 25 rows, repeated rows are stored once.
        answer(a, scan(0, rows, false));
        idle(800);
        answer(a, scan(0, rows, true));
        return a;
    }

    @Test
    public void qrLoginShowsTheQrAndTheCookieOpensTheList() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(a.webView);
        assertEquals(View.VISIBLE, a.loginLayout.getVisibility());
        assertTrue(web.getLastLoadedUrl().startsWith(SITE));
        idle(2500);
        // With no session cookie, the QR script runs 2500 ms after the login page loads.
        assertEquals(a.qrScript, web.getLastEvaluatedJavascript());
        assertTrue(a.qrScript.contains("qrcode"));
        // No QR yet: the login page is reloaded and the script runs again.
        answer(a, "\"\"");
        // An empty answer reloads the login page. The wait covers the 1500 ms reload delay plus
        // the 2500 ms before the script runs again, and qrAttempts then counts 2.
        idle(1500 + 2500);
        assertEquals(2, a.qrAttempts);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8x8 PNG sent as a base64 data URI is decoded into qrResult and shown in qrImageView.
        answer(a, JSONObject.quote("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        assertNotNull(a.qrResult);
        assertNotNull(a.qrImageView.getDrawable());
        // The site's link into its app is kept, and the button opens it there.
        assertTrue(a.webView.getWebViewClient().shouldOverrideUrlLoading(a.webView, "snssdk1128://login?t=1"));
        a.loginLayout.getChildAt(4).performClick();
        assertEquals("snssdk1128://login?t=1", shadowOf(a).getNextStartedActivity().getDataString());

        CookieManager.getInstance().setCookie(SITE, "sessionid_ss=abc");
        // Within 2000 ms the cookie check sees sessionid_ss. The screen switches to the main
        // layout with loading shown and loads SITE/chat, and 5500 ms later the list script, which
        // mentions conversation-item, is evaluated.
        idle(2000);
        assertTrue(a.loggedIn);
        assertEquals(View.GONE, a.loginLayout.getVisibility());
        assertEquals(View.VISIBLE, a.mainLayout.getVisibility());
        assertEquals(View.VISIBLE, a.loadingLayout.getVisibility());
        assertEquals(SITE + "/chat", web.getLastLoadedUrl());
        idle(5500);
        assertTrue(web.getLastEvaluatedJavascript().contains("conversation-item"));
    }

    @Test
    public void theLoadingSpinnerStopsWithItsScreen() {
        // Frames run only as the clock moves, so the animator (one repeat under Robolectric) is not
        // played to its end at once.
        ShadowChoreographer.setPaused(true);
        CookieManager.getInstance().setCookie(SITE, "sessionid=abc");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        SpinnerView spinner = (SpinnerView) screen.get().loadingLayout.getChildAt(0);
        assertTrue(spinner.animator.isRunning());
        // Taking the activity through pause, stop and destroy must stop the spinner's animator.
        screen.pause().stop().destroy();
        assertFalse(spinner.animator.isRunning());
    }

    @Test
    public void theListShowsTwentyRowsThenMoreAndEachRowOpensItsChat() throws Exception {
        MainActivity a = withList(25);
        assertEquals(25, a.sessions.size());
        assertEquals(View.GONE, a.loadingLayout.getVisibility());
        // Of 25 rows, 20 are shown, plus a more row at index 20, giving 21 children. Clicking the
        // more row leaves exactly the 25 conversation rows.
        assertEquals(21, a.listContainer.getChildCount());
        a.listContainer.getChildAt(20).performClick();
        assertEquals(25, a.listContainer.getChildCount());
        View row = a.listContainer.getChildAt(3);
        // Each row opens its chat through ChatActionListener of kind 2. extra is the name, and
        // data is the key into contacts, where the row's avatar address is stored.
        ChatActionListener open = (ChatActionListener) shadowOf(row).getOnClickListener();
        assertEquals(2, open.kind);
        assertEquals("好友3", open.extra);
        assertEquals("https://img/3", a.contacts.get((String) open.data).optString("a"));
    }

    @Test
    public void aPullReReadsTheListAndSwapsItIn() throws Exception {
        MainActivity a = withList(4);
        long t = SystemClock.uptimeMillis();
        // The drag goes down at y=10 and then moves to 200 and 400, pulling the ring past full
        // progress. Releasing starts the refresh with scanScript, its __RESET__ placeholder set to
        // true.
        a.pullRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y : new int[]{200, 400}) {
            a.pullRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(a.pullRing.progress > 1f);
        a.pullRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(a.refreshing);
        assertEquals(a.scanScript.replace("__RESET__", "true"), shadowOf(a.webView).getLastEvaluatedJavascript());
        answer(a, scan(10, 12, true));
        idle(800);
        answer(a, scan(10, 12, true));
        // The re-read list of rows 10 and 11 replaces the old four rows instead of merging with
        // them. 1200 ms later the pull view stops refreshing and the ring returns to 0.
        assertEquals(2, a.sessions.size());
        assertEquals(2, a.listContainer.getChildCount());
        idle(1200);
        assertFalse(a.pullRefreshView.refreshing);
        assertEquals(0f, a.pullRing.progress, 0f);
    }

    @Test
    public void aScanAnswerThatIsNotJsonIsScannedAgain() throws Exception {
        CookieManager.getInstance().setCookie(SITE, "sessionid=abc");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5500);
        answer(a, "3");
        idle(1800);
        // An answer that is not JSON counts as one scan. The scan is then retried after 1500 ms,
        // and the list still loads, with the status text showing the count of 2.
        answer(a, "\"<html>oops\"");
        assertEquals(1, a.scanCount);
        idle(1500);
        answer(a, scan(0, 2, true));
        idle(800);
        answer(a, scan(0, 2, true));
        assertEquals(2, a.listContainer.getChildCount());
        assertTrue(a.statusView.getText().toString().contains("2"));
    }

    @Test
    public void aQrAddressThatCannotBeDownloadedReloadsTheLogin() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2500);
        // The image address points at port 1 on the local host, so the download fails. The
        // download result arrives off the main thread, so the loop sleeps in real time and also
        // idles the looper. It stops once qrAttempts reaches 2, or after 250 rounds (about 5 s of
        // sleep).
        answer(a, JSONObject.quote("http://127.0.0.1:1/login/qrcode/image-0123456789.png"));
        for (int i = 0; i < 250 && a.qrAttempts < 2; i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(2, a.qrAttempts);
        assertNull(a.qrResult);
    }

    @Test
    public void logoutClearsTheSiteLoginAndShowsTheQrAgain() throws Exception {
        MainActivity a = withList(3);
        a.prefs.edit().putBoolean("auto", true).putBoolean("boost", true).apply();
        // Code 14 opens the settings page; ActionTask 2 then performs the logout.
        new ActionListener(a, 14).onClick(null); // the logout is on the settings page
        new ActionTask(a, 2).run();
        assertNull(a.settingsPage);
        // Logging out drops the site cookie, turns "auto" off, empties the list and sessions, and
        // shows the login layout again. There, the QR script runs after 2500 ms.
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertFalse(a.prefs.getBoolean("auto", true));
        assertFalse(a.loggedIn);
        assertEquals(0, a.listContainer.getChildCount());
        assertTrue(a.sessions.isEmpty());
        assertEquals(View.VISIBLE, a.loginLayout.getVisibility());
        idle(2500);
        assertEquals(a.qrScript, shadowOf(a.webView).getLastEvaluatedJavascript());
        CookieManager.getInstance().setCookie(SITE, "sessionid=abc"); // a new QR login
        // The cookie check logs in again within 2000 ms. Settings can then reopen, becoming the
        // top child of rootLayout.
        idle(2000);
        new ActionListener(a, 14).onClick(null);
        assertSame(a.settingsPage, a.rootLayout.getChildAt(a.rootLayout.getChildCount() - 1));
    }

    @Test
    public void openedByARunItGoesBackOnlyWhenNothingRuns() {
        Intent intent = new Intent().putExtra("fromAlarm", true);
        // With "fromAlarm" set and "running" true, the task is not moved back after 1500 ms.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        a.prefs.edit().putBoolean("running", true).apply();
        idle(1500);
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.prefs.edit().putBoolean("running", false).apply();
        // Once nothing is running, a new intent with the same extra moves the task back and clears
        // minimizeWhenIdle.
        a.onNewIntent(intent);
        idle(1500);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.minimizeWhenIdle);
    }
}
