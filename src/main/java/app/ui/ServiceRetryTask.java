package app.ui;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

/**
 * Mode 1 checks the dialog again with attempt raised by one. Every other mode moves on with count
 * + 1.
 */
public final class ServiceRetryTask implements Runnable {
    public final int mode;
    public final ModalCheckCallback task;

    public ServiceRetryTask(final ModalCheckCallback runnable, final int mode) {
        this.mode = mode;
        this.task = runnable;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final ModalCheckCallback modalCheckCallback = this.task;
        switch (mode) {
            default: {
                final AutoRunService service = modalCheckCallback.service;
                service.runTargets(modalCheckCallback.list, modalCheckCallback.count + 1);
                return;
            }
            case 1: {
                // Checks the dialog again with one more attempt counted
                final AutoRunService service2 = modalCheckCallback.service;
                final int i = modalCheckCallback.attempt + 1;
                final int count = modalCheckCallback.count;
                final String name = modalCheckCallback.name;
                final List list2 = modalCheckCallback.list;
                // Once the service has finished, no further check is made and the retry chain
                // ends.
                if (!service2.finished) {
                    // The new callback carries attempt + 1, so the limit of 8 in
                    // ModalCheckCallback bounds this loop.
                    service2.webView.evaluateJavascript(service2.dismissScript, new ModalCheckCallback(count, i, service2, name, list2));
                }
                return;
            }
            case 0: {
                final AutoRunService service3 = modalCheckCallback.service;
                service3.runTargets(modalCheckCallback.list, modalCheckCallback.count + 1);
            }
        }
    }
}
