/*
 * Opens the settings dialog chosen by type: 0 edits the daily text, 1 picks the daily time with
 * two number wheels, and any other type picks target sessions. Each dialog's save action is a
 * separate task object that receives this listener or the activity plus the editing views, so the
 * values are saved there, not here. The container is the settings row whose label the save tasks
 * update; the session picker passes it on to its save task.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout container;
    public SettingsClickListener(MainActivity activity, LinearLayout c, int type) {
        this.activity = activity; this.container = c; this.type = type;
    }
    public final int type;

            @Override public final void onClick(View v) {
                switch (type) {
                case 0: {
                    final EditText content = new EditText(activity);
                    // The editor starts from the stored text, and shows 续火花 when nothing is saved.
                    content.setText(activity.prefs.getString("content", "续火花"));
                    content.setSingleLine(true);
                    content.setTextSize(15);
                    content.setTextColor(0xFF161823);
                    content.setBackground(activity.roundedBackground(0xFFF6F6F8, 12, 0));
                    content.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
                    activity.showDialog("文字内容", "每天自动发送的文字", content, "取消", "保存",
                        new TaskRunnable(this, content, 7), null);
                    return;
                }
                case 1: {
                    // When no time is stored, the wheels start at 8 and 0.
                    int savedH = activity.prefs.getInt("h", 8);
                    int savedM = activity.prefs.getInt("m", 0);
                    final NumberWheelView hourWheel = new NumberWheelView(activity, 24, savedH);
                    final NumberWheelView minuteWheel = new NumberWheelView(activity, 60, savedM);
                    LinearLayout wheels = ViewFactory.createLayout(activity, 0, 17);
                    wheels.setPadding(0, activity.dp(4), 0, activity.dp(4));
                    // Both wheels get zero width and weight 1, so they split the row evenly around
                    // the colon.
                    wheels.addView(hourWheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    TextView colon = new TextView(activity);
                    colon.setText(":");
                    colon.setTextSize(26);
                    colon.setTypeface(Typeface.DEFAULT_BOLD);
                    colon.setTextColor(0xFF161823);
                    colon.setPadding(activity.dp(2), 0, activity.dp(2), 0);
                    wheels.addView(colon);
                    wheels.addView(minuteWheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    activity.showDialog("每日续火花时间", null, wheels, "取消", "保存",
                        new MultiActionTask(this, hourWheel, minuteWheel, 2), null);
                    return;
                }
                default: {
                    // The picker needs the session map loaded first; when the map is empty, only a
                    // hint is shown.
                    if (activity.sessions.isEmpty()) {
                        activity.toast("先刷新出会话列表");
                        return;
                    }
                    final ArrayList<String> names = new ArrayList<>();
                    // picked is indexed in the same order as names, because both are filled in one
                    // pass over the map. A row's index therefore links its label to its checked
                    // state.
                    final boolean[] picked = new boolean[activity.sessions.size()];
                    Set<String> saved = activity.prefs.getStringSet("targets", new HashSet<String>());
                    int idx = 0;
                    for (Map.Entry<String, JSONObject> entry : activity.sessions.entrySet()) {
                        JSONObject obj = entry.getValue();
                        // A session without an "n" field falls back to its map key. Selection is
                        // matched by display name against the saved set, so all sessions sharing a
                        // saved nickname show as checked.
                        String nick = obj.optString("n", entry.getKey());
                        names.add(nick);
                        picked[idx] = saved.contains(nick);
                        idx++;
                    }
                    ViewGroup pickList = ViewFactory.createVerticalLayout(activity, 1);
                    for (int i = 0; i < names.size(); i++) {
                        final int index = i;
                        final LinearLayout row = ViewFactory.createLayout(activity, 0, 16);
                        row.setPadding(activity.dp(14), activity.dp(13), activity.dp(14), activity.dp(13));
                        // Saved rows start with a green background and a visible tick. Using
                        // INVISIBLE rather than GONE keeps the row layout stable when the tick is
                        // toggled.
                        row.setBackground(activity.roundedBackground(picked[i] ? 0xFFEAF7EF : 0xFFF5F5F8, 12, 0));
                        TextView nameTv = new TextView(activity);
                        nameTv.setText(names.get(i));
                        nameTv.setTextSize(14);
                        nameTv.setTextColor(0xFF161823);
                        nameTv.setSingleLine(true);
                        nameTv.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(nameTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        final TextView check = new TextView(activity);
                        check.setText("✓");
                        check.setTextSize(13);
                        check.setTextColor(0xFFFFFFFF);
                        check.setGravity(17);
                        check.setTypeface(Typeface.DEFAULT_BOLD);
                        check.setBackground(activity.roundedBackground(0xFF2BD17E, 11, 0));
                        check.setVisibility(picked[i] ? View.VISIBLE : View.INVISIBLE);
                        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(activity.dp(22), activity.dp(22));
                        lpc.leftMargin = activity.dp(10);
                        row.addView(check, lpc);
                        // The toggle listener shares the picked array, so each tap changes the
                        // same array the save task later reads.
                        row.setOnClickListener(new ToggleClickListener(activity, picked, index, check, row));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = activity.dp(8);
                        pickList.addView(row, lp);
                    }
                    activity.showDialog("选择自动续火花的会话", "点一下即可勾选，绿色勾表示已选",
                        pickList, "取消", "保存",
                        new SelectionSaveTask(activity, names, picked, container), null)
                        .setCanceledOnTouchOutside(false);
                    return;
                }
                }
            }
}
