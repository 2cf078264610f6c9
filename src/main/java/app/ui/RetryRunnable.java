/*
 * Posted by JsResultCallback to run clickPhotoSend again, copying the activity, tail runnable and
 * tag from that callback and passing its step plus one.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

public final class RetryRunnable implements Runnable {
    public final JsResultCallback callback;
    public final int position;


    public RetryRunnable(JsResultCallback callback, int i) {
        this.position = i;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Both positions do the same thing: a callback at step 2 makes the next call use step 3,
        // so the step limits in JsResultCallback end the loop.
        if (this.position != 0) {
            JsResultCallback callback1 = this.callback;
            MainActivity main = (MainActivity) callback1.activity;
            Runnable r = (Runnable) callback1.callback;
            String tag = callback1.tag;
            MainActivity.clickPhotoSend(callback1.step + 1, main, r, tag);
        } else {
            JsResultCallback callback1 = this.callback;
            MainActivity main = (MainActivity) callback1.activity;
            Runnable r = (Runnable) callback1.callback;
            String tag = callback1.tag;
            MainActivity.clickPhotoSend(callback1.step + 1, main, r, tag);
        }
    }
}
