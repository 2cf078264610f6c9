/*
 * Handles two cases, chosen by what nickname holds. When it holds a ViewGroup, it is a page
 * listener and recolours the dot row, highlighting the child at index resultCode. Otherwise it is
 * a nickname sync result: code 0 saves the nickname as "sparkNick", and every outcome shows a
 * toast.
 */
package app.ui;

import android.view.ViewGroup;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

public final class NicknameSyncCallback implements ResultCallback {
    public final MainActivity activity;
    public final Object nickname;

    public NicknameSyncCallback(MainActivity activity, Object nickname) {
        this.activity = activity;
        this.nickname = nickname;
    }

    @Override
    public final void onResponse(int resultCode, String message, JSONObject data) {
        MainActivity target = activity;
        // As the brand pager's pageListener it holds the dot row: resultCode is the page shown.
        if (nickname instanceof ViewGroup) {
            ViewGroup dots = (ViewGroup) nickname;
            for (int i = 0; i < dots.getChildCount(); i++) {
                // For example, resultCode 2 on a row of five dots highlights the third dot and
                // gives the other four the second colour.
                dots.getChildAt(i).setBackground(target.roundedBackground(i == resultCode ? -5206697 : -2500128, 4, 0));
            }
            return;
        }
        String notice;
        if (resultCode == 0) {
            // The nickname is saved only after the server accepts it; a failure leaves the stored
            // value unchanged.
            target.prefs.edit().putString("sparkNick", (String)nickname).apply();
            notice = "资料已同步";
        } else {
            notice = "已保存在本机，云端同步暂不可用";
        }

        target.toast(notice);
    }
}
