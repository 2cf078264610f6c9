/*
 * Runnable with three untyped arguments whose meaning depends on mode. Mode 0 prepares a chosen
 * photo as a Base64 JPEG and starts sending it with a message through the WebView. Mode 1 runs the
 * activity's chat-opening script for a given name. Any other mode saves the picked time from two
 * wheels, shows it and reapplies the schedule. The callers must pass arguments of the types each
 * case casts to.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

// 按 mode 执行三种不同的任务
public final class MultiActionTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    public MultiActionTask(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object third = this.third;
        Object first = this.first;
        Object second = this.second;
        switch (mode) {
            // first is a MainClickListener, second the image path and third the message.
            // pendingPhotoPath is cleared only after the file is found, so a missing file leaves it
            // set.
            case 0: {
                MainActivity activity = ((MainClickListener) first).activity;
                String imagePath = (String) second;
                String message = (String) third;
                if (imagePath == null || imagePath.length() == 0 || !new File(imagePath).exists()) {
                    activity.toast("照片不存在，请重新选择");
                    break;
                }
                activity.pendingPhotoPath = null;

                // Decodes the image with 900 passed to decodeBitmap as its limit; a null bitmap is
                // reported by toast and stops the send.
                Bitmap bitmap = MainActivity.decodeBitmap(imagePath, 900);
                if (bitmap == null) {
                    activity.toast("照片读取失败");
                    break;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                // NO_WRAP keeps the Base64 text on one line, so it can be embedded in a script
                // string.
                String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

                PhotoSendCallback callback = new PhotoSendCallback(activity, message);
                activity.webView.evaluateJavascript("window.__dyimg='';",
                        new ActivityCallback(activity, encoded, callback));
                break;
            }
            case 1: {
                MainActivity activity1 = (MainActivity) first;
                String name = (String) second;
                // JSONObject.quote wraps the name in double quotes and escapes it, so the
                // placeholder becomes a valid JavaScript string literal even for names with quotes
                // or backslashes.
                String script = activity1.openChatScript.replace("__NAME__", JSONObject.quote(name));
                activity1.webView.evaluateJavascript(script, new ScriptResultHandler(this, 11));
                break;
            }
            default: {
                NumberWheelView hourWheel = (NumberWheelView) second;
                NumberWheelView minuteWheel = (NumberWheelView) third;
                // The selected wheel indices are stored and shown directly as hour and minute.
                int selectedH = hourWheel.getSelectedIndex();
                int selectedM = minuteWheel.getSelectedIndex();
                ((SettingsClickListener) first).activity.prefs.edit()
                        .putInt("h", selectedH)
                        .putInt("m", selectedM)
                        .apply();
                ((TextView) ((SettingsClickListener) first).container.getChildAt(1)).setText(
                        String.format(Locale.CHINA, "%02d:%02d", selectedH, selectedM));
                // The schedule is reapplied after the preferences are written, so it reads the new
                // hour and minute.
                MainActivity.applySchedule(((SettingsClickListener) first).activity);
                break;
            }
        }
    }
}
