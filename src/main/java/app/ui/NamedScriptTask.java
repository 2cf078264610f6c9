package app.ui;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

/**
 * Runs the activity's name script with the name in place of __NAME__. The task, text and label are
 * kept for the result handler.
 */
public final class NamedScriptTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final Runnable task;
    public final String text;
    public final String label;

    public NamedScriptTask(MainActivity mainActivity, IndexedTask runnable, String str, String str2, String str3) {
        this.activity = mainActivity;
        this.name = str;
        this.task = runnable;
        this.text = str2;
        this.label = str3;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // quote escapes the name and wraps it in double quotes, so it lands as a JavaScript string
        // literal.
        String script = mainActivity.nameScript.replace("__NAME__", JSONObject.quote(this.name));
        mainActivity.webView.evaluateJavascript(script, new ScriptResultHandler(this, 3));
    }
}
