/*
 * Handles clicks for two kinds of view, and the constructor used decides which: mode 0 drives a
 * ToggleSwitch bound to a TaskState, and mode 1 sends from the chat input. For a toggle, the
 * switch flips first. The TaskState's text then serves as the setting key: "auto" and "boost" get
 * gating, dialogs and guard start or stop, while any other key is only saved to prefs. In mode 1 a
 * pending photo takes priority over typed text. Otherwise the text is shown and saved locally,
 * then passed to openChat with a MultiActionTask that performs the page-side send.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.caltevel.dytest.KeepAliveService;
import com.caltevel.dytest.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 主界面点击监听器，按模式分发各按钮动作。
 */
public final class MainClickListener implements View.OnClickListener {
    /**
     * 0 selects the toggle path and 1 the send path; onClick treats any value other than 0 as the
     * send path.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds either the ToggleSwitch or the EditText, and onClick casts it by mode, so each
     * constructor's pairing of mode and view type must be kept.
     */
    public final View view;

    public MainClickListener(ToggleSwitch view, MainActivity activity) {
        this.mode = 0;
        this.view = view;
        this.activity = activity;
    }

    public MainClickListener(MainActivity activity, EditText view) {
        this.mode = 1;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                ToggleSwitch toggle = (ToggleSwitch) view;
                // The switch flips before any check, so a refused "auto" change has to be flipped
                // back explicitly further down.
                boolean nextState = !toggle.checked;
                toggle.setChecked(nextState);
                TaskState config = toggle.config;
                // A switch without a TaskState only changes its look and saves nothing.
                if (config == null) return;
                boolean[] flags = config.flags;
                // flags[0] is raised while this code resets the panel itself, so the click
                // handling triggered by that reset returns here instead of running again.
                if (flags[0]) return;
                String text = config.text;
                MainActivity main = config.activity;
                // Turning "auto" on without membership is refused: the panel is set back to off,
                // then a logged-in user goes to the membership page and anyone else goes to login
                // with loginReason 2.
                if ("auto".equals(text) && nextState && !main.isMember()) {
                    // 回拨开关时屏蔽本监听器的再次处理
                    flags[0] = true;
                    config.panel.setChecked(false);
                    flags[0] = false;
                    boolean loggedIn = main.isSparkLoggedIn();
                    if (loggedIn) {
                        main.toast("请先开通自动续火花会员");
                        main.openMembership();
                        return;
                    }
                    main.toast("请先登录火花账号");
                    main.pendingAction = 2;
                    main.showSparkLogin();
                    return;
                }
                // Turning "boost" on skips the pref write here; the choice is left to the dialog's
                // BoostTask callbacks of type 0 for confirm and type 1 for cancel.
                if ("boost".equals(text) && nextState) {
                    BoostTask onConfirm = new BoostTask(config, 0);
                    BoostTask onCancel = new BoostTask(config, 1);
                    main.showDialog("开启极端保险模式？",
                            "开启后每分钟检测一次 App 是否存活，尽量防止被系统杀掉。\n\n"
                                    + "· 耗电明显增加\n"
                                    + "· 手机可能发烫\n"
                                    + "· 建议充电时使用\n\n默认关闭更省电。",
                            null, "取消", "确认开启", onConfirm, onCancel);
                    return;
                }
                // Every other change, including switching any key off, is persisted with the
                // TaskState's text as the key.
                main.prefs.edit().putBoolean(text, nextState).apply();
                if ("boost".equals(text) && !nextState) {
                    KeepAliveService.stopGuard(main);
                }
                if (!"auto".equals(text)) return;
                if (!nextState) {
                    AlarmScheduler.cancelAlarm(main);
                    main.toast("已关闭自动续火花");
                    // Both settings share the guard, so turning "auto" off stops it only when
                    // boost is also off.
                    boolean boostEnabled = main.prefs.getBoolean("boost", false);
                    if (boostEnabled) return;
                    KeepAliveService.stopGuard(main);
                    return;
                }
                // On API 33 and later, notification permission is requested with request code 9 if
                // not granted, and scheduling carries on without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 33
                        && main.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    main.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9);
                }

                // An empty target set only warns; the alarm and guard are still started.
                boolean isEmpty = main.prefs.getStringSet("targets", new HashSet<>()).isEmpty();
                if (isEmpty) {
                    main.toast("还没选择续火花对象，记得先勾选");
                }
                MainActivity.scheduleAutoRun(main);
                KeepAliveService.startGuard(main);
                boolean canOverlay = false;
                // Any exception from the overlay check is treated the same as a missing
                // permission.
                try {
                    canOverlay = Settings.canDrawOverlays(main);
                } catch (Exception ignored) {
                }
                // Each click shows at most one follow-up dialog: the overlay prompt if that
                // permission is missing, otherwise the auto-start prompt.
                if (!canOverlay) {
                    BoostTask onConfirm = new BoostTask(config, 2);
                    main.showDialog("还差一个「悬浮窗权限」",
                            "Android 10 以后，App 在后台不允许自己弹出界面。\n\n"
                                    + "不开悬浮窗权限：切到别的应用或锁屏时，到点不会执行，只有你手动打开 App 才会补发。\n\n"
                                    + "点「去开启」，找到「慎澳自动续火花」，打开「允许显示在其他应用上层」。",
                            null, "稍后", "去开启", onConfirm, null);
                    return;
                }

                ActionTask onConfirm2 = new ActionTask(main, 1);
                main.showDialog("还需要开启自启动",
                        "自动续火花需要 App 能在后台被唤醒。请在系统设置里允许自启动，并关闭电池优化，否则到点可能不会执行。",
                        null, "稍后再说", "去设置", onConfirm2, null);
                return;
            }
            default: {
                MainActivity main = this.activity;
                String path = main.pendingPhotoPath;
                // A selected photo is sent instead of the typed text, and the input field is left
                // as it is.
                if (path != null) {
                    String name = main.currentChatName;
                    main.clearPhotoPreview();
                    View messageList = main.messageList;
                    if (messageList != null) {
                        LinearLayout row = ViewFactory.createLayout(main, 0, 8388613);
                        row.setPadding(0, main.dp(4), 0, main.dp(4));
                        ImageView image = new ImageView(main);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        image.setBackground(main.roundedBackground(-119723, 12, 0));
                        image.setPadding(main.dp(3), main.dp(3), main.dp(3), main.dp(3));
                        // The thumbnail is decoded with 480 as its size argument; if that fails,
                        // the row is still added with an empty image.
                        Bitmap thumb = MainActivity.loadThumbnail(path, 480);
                        if (thumb != null) {
                            image.setImageBitmap(thumb);
                        }
                        row.addView(image, new LinearLayout.LayoutParams(main.dp(140), main.dp(140)));
                        main.messageList.addView(row, new LinearLayout.LayoutParams(-1, -2));
                        // The scroll assumes the list's parent is a ScrollView, because the cast
                        // below depends on it.
                        if (main.messageList.getParent() != null) {
                            ((ScrollView) main.messageList.getParent()).fullScroll(View.FOCUS_DOWN);
                        }
                    }
                    main.toast("正在发送照片…");
                    MultiActionTask onDone = new MultiActionTask(this, path, name, 0);
                    // When the chat page is already open the send runs immediately; otherwise a
                    // chat must be opened first.
                    if (main.inChatPage) {
                        onDone.run();
                        return;
                    }
                    LinkedHashMap<String, JSONObject> sessions = main.sessions;
                    if (sessions.isEmpty()) {
                        main.toast("先刷新会话列表");
                        return;
                    }
                    String chatchatId = null;
                    String currentName = main.currentChatName;
                    String currentNickname = "";
                    // Sessions are matched by their "n" field against the current chat name, and
                    // the first match in insertion order wins.
                    if (currentName != null && currentName.length() > 0) {
                        for (String id : sessions.keySet()) {
                            JSONObject session = sessions.get(id);
                            if (session != null && main.currentChatName.equals(session.optString("n", ""))) {
                                chatchatId = id;
                                break;
                            }
                        }
                        currentNickname = main.currentChatName;
                    }
                    // 找不到当前会话时退回到列表中的第一个
                    if (chatchatId == null) {
                        ArrayList<String> ids = new ArrayList<>(sessions.keySet());
                        // The emptiness check above guarantees there is an element at index 0.
                        chatchatId = ids.get(0);
                        JSONObject first = sessions.get(chatchatId);
                        currentNickname = first != null ? first.optString("n", "") : "";
                    }
                    // JsRunnable receives the resolved nickname together with onDone, so the photo
                    // send continues once the chat is open.
                    main.openChat(chatchatId, new JsRunnable(main, currentNickname, onDone));
                    return;
                }
                EditText editText = (EditText) view;
                String message = editText.getText().toString().trim();
                // Whitespace-only input is ignored and the field keeps its text.
                if (message.length() == 0) return;
                editText.setText("");
                // The field is cleared before this check, so text typed while no chat is open is
                // discarded.
                if (main.currentChatName == null) return;
                // The message is shown, marked as the last message and stored locally before the
                // page send starts.
                main.addMessageView(message, true, "", "", true);
                main.updateLastMessage(main.currentChatName, message);
                main.saveMessage(main.currentChatId, main.currentChatName, message);
                String chatchatId = main.currentChatId;
                String currentName = main.currentChatName;
                if (message.length() == 0) {
                    main.toast("内容为空");
                } else {
                    main.openChat(chatchatId, new MultiActionTask(main, currentName, message, 1));
                }
                View messageList = main.messageList;
                // The scroll is skipped when there is no message list or it has no parent yet.
                if (messageList == null || messageList.getParent() == null) return;
                ((ScrollView) main.messageList.getParent()).fullScroll(View.FOCUS_DOWN);
                return;
            }
        }
    }
}
