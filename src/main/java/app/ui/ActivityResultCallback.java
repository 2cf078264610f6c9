/*
 * Handles server responses for the main screen, and the mode set at construction picks the branch:
 * 0 merges cloud settings into local preferences, 3 finishes a login attempt, 1 and 2 ignore the
 * response, and any other value handles a payment-entry response. Each branch reads and writes the
 * activity's shared preferences and calls its toast, refresh and sync methods. The login and
 * payment branches both restart the activity's status poller with a count of 30 and a first delay
 * of 2 seconds, so a later status check can notice a membership change.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityResultCallback implements ResultCallback {
    public final MainActivity activity;
    public final int mode;

    public ActivityResultCallback(MainActivity activity, int mode) { this.activity = activity; this.mode = mode; }
@Override
    public final void onResponse(final int code, final String msg, final JSONObject data) {
        switch (mode) {
            case 0:
                // A failed restore response changes nothing and leaves the cloudRestored flag
                // unset.
                if (code != 0) return;
                SharedPreferences.Editor edit = activity.prefs.edit();
                boolean changed = false;
                JSONObject cloud = data;
                if (cloud != null) {
                    String cloudContent = cloud.optString("content", "");
                    // Cloud text is used only when the local text is blank after trimming, so a
                    // non-blank local value is never overwritten. For example, local "  " and
                    // cloud "hi" stores "hi".
                    if (cloudContent.trim().length() > 0 && activity.prefs.getString("content", "").trim().length() == 0) { edit.putString("content", cloudContent); changed = true; }
                    JSONArray cloudTargets = cloud.optJSONArray("targets");
                    Set<String> localTargets = activity.prefs.getStringSet("targets", new HashSet<String>());
                    // Targets are restored only when the cloud array is non-empty and no local
                    // targets exist. Entries that are not objects or have an empty name are
                    // skipped, and duplicate names collapse into one entry in the set.
                    if (cloudTargets != null && cloudTargets.length() > 0 && (localTargets == null || localTargets.isEmpty())) {
                        HashSet<String> restored = new HashSet<>();
                        for (int i = 0; i < cloudTargets.length(); i++) {
                            JSONObject t = cloudTargets.optJSONObject(i);
                            String name = t == null ? "" : t.optString("name", "");
                            if (name.length() > 0) restored.add(name);
                        }
                        if (!restored.isEmpty()) { edit.putStringSet("targets", restored); changed = true; }
                    }
                }
                // The flag is written on every successful response, even when nothing was copied.
                // This apply() also commits any content or target edits made above in the same
                // editor.
                edit.putBoolean("cloudRestored", true).apply();
                if (changed) { activity.toast("已从云端恢复续火花设置"); activity.refreshSettings(); MainActivity.refreshTargetViews(activity); }
                // Settings sync runs whether or not anything changed.
                activity.syncSettings();
                return;
            case 1:
            case 2:
                return;
            case 3:
                // The button is reset before the result is checked, so both success and failure
                // leave it usable.
                activity.loginButton.setEnabled(true);
                activity.loginButton.setText("登录");
                if (code == 0 && data != null) {
                    // A successful login stores the profile fields and, in the same edit, clears
                    // the failure counter and the lock time. Missing fields are stored as empty
                    // strings.
                    activity.prefs.edit().putString(AlarmScheduler.decodeString(5), data.optString("token", ""))
                        .putString("sparkId", data.optString("spark_id", ""))
                        .putString("sparkAccount", data.optString("account", ""))
                        .putString("sparkNick", data.optString("nickname", ""))
                        .putString("sparkAvatar", data.optString("avatar", "")).putInt("loginFails", 0).putLong("loginLockUntil", 0L).apply();
                    MainActivity.applyMembership(activity, data.optJSONObject("membership"));
                    activity.refreshProfile();
                    activity.refreshMembership();
                    // The pending action is read and cleared before the dialog closes, so it runs
                    // at most once for this login. Action 1 opens membership, and action 2 opens
                    // membership only for a non-member.
                    int pendingAction = activity.pendingAction;
                    activity.pendingAction = 0;
                    activity.closeLoginDialog();
                    activity.toast("登录成功");
                    activity.mainHandler.removeCallbacks(activity.statusPoller);
                    activity.pollCount = 30;
                    activity.mainHandler.postDelayed(activity.statusPoller, 2000L);
                    activity.syncAfterLogin();
                    if (pendingAction == 1) {
                        activity.openMembership();
                        return;
                    }
                    if (pendingAction == 2) {
                        if (activity.isMember()) {
                            activity.toast("已开通会员，请再打开一次「自动续火花」开关");
                            return;
                        }
                        activity.openMembership();
                    }
                    return;
                } else {
                    // Failures accumulate across attempts in preferences. The fourth failure
                    // resets the count and sets a lock 300000 ms (five minutes) ahead. For
                    // example, with 2 stored, this attempt makes 3 and the hint shows 1 try left.
                    int fails = activity.prefs.getInt("loginFails", 0) + 1;
                    if (fails >= 4) {
                        activity.prefs.edit().putInt("loginFails", 0).putLong("loginLockUntil", System.currentTimeMillis() + 300000L).apply();
                        TextView hint = activity.loginErrorText;
                        if (hint != null) hint.setText("连续输错 4 次，请 5 分钟后再试");
                        activity.startLockCountdown();
                        return;
                    } else {
                        activity.prefs.edit().putInt("loginFails", fails).apply();
                        TextView hint = activity.loginErrorText;
                        if (hint != null) hint.setText(msg + "（还可尝试 " + (4 - fails) + " 次）");
                        return;
                    }
                }
            default: {
                // The pay button may be absent. When it is present, it is re-enabled for any
                // response.
                TextView payButton = activity.payButton;
                if (payButton != null) {
                    payButton.setEnabled(true);
                    activity.refreshPayButton();
                }
                if (code == 0 && data != null) {
                    String jump = data.optString("jump", "");
                    // awaitingPayment is set before the launch attempt, and polling restarts only
                    // once startActivity returns without an exception.
                    if (jump.length() != 0) {
                        activity.toast("已为你选好套餐，正在打开微信");
                        activity.awaitingPayment = true;
                        try {
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(jump)));
                            activity.mainHandler.removeCallbacks(activity.statusPoller);
                            activity.pollCount = 30;
                            activity.mainHandler.postDelayed(activity.statusPoller, 2000L);
                            return;
                        } catch (Exception e) {
                            activity.toast("打开支付页失败，请稍后重试");
                            return;
                        }
                    }
                    activity.toast("没有拿到支付入口，请稍后重试");
                    return;
                } else if (code == 401) {
                    activity.onKickedOut("账号已在其他设备登录");
                    activity.toast("登录已失效，请重新登录");
                    activity.showSparkLogin();
                    return;
                } else {
                    activity.toast(msg);
                    return;
                }
            }
        }
    }
}
