package app.ui;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

import org.json.JSONObject;

/**
 * Mode 0 runs the close script. Any other mode sends to name through the page script.
 */
public final class AutoRunStepTask implements Runnable {
    public final int mode;
    public final AutoRunService service;
    public final List list;
    public final int count;
    public final String name;

    public AutoRunStepTask(int count, int mode, AutoRunService autoRunService, String str, List list) {
        this.mode = mode;
        this.service = autoRunService;
        this.list = list;
        this.count = count;
        this.name = str;
    }

    private final void evaluateClose() {
        final AutoRunService service = this.service;
        service.webView.evaluateJavascript(service.closeScript, new ScriptResultHandler(this, 1));
    }

    private final void evaluateSend() {
        AutoRunService service = this.service;
        // Once the service has finished, a late-posted step does nothing.
        if (!service.finished) {
            // quote turns name into a JavaScript string literal in place of __NAME__.
            service.webView.evaluateJavascript(service.pageScript.replace("__NAME__", JSONObject.quote(this.name)), new JsResultCallback(service, this.list, this.count, this.name));
        }
    }

    @Override
    public final void run() {
        int mode = this.mode;
        switch (mode) {
            case 0:
                evaluateClose();
                return;
            default:
                evaluateSend();
                return;
        }
    }
}
