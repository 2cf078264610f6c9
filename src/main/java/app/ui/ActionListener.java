/*
 * Turns each tap in the main screen into one action, chosen by the integer code passed at
 * construction; onClick switches on that code. Some codes open system settings screens or external
 * apps. Others show dialogs or call MainActivity methods, and three build full-screen pages
 * (developer, dashboard, settings) that slide in from the right and are kept in MainActivity
 * fields so a second tap does not build another. The pages read and write shared state in
 * activity.prefs: keys "targets", "auto", "h" and "m". They also store their live TextViews back
 * on the activity so its refresh methods can update them later. Many page rows create new
 * ActionListener instances with other codes, so the codes link the pages to each other.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按动作号分发 MainActivity 各处的点击。
 */
public final class ActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. 29 and any other value with no case fall through to default,
     * which closes the settings page.
     */
    public final int action;
    /**
     * The screen every branch reads from and writes to. Built views, prefs, dialogs and toasts all
     * go through it.
     */
    public final MainActivity activity;

    /**
     * One instance is made per clickable view. The same activity may be shared by many listeners
     * that differ only in action.
     */
    public ActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Opens the per-app exact-alarm permission screen where the platform has one. Otherwise it
     * explains by toast, so the user always gets either a screen or a message.
     */
    private void showExactAlarmSettings() {
        MainActivity activity = this.activity;
        String message;
        // The schedule-exact-alarm request screen exists only from API level 31. Below that, exact
        // alarms need no user grant, so only a "nothing to set" toast is shown.
        if (Build.VERSION.SDK_INT < 31) {
            message = "当前系统无需设置";
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // The "package:" URI targets this app's own entry, so the screen opens on its
                // switch rather than on a list of all apps.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                // Returning here skips the toast at the end, which is shown only on old systems or
                // when the settings screen could not be started.
                return;
            } catch (Exception ignored) {
                // Reached when no activity handles the intent or the start throws; the text tells
                // the user to allow alarms and reminders by hand.
                message = "请到系统设置里允许「闹钟和提醒」";
            }
        }
        activity.toast(message);
    }

    /**
     * Tries two settings screens in order, from the most direct to the most general, and falls
     * back to a toast when neither can be started.
     */
    private void requestBatteryExemption() {
        MainActivity activity = this.activity;
        try {
            // The direct request shows a system prompt for this package alone. Some builds reject
            // or lack it, which sends control to the first catch.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception first) {
            try {
                // The general battery-optimization list has no package filter, hence the toast
                // asking the user to find this app and choose unrestricted.
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                activity.toast("请找到本应用并选择「不限制」");
            } catch (Exception second) {
                // Last fallback when neither settings screen can be started; only guidance text is
                // left.
                activity.toast("请到系统设置的电池管理中手动允许");
            }
        }
    }

    /**
     * Builds the diagnostics page once and slides it over the current content. The page shows the
     * scheduled and last-fired times and has a row that starts a 10-second background test.
     */
    private void showDeveloperPage() {
        MainActivity activity = this.activity;
            // The page is cached in activity.developerPage, so repeated taps while it is open add
            // no second layer. Closing it must clear that field for the page to be built again.
            if (activity.developerPage == null) {
                SwipeDismissLayout mainPage = new SwipeDismissLayout(activity, activity);
                // Swiping the page away runs ActionTask code 5, while the back arrow below uses
                // listener code 8 (closeDeveloperPage); both are exits from this page.
                mainPage.onDismiss = new ActionTask(activity, 5);
                mainPage.setBackgroundColor(0xffffffff);

                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(1);
                root.setBackgroundColor(0xffffffff);

                LinearLayout topBar = new LinearLayout(activity);
                topBar.setOrientation(0);
                topBar.setGravity(Gravity.CENTER_VERTICAL);
                topBar.setBackgroundColor(0xffffffff);
                topBar.setPadding(activity.dp(6), activity.dp(10), activity.dp(16), activity.dp(10));
                TextView back = new TextView(activity);
                back.setText("\u2039");
                back.setTextSize(30);
                back.setTextColor(0xff161823);
                back.setGravity(Gravity.CENTER);
                // Code 8 routes to activity.closeDeveloperPage() in onClick.
                back.setOnClickListener(new ActionListener(activity, 8));
                topBar.addView(back, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
                TextView pageTitle = new TextView(activity);
                pageTitle.setText("开发者管理");
                pageTitle.setTextSize(18);
                pageTitle.setTextColor(0xff161823);
                pageTitle.setTypeface(Typeface.DEFAULT_BOLD);
                topBar.addView(pageTitle);
                root.addView(topBar);
                View divider = new View(activity);
                divider.setBackgroundColor(0xfff0f0f2);
                // A one-pixel-high, full-width line under the top bar, in raw pixels and not dp.
                root.addView(divider, new LinearLayout.LayoutParams(-1, 1));

                ScrollView scroll = new ScrollView(activity);
                scroll.setVerticalScrollBarEnabled(false);
                // Child views stack inside the ScrollView. The bottom padding keeps the last card
                // clear of the screen edge when scrolled to the end.
                LinearLayout content = ViewFactory.createVerticalLayout(activity, 1);
                content.setPadding(0, 0, 0, activity.dp(32));
                scroll.addView(content);

                TextView notice = new TextView(activity);
                notice.setText("这里只做诊断，不影响正常使用。定时到点由后台服务直接执行，不需要打开 App，也不需要停留在任何页面。");
                notice.setTextSize(12);
                notice.setTextColor(0xff8a8a8f);
                notice.setLineSpacing(activity.dp(3), 1f);
                LinearLayout.LayoutParams noticeLparams = new LinearLayout.LayoutParams(-1, -2);
                noticeLparams.leftMargin = activity.dp(24);
                noticeLparams.rightMargin = activity.dp(24);
                noticeLparams.topMargin = activity.dp(10);
                noticeLparams.bottomMargin = activity.dp(6);
                content.addView(notice, noticeLparams);

                content.addView(activity.sectionHeader("定时状态"));
                ViewGroup statusGroup = activity.cardGroup();
                LinearLayout nextRow = activity.infoRow("下次执行", "定时实际排到的时间。显示「未排定」说明没排上，检查自动续火花开关和时间", "未排定");
                // infoRow returns a row whose child at index 1 is the value TextView. Storing it
                // lets refreshDeveloperStatus rewrite "not scheduled" with the real next run time.
                activity.nextRunText = (TextView) nextRow.getChildAt(1);
                statusGroup.addView(nextRow);
                statusGroup.addView(activity.divider());
                LinearLayout lastRow = activity.infoRow("定时触发", "上一次定时真正响的时间。显示「从未」说明被系统拦了，需要打开自启动", "从未");
                // Kept the same way for the last time the alarm actually fired. Case 9 clears the
                // "lastRun" pref, so this row can show whether the test alarm fired.
                activity.lastRunText = (TextView) lastRow.getChildAt(1);
                statusGroup.addView(lastRow);
                content.addView(statusGroup, activity.cardParams());

                content.addView(activity.sectionHeader("后台测试"));
                ViewGroup testGroupCompat = activity.cardGroup();
                LinearLayout testRow = activity.infoRow("后台定时测试", "点击后 10 秒触发一次真实定时。点完立刻按 Home 键或切到别的应用，不要停在本页面。收到「到点提醒」通知并且成功续上，说明后台执行正常", "开始");
                // Code 9 is the background test in onClick. It checks preconditions, then
                // schedules an exact alarm 10 seconds ahead.
                testRow.setOnClickListener(new ActionListener(activity, 9));
                testGroupCompat.addView(testRow);
                content.addView(testGroupCompat, activity.cardParams());

                // Height 0 with weight 1 lets the scroll area take all space left under the top
                // bar and divider.
                root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

                mainPage.addView(root, new FrameLayout.LayoutParams(-1, -1));
                // Starts the page one screen width to the right, fully off-screen, so the
                // animation below can slide it into place.
                mainPage.setTranslationX(activity.getResources().getDisplayMetrics().widthPixels);
                activity.rootLayout.addView(mainPage, new FrameLayout.LayoutParams(-1, -1));
                // The field and the two status TextViews must be set before refreshDeveloperStatus
                // runs, or that method would have no views to fill.
                activity.developerPage = mainPage;
                activity.refreshDeveloperStatus();
                // Slides from the off-screen offset to 0 over 220 ms, the same duration the
                // dashboard and settings pages use.
                mainPage.animate().translationX(0).setDuration(220).start();
            }
        }

    /**
     * Asks for confirmation before an immediate test send to every selected target. With no
     * targets it shows only an explanation with a single button and no action.
     */
    private void showTestConfirmDialog() {
        MainActivity activity = this.activity;
            // The default empty set makes a missing "targets" key behave like an empty selection
            // rather than null.
            Set<String> targets = activity.prefs.getStringSet("targets", new HashSet<String>());
            String title;
        String message;
        String positive;
        String negative;
        TaskRunnable action;

        // With no targets there is nothing to send. The negative label and action stay null, so
        // the dialog offers only an acknowledgement.
        if (targets.isEmpty()) {
                title = "还没有选择对象";
                message = "请先在「自动续火花对象」里勾选需要续火花的会话，再回来测试。";
                positive = "知道了";
                negative = null;
                action = null;
            } else {
                StringBuilder names = new StringBuilder();
                int index = 0;
                for (String target : targets) {
                    // Joins names with the Chinese enumeration comma, in the set's iteration
                    // order. For example, {A, B, C} gives "A、B、C", with no separator before the
                    // first.
                    if (index++ > 0) names.append("、");
                    names.append(target);
                }
                title = "确认要测试吗？";
                // Shows the count, the joined names and the current sparkMessage() text, so the
                // user sees exactly what will go out and to whom.
                message = "将立刻给以下 " + targets.size() + " 个对象发送：\n" + names + "\n\n发送内容：" + activity.sparkMessage() + "\n\n请勿频繁测试。";
                positive = "确认测试";
                negative = "取消";
                // TaskRunnable receives the same set shown in the message, with code 1. It is
                // passed to showDialog but is not run here.
                action = new TaskRunnable(activity, targets, 1);
            }
            // The same argument layout appears in other dialogs in this file: title, message,
            // null, negative label, positive label, a task, and a trailing null.
            activity.showDialog(title, message, null, negative, positive, action, null);
          }

    /**
     * Each code runs a fixed branch. Codes with no matching case (such as 29 from the settings
     * back arrow) close the settings page through default.
     */
    @Override
    public final void onClick(View view) {
        // Several cases wrap their locals in braces so names like d, a, root and topBar can be
        // reused in other cases without clashing.
        switch (this.action) {
            case 0: showExactAlarmSettings(); break;
            case 1: requestBatteryExemption(); break;
            // A static helper on MainActivity takes the activity explicitly, unlike most branches,
            // which call instance methods.
            case 2: MainActivity.openAutoStartSettings(this.activity); break;
            case 3:
                {
                    MainActivity d = this.activity;
                    // Logout only asks here. The confirming button label is paired with ActionTask
                    // code 2, and the cancel label is the negative button.
                    d.showDialog("退出登录", "退出后会清除本机登录状态，需要重新扫码登录。确定退出吗？", null, "取消", "退出登录", new ActionTask(d, 2), null);
                }
                break;
            case 4:
                    showDeveloperPage();
                 break;
            case 5:  showTestConfirmDialog();
                 break;
            case 6:
                {
                    MainActivity d = this.activity;
                    // qrLoginUrl is null until the login QR data has arrived, so tapping early
                    // gives a toast instead of an intent with a null URI.
                    if (d.qrLoginUrl == null) {
                        d.toast("二维码还没准备好");
                    } else {
                        try {
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(d.qrLoginUrl));
                            // NEW_TASK starts the external app in its own task, separate from this
                            // activity's back stack.
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            d.startActivity(it);
                            // The QR hint changes only after startActivity returned without
                            // throwing, so it tells the user to confirm the login inside the
                            // launched app.
                            d.qrHintText.setText("已拉起抖音，请在抖音内确认登录");
                        } catch (Exception e) {
                            e.getMessage();
                            d.toast("拉起失败，请用另一台设备扫码");
                        }
                    }
                 break;
                }
            case 7:
                    // Code 7 is the dashboard back arrow, wired when the dashboard page is built
                    // in case 13.
                    activity.closeDashboard();
                 break;
            case 8:
                    // Code 8 is the developer page back arrow, wired in showDeveloperPage.
                    activity.closeDeveloperPage();
                 break;
            case 9:
                {
                    MainActivity d = this.activity;
                    // The test needs the auto switch on ("auto", default false, the same key and
                    // default as the settings switch row) and at least one selected target; each
                    // failed check toasts and leaves the switch.
                    if (!d.prefs.getBoolean("auto", false)) { d.toast("先打开自动续火花"); break; }
                    if (d.prefs.getStringSet("targets", new HashSet<String>()).isEmpty()) { d.toast("先选择续火花对象"); break; }
                    // 没有悬浮窗权限时定时到点也不会执行，先提示去开启
                    boolean canOverlay = false;
                    // canDrawOverlays is guarded so any failure counts as no permission. That
                    // always leads to the dialog below rather than a test that cannot run.
                    try { canOverlay = Settings.canDrawOverlays(d); } catch (Exception ignored) {}
                    if (!canOverlay) {
                        d.showDialog("还差一个「悬浮窗权限」", "没有悬浮窗权限，定时到点也不会执行。先开这个再来测。",
                                null, "稍后", "去开启", new ActionTask(d, 7), null);
                        break;
                    }
                    // Formats the expected fire time for the dialog title, for example 14:03:50 if
                    // tapped at 14:03:40.
                    String at = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis() + 10000L));
                    // Clearing "lastRun" resets the developer page's last-triggered value. A new
                    // value then means this test fired, not an older run.
                    d.prefs.edit().remove("lastRun").apply();
                    // The real scheduler is used with an absolute time 10000 ms from now, so the
                    // test goes through the same alarm path as the daily run.
                    AlarmScheduler.scheduleExactAlarm(d, System.currentTimeMillis() + 10000L);
                    // The dialog has only a positive "got it" button and no task. The message
                    // lists three outcomes and what each one means about notifications, sending
                    // and auto-start.
                    d.showDialog("10 秒后测试（" + at + "）",
                            "现在马上按 Home 键或切到别的应用，不要停在这个界面。\n\n看结果：\n\u00b7 有「到点提醒」通知并自动续上 → 后台执行正常\n\u00b7 有通知但没续上 → 后台执行失败，检查悬浮窗权限是否真的给了\n\u00b7 连通知都没有 → 定时被系统拦，需要打开自启动",
                            null, null, "知道了", null, null);
                }
                break;
            case 10: activity.openTargetPicker();
                 break;
            case 11: activity.refreshChats();
                 break;
            // Each tap raises visibleLimit by 20. For example, 20 becomes 40, and setVisibleLimit
            // applies the new value.
            case 12: activity.setVisibleLimit(activity.visibleLimit + 20);
                 break;
            case 13:
                // Builds the dashboard only while activity.dashboardPage is null. Today's counts
                // are computed once here, at build time.
                if (activity.dashboardPage == null) {
                    final SwipeDismissLayout mainPage = new SwipeDismissLayout(activity, activity);
                    // Swipe-to-dismiss runs ActionTask code 3, while the back arrow below uses
                    // listener code 7 (closeDashboard).
                    mainPage.onDismiss = new ActionTask(activity, 3);
                    mainPage.setBackgroundColor(0xffffffff);

                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(1);

                    root.setBackgroundColor(0xffffffff);
                    LinearLayout topBar = new LinearLayout(activity);
                    topBar.setOrientation(0);
                    topBar.setGravity(Gravity.CENTER_VERTICAL);
                    topBar.setBackgroundColor(0xffffffff);
                    topBar.setPadding(activity.dp(6), activity.dp(10), activity.dp(16), activity.dp(10));
                    TextView back = new TextView(activity);
                    back.setText("\u2039");
                    back.setTextSize(30);
                    back.setTextColor(0xff161823);
                    back.setGravity(Gravity.CENTER);
                    // Code 7 in onClick calls activity.closeDashboard().
                    back.setOnClickListener(new ActionListener(activity, 7));
                    topBar.addView(back, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
                    TextView pageTitle = new TextView(activity);
                    pageTitle.setText("仪表盘");
                    pageTitle.setTextSize(18);
                    pageTitle.setTextColor(0xff161823);
                    pageTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    topBar.addView(pageTitle);
                    root.addView(topBar);
                    View tbSep = new View(activity);
                    tbSep.setBackgroundColor(0xfff0f0f2);
                    root.addView(tbSep, new LinearLayout.LayoutParams(-1, 1));

                    Set<String> targets = activity.prefs.getStringSet("targets", new HashSet<String>());
                    // Today's key is month-day only. A history entry counts as today's when its
                    // "ts" string begins with it, for example "05-17" matching "05-17 08:00".
                    String todayKey = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
                    int done = 0;
                    // A target is done when the last entry of its sent history is from today.
                    // Earlier entries are not checked, so only the newest send matters.
                    for (String name : targets) {
                        JSONArray arr = activity.sentHistory(name);
                        if (arr.length() > 0) {
                            JSONObject row = arr.optJSONObject(arr.length() - 1);
                            // optJSONObject and optString with "" as default keep a malformed or
                            // missing entry from throwing; it just counts as not done.
                            if (row != null && row.optString("ts", "").startsWith(todayKey)) done++;
                        }
                    }
                    // Every name in targets is tested once in the loop above, so done ranges from
                    // 0 to total.
                    int total = targets.size();

                    ScrollView scrollRoot = new ScrollView(activity);
                    scrollRoot.setVerticalScrollBarEnabled(false);
                    LinearLayout content = ViewFactory.createVerticalLayout(activity, 1);
                    content.setPadding(0, 0, 0, activity.dp(32));
                    scrollRoot.addView(content);

                    TextView heroTitle = new TextView(activity);

                    heroTitle.setText("自动续火花");
                    heroTitle.setTextSize(26);
                    heroTitle.setTextColor(0xff161823);
                    heroTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    heroTitle.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(-1, -2);
                    heroLp.topMargin = activity.dp(22);
                    content.addView(heroTitle, heroLp);

                    TextView heroSub = new TextView(activity);
                    heroSub.setText("今日发送进度");
                    heroSub.setTextSize(12);
                    heroSub.setTextColor(0xff8a8a8f);
                    heroSub.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
                    subLp.topMargin = activity.dp(6);
                    content.addView(heroSub, subLp);

                    // The ring gets its counts before invalidate, so its first draw already shows
                    // done out of total.
                    final ProgressRingView ring = new ProgressRingView(activity, activity);
                    ring.done = done;
                    ring.total = total;
                    ring.invalidate();
                    LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(activity.dp(184), activity.dp(184));
                    ringLp.gravity = Gravity.CENTER_HORIZONTAL;
                    ringLp.topMargin = activity.dp(18);
                    ringLp.bottomMargin = activity.dp(6);
                    content.addView(ring, ringLp);

                    ViewGroup cardGroup = activity.cardGroup();
                    LinearLayout statsRow = ViewFactory.createVerticalLayout(activity, 0);
                    statsRow.setPadding(0, activity.dp(16), 0, activity.dp(16));
                    Calendar cal = Calendar.getInstance();
                    // Minutes since midnight, for example 14:30 gives 870, compared with the
                    // configured alarm time below.
                    int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                    // Uses the same "h"/"m" keys and 08:00 default as the time row on the settings
                    // page, for example 8 and 0 giving 480.
                    int alarmMin = activity.prefs.getInt("h", 8) * 60 + activity.prefs.getInt("m", 0);
                    // Before the alarm time, every unsent target is still pending. From the alarm
                    // minute on, none are. For example, total 5, done 2 at 07:00 gives pending 3.
                    int pending = nowMin >= alarmMin ? 0 : Math.max(0, total - done);
                    // Whatever is neither done nor pending is missed. In the same example after
                    // 08:00, pending is 0 and missed is 3, and a non-zero missed count is drawn in
                    // red.
                    int missed = Math.max(0, total - done - pending);
                    statsRow.addView(activity.statCell("已完成", 0xff2bd17e, String.valueOf(done)), new LinearLayout.LayoutParams(0, -2, 1));
                    // 未完成 = 已到点还没发出；待进行 = 还没到点。
                    statsRow.addView(activity.statCell("未完成", missed > 0 ? 0xfffe2c55 : 0xff161823, String.valueOf(missed)), new LinearLayout.LayoutParams(0, -2, 1));
                    statsRow.addView(activity.statCell("待进行", 0xff161823, String.valueOf(pending)), new LinearLayout.LayoutParams(0, -2, 1));
                    statsRow.addView(activity.statCell("续火花对象", 0xff161823, String.valueOf(total)), new LinearLayout.LayoutParams(0, -2, 1));
                    cardGroup.addView(statsRow);
                    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
                    cardLp.leftMargin = activity.dp(20);
                    cardLp.rightMargin = activity.dp(20);
                    cardLp.topMargin = activity.dp(10);
                    content.addView(cardGroup, cardLp);

                    content.addView(activity.sectionHeader("每日续火花内容"));
                    ViewGroup contentGroup = activity.cardGroup();
                    TextView contentText = new TextView(activity);
                    contentText.setText(activity.sparkMessage());
                    contentText.setTextSize(14);
                    contentText.setTextColor(0xff161823);
                    contentText.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                    contentGroup.addView(contentText);
                    LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(-1, -2);
                    contentLp.leftMargin = activity.dp(20);
                    contentLp.rightMargin = activity.dp(20);
                    contentLp.topMargin = activity.dp(2);
                    content.addView(contentGroup, contentLp);

                    content.addView(activity.sectionHeader("对象明细"));
                    ViewGroup listGroup = activity.cardGroup();
                    // With no targets the list shows one centred hint instead of rows, so the card
                    // is never left empty.
                    if (targets.isEmpty()) {
                        TextView empty = new TextView(activity);
                        empty.setText("还没有选择续火花对象，去设置里勾选");
                        empty.setTextSize(12);
                        empty.setTextColor(0xff8a8a8f);
                        empty.setGravity(Gravity.CENTER);
                        empty.setPadding(activity.dp(20), activity.dp(22), activity.dp(20), activity.dp(22));
                        listGroup.addView(empty);
                    } else {
                        boolean first = true;
                        for (String name : targets) {
                            // The first flag puts dividers only between rows, never above the
                            // first row.
                            if (!first) listGroup.addView(activity.divider());
                            first = false;
                            JSONArray arr = activity.sentHistory(name);
                            boolean sentToday = false;
                            if (arr.length() > 0) {
                                JSONObject last = arr.optJSONObject(arr.length() - 1);
                                if (last != null && last.optString("ts", "").startsWith(todayKey)) sentToday = true;
                            }
                            // Uses the same last-entry-from-today test as the done count above, so
                            // the per-target labels agree with the ring's totals.
                            LinearLayout row = activity.infoRow(name, sentToday ? "今日已发送" : "今日未发送", sentToday ? "已完成" : "未完成");
                            int valColor = sentToday ? 0xff2bd17e : 0xff8a8a8f;
                            ((TextView) row.getChildAt(1)).setTextColor(valColor);
                            listGroup.addView(row);
                        }
                    }
                    LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, -2);
                    listLp.leftMargin = activity.dp(20);
                    listLp.rightMargin = activity.dp(20);
                    listLp.topMargin = activity.dp(2);
                    content.addView(listGroup, listLp);

                    TextView hint = new TextView(activity);
                    hint.setText("数据来自本机缓存，只统计本机发出的消息");
                    hint.setTextSize(10.5f);
                    hint.setTextColor(0xffb0b0b5);
                    hint.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-1, -2);
                    hintLp.topMargin = activity.dp(14);
                    content.addView(hint, hintLp);

                    // The scroll area gets weight 1 with zero height, filling the space under the
                    // top bar.
                    root.addView(scrollRoot, new LinearLayout.LayoutParams(-1, 0, 1));

                    mainPage.addView(root, new FrameLayout.LayoutParams(-1, -1));
                    mainPage.setTranslationX(activity.getResources().getDisplayMetrics().widthPixels);
                    activity.rootLayout.addView(mainPage, new FrameLayout.LayoutParams(-1, -1));
                    // The page is stored before the animation starts, so a second tap during the
                    // slide is caught by the null check.
                    activity.dashboardPage = mainPage;
                    mainPage.animate().translationX(0).setDuration(220).start();
                    // refreshDashboard runs after the field is set, so it can find the page it
                    // refreshes.
                    activity.refreshDashboard();
                }
            break;
            case 14: {
                                MainActivity a = activity;
                                // The settings page is built only once while activity.settingsPage
                                // is set; a repeat tap does nothing.
                                if (activity.settingsPage != null) break;
                                SwipeDismissLayout settingsPage = new SwipeDismissLayout(a, a);
                                settingsPage.setBackgroundColor(0xfff7f7f9);
                                LinearLayout root = new LinearLayout(a);
                                root.setOrientation(1);
                                root.setBackgroundColor(0xfff7f7f9);
                                LinearLayout topBar = new LinearLayout(a);
                                topBar.setOrientation(0);
                                topBar.setGravity(Gravity.CENTER_VERTICAL);
                                topBar.setBackgroundColor(0xffffffff);
                                topBar.setPadding(a.dp(6), a.dp(10), a.dp(16), a.dp(10));
                                TextView back = new TextView(a);
                                back.setText("\u2039");
                                back.setTextSize(30);
                                back.setTextColor(0xff161823);
                                back.setGravity(Gravity.CENTER);
                                // Code 29 has no case in onClick, so the back arrow reaches
                                // default and calls closeSettings.
                                back.setOnClickListener(new ActionListener(a, 29));
                                topBar.addView(back, new LinearLayout.LayoutParams(a.dp(42), a.dp(42)));
                                TextView pageTitle = new TextView(a);
                                pageTitle.setText("设置");
                                pageTitle.setTextSize(18);
                                pageTitle.setTextColor(0xff161823);
                                pageTitle.setTypeface(Typeface.DEFAULT_BOLD);
                                topBar.addView(pageTitle);
                                root.addView(topBar);
                                View tbSep = new View(a);
                                tbSep.setBackgroundColor(0xfff0f0f2);
                                root.addView(tbSep, new LinearLayout.LayoutParams(-1, 1));
                                ScrollView scroll = new ScrollView(a);
                                scroll.setVerticalScrollBarEnabled(false);
                                LinearLayout content = ViewFactory.createVerticalLayout(a, 1);
                                content.setPadding(0, 0, 0, a.dp(32));
                                scroll.addView(content);

                                // 头像卡
                                LinearLayout.LayoutParams cardLp = a.cardParams();
                                cardLp.bottomMargin = a.dp(10);
                                // A horizontal profile card with spacing 16. The avatar, nickname
                                // and ID views it holds are stored on the activity for
                                // refreshProfileCard.
                                LinearLayout head = ViewFactory.createLayout(a, 0, 16);
                                head.setBackground(a.roundedBackground(0xffffffff, 18, 0));
                                head.setPadding(a.dp(14), a.dp(12), a.dp(16), a.dp(12));
                                // avatarView is replaced each time this page is built, so later
                                // avatar updates on the activity go to this page's image.
                                a.avatarView = new ImageView(a);
                                a.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                a.avatarView.setBackground(a.roundedBackground(0xffedeef2, 26, 0));
                                // Clipping to the outline of the rounded background makes the
                                // picture take that shape.
                                a.avatarView.setClipToOutline(true);
                                head.addView(a.avatarView, new LinearLayout.LayoutParams(a.dp(52), a.dp(52)));
                                LinearLayout headTxt = new LinearLayout(a);
                                headTxt.setOrientation(1);
                                LinearLayout.LayoutParams htLp = new LinearLayout.LayoutParams(0, -2, 1f);
                                htLp.leftMargin = a.dp(12);
                                head.addView(headTxt, htLp);
                                a.nicknameText = new TextView(a);
                                a.nicknameText.setTextSize(16);
                                a.nicknameText.setTextColor(0xff161823);
                                a.nicknameText.setTypeface(Typeface.DEFAULT_BOLD);
                                headTxt.addView(a.nicknameText);
                                a.sparkIdText = new TextView(a);
                                a.sparkIdText.setTextSize(12);
                                a.sparkIdText.setTextColor(0xff9aa0ac);
                                LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(-2, -2);
                                scLp.topMargin = a.dp(3);
                                headTxt.addView(a.sparkIdText, scLp);
                                TextView headChev = new TextView(a);
                                headChev.setText("\u203a");
                                headChev.setTextSize(20);
                                headChev.setTextColor(0xffc4c8d0);
                                head.addView(headChev);
                                // Code 18 shows the login prompt when not logged in, otherwise a
                                // profile dialog.
                                head.setOnClickListener(new ActionListener(a, 18));
                                // Called only after avatarView, nicknameText and sparkIdText are
                                // assigned, so it can fill every one of them.
                                a.refreshProfileCard();
                                content.addView(head, cardLp);

                                // 自动续火花功能卡
                                LinearLayout.LayoutParams featLp = a.cardParams();
                                featLp.bottomMargin = a.dp(14);
                                LinearLayout featCard = ViewFactory.createLayout(a, 0, 16);
                                featCard.setBackground(a.roundedBackground(0xfff1f2f5, 18, 0));
                                featCard.setPadding(a.dp(16), a.dp(15), a.dp(14), a.dp(15));
                                TextView featTitle = ViewFactory.createTextView(a, "自动续火花功能", 14, 0xff3a3f4b);
                                featCard.addView(featTitle, new LinearLayout.LayoutParams(0, -2, 1f));
                                a.featureStatusText = new TextView(a);
                                a.featureStatusText.setTextSize(13);
                                // refreshFeatureStatus sets the text and colour of the status view
                                // just created, before it is added to the card.
                                a.refreshFeatureStatus();
                                featCard.addView(a.featureStatusText);
                                TextView featChev = new TextView(a);
                                featChev.setText("\u203a");
                                featChev.setTextSize(19);
                                featChev.setTextColor(0xffb4b9c2);
                                LinearLayout.LayoutParams fcLp = new LinearLayout.LayoutParams(-2, -2);
                                fcLp.leftMargin = a.dp(6);
                                featCard.addView(featChev, fcLp);
                                // Code 20 requires login first: it records pendingAction 1 and
                                // shows login, or opens membership directly.
                                featCard.setOnClickListener(new ActionListener(a, 20));
                                content.addView(featCard, featLp);

                                // 开发者卡（抖音）
                                LinearLayout.LayoutParams devLp = a.cardParams();
                                devLp.bottomMargin = a.dp(10);
                                LinearLayout devCard = ViewFactory.createLayout(a, 0, 16);
                                devCard.setBackground(a.roundedBackground(0xff1b2033, 18, 0));
                                devCard.setPadding(a.dp(12), a.dp(11), a.dp(14), a.dp(11));
                                devCard.setClickable(true);
                                // When the asset bitmap cannot be loaded (null), a coloured circle
                                // with one initial character is shown in the same 42 dp space.
                                Bitmap df = a.loadAssetBitmap("dev_avatar.png", a.dp(42));
                                if (df != null) {
                                    ImageView dv = new ImageView(a);
                                    dv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    dv.setImageBitmap(df);
                                    devCard.addView(dv, new LinearLayout.LayoutParams(a.dp(42), a.dp(42)));
                                } else {
                                    TextView init = new TextView(a);
                                    init.setText("云");
                                    init.setTextColor(0xffffffff);
                                    init.setTextSize(16);
                                    init.setTypeface(Typeface.DEFAULT_BOLD);
                                    init.setGravity(Gravity.CENTER);
                                    init.setBackground(a.roundedBackground(0xff3a63e8, 22, 0));
                                    devCard.addView(init, new LinearLayout.LayoutParams(a.dp(42), a.dp(42)));
                                }
                                LinearLayout devTxt = ViewFactory.createVerticalLayout(a, 1);
                                TextView devName = new TextView(a);
                                devName.setText("云舟科技 / 云舟自动续火花APP开发");
                                devName.setTextSize(13.5f);
                                devName.setTextColor(0xffffffff);
                                devName.setTypeface(Typeface.DEFAULT_BOLD);
                                TextView devSub = ViewFactory.createTextView(a, "点这里打开我的抖音主页", 10.5f, 0xffafb6cc);
                                devSub.setPadding(0, a.dp(3), 0, 0);
                                devTxt.addView(devName);
                                devTxt.addView(devSub);
                                LinearLayout.LayoutParams dtLp = new LinearLayout.LayoutParams(0, -2, 1f);
                                dtLp.leftMargin = a.dp(10);
                                devCard.addView(devTxt, dtLp);
                                TextView music = new TextView(a);
                                music.setText("\u266a");
                                music.setTextSize(22);
                                music.setTextColor(0xffffffff);
                                music.setGravity(Gravity.CENTER);
                                devCard.addView(music, new LinearLayout.LayoutParams(a.dp(30), a.dp(30)));
                                // Code 16 opens the developer profile in one named app first and
                                // falls back to any handler of the link.
                                devCard.setOnClickListener(new ActionListener(a, 16));
                                content.addView(devCard, devLp);

                                // 品牌卡与 OS 卡
                                LinearLayout.LayoutParams brandLp = a.cardParams();
                                brandLp.bottomMargin = a.dp(10);
                                // brandCard receives an asset name, a one-character fallback, two
                                // text lines and the ActionTask to run; this card uses code 22,
                                // the next uses 23.
                                content.addView(a.brandCard("brand_avatar.png", "星", "星屿 \u00b7 \u8f7b\u5962\u5b9a\u5236\u6c34\u6676\u9970\u54c1", "\u65d7\u4e0b\u54c1\u724c \u00b7 3D DIY \u6c34\u6676\u624b\u4e32", new ActionTask(a, 22)), brandLp);
                                LinearLayout.LayoutParams extLp = a.cardParams();
                                extLp.bottomMargin = a.dp(14);
                                content.addView(a.brandCard("os_avatar.png", "云", "云舟OS \u00b7 \u68a6\u5973\u6e38\u620f", "\u65d7\u4e0b APP \u00b7 \u604b\u7231\u4ea4\u53cb\u65e0\u8fdd\u7981\u8bcd", new ActionTask(a, 23)), extLp);


                                // 企业官网入口
                                content.addView(a.sectionHeader("企业官网"));
                                // The button's task is ActionTask code 24, a separate code space
                                // from listener code 24.
                                TextView siteBtn = a.createButton("打开企业官网  company.example", 0xff1b2033, 0xffffffff, new ActionTask(a, 24));
                                LinearLayout.LayoutParams siteLp = a.cardParams();
                                siteLp.topMargin = a.dp(2); siteLp.bottomMargin = a.dp(16);
                                content.addView(siteBtn, siteLp);


                                content.addView(a.sectionHeader("自动续火花"));
                                ViewGroup auto = a.cardGroup();
                                // The "auto" key with default false is the one case 9 checks
                                // before allowing the background test.
                                auto.addView(a.switchRow("自动续火花", "每天到点自动给选中的会话发消息", "auto", false));
                                auto.addView(a.divider());
                                // messageRow is kept on the activity so its value can change when
                                // the spark message is edited, which ContentSettingsListener code
                                // 0 handles.
                                activity.messageRow = activity.infoRow("续火花内容", "只发文字消息", a.sparkMessageSummary());
                                activity.messageRow.setOnClickListener(new ContentSettingsListener(a, 0));
                                auto.addView(activity.messageRow);
                                auto.addView(a.divider());
                                // Zero-padded display of the stored time, for example h 8 and m 5
                                // shown as "08:05"; the defaults match the dashboard calculation.
                                LinearLayout timeRow = a.infoRow("每日续火花时间", "每天这个时间执行", String.format(Locale.CHINA, "%02d:%02d", a.prefs.getInt("h", 8), a.prefs.getInt("m", 0)));
                                timeRow.setOnClickListener(new SettingsClickListener(a, timeRow, 1));
                                auto.addView(timeRow);
                                auto.addView(a.divider());
                                // Shows the target count as read when the page is built, for
                                // example "已选 3 个" for three names.
                                LinearLayout targetRow = a.infoRow("自动续火花对象", "勾选需要每天续的会话", "已选 " + a.prefs.getStringSet("targets", new HashSet<String>()).size() + " 个");
                                targetRow.setOnClickListener(new SettingsClickListener(a, targetRow, 2));
                                auto.addView(targetRow);
                                auto.addView(a.divider());
                                LinearLayout testRow = new LinearLayout(a);
                                testRow.setOrientation(0);
                                testRow.setGravity(Gravity.CENTER_VERTICAL);
                                testRow.setPadding(a.dp(16), a.dp(13), a.dp(12), a.dp(13));
                                LinearLayout testTextLayout = new LinearLayout(a);
                                testTextLayout.setOrientation(1);
                                TextView testTitle = new TextView(a);
                                testTitle.setText("立即测试");
                                testTitle.setTextSize(14.5f);
                                testTitle.setTextColor(0xff161823);
                                testTextLayout.addView(testTitle);
                                TextView testDesc = new TextView(a);
                                testDesc.setText("点击后会立刻给已选对象发送一条续火花消息，请勿频繁测试");
                                testDesc.setTextSize(11);
                                testDesc.setTextColor(0xff8a8a8f);
                                testDesc.setPadding(0, a.dp(3), 0, 0);
                                testTextLayout.addView(testDesc);
                                testRow.addView(testTextLayout, new LinearLayout.LayoutParams(0, -2, 1f));
                                TextView testBtn = new TextView(a);
                                testBtn.setText("立即测试");
                                testBtn.setTextSize(12);
                                testBtn.setTextColor(0xffffffff);
                                testBtn.setTypeface(Typeface.DEFAULT_BOLD);
                                testBtn.setGravity(Gravity.CENTER);
                                testBtn.setBackground(a.roundedBackground(0xfffe2c55, 15, 0));
                                testBtn.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
                                // The red button uses code 5, the same confirmation dialog as
                                // showTestConfirmDialog.
                                testBtn.setOnClickListener(new ActionListener(a, 5));
                                testRow.addView(testBtn);
                                auto.addView(testRow);
                                content.addView(auto, a.cardParams());

                                content.addView(a.sectionHeader("运行与通知"));
                                ViewGroup run = a.cardGroup();
                                LinearLayout overlayRow = a.infoRow("悬浮窗权限", "没有它，切到别的应用或锁屏时到点就不会执行", "去开启");
                                // Each status row keeps its value TextView on the activity. The
                                // matching refresh method then rewrites the "go enable"
                                // placeholder right away.
                                activity.overlayStatusText = (TextView) overlayRow.getChildAt(1);
                                a.refreshOverlayStatus();
                                overlayRow.setOnClickListener(new ContentSettingsListener(a, 1));
                                a.addBadge(overlayRow,"必开",0xffe5484d);
                                run.addView(overlayRow);
                                run.addView(a.divider());
                                LinearLayout exactRow = a.infoRow("定时精度", "允许「闹钟和提醒」，锁屏/息屏时才能准点触发", "去开启");
                                activity.exactAlarmStatusText = (TextView) exactRow.getChildAt(1);
                                a.refreshExactAlarmStatus();
                                // Code 0 opens the exact-alarm permission screen via
                                // showExactAlarmSettings.
                                exactRow.setOnClickListener(new ActionListener(a, 0));
                                a.addBadge(exactRow,"必开",0xffe5484d);
                                run.addView(exactRow);
                                run.addView(a.divider());
                                LinearLayout batteryRow = a.infoRow("允许后台持续运行", "关闭电池优化，避免被系统杀掉", "去开启");
                                activity.batteryStatusText = (TextView) batteryRow.getChildAt(1);
                                a.refreshBatteryStatus();
                                // Code 1 runs requestBatteryExemption and its two-step fallback.
                                batteryRow.setOnClickListener(new ActionListener(a, 1));
                                a.addBadge(batteryRow,"建议开",0xfff08c00);
                                run.addView(batteryRow);
                                run.addView(a.divider());
                                LinearLayout autoRow = a.infoRow("打开自启动", "防止被误删后台", "去设置");
                                // Code 2 calls MainActivity.openAutoStartSettings.
                                autoRow.setOnClickListener(new ActionListener(a, 2));
                                a.addBadge(autoRow,"建议开",0xfff08c00);
                                run.addView(autoRow);
                                run.addView(a.divider());
                                // "notify" and "always" both default to true, unlike "auto" and
                                // "boost", which default to false.
                                LinearLayout notify = a.switchRow("发送完成通知", "每次自动发送后提醒", "notify", true);
                                a.addBadge(notify,"建议开",0xfff08c00);
                                run.addView(notify);
                                run.addView(a.divider());
                                LinearLayout alwaysRow = a.switchRow("已续火花仍发送消息", "不判断火花状态，一律发送", "always", true);
                                a.addBadge(alwaysRow,"建议开",0xfff08c00);
                                run.addView(alwaysRow);
                                content.addView(run, a.cardParams());

                                content.addView(a.sectionHeader("极端保险"));
                                ViewGroup ext = a.cardGroup();
                                // The "boost" key defaults to false. The description warns of a
                                // persistent notification, a 30-second check and higher battery
                                // use.
                                ext.addView(a.switchRow("极端保险模式（不建议开启）", "默认关闭（更省电）。开启后常驻一条通知，每 30 秒校验定时并保持唤醒，尽量不被系统杀掉；会明显增加耗电，部分手机可能发烫。", "boost", false));
                                content.addView(ext, a.cardParams());

                                content.addView(a.sectionHeader("关于"));
                                ViewGroup about = a.cardGroup();
                                // The login state is read once while building, so this row does
                                // not update if login changes while the page is open.
                                about.addView(a.infoRow("抖音登录状态", null, activity.loggedIn ? "已登录" : "未登录"));
                                about.addView(a.divider());
                                about.addView(a.infoRow("版本", null, "1.0.0"));
                                about.addView(a.divider());
                                LinearLayout logoutRow = a.infoRow("退出登录", "清除本机登录状态，需要重新扫码", "");
                                ((TextView) ((LinearLayout) logoutRow.getChildAt(0)).getChildAt(0)).setTextColor(0xfffe2c55);
                                // Code 3 only shows the confirmation dialog; the logout itself is
                                // tied to ActionTask code 2 there.
                                logoutRow.setOnClickListener(new ActionListener(a, 3));
                                about.addView(logoutRow);
                                content.addView(about, a.cardParams());
                                content.addView(a.sectionHeader("开发者管理"));
                                ViewGroup devGroup = a.cardGroup();
                                LinearLayout devRow = a.infoRow("开发者管理", "定时诊断与后台测试，普通用户不用动", "进入");
                                // Code 4 opens the developer diagnostics page.
                                devRow.setOnClickListener(new ActionListener(a, 4));
                                devGroup.addView(devRow);
                                content.addView(devGroup, a.cardParams());
                                TextView footer = new TextView(a);
                                footer.setText("本机只保存登录 Cookie 和你自己发过的消息，不会上传任何数据。");
                                footer.setTextSize(11);
                                footer.setTextColor(0xffb0b0b5);
                                footer.setPadding(a.dp(28), a.dp(18), a.dp(28), 0);
                                content.addView(footer);
                                root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
                                settingsPage.addView(root, new FrameLayout.LayoutParams(-1, -1));
                                // Unlike the dashboard and developer pages, no onDismiss task is
                                // set on this page.
                                a.rootLayout.addView(settingsPage, new FrameLayout.LayoutParams(-1, -1));
                                a.settingsPage = settingsPage;
                                // The offset is set after the page is added, but before the
                                // animation and before the next frame, so the page still appears
                                // to enter from the right.
                                settingsPage.setTranslationX(a.getResources().getDisplayMetrics().widthPixels);
                                settingsPage.animate().translationX(0).setDuration(220).start();
                                // ActionTask code 0 is posted 300 ms later, after the 220 ms slide
                                // has finished.
                                a.mainHandler.postDelayed(new ActionTask(a, 0), 300);

             break;
        }
            // One code shows or hides the site page depending on sitePageShown.
            case 15: if (activity.sitePageShown) { activity.hideSitePage(); } else { activity.showSitePage(); } break;
            case 16: { // 打开开发者抖音主页：优先用抖音打开，失败再交给浏览器
                MainActivity a = activity;
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/developer"));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // setPackage limits resolution to that one app, so if it is missing
                    // startActivity throws and the catch below runs.
                    it.setPackage("com.ss.android.ugc.aweme");
                    a.startActivity(it);
                } catch (Exception e) {
                    try {
                        // The same link without a package lets any installed handler, such as a
                        // browser, open it.
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/developer"));
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        a.startActivity(it);
                    } catch (Exception e2) {
                        // Reached only when both launches threw.
                        a.toast("没安装抖音，也没有可用的浏览器");
                    }
                }
             break; }
            // Static helper given the activity explicitly, like openAutoStartSettings.
            case 17: MainActivity.editProfile(activity); break;
            case 18: // 未登录时弹登录；已登录则显示资料弹窗
                // The local ap is declared directly in the switch block without braces, so no
                // later case can declare another ap.
                MainActivity ap = activity;
                if (!ap.isSparkLoggedIn()) {
                    ap.showSparkLogin();
                } else {
                    // Defaults are shown when the prefs hold no ID or nickname: "--" and a generic
                    // user name.
                    String curSpark = ap.prefs.getString("sparkId", "--");
                    String curNick = ap.prefs.getString("sparkNick", "火花用户");
                    // Edit-profile and logout labels are passed with ActionTask codes 13 and 14.
                    ap.showDialog(curNick, "火花号：" + curSpark + "\n会员状态：" + ap.membershipStatus(), null,
                            "修改资料", "退出登录", new ActionTask(ap, 13), new ActionTask(ap, 14));
                }
            break;
            case 19: {
                Intent gi = new Intent(Intent.ACTION_GET_CONTENT);
                gi.setType("image/*");
                // 932：选头像的请求码
                activity.startActivityForResult(Intent.createChooser(gi, "选择头像"), 932);
            break; }
            case 20: // 未登录时先登录，登录后再进入
                // pendingAction 1 is recorded before the login prompt is shown; when logged in,
                // openMembership runs at once.
                if (!activity.isSparkLoggedIn()) { activity.pendingAction = 1; activity.showSparkLogin(); }
                else { activity.openMembership(); }
            break;
            case 21: activity.showSitePage(); break;
            case 22: activity.openBrandPage(); break;
            // Validates the login form and posts it. The account is trimmed but the password is
            // not. Empty fields and an active "loginLockUntil" time in prefs each set an error and
            // send nothing. Otherwise it clears the error, disables the button, shows a progress
            // label and posts {account, password} to /spark/login with callback code 3. The whole
            // branch is skipped while either input is null.
            case 23: { EditText ea=activity.accountInput,ep=activity.passwordInput; if(ea!=null&&ep!=null){String ac=ea.getText().toString().trim(),pa=ep.getText().toString();if(ac.length()==0||pa.length()==0){activity.loginErrorText.setText("请输入账号和密码");}else if(activity.prefs.getLong("loginLockUntil",0)>System.currentTimeMillis()){activity.loginErrorText.setText("密码错误次数过多，请稍后再试");}else{activity.loginErrorText.setText("");activity.loginButton.setEnabled(false);activity.loginButton.setText("登录中…");JSONObject b=new JSONObject();try{b.put("account",ac);b.put("password",pa);}catch(Exception e){}activity.request("POST","/spark/login",b,new ActivityResultCallback(activity,3));} } } break;
            case 24: // 回到抖音网页版
                // Hides every site-page view that exists and shows the web view and its back
                // button instead, so the page content and the toolbar both match the web view.
                activity.sitePageShown = false;
                if (activity.sitePanel != null) activity.sitePanel.setVisibility(View.GONE);
                if (activity.siteCloseButton != null) activity.siteCloseButton.setVisibility(View.GONE);
                if (activity.siteReloadButton != null) activity.siteReloadButton.setVisibility(View.GONE);
                if (activity.webBackButton != null) activity.webBackButton.setVisibility(View.VISIBLE);
                if (activity.webTitleText != null) activity.webTitleText.setText("抖音网页版");
                // bringToFront draws the web view above its siblings; updateToolbar then refreshes
                // the toolbar.
                activity.webView.setVisibility(View.VISIBLE);
                activity.webView.bringToFront();
                activity.updateToolbar();
            break;
            case 25: activity.reloadSitePage(); break;
            case 26: { // 激活会员：请求升级到下一档
                if (!activity.isSparkLoggedIn()) { activity.toast("请先登录火花账号"); activity.showSparkLogin(); }
                else {
                    // Requests the next plan up, for example plan 1 when the current
                    // membershipPlan is 0.
                    int planTo = activity.membershipPlan + 1;
                    // The button is disabled and relabelled before the request, so it cannot be
                    // tapped again while the request is in flight.
                    if (activity.membershipButton != null) { activity.membershipButton.setEnabled(false); activity.membershipButton.setText("正在跳转…"); }
                    JSONObject b = new JSONObject();
                    try { b.put("plan", planTo); } catch (Exception ignored) {}
                    // The reply goes to ActivityResultCallback code 4, which is separate from the
                    // login callback code 3.
                    activity.request("POST", "/spark/membership/intent", b, new ActivityResultCallback(activity, 4));
                }
            break; }
            case 27: activity.openMembershipPage(); break;
            case 28: activity.hideSitePage(); break;
            case 30: activity.pickPhoto(); break;
            // Catches 29, the settings back arrow, and any other code without a case.
            default: activity.closeSettings(); break;
        }
    }
}
