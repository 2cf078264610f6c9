package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

/**
 * Mode 0 builds the content dialog. Any other mode opens the menu.
 */
public final class ContentSettingsListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ContentSettingsListener(MainActivity mainActivity, int n) {
        this.mode = n;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                MainActivity.openMenu(this.activity);
                return;
            }
            case 0: {
                // Builds and shows the dialog for the daily message content
                final MainActivity mainActivity = this.activity;
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                String[] modes = MainActivity.modes;
                TextView[] array = new TextView[modes.length];
                LinearLayout card = ViewFactory.createVerticalLayout(mainActivity, 1);
                card.setBackground(mainActivity.roundedBackground(-592136, 14, 0));
                // Only the first entry of modes gets a row here. Its check mark is visible only
                // when that mode is "text".
                String firstMode = modes[0];
                {
                    LinearLayout row = ViewFactory.createLayout(mainActivity, 0, 16);
                    row.setPadding(mainActivity.dp(14), mainActivity.dp(13), mainActivity.dp(14), mainActivity.dp(13));
                    final TextView textView = new TextView(mainActivity);
                    textView.setText(MainActivity.modeLabels[0]);
                    textView.setTextSize(14.5f);
                    textView.setTextColor(-15329245);
                    row.addView((View)textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    final TextView textView2 = new TextView(mainActivity);
                    textView2.setText((CharSequence)"\u2713");
                    textView2.setTextSize(16.0f);
                    textView2.setTypeface(Typeface.DEFAULT_BOLD);
                    textView2.setTextColor(-119723);
                    textView2.setVisibility(("text".equals(firstMode)) ? View.VISIBLE : View.GONE);
                    array[0] = textView2;
                    row.addView((View)textView2);
                    // array is shared with ModeSwitchListener so check marks can be toggled
                    // together. Only slot 0 is filled here; the other slots stay null.
                    row.setOnClickListener(new ModeSwitchListener(mainActivity, firstMode, array));
                    card.addView((View)row);
                }
                linearLayout.addView((View)card);
                // The row shows the saved "content" value. It falls back to the same default that
                // the dashboard report sends.
                final LinearLayout contentRow = mainActivity.settingRow("\u6587\u5b57\u5185\u5bb9", "\u6bcf\u5929\u53d1\u9001\u7684\u6587\u5b57", mainActivity.prefs.getString("content", "\u7eed\u706b\u82b1"));
                // Mode 0 of the settings listener edits the value shown in this row.
                contentRow.setOnClickListener(new SettingsClickListener(mainActivity, contentRow, 0));
                linearLayout.addView((View)contentRow);
                mainActivity.showDialog("\u7eed\u706b\u82b1\u5185\u5bb9", null, linearLayout, null, "\u5b8c\u6210", null, null);
            }
        }
    }
}
