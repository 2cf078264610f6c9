/*
 * A single Runnable class whose mode picks one of several unrelated small actions, with target and
 * payload cast to whatever that mode expects. The modes continue an automatic run by evaluating
 * the click script, start a test send, set bitmaps, apply a picked image, scroll, run a nested
 * runnable, save the daily text or the local nickname, or pad the scroll content. If the mode does
 * not match the types of target and payload, a ClassCastException is thrown when it runs, so
 * callers must pass the types each case casts to.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltevel.dytest.AutoRunService;
import com.caltevel.dytest.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TaskRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final int mode;

    public TaskRunnable(Object target, Object payload, int mode) {
        this.target = target;
        this.payload = payload;
        this.mode = mode;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                // 拿到脚本结果后执行发送点击脚本。
                final Object inner = ((DelayedAction) ((ScriptResultHandler) target).state).context;
                final PanelLoadCallback ctx1 = (PanelLoadCallback) ((DelayedAction) inner).context;
                final AutoRunService service = ctx1.service;
                final List<String> chosen = ctx1.items;
                final int total = ctx1.total;
                final String name = ctx1.label;
                final String result = (String) payload;
                // Once the service is finished, the click step is skipped and the chain stops
                // here.
                if (!service.finished) {
                    service.webView.evaluateJavascript(service.clickScript, new ClickResultCallback(total, service, name, result, chosen));
                }
                return;
            }
            case 1: {
                // 测试发送已选会话。
                MainActivity activityTestSend = (MainActivity) target;
                activityTestSend.toast("开始测试发送");
                // The saved target set is copied into a list before sending starts.
                MainActivity.sendToTargets(activityTestSend, new ArrayList<>((Set) payload), 0, 0);
                return;
            }
            case 2: {
                BitmapHolder setBitmapHolder = (BitmapHolder) target;
                setBitmapHolder.imageView.setImageBitmap(MainActivity.toAvatarBitmap(((Bitmap) payload)));
                return;
            }
            case 3: {
                MainActivity activity = ((ActivityHolder) target).activity;
                activity.applyPickedImage((Bitmap) payload);
                return;
            }
            case 4:
                ((ScrollView) payload).fullScroll(130);
                return;
            case 5: {
                BitmapHolder holder = (BitmapHolder) target;
                holder.imageView.setImageBitmap((Bitmap) payload);
                return;
            }
            case 6:
                ((Runnable) payload).run();
                return;
            case 7: { // 保存文字内容
                String content = ((EditText) payload).getText().toString().trim();
                // Text that is blank after trimming is refused with a toast, and nothing is
                // stored.
                if (content.length() == 0) {
                    MainActivity activityResolveC = ((SettingsClickListener) target).activity;
                    activityResolveC.toast("文字内容不能为空");
                } else {
                    ((SettingsClickListener) target).activity.prefs.edit().putString("content", content).apply();
                    // The settings row's second child is taken as its value label and refreshed
                    // from the stored value.
                    TextView replacementText = (TextView) ((SettingsClickListener) target).container.getChildAt(1);
                    replacementText.setText(((SettingsClickListener) target).activity.prefs.getString("content", "续火花"));
                    ((SettingsClickListener) target).activity.refreshSettings();
                    ((SettingsClickListener) target).activity.syncSettings();
                }
                return;
            }
            case 8: { // 保存本地昵称（最多 20 字）
                String nick = ((EditText) payload).getText().toString().trim();
                // Names longer than 20 chars are cut to the first 20; for example, a 25-char entry
                // keeps indices 0 to 19.
                String finalNick = nick.length() > 20 ? nick.substring(0, 20) : nick;
                ((MainActivity) target).prefs.edit().putString("sparkNickLocal", finalNick).apply();
                ((MainActivity) target).refreshProfile();
                ((MainActivity) target).refreshNick();
                return;
            }
            case 9: { // 更新头像
                ImageView imageView = ((ActivityHolder) target).activity.avatarView;
                if (imageView != null) imageView.setImageBitmap(MainActivity.toAvatarBitmap((Bitmap) payload));
                return;
            }
            default: { // 内容区顶部留出与该视图等高的空白
                View view = (LinearLayout) payload;
                // Height is 0 before layout, so padding is applied only once the view has been
                // measured. The bottom padding is a fixed 28 dp.
                if (((MainActivity) target).scrollContent != null && view.getHeight() > 0) {
                    ((MainActivity) target).scrollContent.setPadding(0, view.getHeight(), 0, ((MainActivity) target).dp(28));
                }
                return;
            }
        }
    }
}
