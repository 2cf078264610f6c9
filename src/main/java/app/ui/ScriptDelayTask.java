package app.ui;

import com.caltevel.dytest.MainActivity;

/**
 * Evaluates the probe script and passes itself to ScriptResultHandler mode 5, which has access to
 * the stored delay, texts and next runnable.
 */
public final class ScriptDelayTask implements Runnable {
    public final MainActivity activity;
    public final int delay;
    public final String title;
    public final String subtitle;
    public final String body;
    public final String footer;
    public final String hint;
    public final Runnable next;

    public ScriptDelayTask(MainActivity mainActivity, int delay, String str, String str2, String str3, String str4, String str5, Runnable runnable) {
        this.activity = mainActivity;
        this.delay = delay;
        this.title = str;
        this.subtitle = str2;
        this.body = str3;
        this.footer = str4;
        this.hint = str5;
        this.next = runnable;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.webView.evaluateJavascript(mainActivity.probeScript, new ScriptResultHandler(this, 5));
    }
}
