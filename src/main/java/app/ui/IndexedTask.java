/*
 * Continues a batch over a list from the next position, picked by code. Codes 0 and 1 call
 * sendBatch and the rest call replyBatch, each with position + 1. Codes 1, 4 and any higher code
 * also add one to offset, while the others pass it on unchanged.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

import java.util.List;

public final class IndexedTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final List items;
    public final int position;
    /**
     * Passed on as is or plus one, depending on code; example: position 2, offset 5 with code 1
     * calls sendBatch(list, 3, 6).
     */
    public final int offset;

    public IndexedTask(MainActivity mainActivity, List list, int position, int offset, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.items = list;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        int action = this.action;
        List list = this.items;
        MainActivity mainActivity = this.activity;
        int offset = this.offset;
        int position = this.position;
        switch (action) {
            case 0:
                MainActivity.sendBatch(mainActivity, list, position + 1, offset);
                return;
            case 1:
                MainActivity.sendBatch(mainActivity, list, position + 1, offset + 1);
                return;
            case 2:
                this.activity.replyBatch(this.items, this.position + 1, this.offset);
                return;
            case 3:
                this.activity.replyBatch(this.items, this.position + 1, this.offset);
                return;
            default:
                this.activity.replyBatch(this.items, this.position + 1, this.offset + 1);
                return;
        }
    }
}
