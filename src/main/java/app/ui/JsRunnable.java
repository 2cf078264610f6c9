package app.ui;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

/**
 * The photo send once the chat is open. run() opens the conversation named src in the page, and
 * ScriptResultHandler 10 posts runnable once it is found. As the state of ScriptResultHandler 7 it
 * carries the conversation name (src) and the tail runnable through the photo steps.
 */
public final class JsRunnable implements Runnable {
    public final MainActivity activity;
    public final String src;
    public final Runnable runnable;

    public JsRunnable(MainActivity activity, String src, Runnable runnable) {
        this.activity = activity;
        this.src = src;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        String script = activity.openChatScript.replace("__NAME__", JSONObject.quote(src));
        activity.webView.evaluateJavascript(script, new ScriptResultHandler(this, 10));
    }
}
