/*
 * Delayed step after a conversation count: mode 0 starts a page reset with resetPage(service,
 * true), and any other mode queries the count again, closing the polling loop with AutoRunCallback
 * mode 0.
 */
package app.ui;

import com.caltevel.dytest.AutoRunService;

public final class AutoRunTask2 implements Runnable {
    public final int mode;
    public final AutoRunCallback owner;

    public AutoRunTask2(AutoRunCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        AutoRunCallback owner = this.owner;
        switch (mode) {
            case 0: {
                AutoRunService.resetPage(owner.service, true);
                break;
            }
            default: {
                AutoRunService service = owner.service;
                // Once the service is marked finished, no new query is sent and the polling loop
                // stops here.
                if (!service.finished)
                    service.webView.evaluateJavascript("document.querySelectorAll('[data-e2e=\"conversation-item\"]').length",
                            new AutoRunCallback(service, 0));
                break;
            }
        }
    }
}
