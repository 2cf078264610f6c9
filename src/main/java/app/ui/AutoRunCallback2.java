package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

/**
 * Result of the fill script for one target. While the input is missing the fill is tried again,
 * offset counting the tries; after the last try the target is skipped. Once filled, an emoji
 * source (es) opens the emoji panel, otherwise the send click runs.
 */
public final class AutoRunCallback2 implements ValueCallback {
    public final AutoRunService service;
    public final int offset;
    public final List list;
    public final int step;
    public final String name;
    public final String emojiSrc;
    public final int emojiTab;

    public AutoRunCallback2(AutoRunService service, int offset, List list, int step, String name, String emojiSrc, int emojiTab) {
        this.service = service;
        this.offset = offset;
        this.list = list;
        this.step = step;
        this.name = name;
        this.emojiSrc = emojiSrc;
        this.emojiTab = emojiTab;
    }

    @Override
    public final void onReceiveValue(Object value) {
        final AutoRunService service = this.service;
        if (service.finished) return;
        String result = value == null ? "" : (String) value;
        if (result.contains("noinput")) {
            // The chat pane may still be loading: up to 4 more fills, 1 s apart, then the next target.
            if (offset < 4) {
                service.mainHandler.postDelayed(() -> AutoRunService.sendText(step, offset + 1, service, name, list), 1000L);
            } else {
                service.mainHandler.postDelayed(new ServiceStepTask(service, list, step, 0), 800L);
            }
            return;
        }
        if (emojiSrc.length() > 0) {
            service.webView.evaluateJavascript(service.loginScript,
                    new PanelLoadCallback(emojiTab, step, service, emojiSrc, name, list));
        } else {
            service.webView.evaluateJavascript(service.clickScript,
                    new ClickResultCallback(step, service, name, service.prefs.getString("content", "续火花"), list));
        }
    }
}
