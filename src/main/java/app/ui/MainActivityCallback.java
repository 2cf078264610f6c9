/*
 * Handles WebView script results for MainActivity while it loads or refreshes the list of private
 * chat sessions, updating the status text as it goes. Mode 0 gets a count of conversation items
 * and either proceeds, polls again through PrivateChatTask or ends collection. Any other mode gets
 * a JSON page of entries, merges new ones into sessions or refreshSessions depending on
 * activity.refreshing, and schedules the next scan through MainActivityDelayedTask or calls
 * finishCollect. Counters on the activity (waitCount, scanCount, idleRounds) carry state across
 * these callbacks.
 */
package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.MainActivity;

import java.util.AbstractMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivityCallback implements ValueCallback {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void handleResponse(String value) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {

                // An unparsable result counts as 0 and falls into the waiting path.
                int count = 0;
                try {
                    count = Integer.parseInt(value.trim());
                } catch (Exception ignored) {
                }
                // Once items exist, collection starts 1.8 s later with collectSessions(activity,
                // true) through PrivateChatTask mode 0.
                if (count > 0) {

                    activity.setStatus("正在加载私信… 已发现 " + count + " 个", activity.statusView);
                    activity.mainHandler.postDelayed(new PrivateChatTask(this, 0), 1800);
                } else if (++activity.waitCount >= 19) {

                    // 列表在连续多次轮询后仍为空，视为空会话直接结束。
                    activity.finishCollect();
                } else {

                    activity.setStatus("正在加载私信… 等待中 " + activity.waitCount, activity.statusView);
                    activity.mainHandler.postDelayed(new PrivateChatTask(this, 1), 800);
                }
                break;
            }
            default: {

                // The result is a JSON string literal wrapping the object text; the tokener
                // unwraps it before the object is parsed, and any failure leaves result null.
                JSONObject result = null;
                try {
                    result = new JSONObject(
                            String.valueOf(new JSONTokener(value).nextValue()));
                } catch (Exception ignored) {
                }
                if (result == null) {

                    // Up to 4 delayed retries after a failed parse; scanCount is shared with the
                    // page count, so late failures end collection sooner.
                    if (activity.scanCount < 4) {
                        activity.scanCount++;
                        activity.mainHandler.postDelayed(new MainActivityDelayedTask(this, 0), 1500);
                        break;
                    }
                    activity.finishCollect();
                    break;
                }

                JSONArray arr = result.optJSONArray("items");
                // The target map is chosen once for the size snapshot; the same refreshing test is
                // repeated below, so the flag must not change during this callback.
                AbstractMap<String, JSONObject> sessions = activity.refreshing ? activity.refreshSessions : activity.sessions;

                int before = sessions.size();

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject liveStreaming = arr.optJSONObject(i);
                        if (liveStreaming == null)
                            continue;
                        JSONArray lines = liveStreaming.optJSONArray("l");
                        if (lines == null || lines.length() == 0)
                            continue;

                        // 会话名称优先取 "n" 字段；若为空，用首行兜底
                        String name = liveStreaming.optString("n", "");
                        // Fallback order is field "n", then the first line, then a generated name
                        // built from the index.
                        if (name.length() == 0) {
                            name = lines.optString(0, "");
                        }
                        if (name.length() == 0) {
                            name = ViewFactory.appendInt("会话", i);
                        }
                        // Sessions are deduplicated on name, second line and the hex hash of field
                        // "a"; when keys collide, the entry seen first is kept.
                        String key = name + "|"
                                + (lines.length() > 1 ? lines.optString(1, "") : "") + "|"
                                + Integer.toHexString(liveStreaming.optString("a", "").hashCode());

                        // 确保 "n" 字段始终被写入
                        try {
                            liveStreaming.put("n", name);
                        } catch (Exception ignored) {
                        }
                        if (activity.refreshing) {
                            if (!activity.refreshSessions.containsKey(key)) {
                                activity.refreshSessions.put(key, liveStreaming);
                            }
                        } else if (!activity.sessions.containsKey(key)) {
                            activity.sessions.put(key, liveStreaming);
                        }
                    }
                }

                // idleRounds counts consecutive pages that added nothing to the active map, and is
                // reset by any new entry.
                if (before == (activity.refreshing ? activity.refreshSessions : activity.sessions).size()) {
                    activity.idleRounds++;
                } else {
                    activity.idleRounds = 0;
                }

                // A missing atBottom flag counts as true, so one idle page is then enough to stop.
                boolean atBottom = result.optBoolean("atBottom", true);
                activity.scanCount++;
                int count = (activity.refreshing ? activity.refreshSessions : activity.sessions).size();
                activity.setStatus((activity.refreshing ? "正在刷新… " : "正在加载私信… ") + count + " 个", activity.statusView);

                // Collection stops after 3 idle pages, after one idle page at the bottom, or after
                // 60 pages in all; for example with atBottom false and idleRounds 2, it continues.
                if (activity.idleRounds >= 3 || (atBottom && activity.idleRounds >= 1) || activity.scanCount >= 60) {
                    activity.finishCollect();
                } else {

                    activity.mainHandler.postDelayed(new MainActivityDelayedTask(this, 1), 800);
                }
                break;
            }
        }
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.mode) {
            case 0: {
                handleResponse((String) value);
                break;
            }
            default: {
                handleResponse((String) value);
                break;
            }
        }
    }
}
