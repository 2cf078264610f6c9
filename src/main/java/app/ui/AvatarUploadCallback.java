/*
 * Handles the server's reply to an avatar upload. A zero result code with a non-empty "url" in the
 * data object is stored in the activity's preferences together with the pushed mark and then
 * applied. Any other outcome applies a null avatar for the same key.
 */
package app.ui;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

public final class AvatarUploadCallback implements ResultCallback {
    public final MainActivity activity;
    public final String callbackKey;
    public final String avatarPushedMark;

    public AvatarUploadCallback(MainActivity activity, String callbackKey, String avatarPushedMark) {
        this.activity = activity;
        this.callbackKey = callbackKey;
        this.avatarPushedMark = avatarPushedMark;
    }

    @Override
    public final void onResponse(int resultCode, String message, JSONObject remoteResponse) {
        // Failure codes, missing data and an absent or empty "url" all become the empty string, so
        // the single check below covers every failure.
        String avatarUrl = (resultCode == 0 && remoteResponse != null) ? remoteResponse.optString("url", "") : "";
        if (avatarUrl.length() == 0) {
            activity.applyAvatar(callbackKey, null);
            return;
        }

        // Both preference keys are written in one editor, so the URL and its pushed mark are saved
        // together.
        activity.prefs.edit().putString("sparkAvatar", avatarUrl).putString("sparkAvatarPushed", avatarPushedMark).apply();
        activity.applyAvatar(callbackKey, avatarUrl);
    }
}
