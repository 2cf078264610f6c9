/*
 * Receives the result of a panel script in AutoRunService and ignores its value. It then schedules
 * DelayedAction case 1 after 900 ms, and that step reads index, key and service to pick a tab and
 * continue the chain.
 */
package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

public final class PanelLoadCallback implements ValueCallback {
    /**
     * This constructor always sets it to true; ScriptResultHandler case 0 uses it to put the
     * stored "content" text in front.
     */
    public final boolean loaded;
    public final int total;
    public final List items;
    public final String label;
    public final AutoRunService service;
    public final int index;
    public final String key;

    public PanelLoadCallback(int index, int total, AutoRunService service, String key, String label, List items) {
        this.service = service;
        this.index = index;
        this.key = key;
        this.loaded = true;
        this.items = items;
        this.total = total;
        this.label = label;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String payload = (String) value;
        service.mainHandler.postDelayed(new DelayedAction(this, 1), 900L);
    }
}
