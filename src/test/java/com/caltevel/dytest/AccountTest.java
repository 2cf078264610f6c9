/*
 * Drives MainActivity under Robolectric against a local AccountServer. Before the activity is
 * built, MainActivity.BASE_URL is pointed at that server, so the activity's account calls land
 * there. Tests tap views or ActionListener entries, then wait with await. Between checks, await
 * sleeps in real time and then runs the main looper, so work finishing off the main thread has
 * time to post its result and have it run. Tests also change the server object directly (markPaid,
 * settings, revokeTokens, tokens) to act as the remote side. poll triggers one pass of the status
 * poller on demand.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.ActionListener;
import app.ui.AlarmScheduler;
import spark.AccountServer;

/** The account (火花账号), its membership and sync, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    private AccountServer server;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        // The port given is 0 and the real address is read back through baseUrl(), so no test
        // hard-codes a port.
        server = new AccountServer().start(0);
        // BASE_URL is static and outlives a test, so every setup must reassign it before the
        // activity is built and reads it.
        MainActivity.BASE_URL = server.baseUrl();
        server.addAccount("alice", "pw");
        // setup() takes the activity through create, start and resume, so its views and prefs
        // exist when the test body begins.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginOpensThePendingMembershipAndOnlyAPaidAccountUnlocks() throws Exception {
        // The view argument is null; only the entry code matters here. Tapping it while logged out
        // leaves a pending action that the login below is expected to consume (pendingAction back
        // to 0).
        new ActionListener(a, 20).onClick(null); // the feature card, logged out
        login("alice", "pw");
        // After a successful login, the key produced by decodeString(5) holds a non-empty value.
        assertFalse(a.prefs.getString(AlarmScheduler.decodeString(5), "").isEmpty());
        assertEquals("alice", a.prefs.getString("sparkNick", ""));
        assertEquals(0, a.pendingAction);
        assertTrue(a.payDialog.isShowing());
        assertEquals("开通会员", a.membershipButton.getText().toString());

        a.membershipButton.performClick();
        // peek rather than get, so the wait condition does not consume the intent that the next
        // line takes.
        assertTrue(await(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent jump = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertTrue(jump.getDataString().endsWith("/pay?plan=1"));
        assertTrue(a.awaitingPayment);
        // A poll while the account is still unpaid changes nothing: no membership, and the pay
        // dialog stays up.
        poll();
        assertFalse(a.isMember());
        assertTrue(a.payDialog.isShowing());

        // Test code alone pays; an expiry before today still counts as unpaid, today as paid.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // Yesterday is now minus 86,400,000 ms (24 h), formatted with the same pattern as today.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis() - 86400000L));
        server.markPaid("alice", yesterday);
        poll();
        assertFalse(a.isMember());
        server.markPaid("alice", today);
        poll();
        assertTrue(a.isMember());
        assertEquals("已解锁 · 自动续火花会员", ShadowToast.getTextOfLatestToast());
        // Unlocking drops the pay dialog reference and resets pollCount to 0.
        assertNull(a.payDialog);
        assertEquals(0, a.pollCount);
    }

    @Test
    public void loginRefusesEmptyFieldsCountsFailuresAndLocksOnTheFourth() throws Exception {
        a.showSparkLogin();
        // Tapping with both fields empty gives the prompt below.
        a.loginButton.performClick();
        assertEquals("请输入账号和密码", a.loginErrorText.getText().toString());
        // Failures count down the remaining tries, 3, 2 then 1. The fourth failure below locks the
        // form.
        for (int left = 3; left >= 1; left--) {
            login("alice", "bad");
            assertEquals("账号或密码错误（还可尝试 " + left + " 次）", a.loginErrorText.getText().toString());
        }
        login("alice", "bad");
        assertEquals("连续输错 4 次，请 5 分钟后再试", a.loginErrorText.getText().toString());
        assertFalse(a.loginButton.isEnabled());
        // While locked, the button shows the remaining time as m:ss instead of 登录, and it is
        // disabled.
        assertEquals("5:00 后可再试", a.loginButton.getText().toString());
        // Moving loginLockUntil just into the past avoids waiting out the real lock.
        a.prefs.edit().putLong("loginLockUntil", System.currentTimeMillis() - 1).apply(); // 5 minutes on
        // One simulated second lets the button's countdown tick see the expired lock and restore
        // the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.loginButton.isEnabled());
        assertEquals("登录", a.loginButton.getText().toString());
        assertFalse(a.isSparkLoggedIn());
    }

    @Test
    public void restoreFillsOnlyEmptySettingsAndSyncsBack() throws Exception {
        // The cloud copy has both a content value and one target, so the test can tell what gets
        // merged.
        server.accounts.get("alice").settings = new JSONObject().put("content", "云端文案")
                .put("targets", new JSONArray().put(new JSONObject().put("name", "小明")));
        a.prefs.edit().putString("content", "本地文案").apply();
        a.showSparkLogin();
        login("alice", "pw");
        // The flag only marks that the restore finished. The return value is ignored because the
        // assertions that follow check the outcome.
        await(() -> a.prefs.getBoolean("cloudRestored", false));
        // The local content already existed, so the cloud value did not overwrite it. targets was
        // empty locally, so it was filled as a set of names.
        assertEquals("本地文案", a.prefs.getString("content", ""));
        assertEquals(Collections.singleton("小明"), a.prefs.getStringSet("targets", null));
        // The merged settings are then uploaded, so the server ends up with the local content and
        // still keeps the restored target.
        assertTrue(await(() -> "本地文案".equals(server.accounts.get("alice").settings.optString("content"))));
        assertEquals("小明", server.accounts.get("alice").settings.getJSONArray("targets").getJSONObject(0).getString("name"));
    }

    @Test
    public void nicknameAndAvatarSyncThenA401SignsOut() throws Exception {
        a.showSparkLogin();
        login("alice", "pw");
        new ActionListener(a, 18).onClick(null); // the profile card, logged in
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修改资料");
        View edit = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(edit, EditText.class, null)).setText("小火苗");
        click(edit, "保存");
        assertTrue(await(() -> "小火苗".equals(a.prefs.getString("sparkNick", ""))));
        assertEquals("小火苗", server.accounts.get("alice").nickname);

        new ActionListener(a, 17).onClick(null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换头像（从相册选）");
        // The pick intent is taken here and handed back below with receiveResult, as if the
        // gallery answered.
        Intent pick = shadowOf(a).getNextStartedActivity();
        Uri uri = Uri.parse("content://media/picked/1");
        // A 300x200 bitmap is compressed to PNG, and those bytes are served for the picked Uri
        // through the shadow content resolver.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Success means the server's avatar is non-empty and equals the value the activity stored
        // locally.
        assertTrue(await(() -> !server.accounts.get("alice").avatar.isEmpty()
                && server.accounts.get("alice").avatar.equals(a.prefs.getString("sparkAvatar", ""))));
        assertEquals("头像已同步", ShadowToast.getTextOfLatestToast());
        new ActionListener(a, 14).onClick(null); // the settings page shows the saved avatar
        assertTrue(await(() -> a.avatarView.getDrawable() != null));

        // Once the server drops its tokens, the next poll's request is refused, and the activity
        // signs out and clears the account state checked below.
        server.revokeTokens();
        poll();
        assertFalse(a.isSparkLoggedIn());
        assertFalse(a.prefs.contains(AlarmScheduler.decodeString(0)));
        assertEquals("", a.getNickname());
        assertEquals(0, a.pollCount);
        assertEquals("火花账号已退出：账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
    }

    /** Fills the open login dialog, taps 登录 and waits for the answer. */
    private void login(String account, String password) throws Exception {
        a.accountInput.setText(account);
        a.passwordInput.setText(password);
        a.loginButton.performClick();
        assertTrue(await(() -> !"登录中…".equals(a.loginButton.getText().toString())));
    }

    /** Runs the status poller's next 2 s tick and waits for its answer. */
    private void poll() throws Exception {
        String checkedAt = AlarmScheduler.decodeString(2);
        // -1 serves as a sentinel: the await below watches for the poller to overwrite it.
        a.prefs.edit().putLong(checkedAt, -1).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The logged-out condition matters when the poller signs out without writing the stamp;
        // without it, poll would wait the full timeout.
        await(() -> a.prefs.getLong(checkedAt, -1) != -1 || !a.isSparkLoggedIn());
    }

    /**
     * The loop runs at most 250 rounds of 20 ms, about 5 s of real time. It returns the final
     * state, so callers decide whether to assert.
     */
    private static boolean await(BooleanSupplier done) throws Exception {
        // The condition is checked before each sleep, so an already satisfied wait costs nothing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private static void click(View root, String text) {
        // If no TextView has exactly this text, find returns null and performClick throws, failing
        // the test.
        find(root, TextView.class, text).performClick();
    }

    /**
     * Searches depth-first in pre-order and returns the first match. A non-null text is compared
     * through a TextView cast, so type must then be TextView or a subclass.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
