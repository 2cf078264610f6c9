package app.ui;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

/** Mode 0 downloads the QR image at key (issue #3); mode 1 fetches the chat history of key. */
public final class ActivityHolder implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final int mode;

    public ActivityHolder(MainActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                throw new UnsupportedOperationException("issue #3");
            default: {
                // The chat-history fetch: opens the conversation named key in the page, and
                // ScriptResultHandler 6 reads its history (DelayedAction 11) or shows the notice.
                String script = activity.openChatScript.replace("__NAME__", JSONObject.quote(key));
                activity.webView.evaluateJavascript(script, new ScriptResultHandler(this, 6));
            }
        }
    }
}
