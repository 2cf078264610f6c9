/*
 * Runs one of three actions against a TaskState, picked by the code given at construction. The
 * actions are turning on the boost flag and keep-alive guard, turning the state's switch off while
 * flags[0] is raised, or refreshing the activity status. The TaskState supplies the activity, the
 * shared flag array and the switch.
 */
package app.ui;

import android.os.Build;

import com.caltevel.dytest.KeepAliveService;
import com.caltevel.dytest.MainActivity;

public final class BoostTask implements Runnable {
    public final int action;
    public final TaskState state;

    public BoostTask(TaskState taskState, int action) {
        this.action = action;
        this.state = taskState;
    }

    @Override
    public final void run() {
        int action = this.action;
        TaskState taskState = this.state;
        switch (action) {
            case 0:
                taskState.activity.prefs.edit().putBoolean("boost", true).apply();
                // From API 33 on, notifications need a runtime grant, so it is requested when
                // checkSelfPermission does not report it as granted; the guard starts either way.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (taskState.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        taskState.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9);
                    }
                }
                KeepAliveService.startGuard(taskState.activity);
                taskState.activity.toast("已开启极端保险");
                return;
            case 1:
                // The flag is raised while the switch is reset, so its listener can ignore the change.
                boolean[] flags = taskState.flags;
                flags[0] = true;
                taskState.panel.setChecked(false);
                flags[0] = false;
                return;
            // Any code other than 0 and 1 refreshes the status.
            default:
                MainActivity.refreshStatus(taskState.activity);
                return;
        }
    }
}
