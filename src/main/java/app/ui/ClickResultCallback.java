package app.ui;

import android.content.ContextWrapper;
import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;
import com.caltevel.dytest.MainActivity;

import java.util.List;

/**
 * The only constructor sets mode 0, so context holds the AutoRunService passed in.
 */
public final class ClickResultCallback implements ValueCallback {
    public final int mode;
    public final ContextWrapper context;
    public final String name;
    public final String label;
    public final Object payload;
    public final int count;

    public ClickResultCallback(final int count, final AutoRunService context, final String name, final String label, final List payload) {
        this.mode = 0;
        this.context = context;
        this.name = name;
        this.label = label;
        this.payload = payload;
        this.count = count;
    }

    public final void handleResult(final String s) {
        final int n = this.mode;
        final ContextWrapper context = this.context;
        switch (n) {
            default: {
                ((MainActivity)context).mainHandler.postDelayed(new DelayedAction(this, 13), 1100L);
                return;
            }
            case 0: {
                // Success means the result contains "clicked". A null result counts as a failure.
                final boolean b = s != null && s.contains("clicked");
                if (b) {
                    final AutoRunService service = (AutoRunService)context;
                    // sessionCount and the log change only on success.
                    ++service.sessionCount;
                    AutoRunService.appendLog(service, this.name, this.label);
                }
                final AutoRunService service2 = (AutoRunService)context;
                // The check script runs once, then enabled stays false.
                if (service2.enabled && service2.checkScript.length() > 0) {
                    service2.enabled = false;
                    service2.webView.evaluateJavascript(service2.checkScript, null);
                }
                // Waits 2400 ms after a click and 800 ms otherwise before DelayedAction mode 3
                // runs.
                service2.mainHandler.postDelayed(new DelayedAction(this, 3), b ? 2400L : 800L);
                return;
            }
        }
    }

    @Override
    public final void onReceiveValue(final Object o) {
        final int mode = this.mode;
        // The script result arrives as a String and may be null.
        final String value = (String)o;
        switch (mode) {
            case 0: {
                this.handleResult(value);
                break;
            }
            default: {
                this.handleResult(value);
                break;
            }
        }
    }
}
