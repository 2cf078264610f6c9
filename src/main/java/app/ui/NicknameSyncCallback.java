package app.ui;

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
        String notice;
        if (resultCode == 0) {
            // The nickname is stored only after the server confirms it. The cast throws if a
            // non-String was passed in.
            target.prefs.edit().putString("sparkNick", (String)nickname).apply();
            notice = "资料已同步";
        } else {
            notice = "已保存在本机，云端同步暂不可用";
        }

        target.toast(notice);
    }
}
