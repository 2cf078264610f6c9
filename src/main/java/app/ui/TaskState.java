/*
 * Holds the activity, a shared flag array, a text value and a switch for tasks built on it;
 * BoostTask raises flags[0] while it resets the switch.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

public final class TaskState {
    public final MainActivity activity;
    public final boolean[] flags;
    public final String text;
    public final ToggleSwitch panel;

    public TaskState(MainActivity mainActivity, boolean[] flags, String text, ToggleSwitch toggleSwitch) {
        this.activity = mainActivity;
        this.flags = flags;
        this.text = text;
        this.panel = toggleSwitch;
    }
}
