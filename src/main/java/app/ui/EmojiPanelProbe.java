/*
 * Asks the WebView whether an element with class componentsemojiemojiPanel exists and passes the
 * answer to a ScriptResultHandler of type 9 that holds this probe. The other fields are only set
 * in the constructor.
 */
package app.ui;

import android.webkit.WebView;

import com.caltevel.dytest.MainActivity;

/** 检查页面上的表情面板是否已打开。 */
public final class EmojiPanelProbe implements Runnable {
    public final MainActivity activity;
    public final Runnable onDone;
    public final String text;
    public final int delay;
    public final int mode;
    public final String label;


    public EmojiPanelProbe(int mode, int delay, MainActivity main, Runnable onDone, String text, String label) {
        this.activity = main;
        this.mode = mode;
        this.text = text;
        this.label = label;
        this.delay = delay;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        WebView webview = this.activity.webView;
        // The !! turns the query into a boolean, so the handler receives "true" or "false" as a
        // string.
        webview.evaluateJavascript("!!document.querySelector('.componentsemojiemojiPanel')", new ScriptResultHandler(this, 9));
    }
}
