// Placeholder until issue #4 lands its real class.
package app.ui;
import android.content.Context;
public abstract class AlarmScheduler {
 public static void refreshSchedule(Context c){} public static void scheduleExactAlarm(Context c,long a){} public static void cancelAlarm(Context c){}
 public static boolean isRunning(Context c){return false;} public static void setRunning(Context c,boolean b){} public static String decodeString(int i){return "k"+i;}}
