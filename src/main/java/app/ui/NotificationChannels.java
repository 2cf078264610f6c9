package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Notification channel and foreground-service calls that need Android 8.0 (API 26) or later.
 */
public abstract class NotificationChannels {

    /** Notification.Builder(context, channelId) — API 26+. */
    public static Notification.Builder createAutorunBuilder(Context ctx) {
        // Each builder's channel id must match a channel created below ("autorun", "spark",
        // "alarm", "guard"). On API 26+ the system does not show a notification posted to a
        // channel that was never registered.
        return new Notification.Builder(ctx, "autorun");
    }

    /** Notification.Builder(context, channelId) — API 26+. */
    public static Notification.Builder createSparkBuilder(Context ctx) {
        return new Notification.Builder(ctx, "spark");
    }

    /** Notification.Builder(context, channelId) — API 26+. */
    public static Notification.Builder createAlarmBuilder(Context ctx) {
        return new Notification.Builder(ctx, "alarm");
    }

    /** Notification.Builder(context, channelId) — API 26+. */
    public static Notification.Builder createGuardBuilder(Context ctx) {
        return new Notification.Builder(ctx, "guard");
    }

    /** NotificationChannel(id, name, importance) — API 26+. */
    public static NotificationChannel createAlarmChannel() {
        return new NotificationChannel("alarm", "到点提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** NotificationChannel(id, name, importance) — API 26+. */
    public static NotificationChannel createSparkChannel() {
        return new NotificationChannel("spark", "续火花", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** NotificationChannel(id, name, importance) — API 26+. */
    public static NotificationChannel createAutorunChannel() {
        // The autorun and guard channels use low importance, so their ongoing notifications post
        // without sound. Alarm and spark use default importance.
        return new NotificationChannel("autorun", "自动续火花执行", NotificationManager.IMPORTANCE_LOW);
    }

    /** NotificationChannel(id, name, importance) — API 26+. */
    public static NotificationChannel createGuardChannel() {
        return new NotificationChannel("guard", "后台守护", NotificationManager.IMPORTANCE_LOW);
    }

    /** channel.setShowBadge(false) — API 26+. */
    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** startForegroundService() — API 26+. */
    public static void startService(Context ctx, Intent i) {
        // Callers must be on API 26+. A service started this way has to call startForeground soon
        // after, or the system stops it.
        ctx.startForegroundService(i);
    }

    /** Does nothing. */
    public static void prepareAlarmChannel() {}
}
