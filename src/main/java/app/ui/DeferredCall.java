package app.ui;

import org.json.JSONObject;

/**
 * Carries an HttpRequestTask's outcome to the main thread and hands it to the task's callback.
 */
public final class DeferredCall implements Runnable {
    public final HttpRequestTask task;
    public final int code;
    public final String message;
    public final JSONObject data;

    public DeferredCall(HttpRequestTask task, int code, String message, JSONObject data) {
        this.task = task;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    @Override
    public final void run() {
        // A request made without a callback only fires and forgets.
        if (task.callback != null) task.callback.onResponse(code, message, data);
    }
}
