/*
 * A single Runnable that runs one step of several timed WebView chains, chosen by switchOn. Each
 * case unpacks the object it was built around, which is often a callback or a ScriptResultHandler
 * wrapping an earlier step. It then runs a script or call and usually posts the next step on a
 * main-thread handler. The context type is fixed by the case number, so a wrong pairing fails with
 * ClassCastException when the step runs. Case 4 reposts itself every 30 seconds as a scheduling
 * check for KeepAliveService.
 */
package app.ui;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.caltevel.dytest.AutoRunService;
import com.caltevel.dytest.KeepAliveService;
import com.caltevel.dytest.MainActivity;

import java.util.List;

import org.json.JSONObject;

public final class DelayedAction implements Runnable {
    /**
     * Picks the case in run(); each value must be paired with the context type that case casts to.
     */
    public final int switchOn;
    /**
     * Holds the state the step reads; for chained steps it is the previous step's DelayedAction or
     * ScriptResultHandler.
     */
    public final Object context;

    public DelayedAction(Object context, int switchOn) {
        this.switchOn = switchOn;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.switchOn) {
            case 0: {
                // Case 1 builds this step with itself as context, so the panel callback is two
                // levels up.
                PanelLoadCallback panelCallback = (PanelLoadCallback) ((DelayedAction) this.context).context;
                AutoRunService serviceRef = panelCallback.service;
                String key = panelCallback.key;
                // JSONObject.quote turns the key into a valid JS string literal; the script's
                // reply goes to ScriptResultHandler case 0.
                serviceRef.webView.evaluateJavascript(serviceRef.readyScript.replace("__SRC__", JSONObject.quote(key)), new ScriptResultHandler(this, 0));
                break;
            }
            case 1: {
                PanelLoadCallback panelCallback = (PanelLoadCallback) this.context;
                AutoRunService serviceRef = panelCallback.service;
                WebView webView = serviceRef.webView;
                String[] tabNames = {"表情包", "内置", "收藏", "GIF"};
                int location = panelCallback.index;
                // An index outside 0..3 sends an empty tab name, while __IDX__ still carries the
                // raw index.
                String tabName = (location >= 0 && location < 4) ? tabNames[location] : "";
                webView.evaluateJavascript(serviceRef.stateScript
                        .replace("__KEY__", JSONObject.quote(tabName))
                        .replace("__IDX__", String.valueOf(location)), null);
                // Index 0 continues at once and other indices wait 900 ms. For example, index 2
                // selects "收藏" and waits 900 ms before case 0 runs.
                long delay = location > 0 ? 900L : 0L;
                serviceRef = panelCallback.service;
                serviceRef.mainHandler.postDelayed(new DelayedAction(this, 0), delay);
                break;
            }
            case 2: {
                // Reached from ScriptResultHandler case 1, whose state is the step task.
                AutoRunStepTask stepTask = (AutoRunStepTask) ((ScriptResultHandler) this.context).state;
                AutoRunService serviceRef = stepTask.service;
                List list = stepTask.list;
                int count = stepTask.count;
                String name = stepTask.name;
                // Once the service is marked finished, the chain stops here and nothing more is
                // posted.
                if (!serviceRef.finished) {
                    serviceRef.webView.evaluateJavascript(serviceRef.pageScript, new ModalCheckCallback(count, 0, serviceRef, name, list));
                }
                break;
            }
            case 3: {
                ClickResultCallback clickCall = (ClickResultCallback) this.context;
                AutoRunService serviceRef = (AutoRunService) clickCall.context;
                List list = (List) clickCall.payload;
                int count = clickCall.count;
                // Moves on to the next target by passing count + 1 to runTargets.
                serviceRef.runTargets(list, count + 1);
                break;
            }
            case 4: {
                try {
                    SharedPreferences prefs = ((KeepAliveService) this.context).getSharedPreferences("cfg", 0);
                    long nextTime = prefs.getLong("nextAt", 0L);
                    long now = System.currentTimeMillis();
                    if (nextTime > 0L) {
                        // Runs only when the stored time has passed by more than 120000 ms. For
                        // example, with nextAt 1000000, now 1120001 qualifies but 1120000 does
                        // not.
                        if (now > nextTime + 120000L) {
                            // Auto-run starts only when the "auto" flag is set, but the schedule
                            // is refreshed either way.
                            if (prefs.getBoolean("auto", false)) {
                                AutoRunService.startInBackground((KeepAliveService) this.context);
                            }
                            AlarmScheduler.refreshSchedule((KeepAliveService) this.context);
                        }
                    } else {
                        // A stored time of zero, or no stored time, means nothing is scheduled
                        // yet, so refreshSchedule is called to set one.
                        AlarmScheduler.refreshSchedule((KeepAliveService) this.context);
                    }
                } catch (Exception ignored) {
                }

                // Reposting this same instance repeats the check every 30 seconds for as long as
                // mainHandler is non-null; the exception catch above keeps a failure from stopping
                // the loop.
                if (((KeepAliveService) this.context).mainHandler != null) {
                    ((KeepAliveService) this.context).mainHandler.postDelayed(this, 30000L);
                }
                break;
            }
            case 5: {
                NamedScriptTask task = (NamedScriptTask) ((ScriptResultHandler) this.context).state;
                MainActivity activity = task.activity;
                String name = task.name;
                String text = task.text;
                String label = task.label;
                Runnable next = task.task;
                // Reads the stored "en", "es" and "et" values, defaulting to empty strings and 0,
                // into the task that runs after the session opens.
                String pref1 = activity.prefs.getString("en", "");
                String pref2 = activity.prefs.getString("es", "");
                int pref3 = activity.prefs.getInt("et", 0);
                ScriptDelayTask delayTask = new ScriptDelayTask(activity, pref3, pref2, label, pref1, name, text, next);
                activity.openSession(0, new DelayedActionTask(activity, delayTask, name, label, text, next), label);
                break;
            }
            case 6: {
                // Walks back along the chain: this handler's state is the case-7 step, whose
                // context is the case-8 step, whose handler state is the ScriptDelayTask.
                DelayedAction sendStep = (DelayedAction) ((ScriptResultHandler) this.context).state;
                DelayedAction tabStep = (DelayedAction) sendStep.context;
                ScriptDelayTask delayTask = (ScriptDelayTask) ((ScriptResultHandler) tabStep.context).state;
                MainActivity.postComment(delayTask.activity, delayTask.next);
                break;
            }
            case 7: {
                // This step's context is the case-8 step, whose handler holds the ScriptDelayTask;
                // the send script's reply goes to ScriptResultHandler case 4.
                Object delayTask = ((ScriptResultHandler) ((DelayedAction) this.context).context).state;
                ((ScriptDelayTask) delayTask).activity.webView.evaluateJavascript(((ScriptDelayTask) delayTask).activity.emojiSendScript.replace("__SRC__", JSONObject.quote(((ScriptDelayTask) delayTask).title)), new ScriptResultHandler(this, 4));
                break;
            }
            case 8: {
                ScriptResultHandler handler = (ScriptResultHandler) this.context;
                MainActivity activity = ((ScriptDelayTask) handler.state).activity;
                // The task's delay value selects the tab script and also sets the wait. A value of
                // 0 or less continues at once; anything higher waits 900 ms.
                activity.webView.evaluateJavascript(((ScriptDelayTask) handler.state).activity.buildTabScript(((ScriptDelayTask) handler.state).delay), null);
                long postDelay = ((ScriptDelayTask) handler.state).delay <= 0 ? 0L : 900L;
                ((ScriptDelayTask) handler.state).activity.mainHandler.postDelayed(new DelayedAction(this, 7), postDelay);
                break;
            }
            case 9: {
                DelayedActionTask task = (DelayedActionTask) this.context;
                MainActivity.postComment(task.activity, task.next);
                break;
            }
            case 10: {
                MainActivity.refreshPanel(((ActionTask) this.context).activity);
                break;
            }
            case 11: {
                MainActivity activity = ((ActivityHolder) ((ScriptResultHandler) this.context).state).activity;
                String curKey = ((ActivityHolder) ((ScriptResultHandler) this.context).state).key;
                SessionScriptCallback callback = new SessionScriptCallback(activity, curKey, 0);
                activity.webView.evaluateJavascript(activity.sessionScript, callback);
                break;
            }
            case 12: {
                JsRunnable stateHolder = (JsRunnable) ((ScriptResultHandler) this.context).state;
                String src = stateHolder.src;
                Runnable runnable = stateHolder.runnable;
                JsResultCallback callback = new JsResultCallback(0, stateHolder.activity, runnable, src);
                stateHolder.activity.webView.evaluateJavascript(stateHolder.activity.sessionLoadScript, callback);
                break;
            }
            case 13: {
                ClickResultCallback clickCall = (ClickResultCallback) this.context;
                MainActivity activity = (MainActivity) clickCall.context;
                String key = clickCall.label;
                String text = clickCall.name;
                int count = clickCall.count;
                Runnable onDone = (Runnable) clickCall.payload;
                activity.webView.evaluateJavascript(activity.buildTabScript(count), null);
                // After the tab script, a new EmojiPanelProbe runs 900 ms later; case 14 does the
                // same but passes 1 instead of 0 as the first argument.
                activity.mainHandler.postDelayed(new EmojiPanelProbe(0, count, activity, onDone, key, text), 900L);
                break;
            }
            case 14: {
                EmojiPanelProbe probe = (EmojiPanelProbe) ((ScriptResultHandler) this.context).state;
                MainActivity activity = probe.activity;
                String label = probe.label;
                String text = probe.text;
                int count = probe.delay;
                Runnable onDone = probe.onDone;
                activity.webView.evaluateJavascript(activity.buildTabScript(count), null);
                activity.mainHandler.postDelayed(new EmojiPanelProbe(1, count, activity, onDone, label, text), 900L);
                break;
            }
            case 15: {
                // This handler is the case-8 one; its state is the case-9 handler, whose state is
                // the probe.
                Object probe = ((ScriptResultHandler) ((ScriptResultHandler) this.context).state).state;
                MainActivity.postComment(((EmojiPanelProbe) probe).activity, ((EmojiPanelProbe) probe).onDone);
                break;
            }
            case 16: {
                MultiActionTask multiTask = (MultiActionTask) ((ScriptResultHandler) this.context).state;
                MainActivity mainActivity = (MainActivity) multiTask.first;
                String code = (String) multiTask.second;
                // Opens the session with step 0, using the second value of the pair as the session
                // argument.
                mainActivity.openSession(0, new ActionTask(mainActivity, 11), code);
                break;
            }
            case 17: {
                MainActivity.postComment(((ActionTask) this.context).activity, null);
                break;
            }
            case 18: {
                JsResultCallback callback = (JsResultCallback) this.context;
                MainActivity activity = (MainActivity) callback.activity;
                int count = callback.step;
                // Calls openSession again with the step one higher than the callback recorded.
                count++;
                Runnable action = (Runnable) callback.callback;
                activity.openSession(count, action, callback.tag);
                break;
            }
            case 19: {
                PullRefreshView pullView = (PullRefreshView) this.context;
                // Returns the pull view to rest: the flag is cleared, the view animates back to 0
                // and the activity's progress is set to 0.
                pullView.refreshing = false;
                pullView.animatePullBack(0.0F);
                MainActivity.setPullProgress(pullView.activity, 0);
                break;
            }
            // Every switchOn value not matched above lands here, and each one expects a
            // SwipeDismissLayout context.
            default: {
                MainActivity activity = ((SwipeDismissLayout) this.context).activity;
                activity.reloadEmojiPanel();
                break;
            }
        }
    }
}
