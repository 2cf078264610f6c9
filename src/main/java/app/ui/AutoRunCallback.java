/*
 * Handles results of scripts run in the service's WebView and decides the next step of an
 * automatic run. Mode 0 gets a count of conversation items and either proceeds, polls again
 * through AutoRunTask2 or ends the run. Any other mode gets a JSON page of session entries, merges
 * new ones into service.sessions, and schedules another scan through AutoRunDelayedTask or hands a
 * copy of service.targets to runTargets. Counters on the service (stepCount, pendingCount,
 * failCount) carry state across these callbacks, so they must be reset outside this class before a
 * new run.
 */
package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class AutoRunCallback implements ValueCallback {
    public final int mode;
    public final AutoRunService service;

    public AutoRunCallback(AutoRunService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * A value that cannot be parsed as an int counts as 0, so it takes the waiting path rather
     * than throwing.
     */
    public final void handleResponse(String value) {
        int mode = this.mode;
        AutoRunService service = this.service;
        switch (mode) {
            case 0: {
                int count = 0;
                try {
                    count = Integer.parseInt(value.trim());
                } catch (Exception ignored) {
                }
                if (count > 0) {
                    service.mainHandler.postDelayed(new AutoRunTask2(this, 0), 1800L);
                } else if (++service.stepCount < 20) {
                    service.mainHandler.postDelayed(new AutoRunTask2(this, 1), 1000L);
                } else {
                    service.finishRun();
                }
                break;
            }
            default: {
                // The script result arrives as a JSON-encoded string literal, so the tokener first
                // unwraps the string and only the inner text is parsed as an object; any failure
                // leaves json null.
                JSONObject json = (JSONObject) null;
                try {
                    json = new JSONObject(
                            String.valueOf(new JSONTokener(value).nextValue()));
                } catch (Exception ignored) {
                }
                if (json == null) {
                    // pendingCount doubles as the retry count here, so a parse failure after
                    // several scan rounds may skip the retries and go straight to runTargets.
                    if (service.pendingCount < 4) {
                        service.pendingCount++;
                        service.mainHandler.postDelayed(new AutoRunDelayedTask(this, 0), 1500L);
                    } else {
                        ArrayList<String> list1 = new ArrayList<>(service.targets);
                        service.runTargets(list1, 0);
                    }
                } else {
                    JSONArray arr = json.optJSONArray("items");
                    AbstractMap<String, JSONObject> sessions = service.sessions;

                    // The size is taken before merging so the loop below can tell whether this
                    // page added anything.
                    int before = sessions.size();

                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject liveStreaming = arr.optJSONObject(i);
                            if (liveStreaming == null)
                                continue;
                            JSONArray lines = liveStreaming.optJSONArray("l");
                            if (lines == null || lines.length() == 0)
                                continue;

                            // 首行作会话名称，第二行只用于区分会话
                            String name = lines.optString(0, "");
                            if (name.length() == 0) {
                                name = ViewFactory.appendInt("会话", i);
                            }
                            // Key is first line, second line (or empty) and the hex hash of field
                            // "a", joined by "|"; for example lines ["Tom","hi"] with a="x" give
                            // "Tom|hi|78". Entries with the same key are treated as one session
                            // and only the first one is kept.
                            String key = name + "|"
                                    + (lines.length() > 1 ? lines.optString(1, "") : "") + "|"
                                    + Integer.toHexString(liveStreaming.optString("a", "").hashCode());

                            // 确保 n 字段存在
                            try {
                                liveStreaming.put("n", name);
                            } catch (Exception ignored) {
                            }
                            if (!service.sessions.containsKey(key)) {
                                service.sessions.put(key, liveStreaming);
                            }
                        }
                    }

                    // failCount counts consecutive pages that added no new session; any new entry
                    // resets it to 0.
                    if (before == service.sessions.size()) {
                        service.failCount++;
                    } else {
                        service.failCount = 0;
                    }

                    int count = service.pendingCount;
                    boolean atBottom = json.optBoolean("atBottom", true);
                    service.pendingCount = count + 1;
                    // Scanning goes on only while fewer than 3 idle pages have been seen, the page
                    // is not at the bottom or nothing has been idle yet, and fewer than 60 pages
                    // are done. For example atBottom true with failCount 1 stops at once; a
                    // missing atBottom flag counts as true.
                    if (service.failCount < 3 && (!atBottom || service.failCount < 1) && service.pendingCount < 60) {
                        service.mainHandler.postDelayed(new AutoRunDelayedTask(this, 1), 800L);
                    } else {
                        ArrayList<String> list2 = new ArrayList<>(service.targets);
                        service.runTargets(list2, 0);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onReceiveValue(Object value) {
        // Both modes take the same path; handleResponse branches on mode itself, and the value
        // must be a String.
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
