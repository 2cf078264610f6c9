package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the chat history that sessionScript returns ({"items":[{"t","me","ts"}]}) into
 * chatMessages and renders it, if the panel still shows the conversation named key.
 */
public final class SessionScriptCallback implements ValueCallback {
    public final MainActivity activity;
    public final String key;
    public final int mode;

    public SessionScriptCallback(MainActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void onReceiveValue(Object value) {
        JSONArray items = null;
        try {
            // An object result comes as its JSON text, a JSON string is unwrapped first.
            items = new JSONObject(String.valueOf(new JSONTokener((String) value).nextValue())).optJSONArray("items");
        } catch (Exception ignored) {
        }
        // An unreadable answer, or one for a conversation no longer shown, is dropped.
        if (items == null || !key.equals(activity.currentChatName)) return;
        activity.chatMessages = items;
        activity.renderMessages(20);
    }
}
