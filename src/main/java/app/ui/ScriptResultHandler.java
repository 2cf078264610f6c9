/*
 * Receives string results from WebView evaluateJavascript calls and, by switchOn, chooses the next
 * step of the chains that DelayedAction runs. Most cases test for a "noitem" marker, then either
 * continue after a delay or give up with a toast or fallback. state is the object that launched
 * the script, and its type is fixed by the case number. Several cases walk back through earlier
 * DelayedAction or handler links to reach the original task.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class ScriptResultHandler implements ValueCallback {
    public final int switchOn;
    public final Object state;

    public ScriptResultHandler(Object state, int switchOn) {
        this.switchOn = switchOn;
        this.state = state;
    }

    public final void handleResult(String result) {
        switch (this.switchOn) {
            case 0: {
                // State is the case-0 step, whose context is the case-1 step, whose context is the
                // panel callback.
                PanelLoadCallback panel = (PanelLoadCallback) ((DelayedAction) ((DelayedAction) this.state).context).context;
                String initText = panel.service.prefs.getString("en", "");
                // With loaded, content "续火花" and en "x" give "续火花 [表情]x"; without it the text is
                // "[表情]x".
                String initWish = panel.loaded
                        ? panel.service.prefs.getString("content", "续火花") + " [表情]"
                        : "[表情]";
                initWish = initWish + initText;
                panel.service.mainHandler.postDelayed(new TaskRunnable(this, initWish, 0), 700L);
                break;
            }
            case 1: {
                ((AutoRunStepTask) this.state).service.mainHandler.postDelayed(new DelayedAction(this, 2), 2200L);
                break;
            }
            case 2: {
                String token = null;

                try {
                    // evaluateJavascript returns the value JSON-encoded, so a JS string arrives in
                    // quotes; JSONTokener removes them, and a parse failure leaves token null.
                    Object value = (new JSONTokener(result)).nextValue();
                    token = value == null ? null : String.valueOf(value);
                }
                catch (Exception ignored) {
                }

                // Anything under 32 characters, including a JS null, counts as no image and falls
                // through to rerunning reloadRunnable after 1500 ms.
                if (token != null && token.length() >= 32) {
                    MainActivity activity = ((ActionTask) this.state).activity;
                    // Either an inline data URI or a remote image address
                    if (token.startsWith("data:image")) {
                        // Only the text after the first comma is Base64-decoded; a data URI with
                        // no comma is ignored.
                        int comma = token.indexOf(",");
                        if (comma >= 0) {
                            try {
                                byte[] imgBytes = Base64.decode(token.substring(comma + 1), 0);
                                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                // decodeByteArray returns null for bytes it cannot read, and then
                                // no avatar is set.
                                if (bmp != null) {
                                    activity.setAvatar(bmp);
                                }
                            }
                            catch (Exception decodeError) {
                                decodeError.getMessage();
                            }
                        }
                    }
                    else if (token.startsWith("http")) {
                        (new Thread(new ActivityHolder(activity, token, 0))).start();
                    }
                    // A long enough value ends the case even when neither prefix matches, so no
                    // reload is scheduled.
                    break;
                }

                MainActivity activity = ((ActionTask) this.state).activity;
                activity.mainHandler.postDelayed(activity.reloadRunnable, 1500L);
                break;
            }
            case 3: {
                MainActivity activity = ((NamedScriptTask) this.state).activity;
                // A non-null result without "noitem" counts as found: loginPending is set and
                // DelayedAction case 5 follows after 2200 ms. Otherwise the task's follow-up
                // runnable runs after 800 ms.
                if (result != null && !result.contains("noitem")) {
                    activity.loginPending = true;
                    activity.mainHandler.postDelayed(new DelayedAction(this, 5), 2200L);
                }
                else {
                    activity.mainHandler.postDelayed(((NamedScriptTask) this.state).task, 800L);
                }
                break;
            }
            case 4: {
                // State is the case-7 step; its context is the case-8 step, whose handler holds
                // the ScriptDelayTask.
                ScriptDelayTask task = (ScriptDelayTask) ((ScriptResultHandler)
                        ((DelayedAction) ((DelayedAction) this.state).context).context).state;
                MainActivity activity = task.activity;
                // A "noitem" result records only the subtitle. Otherwise, for example, subtitle
                // "hi" and body "!" record "hi [表情]!".
                String commentText = (result != null && result.contains("noitem"))
                        ? task.subtitle
                        : task.subtitle + " [表情]" + task.body;
                // The message is shown and saved before DelayedAction case 6 posts the comment 700
                // ms later.
                activity.updateLastMessage(task.footer, commentText);
                task.activity.saveMessage(task.hint, task.footer, commentText);
                task.activity.mainHandler.postDelayed(new DelayedAction(this,
                        6), 700L);
                break;
            }
            case 5: {
                ((ScriptDelayTask) this.state).activity.mainHandler.postDelayed(new DelayedAction(this, 8), 900L);
                break;
            }
            case 6: {
                if (result != null && !result.contains("noitem")) {
                    MainActivity activity = ((ActivityHolder) this.state).activity;
                    activity.loginPending = true;
                    activity.mainHandler.postDelayed(new DelayedAction(this, 11), 2200L);
                    break;
                }

                ActivityHolder holder = (ActivityHolder) this.state;
                MainActivity activity = holder.activity;
                // The list is replaced with a notice only if the current chat is still the one
                // this lookup was for.
                if (holder.key.equals(activity.currentChatName)) {
                    ViewGroup container = activity.messageList;
                    if (container != null) {
                        container.removeAllViews();
                        TextView msgView = new TextView(activity);
                        msgView.setText("没有本地缓存，也没找到这个会话，先点刷新再试");
                        msgView.setTextSize(11.0F);
                        msgView.setTextColor(-5197643);
                        msgView.setGravity(17);
                        msgView.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
                        activity.messageList.addView(msgView);
                    }
                }
                break;
            }
            case 7: {
                JsRunnable task = (JsRunnable) this.state;
                // Quotes are stripped from the JSON-encoded string before the "noed" check.
                task.activity.lastResult = result != null ? result.replace("\"", "") : "";
                MainActivity activity = task.activity;
                // "noed" ends the attempt with a toast and runs the completion runnable after 600
                // ms, if there is one; anything else continues to DelayedAction case 12 after 1600
                // ms.
                if (activity.lastResult.contains("noed")) {
                    activity.toast("先打开一个会话再发照片");
                    Runnable onDone = task.runnable;
                    if (onDone != null) {
                        activity.mainHandler.postDelayed(onDone, 600L);
                    }
                }
                else {
                    activity.mainHandler.postDelayed(new DelayedAction(this, 12), 1600L);
                }
                break;
            }
            case 8: {
                if (result != null && result.contains("noitem")) {
                    MainActivity activity = ((EmojiPanelProbe) ((ScriptResultHandler) this.state).state).activity;
                    String message = "表情面板里没找到：" + ((EmojiPanelProbe) ((ScriptResultHandler) this.state).state).text;
                    activity.toast(message);
                    activity = ((EmojiPanelProbe) ((ScriptResultHandler) this.state).state).activity;
                    // On "noitem" the emoji panel is closed and onDone runs at once, not through
                    // the handler.
                    activity.webView.evaluateJavascript(activity.emojiCloseScript, (ValueCallback) null);
                    Runnable onDone = ((EmojiPanelProbe) ((ScriptResultHandler) this.state).state).onDone;
                    if (onDone != null) {
                        onDone.run();
                    }
                }
                else {
                    MainActivity activity = ((EmojiPanelProbe) ((ScriptResultHandler) this.state).state).activity;
                    // On success, DelayedAction case 15 posts the comment after 900 ms.
                    activity.mainHandler.postDelayed(new DelayedAction(this, 15), 900L);
                }
                break;
            }
            case 9: {
                // On a mode-0 probe, any result other than "true" opens the emoji panel and
                // retries through DelayedAction case 14 after 1100 ms. Otherwise the send script
                // runs with the probe's label.
                if (!"true".equals(result) && ((EmojiPanelProbe) this.state).mode == 0) {
                    MainActivity activity = ((EmojiPanelProbe) this.state).activity;
                    activity.webView.evaluateJavascript(activity.emojiOpenScript, (ValueCallback) null);
                    activity.mainHandler.postDelayed(new DelayedAction(this, 14), 1100L);
                }
                else {
                    MainActivity activity = ((EmojiPanelProbe) this.state).activity;
                    String script = activity.emojiSendScript.replace("__SRC__", JSONObject.quote(((EmojiPanelProbe) this.state).label));
                    activity.webView.evaluateJavascript(script, new ScriptResultHandler(this, 8));
                }
                break;
            }
            case 10: {
                // A found session sets loginPending and runs the stored runnable after 1600 ms;
                // otherwise only a toast is shown.
                if (result != null && !result.contains("noitem")) {
                    MainActivity activity = ((JsRunnable) this.state).activity;
                    activity.loginPending = true;
                    activity.mainHandler.postDelayed(((JsRunnable) this.state).runnable, 1600L);
                }
                else {
                    MainActivity activity = ((JsRunnable) this.state).activity;
                    activity.toast("没找到会话");
                }
                break;
            }
            // Every switchOn value above 10 lands here, with a MultiActionTask state whose first
            // value is the activity.
            default: {
                if (result != null && !result.contains("noitem")) {
                    MainActivity activity = (MainActivity) ((MultiActionTask) this.state).first;
                    activity.loginPending = true;
                    activity.mainHandler.postDelayed(new DelayedAction(this, 16), 900L);
                }
                else {
                    MainActivity activity = (MainActivity) ((MultiActionTask) this.state).first;
                    activity.toast("没找到这个会话，先点「刷新」");
                }
            }
        }
    }

    @Override
    public final void onReceiveValue(Object value) {
        // Every branch casts to String and forwards to handleResult, so a non-String value would
        // throw ClassCastException.
        switch (this.switchOn) {
            case 0:
                this.handleResult((String) value);
                break;
            case 1:
                this.handleResult((String) value);
                break;
            case 2:
                this.handleResult((String) value);
                break;
            case 3:
                this.handleResult((String) value);
                break;
            case 4:
                this.handleResult((String) value);
                break;
            case 5:
                this.handleResult((String) value);
                break;
            case 6:
                this.handleResult((String) value);
                break;
            case 7:
                this.handleResult((String) value);
                break;
            case 8:
                this.handleResult((String) value);
                break;
            case 9:
                this.handleResult((String) value);
                break;
            case 10:
                this.handleResult((String) value);
                break;
            default:
                this.handleResult((String) value);
        }
    }
}
