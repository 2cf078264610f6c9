/*
 * Delayed continuation of a JsResultCallback in an automatic run. owner.activity must be an
 * AutoRunService and owner.callback a List of target strings, or the casts fail. Mode 0 moves on
 * to the next target by calling runTargets with owner.step + 1; any other mode retries sendText
 * with the same step and tag.
 */
package app.ui;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

public final class AutoRunRetryTask implements Runnable {
    public final int mode;
    public final JsResultCallback owner;

    public AutoRunRetryTask(JsResultCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        JsResultCallback owner = this.owner;
        switch (mode) {
            case 0: {
                AutoRunService service2 = (AutoRunService) owner.activity;
                List<String> selected = (List<String>) owner.callback;
                service2.runTargets(selected, owner.step + 1);
                break;
            }
            default: {
                AutoRunService service = (AutoRunService) owner.activity;
                List<String> list = (List<String>) owner.callback;
                // The 0 passed here is the second argument of sendText, given as a fixed value on
                // each retry.
                AutoRunService.sendText(owner.step, 0, service, owner.tag, list);
                break;
            }
        }
    }
}
