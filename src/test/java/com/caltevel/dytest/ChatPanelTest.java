/*
 * Robolectric tests of MainActivity's chat panel. setUp builds the activity and seeds two
 * conversations into both sessions and contacts. Each test opens one of them through
 * ChatActionListener and then drives the WebView by hand: it reads the last evaluated script and
 * answers that script's callback. idle advances the main looper clock so the activity's delayed
 * steps fire. Answers must follow the order in which scripts are evaluated, because answer always
 * targets the most recent callback. Helpers flatten the panel into text, treat the input row as
 * the panel's last child, and pick a photo through a chooser result.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.ChatActionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest {
    /**
     * Keys have the form name|text|number. setUp and open take the name as everything before the
     * first '|', so A yields 阿明 and B yields 小红.
     */
    private static final String A = "阿明|早|1";
    private static final String B = "小红|在吗|2";
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // setup() runs create, start and resume, so views, webView and prefs exist before the
        // fields below are changed.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.loggedIn = true;
        // Two conversations as the list reading stores them.
        for (String key : new String[]{A, B}) {
            String name = key.substring(0, key.indexOf('|'));
            // Each row holds "n" (the name), "l" (a two-item array of name and last text) and "a"
            // (an empty avatar address). The same object goes into both maps, so a change made
            // through one map shows through the other.
            JSONObject row = new JSONObject().put("n", name).put("l", new JSONArray().put(name).put("hi")).put("a", "");
            a.sessions.put(key, row);
            a.contacts.put(key, row);
        }
    }

    /**
     * With fetch false the client is null and the token is empty.
     * lateHistoryOfAnotherConversationIsDropped relies on this: a panel opened that way keeps
     * showing the loading notice.
     */
    private void open(String key, boolean fetch) {
        // The chat-site login gives the page (client) and its session (token) that a fetch needs.
        a.client = fetch ? a.webView : null;
        a.token = fetch ? "sid" : "";
        // Kind 2 with the key as data and the name as extra is the same listener MainScreenTest
        // finds on list rows. It is clicked with a null view, and idle(0) then runs whatever it
        // posted for immediate execution.
        new ChatActionListener(a, key, key.substring(0, key.indexOf('|')), 2).onClick(null);
        idle(0);
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task that falls due within that
     * time; idle(0) runs only tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns null until some script has been evaluated;
     * sendTextShowsStoresAndOpensTheConversation relies on this after a blank send.
     */
    private String script() {
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    /**
     * Feeds value to the callback of the latest evaluateJavascript call. The value is in
     * JSON-encoded form, which is why strings arrive quoted, like "\"opened\"", and nothing
     * arrives as the literal null.
     */
    @SuppressWarnings("unchecked")
    private void answer(String value) {
        ((ValueCallback<String>) shadowOf(a.webView).getLastEvaluatedJavascriptCallback()).onReceiveValue(value);
    }

    /**
     * Walks the tree depth-first in child order and emits each TextView's text followed by a
     * newline. Other leaf views add nothing. For example, a bubble 在吗 with time 10:01 followed by
     * a bubble 在 gives "在吗\n10:01\n在\n".
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private ViewGroup inputRow() {
        // The helpers use the input row's children 0, 1 and 2 as the photo button, the text field
        // and the send button.
        return (ViewGroup) a.chatPanel.getChildAt(a.chatPanel.getChildCount() - 1);
    }

    private void send(String typed) {
        ((EditText) inputRow().getChildAt(1)).setText(typed);
        inputRow().getChildAt(2).performClick();
    }

    /**
     * Writes a real 60x40 JPEG to a temp file and clicks the photo button. It checks that the
     * chooser wraps an ACTION_GET_CONTENT intent and answers it with the file's URI. It then
     * expects the extra bar to be shown inside the chat panel, and returns the file that
     * pendingPhotoPath names.
     */
    private File pickPhoto() throws Exception {
        File file = File.createTempFile("pick", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Closing the stream before delivering the result means the whole image is on disk when
        // the activity reads it.
        out.close();
        inputRow().getChildAt(0).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(View.VISIBLE, a.inputExtraBar.getVisibility());
        assertSame(a.chatPanel, a.inputExtraBar.getParent());
        return new File(a.pendingPhotoPath);
    }

    /**
     * A message cached under "m:"+name shows as soon as the panel opens. The open script names the
     * conversation. After "opened" and 2200 ms the session script reads the page history, and
     * those items replace the cached list.
     */
    @Test
    public void openConversationShowsCacheThenPageHistory() {
        a.prefs.edit().putString("m:阿明", "[{\"t\":\"早安\",\"ts\":\"05-01 08:00\"}]").commit();
        open(A, true);
        assertTrue(text(a.messageList).contains("早安"));
        assertTrue(script().contains("\"阿明\""));
        answer("\"opened\"");
        idle(2200);
        assertEquals(a.sessionScript, script());
        answer("{\"items\":[{\"t\":\"在吗\",\"me\":false,\"ts\":\"10:01\"},{\"t\":\"在\",\"me\":true}]}");
        // The first item has a "ts", so it adds a time line; the second has none and adds one line
        // only. The cached 早安 is gone, so the page history replaced the list rather than being
        // appended to it.
        assertEquals("在吗\n10:01\n在\n", text(a.messageList));
    }

    @Test
    public void notFoundNoticeAndBackClosesPanel() {
        open(B, true);
        // Before any answer arrives, the list holds only the loading notice.
        assertEquals("正在从抖音加载聊天记录…\n", text(a.messageList));
        answer("\"noitem\"");
        assertEquals("没有本地缓存，也没找到这个会话，先点刷新再试\n", text(a.messageList));
        View panel = a.chatPanel;
        ((ViewGroup) a.chatPanel.getChildAt(0)).getChildAt(0).performClick();
        assertNull(a.chatPanel);
        assertEquals(-1, a.rootLayout.indexOfChild(panel));
        assertNull(a.currentChatName);
    }

    @Test
    public void lateHistoryOfAnotherConversationIsDropped() {
        open(A, true);
        answer("\"opened\"");
        idle(2200);
        // Keeps A's history callback so it can be answered after B has taken over the panel.
        ValueCallback<String> historyOfA = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        open(B, false);
        historyOfA.onReceiveValue("{\"items\":[{\"t\":\"旧消息\",\"me\":false}]}");
        // A's late history must not reach B's panel, which still shows only the loading notice.
        assertEquals("正在从抖音加载聊天记录…\n", text(a.messageList));
    }

    @Test
    public void sendTextShowsStoresAndOpensTheConversation() throws Exception {
        open(A, false);
        // A send made only of spaces evaluates no script at all.
        send("   ");
        assertNull(script());
        send("晚上好");
        assertEquals("", ((EditText) inputRow().getChildAt(1)).getText().toString());
        assertTrue(text(a.messageList).contains("晚上好"));
        // The sent text becomes entry 0 of the stored log and the last text of the list row. Only
        // after that is the conversation opened in the page.
        assertEquals("晚上好", new JSONArray(a.prefs.getString("m:阿明", "[]")).getJSONObject(0).getString("t"));
        assertTrue(text(a.listContainer).contains("阿明\n晚上好\n"));
        assertTrue(script().contains("\"阿明\""));
        answer("\"opened\"");
        assertTrue(a.loginPending);
        // The conversation opens, the input is there, and the typed text (not the daily one) is filled.
        idle(900);
        // "ok" is the answer for the input being present; 1100 ms later the fill script carries
        // the typed text, as the comment above says.
        answer("\"ok\"");
        idle(1100);
        assertTrue(script().contains("\"晚上好\""));
    }

    @Test
    public void sendTextToAMissingConversation() {
        open(A, false);
        send("你好");
        answer("\"noitem\"");
        // A "noitem" answer after a send gives the not-found toast.
        assertEquals("没找到这个会话，先点「刷新」", ShadowToast.getTextOfLatestToast());
        // Gone from the list after a refresh: nothing is asked of the page.
        open(B, false);
        // B is removed from sessions after its panel is open. The next send then evaluates nothing
        // new, which the unchanged script() shows, and only the toast appears.
        a.sessions.remove(B);
        String before = script();
        send("你好");
        assertEquals(before, script());
        assertEquals("没找到这个会话，先点「刷新」", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendPhotoRunsThePhotoSteps() throws Exception {
        open(A, false);
        pickPhoto();
        // Sending with empty text while a photo is pending takes the photo path: a toast appears
        // and the extra bar is hidden.
        send("");
        assertEquals("正在发送照片…", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.inputExtraBar.getVisibility());
        assertTrue(script().contains("\"阿明\""));
        answer("\"opened\"");
        idle(1600);
        // 1600 ms after "opened", the first photo step clears window.__dyimg. The next step
        // assigns it a quoted string, and after that photoPickScript runs.
        assertEquals("window.__dyimg='';", script());
        answer("null");
        assertTrue(script().startsWith("window.__dyimg=\""));
        answer("null");
        assertEquals(a.photoPickScript, script());
        answer("\"picked\"");
        idle(1600);
        // 1600 ms after "picked", sessionLoadScript reports the page state. With modal and img
        // both true, photoconfirm.js is evaluated.
        assertEquals(a.sessionLoadScript, script());
        answer("{\"modal\":true,\"img\":true}");
        assertEquals(a.readAsset("photoconfirm.js"), script());
        // A click answer with no marker is clicked again.
        ValueCallback<String> click = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        // A null click answer makes the click run again after 900 ms through a new callback, which
        // assertNotSame checks.
        answer(null);
        idle(900);
        assertNotSame(click, shadowOf(a.webView).getLastEvaluatedJavascriptCallback());
        answer("\"modalSent\"");
        idle(1200);
        // "modalSent" is followed 1200 ms later by a check. Its "nomodal" answer completes the
        // send: a toast appears, pendingPhotoPath and photoSent are reset, and 照片 is logged as the
        // latest entry.
        answer("\"nomodal\"");
        assertEquals("照片已发送", ShadowToast.getTextOfLatestToast());
        assertNull(a.pendingPhotoPath);
        assertFalse(a.photoSent);
        assertEquals("[照片]", new JSONArray(a.prefs.getString("m:阿明", "[]")).getJSONObject(0).getString("t"));
    }

    @Test
    public void photoErrors() throws Exception {
        open(A, false);
        File photo = pickPhoto();
        // The file must really be deleted, so that the only failure is the missing photo, reported
        // 1600 ms after "opened".
        assertTrue(photo.delete());
        send("");
        answer("\"opened\"");
        idle(1600);
        assertEquals("照片不存在，请重新选择", ShadowToast.getTextOfLatestToast());
        // A photo that never shows in the page: picked again, checked up to step 4, then given up.
        pickPhoto();
        send("");
        answer("\"opened\"");
        idle(1600);
        answer("null");
        answer("null");
        // The pick answers "noinput". From then on each modal-false, img-false state leads to
        // another sessionLoadScript check 1800 ms later.
        answer("\"noinput\"");
        idle(1600);
        for (int step = 0; step < 4; step++) {
            answer("{\"modal\":false,\"img\":false}");
            idle(1800);
            assertEquals(a.sessionLoadScript, script());
        }
        // The fifth negative state gives up. The toast carries the pick answer, and window.__dyimg
        // is cleared again.
        answer("{\"modal\":false,\"img\":false}");
        assertEquals("照片没发出去（noinput）", ShadowToast.getTextOfLatestToast());
        assertEquals("window.__dyimg='';", script());
    }
}
