/*
 * One click handler whose behaviour is chosen by kind. Kinds 0 and 1 close the Dialog held in data
 * and then run the optional Runnable held in extra. Any other kind reads data as a chat id and
 * extra as a display name, and builds a full-screen chat panel over the activity's root layout.
 * The panel stores its chat id, name, views and loaded messages in fields of MainActivity that
 * other code reads. Cached messages show at once, and a remote fetch may follow when a client and
 * token are present.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltevel.dytest.MainActivity;

import org.json.JSONObject;

public final class ChatActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 and 1 behave the same, and every other value opens a chat
     * panel.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Its type depends on kind: a Dialog for kinds 0 and 1, otherwise the chat id String; a wrong
     * type fails with ClassCastException on click.
     */
    public final Object data;
    /**
     * A nullable Runnable for kinds 0 and 1, otherwise the contact's display name String.
     */
    public final Object extra;

    public ChatActionListener(MainActivity activity, Object data, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        Object obj = this.extra;
        Object obj2 = this.data;
        switch (this.kind) {
            case 0:
                ((Dialog) obj2).dismiss();
                // The dialog is dismissed before the callback runs, so the callback always sees it
                // closed; a null Runnable just ends the click.
                Runnable r5 = (Runnable) obj;
                if (r5 != null) {
                    r5.run();
                    return;
                }
                return;
            case 1:
                ((Dialog) obj2).dismiss();
                Runnable r2 = (Runnable) obj;
                if (r2 != null) {
                    r2.run();
                    return;
                }
                return;
            default:
                String openId = (String) obj2;
                String nick = (String) obj;
                MainActivity mainActivity = this.activity;
                // The chat identity is recorded and chatState is cleared before any view is built,
                // so state from a previous chat is not carried into this one.
                mainActivity.currentChatId = openId;
                mainActivity.currentChatName = nick;
                mainActivity.chatState = null;
                // Removing the old panel keeps at most one chat panel on rootLayout; without it,
                // repeated opens would stack panels on top of each other.
                if (mainActivity.chatPanel != null) {
                    mainActivity.rootLayout.removeView(mainActivity.chatPanel);
                    mainActivity.chatPanel = null;
                }
                LinearLayout root = new LinearLayout(mainActivity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(-1);
                
                LinearLayout header = ViewFactory.createLayout(mainActivity, LinearLayout.HORIZONTAL, android.view.Gravity.CENTER_VERTICAL);
                header.setPadding(mainActivity.dp(6), mainActivity.dp(8), mainActivity.dp(16), mainActivity.dp(8));
                TextView btnBack = new TextView(mainActivity);
                btnBack.setText("‹");
                btnBack.setTextSize(30);
                btnBack.setTextColor(-15329245);
                btnBack.setGravity(android.view.Gravity.CENTER);
                btnBack.setOnClickListener(new ActionListener(mainActivity, 10));
                header.addView(btnBack, new LinearLayout.LayoutParams(mainActivity.dp(42), mainActivity.dp(42)));
                
                LinearLayout infoBox = new LinearLayout(mainActivity);
                infoBox.setOrientation(LinearLayout.VERTICAL);
                String contactAvatarUrl = "";
                // The avatar needs a known contact and a non-empty "a" value; the "" default
                // covers both a missing contact and a missing key, and then no image view is made.
                JSONObject contactObj = mainActivity.contacts.get(openId);
                if (contactObj != null) contactAvatarUrl = contactObj.optString("a", "");
                if (contactAvatarUrl.length() > 0) {
                    ImageView contactAvatarIv = new ImageView(mainActivity);
                    contactAvatarIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(mainActivity.dp(36), mainActivity.dp(36));
                    ap.rightMargin = mainActivity.dp(10);
                    // Added straight to the header after the back button and before infoBox, so it
                    // sits between them.
                    header.addView(contactAvatarIv, ap);
                    mainActivity.loadImage(contactAvatarIv, contactAvatarUrl);
                }
                TextView headerName = ViewFactory.createTextView(mainActivity, nick, 16, -15329245);
                headerName.setTypeface(Typeface.DEFAULT_BOLD);
                headerName.setSingleLine(true);
                infoBox.addView(headerName);
                // The subtitle says sent messages appear immediately while server sync may lag.
                TextView subtitle = ViewFactory.createTextView(mainActivity, "消息发送后立即显示，服务端同步可能延迟", 10.5f, -7697777);
                subtitle.setPadding(0, mainActivity.dp(2), 0, 0);
                infoBox.addView(subtitle);
                // Width 0 with weight 1.0 makes the name box fill the header width left after the
                // fixed-size back button and avatar; -2 is WRAP_CONTENT.
                header.addView(infoBox, new LinearLayout.LayoutParams(0, -2, 1.0f));
                root.addView(header);
                
                View headerDivider = new View(mainActivity);
                headerDivider.setBackgroundColor(-986894);
                // -1 is MATCH_PARENT and the height is 1 pixel, giving a full-width hairline.
                root.addView(headerDivider, new LinearLayout.LayoutParams(-1, 1));
                
                ScrollView messageScroll = new ScrollView(mainActivity);
                // fillViewport lets a short message list still stretch to the full scroll height.
                messageScroll.setFillViewport(true);
                mainActivity.messageList = new LinearLayout(mainActivity);
                mainActivity.messageList.setOrientation(LinearLayout.VERTICAL);
                mainActivity.messageList.setPadding(mainActivity.dp(16), mainActivity.dp(12), mainActivity.dp(16), mainActivity.dp(12));
                messageScroll.addView(mainActivity.messageList, new LinearLayout.LayoutParams(-1, -2));
                // Height 0 with weight 1.0 gives the scroll area all the vertical space left over
                // by the header, dividers and input rows.
                root.addView(messageScroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                
                // Cached messages are looked up by the display name, not by the chat id.
                mainActivity.chatMessages = mainActivity.loadCachedMessages(nick);
                if (mainActivity.chatMessages.length() == 0) {
                    if (mainActivity.messageList != null) {
                        mainActivity.messageList.removeAllViews();
                        TextView loadMsgTv = new TextView(mainActivity);
                        loadMsgTv.setText("正在从抖音加载聊天记录…");
                        loadMsgTv.setTextSize(11);
                        loadMsgTv.setTextColor(-5197643);
                        loadMsgTv.setGravity(android.view.Gravity.CENTER);
                        loadMsgTv.setPadding(mainActivity.dp(20), mainActivity.dp(16), mainActivity.dp(20), mainActivity.dp(16));
                        mainActivity.messageList.addView(loadMsgTv);
                    }
                    // The fetch starts only with a client, a non-empty token and AlarmScheduler
                    // not running; otherwise the loading text stays until something else replaces
                    // it.
                    if (mainActivity.client != null && mainActivity.token.length() != 0 && !AlarmScheduler.isRunning(mainActivity)) {
                        mainActivity.fetchMessages(openId, new ActivityHolder(mainActivity, nick, 1));
                    }
                } else {
                    // With a cache, messages are drawn at once, before any network call.
                    mainActivity.renderMessages(20);
                    // A refetch also happens when "mv" is below 3; a missing key reads as 0, so 0
                    // < 3 allows the fetch, while a stored 3 skips it.
                    if (mainActivity.prefs.getInt("mv", 0) < 3 && mainActivity.client != null && mainActivity.token.length() != 0 && !AlarmScheduler.isRunning(mainActivity)) {
                        mainActivity.fetchMessages(openId, new ActivityHolder(mainActivity, nick, 1));
                    }
                }
                
                mainActivity.inputExtraBar = new LinearLayout(mainActivity);
                mainActivity.inputExtraBar.setOrientation(LinearLayout.HORIZONTAL);
                mainActivity.inputExtraBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
                mainActivity.inputExtraBar.setBackgroundColor(-1);
                mainActivity.inputExtraBar.setPadding(mainActivity.dp(14), mainActivity.dp(8), mainActivity.dp(14), mainActivity.dp(8));
                // 8 is View.GONE, so the extra bar takes no space until other code shows it.
                mainActivity.inputExtraBar.setVisibility(8);
                
                View inputDivider = new View(mainActivity);
                inputDivider.setBackgroundColor(-986894);
                root.addView(inputDivider, new LinearLayout.LayoutParams(-1, 1));
                // The order of addView calls fixes the vertical order: header, divider, messages,
                // divider, extra bar, input row.
                root.addView(mainActivity.inputExtraBar);
                
                LinearLayout inputRow = new LinearLayout(mainActivity);
                inputRow.setOrientation(LinearLayout.HORIZONTAL);
                inputRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                inputRow.setBackgroundColor(-1);
                inputRow.setPadding(mainActivity.dp(10), mainActivity.dp(9), mainActivity.dp(12), mainActivity.dp(9));
                // The photo button picks a photo that is sent instead of the typed text.
                TextView photoBtn = new TextView(mainActivity);
                photoBtn.setText("＋");
                photoBtn.setTextSize(24);
                photoBtn.setTextColor(-15329245);
                photoBtn.setGravity(android.view.Gravity.CENTER);
                photoBtn.setOnClickListener(new ActionListener(mainActivity, 30));
                inputRow.addView(photoBtn, new LinearLayout.LayoutParams(mainActivity.dp(38), mainActivity.dp(38)));
                EditText messageEt = new EditText(mainActivity);
                messageEt.setHint("发消息…");
                messageEt.setHintTextColor(-5197643);
                messageEt.setTextSize(14);
                messageEt.setTextColor(-15329245);
                messageEt.setBackground(mainActivity.roundedBackground(-592136, 20, 0));
                messageEt.setPadding(mainActivity.dp(16), mainActivity.dp(9), mainActivity.dp(16), mainActivity.dp(9));
                messageEt.setMaxLines(4);
                // The multi-line flag lets Enter insert newlines, while setMaxLines(4) caps how
                // tall the field grows.
                messageEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputRow.addView(messageEt, new LinearLayout.LayoutParams(0, -2, 1.0f));
                TextView sendBtn = new TextView(mainActivity);
                sendBtn.setText("发送");
                sendBtn.setTextColor(-1);
                sendBtn.setTextSize(14);
                sendBtn.setTypeface(Typeface.DEFAULT_BOLD);
                sendBtn.setGravity(android.view.Gravity.CENTER);
                sendBtn.setBackground(mainActivity.roundedBackground(-119723, 19, 0));
                // The send listener gets the EditText itself, so it reads the text at click time.
                sendBtn.setOnClickListener(new MainClickListener(mainActivity, messageEt));
                LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(mainActivity.dp(68), mainActivity.dp(38));
                btnLp.leftMargin = mainActivity.dp(8);
                inputRow.addView(sendBtn, btnLp);
                
                root.addView(inputRow);
                // Added last to the FrameLayout, so the panel draws above earlier children and
                // fills it in both directions.
                mainActivity.rootLayout.addView(root, new FrameLayout.LayoutParams(-1, -1));
                // Kept so the next open can remove this panel first.
                mainActivity.chatPanel = root;
                // The panel starts 40dp lower and fully transparent, then slides up and fades in
                // over 180 ms.
                root.setTranslationY(mainActivity.dp(40));
                root.setAlpha(0.0f);
                root.animate().translationY(0).alpha(1.0f).setDuration(180).start();
                // Posting to the scroll view queues the task to run after this click handler
                // returns, when the new panel is attached.
                messageScroll.post(new TaskRunnable(mainActivity, messageScroll, 4));
                return;
        }
    }
}
