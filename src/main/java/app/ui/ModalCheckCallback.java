package app.ui;

import android.webkit.ValueCallback;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

/**
 * Handles the dismiss script's result. attempt counts the checks made so far for this name.
 */
public final class ModalCheckCallback implements ValueCallback {
    public final AutoRunService service;
    public final String name;
    public final List list;
    public final int count;
    public final int attempt;

    public ModalCheckCallback(int count, int attempt, AutoRunService autoRunService, String str, List list) {
        this.service = autoRunService;
        this.name = str;
        this.list = list;
        this.count = count;
        this.attempt = attempt;
    }

    @Override
    public final void onReceiveValue(final Object value) {
        final String arg = (String) value;
        String modalSent = arg;
        // A null script result is treated as empty, which means not sent.
        if (modalSent == null) {
            modalSent = "";
        }
        final AutoRunService service = this.service;
        if (modalSent.contains("modalSent")) {
            ++service.sessionCount;
            AutoRunService.appendLog(service, this.name, "[\u7167\u7247]");
            // Clearing enabled makes the check script run at most once until something sets it
            // back to true.
            if (service.enabled && service.checkScript.length() > 0) {
                service.enabled = false;
                service.webView.evaluateJavascript(service.checkScript, null);
            }
            // After a success, waits 2400 ms before moving to the next target.
            service.mainHandler.postDelayed(new ServiceRetryTask(this, 0), 2400L);
        }
        else {
            // Retries up to 8 times before moving on to the next target
            if (this.attempt < 8) {
                // Each retry adds one to attempt and waits 900 ms.
                service.mainHandler.postDelayed(new ServiceRetryTask(this, 1), 900L);
                return;
            }
            if (service.enabled && service.checkScript.length() > 0) {
                service.enabled = false;
                service.webView.evaluateJavascript(service.checkScript, null);
            }
            // Gives up on this name and moves on after 1200 ms. Mode 2 takes the default branch.
            service.mainHandler.postDelayed(new ServiceRetryTask(this, 2), 1200L);
        }
    }
}
