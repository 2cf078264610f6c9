/*
 * Receives the string result of evaluateJavascript and chooses the next step of a page sequence by
 * kind. Kind 0 waits for a photo modal or image, kind 1 checks the send click, kind 2 checks for a
 * chat input, and kind 3 handles an item lookup for AutoRunService. Retries are delayed runnables
 * posted on the owner's handler, and the step limits end the loops. The caller's Runnable, or a
 * List for kind 3, travels in callback and is run or posted when a sequence ends.
 */
package app.ui;

import android.content.ContextWrapper;
import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;
import com.caltevel.dytest.MainActivity;

import java.util.List;

/** 处理页面脚本的返回值，按 kind 决定重试或进入下一步。 */
public final class JsResultCallback implements ValueCallback {

    /**
     * This is a MainActivity for kinds 0 to 2 and an AutoRunService for kind 3, and handleResult
     * casts it by kind.
     */
    public final ContextWrapper activity;
    /**
     * Holds a Runnable for kinds 0 to 2 and a List for kind 3.
     */
    public final Object callback;
    public final String tag;
    /**
     * Attempt counter, checked against each kind's limit: 4, 6, 10 or 3.
     */
    public final int step;
    public final int kind;

    @Override
    public void onReceiveValue(Object value) {
        // Every kind goes to handleResult, which switches on kind again; value must be a String or
        // null.
        switch (kind) {
            case 0: this.handleResult((String) value);
            break;
            case 1: this.handleResult((String) value);
            break;
            case 2: this.handleResult((String) value);
            break;
            default: this.handleResult((String) value);
            break;
        }
    }

    public JsResultCallback(int step, MainActivity activity, Runnable r, String tag) {
        this.kind = 0;
        this.activity = activity;
        this.tag = tag;
        this.callback = r;
        this.step = step;
    }

    public JsResultCallback(MainActivity activity, int step, String tag, Runnable r, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.step = step;
        this.tag = tag;
        this.callback = r;
    }

    public JsResultCallback(AutoRunService autoRunService, List list, int i, String str) {
        this.kind = 3;
        this.activity = autoRunService;
        this.step = i;
        this.tag = str;
        this.callback = list;
    }

    public void handleResult(String result) {
        ContextWrapper activity = this.activity;
        int step = this.step;
        String tag = this.tag;
        Object callback = this.callback;
        switch (this.kind) {
            case 0: {
                String str3 = result == null ? "" : result;
                // A modal or image in the result means the photo is ready, so photoSent is set and
                // clicking send starts at step 0.
                if (str3.contains("modal\":true") || str3.contains("img\":true")) {
                    MainActivity main = (MainActivity) activity;
                    main.photoSent = true;
                    MainActivity.clickPhotoSend(0, main, (Runnable) callback, tag);
                } else {
                    long delay = 1800;
                    // Step 0 reruns the pick script and rechecks after 1800 ms, and steps 1 to 3
                    // recheck after 900 ms; at step 4 the sequence gives up.
                    if (step == 0) {
                        MainActivity main = (MainActivity) activity;
                        main.webView.evaluateJavascript(main.photoPickScript, null);
                        main.mainHandler.postDelayed(new ChainedJsRunnable(this, 0), delay);
                    } else {
                        MainActivity main = (MainActivity) activity;
                        boolean flag = step >= 4;
                        // On giving up, window.__dyimg is reset and the error is shown, and the
                        // tail runnable is still posted after 1200 ms so the outer flow goes on.
                        if (flag) {
                            main.webView.evaluateJavascript("window.__dyimg='';", null);
                            main.toast("照片没发出去（" + main.lastPhotoError + "）");
                            main.endPhotoSending();
                            Runnable tail = (Runnable) callback;
                            if (tail != null) main.mainHandler.postDelayed(tail, 1200);
                        } else {
                            delay = 900;
                            main.mainHandler.postDelayed(new ChainedJsRunnable(this, 1), delay);
                        }
                    }
                }
                break;
            }
            case 1: {
                String str2 = result == null ? "" : result;
                // After a send click, photoSent is set; before step 6, clickPhotoSend runs again
                // after 1200 ms, and from step 6 the send is confirmed.
                boolean flag5 = str2.contains("modalSent") || str2.contains("clickedSend");
                if (flag5) {
                    MainActivity main = (MainActivity) activity;
                    main.photoSent = true;
                    if (step < 6) {
                        long delay = 1200;
                        main.mainHandler.postDelayed(
                            new RetryRunnable(this, 0), delay);
                    } else {
                        MainActivity.confirmPhotoSent(main, (Runnable) callback, tag);
                    }
                } else {
                    // With no send button, the click is retried every 1000 ms up to step 6, then a
                    // toast is shown and the tail is still posted.
                    boolean noSendBtn = str2.contains("noSendBtn");
                    if (noSendBtn) {
                        boolean flag6 = step < 6;
                        if (flag6) {
                            MainActivity main = (MainActivity) activity;
                            long delay = 1000;
                            main.mainHandler.postDelayed(
                                new RetryRunnable(this, 1), delay);
                        } else {
                            MainActivity main = (MainActivity) activity;
                            main.toast("找不到发送按钮");
                            main.endPhotoSending();
                            Runnable tail = (Runnable) callback;
                            if (tail != null) main.mainHandler.postDelayed(tail, 1200);
                        }
                    } else {
                        // With no modal, an earlier photoSent counts as sent; otherwise, and for a
                        // result matching none of the markers (null too), the click is retried up
                        // to step 10.
                        boolean flag8 = str2.contains("nomodal");
                        MainActivity main = (MainActivity) activity;
                        if (!flag8 || !main.photoSent) {
                            boolean flag9 = step < 10;
                            if (flag9) {
                                long delay = 900;
                                main.mainHandler.postDelayed(
                                    new RetryRunnable(this, 2), delay);
                            } else {
                                MainActivity main2 = (MainActivity) activity;
                                main2.toast("照片没发出去（" + main2.lastPhotoError + "）");
                                main2.endPhotoSending();
                                Runnable tail = (Runnable) callback;
                                if (tail != null) main2.mainHandler.postDelayed(tail, 1200);
                            }
                        } else {
                            MainActivity.confirmPhotoSent(main, (Runnable) callback, tag);
                        }
                    }
                }
                break;
            }
            case 2: {
                String str = result != null ? result : "";
                boolean flag = str.contains("noinput");
                if (flag) {
                    // A missing input is retried after 800 ms up to step 3; after that only a
                    // toast is shown and callback never runs.
                    boolean flag2 = step < 3;
                    if (flag2) {
                        MainActivity main = (MainActivity) activity;
                        long delay = 800;
                        main.mainHandler.postDelayed(new DelayedAction(this, 18), delay);
                    } else {
                        MainActivity main = (MainActivity) activity;
                        main.toast("找不到输入框，会话页可能没打开");
                    }
                } else {
                    ((Runnable) callback).run();
                }
                break;
            }
            default: {
                // For kind 3, null or "noitem" retries after 800 ms; otherwise enabled is set and
                // task type 1 runs after 2200 ms.
                boolean flag10 = result == null || result.contains("noitem");
                if (flag10) {
                    AutoRunService service = (AutoRunService) activity;
                    long delay = 800;
                    service.mainHandler.postDelayed(new AutoRunRetryTask(this, 0), delay);
                } else {
                    AutoRunService service = (AutoRunService) activity;
                    service.enabled = true;
                    long delay = 2200;
                    service.mainHandler.postDelayed(new AutoRunRetryTask(this, 1), delay);
                }
                break;
            }
        }
    }
}
