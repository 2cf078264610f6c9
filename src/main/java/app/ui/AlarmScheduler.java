package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.caltevel.dytest.AlarmReceiver;

import java.util.Calendar;

/**
 * The daily alarm that fires AlarmReceiver, the run flag, and the app's opaque pref keys. Every
 * method reads and writes the same "cfg" preferences as the services.
 */
public abstract class AlarmScheduler {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /** One PendingIntent for the alarm, so a new schedule replaces the old one. */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 2003, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * While "auto" is on, arms the alarm at the next h:m (default 08:00): today if that time is
     * still ahead, else tomorrow. With "auto" off the alarm is cancelled.
     */
    public static void refreshSchedule(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("auto", false)) {
            cancelAlarm(context);
            return;
        }
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, prefs.getInt("h", 8));
        at.set(Calendar.MINUTE, prefs.getInt("m", 0));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        scheduleExactAlarm(context, at.getTimeInMillis());
    }

    /** Arms one exact alarm at atMillis that fires AlarmReceiver, and stores the time as nextAt. */
    public static void scheduleExactAlarm(Context context, long atMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, alarmIntent(context));
        prefs(context).edit().putLong("nextAt", atMillis).apply();
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
        prefs(context).edit().remove("nextAt").apply();
    }

    public static boolean isRunning(Context context) {
        return prefs(context).getBoolean("running", false);
    }

    public static void setRunning(Context context, boolean running) {
        prefs(context).edit().putBoolean("running", running).apply();
    }

    /**
     * The app's hidden pref keys and address stand here as opaque keys, one per index; nothing is
     * decoded.
     */
    public static String decodeString(int index) {
        return "_k" + index;
    }
}
