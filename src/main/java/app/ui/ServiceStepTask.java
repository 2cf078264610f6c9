package app.ui;

import com.caltevel.dytest.AutoRunService;

import java.util.List;

/**
 * Posted step that makes the service run its targets again with count raised by one.
 */
public final class ServiceStepTask implements Runnable {
    public final int mode;
    public final AutoRunService service;
    public final List list;
    public final int count;

    public ServiceStepTask(final AutoRunService service, final List list, final int count, final int mode) {
        this.mode = mode;
        this.service = service;
        this.list = list;
        this.count = count;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final List list = this.list;
        final AutoRunService service = this.service;
        final int count = this.count;
        // Every mode does the same thing: count + 1 is passed on, so count 2 becomes 3.
        switch (mode) {
            default: {
                service.runTargets(list, count + 1);
                return;
            }
            case 1: {
                service.runTargets(list, count + 1);
                return;
            }
            case 0: {
                service.runTargets(list, count + 1);
            }
        }
    }
}
