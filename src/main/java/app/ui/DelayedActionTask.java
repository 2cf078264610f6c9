package app.ui;

import com.caltevel.dytest.MainActivity;

public final class DelayedActionTask implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String subtitle;
    public final String content;
    public final Runnable next;

    /**
     * The ScriptDelayTask argument is not stored.
     */
    public DelayedActionTask(MainActivity mainActivity, ScriptDelayTask runnable, String str, String str2, String str3, Runnable runnable2) {
        this.activity = mainActivity;
        this.title = str;
        this.subtitle = str2;
        this.content = str3;
        this.next = runnable2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.saveMessage(this.title, this.subtitle);
        mainActivity.logMessage(this.content, this.title, this.subtitle);
        // Saves and logs first, then waits 700 ms before DelayedAction mode 9 runs.
        mainActivity.mainHandler.postDelayed(new DelayedAction(this, 9), 700L);
    }
}
