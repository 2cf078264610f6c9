/*
 * Handles a membership status response for the activity. Mode 0 only reports a dashboard sync.
 * Every other mode applies the returned status; when the user has just become a member, it ends
 * any payment wait, stops the status poller, closes the pay dialog and shows the unlocked label. A
 * 401 sends the activity to its kicked-out handling.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

public final class LoginStatusCallback implements ResultCallback {
    public final MainActivity activity;
    public final boolean quiet;
    public final int mode;
    public LoginStatusCallback(MainActivity activity, int mode) { this.activity = activity; this.mode = mode; quiet = true; }
    @Override
    public final void onResponse(final int code, final String msg, final JSONObject data) {
        switch (mode) {
            case 0: if (quiet || code != 0) return;
                activity.toast("仪表盘已同步到服务器");
                return;
            default: break;
        }
        if (code == 0 && data != null) {
            // Membership is read before the new status is applied, so a fresh unlock can be told
            // apart from an existing membership. Either unlock path shows the toast once.
            boolean wasEntitled = activity.isMember();
            MainActivity.applyMembership(activity, data.optJSONObject("status"));
            activity.refreshMembership();
            if (activity.isMember() && activity.awaitingPayment) {
                activity.awaitingPayment = false;
                activity.pollCount = 0;
                activity.mainHandler.removeCallbacks(activity.statusPoller);
                if (activity.payDialog != null) activity.closePayDialog();
                activity.toast("已解锁 · " + activity.membershipLabel());
            } else if (activity.isMember() && !wasEntitled) {
                activity.toast("已解锁 · " + activity.membershipLabel());
            }
        } else if (code == 401) {
            activity.onKickedOut("账号已在其他设备登录");
        } else {
            if (!quiet) {
                activity.toast(msg);
            }
        }
    }
}
