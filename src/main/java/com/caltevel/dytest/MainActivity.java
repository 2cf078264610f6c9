package com.caltevel.dytest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.ui.ActionListener;
import app.ui.ActionTask;
import app.ui.ActivityHolder;
import app.ui.ActivityResultCallback;
import app.ui.AlarmScheduler;
import app.ui.AvatarUploadCallback;
import app.ui.BadgeSpan;
import app.ui.BitmapHolder;
import app.ui.ChatActionListener;
import app.ui.HttpRequestTask;
import app.ui.IconView;
import app.ui.IndexedTask;
import app.ui.JsResultCallback;
import app.ui.MainActivityCallback;
import app.ui.MultiActionTask;
import app.ui.NamedScriptTask;
import app.ui.NicknameSyncCallback;
import app.ui.ProgressRingView;
import app.ui.PullRefreshView;
import app.ui.ResultCallback;
import app.ui.RunOnCancelListener;
import app.ui.RunnableClickListener;
import app.ui.SpinnerView;
import app.ui.StatusPoller;
import app.ui.SwipeDismissLayout;
import app.ui.SystemBarsHelper;
import app.ui.TaskRunnable;
import app.ui.TaskState;
import app.ui.ToggleSwitch;
import app.ui.ViewFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen, built in code: the chat site's web view, the QR login layer, the
 * conversation list and the pages that slide over them.
 */
public class MainActivity extends Activity {

    /** The account server; the JVM setting spark.server points it elsewhere (tests, the start). */
    public static String BASE_URL = System.getProperty("spark.server", "https://server.example/api");

    /** Daily message modes and their labels, in the same order. */
    public static final String[] modes = {"text"};
    public static final String[] modeLabels = {"文字消息"};

    public SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- main screen ----
    public FrameLayout rootLayout;
    public WebView webView;
    public LinearLayout loginLayout;
    public LinearLayout mainLayout;
    public LinearLayout bottomPanel;
    public LinearLayout listContainer;
    public LinearLayout scrollContent;
    public LinearLayout contentLayout;
    public TextView statusView;
    public TextView qrStatusText;
    public TextView qrHintText;
    public TextView loginHint;
    public Bitmap qrResult;
    public int qrAttempts;
    public String qrLoginUrl;
    public String qrScript = "";
    public final ActionTask qrFetchTask = new ActionTask(this, 8);
    public Runnable reloadRunnable;
    public boolean loggedIn;
    public boolean minimizeWhenIdle;
    public final LinkedHashMap<String, JSONObject> sessions = new LinkedHashMap<>();
    public final LinkedHashMap<String, JSONObject> refreshSessions = new LinkedHashMap<>();
    public final ArrayList<View> sessionItems = new ArrayList<>();
    public final HashMap<String, View> sessionCache = new HashMap<>();
    public boolean refreshing;
    public int waitCount;
    public int scanCount;
    public int idleRounds;
    public int retriesLeft;
    public int visibleLimit = 20;
    public int selectedIndex;
    public String scanScript = "";
    public ImageView qrImageView;
    public LinearLayout loadingLayout;
    public TextView loadingText;
    public PullRefreshView pullRefreshView;
    public ProgressRingView pullRing;
    public boolean collecting;
    public final ActionTask cookiePoll = new ActionTask(this, 9);

    // ---- settings, dashboard and developer pages ----
    public SwipeDismissLayout settingsPage;
    public SwipeDismissLayout dashboardPage;
    public SwipeDismissLayout developerPage;
    public LinearLayout messageRow;
    public TextView featureStatusText;
    public TextView overlayStatusText;
    public TextView exactAlarmStatusText;
    public TextView batteryStatusText;
    public TextView nextRunText;
    public TextView lastRunText;
    public String nameScript = "";

    // ---- account and membership ----
    public ImageView avatarView;
    public TextView nicknameText;
    public TextView sparkIdText;
    public EditText accountInput;
    public EditText passwordInput;
    public TextView loginErrorText;
    public TextView loginButton;
    public Dialog loginDialog;
    public int pendingAction;
    public StatusPoller statusPoller = new StatusPoller(this);
    public int pollCount;
    public boolean awaitingPayment;
    public Dialog payDialog;
    public TextView payButton;
    public TextView membershipText;
    public int membershipPlan;
    public TextView membershipButton;
    private final Runnable lockTick = this::startLockCountdown;

    // ---- chat panel ----
    public String currentChatId;
    public String currentChatName;
    public Object chatState;
    public LinearLayout chatPanel;
    public JSONArray chatMessages = new JSONArray();
    public LinearLayout messageList;
    public LinearLayout inputExtraBar;
    public final HashMap<String, JSONObject> contacts = new HashMap<>();
    /**
     * The page that reads a conversation's history (the web view) and its chat-site session: both
     * come with the chat-site login, and a chat panel fetches the history only with both.
     */
    public Object client;
    public String token = "";
    public boolean inChatPage;
    public boolean loginPending;
    public String lastResult = "";
    public boolean photoSent;
    public String lastPhotoError = "";
    public String pendingPhotoPath;
    /** The text typed in the chat panel, for the page's send step that runs with no next step. */
    public String chatComment;
    public String openChatScript = "";
    public String sessionScript = "";
    public String sessionLoadScript = "";
    public String photoPickScript = "";
    public String probeScript = "";
    public String emojiOpenScript = "";
    public String emojiSendScript = "";
    public String emojiCloseScript = "";
    /** Request code of the chat panel's photo pick. */
    public static final int PHOTO_PICK_REQUEST = 933;

    // ---- brand page and site page ----
    public SwipeDismissLayout brandPage;
    public boolean sitePageShown;
    public View sitePanel;
    public View siteCloseButton;
    public View siteReloadButton;
    public View webBackButton;
    public TextView webTitleText;
    public LinearLayout webToolbar;
    public View siteEntryButton;

    // =====================================================================
    // Shared helpers
    // =====================================================================

    /** dp to pixels, rounded, for layout sizes. */
    public int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** dp to pixels, unrounded, for drawing. */
    public static float dp(MainActivity activity, float value) {
        return value * activity.getResources().getDisplayMetrics().density;
    }

    /** A filled rectangle with round corners; a non-zero stroke is a 1 dp border of that colour. */
    public GradientDrawable roundedBackground(int color, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * One dialog for the whole app: optional message and content view, then the negative and
     * positive buttons (either may be null). Cancelling runs the negative action too.
     */
    public Dialog showDialog(String title, String message, View content, String negative, String positive,
                             Runnable onPositive, Runnable onNegative) {
        Dialog dialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(20), dp(22), dp(14));
        box.setBackground(roundedBackground(0xffffffff, 18, 0));
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(17);
        titleView.setTextColor(0xff161823);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(titleView);
        if (message != null) {
            TextView messageView = new TextView(this);
            messageView.setText(message);
            messageView.setTextSize(13.5f);
            messageView.setTextColor(0xff5a5f6b);
            messageView.setLineSpacing(dp(3), 1f);
            messageView.setPadding(0, dp(10), 0, 0);
            box.addView(messageView);
        }
        if (content != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(12);
            box.addView(content, lp);
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        if (negative != null) {
            buttons.addView(dialogButton(negative, 0xff5a5f6b, new ChatActionListener(this, dialog, onNegative, 0)));
        }
        if (positive != null) {
            buttons.addView(dialogButton(positive, 0xfffe2c55, new ChatActionListener(this, dialog, onPositive, 1)));
        }
        box.addView(buttons);
        dialog.setContentView(box);
        dialog.setOnCancelListener(new RunOnCancelListener(onNegative));
        dialog.show();
        return dialog;
    }

    private TextView dialogButton(String text, int color, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(14.5f);
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        button.setOnClickListener(listener);
        return button;
    }

    /** An image from assets, scaled down so its longer side is about maxSize pixels; null if missing. */
    public Bitmap loadAssetBitmap(String name, int maxSize) {
        return decodeSampled(() -> getAssets().open(name), maxSize);
    }

    /**
     * Decodes the image that open gives, with the largest power-of-two sampling that keeps its
     * longer side at least maxSize pixels; null when it cannot be read.
     */
    public static Bitmap decodeSampled(Callable<InputStream> open, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open.call()) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = open.call()) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    // Main screen: start, QR login, conversation list
    // =====================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("cfg", MODE_PRIVATE);
        // The scripts the activity evaluates; the service reads the same files for the same roles.
        qrScript = readAsset("qr.js");
        scanScript = readAsset("scroll.js");
        nameScript = readAsset("open.js");
        openChatScript = readAsset("open.js");
        emojiOpenScript = readAsset("emojiopen.js");
        emojiSendScript = readAsset("emojitab.js");
        reloadRunnable = () -> {
            if (loggedIn || qrResult != null) return;
            webView.loadUrl("https://www.douyin.com/user/self");
            mainHandler.postDelayed(qrFetchTask, 2500L);
        };

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(-1);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUserAgentString(
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) return false;
                // The site's link into its app (the QR login's link) cannot load here: it is kept
                // for the button that opens it in the chat app (ActionListener 6).
                qrLoginUrl = url;
                return true;
            }
        });
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(-1, -1);
        webParams.topMargin = dp(48);   // below the web toolbar, as the site page
        rootLayout.addView(webView, webParams);
        buildWebToolbar();

        // Login layer: the QR, its state and the link into the chat app.
        loginLayout = ViewFactory.createLayout(this, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
        loginLayout.setBackgroundColor(-1);
        loginLayout.setPadding(dp(28), dp(72), dp(28), dp(24));
        TextView loginTitle = ViewFactory.createTextView(this, "扫码登录抖音网页版", 21, -15329245);
        loginTitle.setTypeface(Typeface.DEFAULT_BOLD);
        loginTitle.setGravity(Gravity.CENTER);
        loginLayout.addView(loginTitle);
        qrImageView = new ImageView(this);
        qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImageView.setBackground(roundedBackground(-592136, 16, 0));
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(220), dp(220));
        qrParams.topMargin = dp(26);
        loginLayout.addView(qrImageView, qrParams);
        qrStatusText = ViewFactory.createTextView(this, "正在获取二维码…", 14, -15329245);
        qrStatusText.setGravity(Gravity.CENTER);
        qrStatusText.setPadding(0, dp(16), 0, 0);
        loginLayout.addView(qrStatusText);
        qrHintText = ViewFactory.createTextView(this, "用另一台设备的抖音扫码，或点下方按钮在本机抖音里确认", 12.5f, -7697777);
        qrHintText.setGravity(Gravity.CENTER);
        qrHintText.setPadding(0, dp(8), 0, 0);
        loginLayout.addView(qrHintText);
        TextView openAppButton = ViewFactory.createTextView(this, "在本机抖音里登录", 15, -1);
        openAppButton.setTypeface(Typeface.DEFAULT_BOLD);
        openAppButton.setGravity(Gravity.CENTER);
        openAppButton.setBackground(roundedBackground(-119723, 22, 0));
        openAppButton.setOnClickListener(new ActionListener(this, 6));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(220), dp(44));
        buttonParams.topMargin = dp(22);
        loginLayout.addView(openAppButton, buttonParams);
        loginHint = ViewFactory.createTextView(this, "登录只在本机网页版里完成，登录 Cookie 只存在本机", 11.5f, -5197643);
        loginHint.setGravity(Gravity.CENTER);
        loginHint.setPadding(0, dp(18), 0, 0);
        loginLayout.addView(loginHint);
        rootLayout.addView(loginLayout, new FrameLayout.LayoutParams(-1, -1));

        // List layer: the list scrolls under the header; the bottom panel sits below it.
        mainLayout = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(-526343);
        FrameLayout body = new FrameLayout(this);
        pullRefreshView = new PullRefreshView(this, this);
        pullRing = new ProgressRingView(this, this);
        pullRing.setAlpha(0f);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER_HORIZONTAL);
        ringParams.topMargin = dp(70);
        pullRefreshView.addView(pullRing, ringParams);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollContent = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        scrollContent.setPadding(0, dp(60), 0, dp(28));
        contentLayout = scrollContent;
        statusView = ViewFactory.createTextView(this, "", 12, -7697777);
        statusView.setPadding(dp(18), dp(10), dp(18), dp(6));
        scrollContent.addView(statusView);
        listContainer = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        scrollContent.addView(listContainer);
        scrollView.addView(scrollContent);
        pullRefreshView.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        body.addView(pullRefreshView, new FrameLayout.LayoutParams(-1, -1));
        loadingLayout = ViewFactory.createLayout(this, LinearLayout.VERTICAL, Gravity.CENTER);
        loadingText = ViewFactory.createTextView(this, "", 13, -7697777);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, dp(10), 0, 0);
        loadingLayout.addView(loadingText);
        loadingLayout.setVisibility(View.GONE);
        body.addView(loadingLayout, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout header = ViewFactory.createLayout(this, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(-1);
        header.setPadding(dp(18), dp(12), dp(18), dp(12));
        TextView title = ViewFactory.createTextView(this, "私信", 20, -15329245);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // Refresh (ActionListener 11), the dashboard's gauge (13), the settings menu (14).
        int[][] icons = {{1, 11}, {2, 13}, {0, 14}};
        for (int[] icon : icons) {
            IconView iconView = new IconView(this, this, icon[0]);
            iconView.setOnClickListener(new ActionListener(this, icon[1]));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
            iconParams.leftMargin = dp(14);
            header.addView(iconView, iconParams);
        }
        body.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        header.post(new TaskRunnable(this, header, -1));
        mainLayout.addView(body, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        bottomPanel = ViewFactory.createLayout(this, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        bottomPanel.setBackgroundColor(-1);
        bottomPanel.setPadding(dp(18), dp(10), dp(18), dp(10));
        TextView bottomHint = ViewFactory.createTextView(this, "在设置里选好续火花对象并打开自动续火花", 12, -7697777);
        bottomPanel.addView(bottomHint, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // The chat site's own web view, under its toolbar (ActionListener 24).
        TextView webButton = ViewFactory.createTextView(this, "网页版", 14, -15329245);
        webButton.setGravity(Gravity.CENTER);
        webButton.setOnClickListener(new ActionListener(this, 24));
        bottomPanel.addView(webButton, new LinearLayout.LayoutParams(dp(68), dp(32)));
        TextView settingsButton = ViewFactory.createTextView(this, "设置", 14, -1);
        settingsButton.setGravity(Gravity.CENTER);
        settingsButton.setBackground(roundedBackground(-119723, 16, 0));
        settingsButton.setOnClickListener(new ActionListener(this, 14));
        bottomPanel.addView(settingsButton, new LinearLayout.LayoutParams(dp(68), dp(32)));
        mainLayout.addView(bottomPanel);
        mainLayout.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        rootLayout.addView(mainLayout, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);

        getWindow().setStatusBarColor(-1);
        getWindow().setNavigationBarColor(-1);
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            SystemBarsHelper.setLightSystemBars(getWindow().getInsetsController());
        }

        String cookie = cookieManager.getCookie("https://www.douyin.com");
        if (cookie != null && (cookie.contains("sessionid=") || cookie.contains("sessionid_ss="))) {
            // The same switch to the list as the cookie poll makes once it sees the session.
            cookiePoll.run();
        } else {
            loginLayout.bringToFront();
            webView.loadUrl("https://www.douyin.com/user/self");
            mainHandler.postDelayed(qrFetchTask, 2500L);
            mainHandler.postDelayed(cookiePoll, 2000L);
        }
        openedByRun(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openedByRun(intent);
    }

    /** A daily run brought the app up (fromAlarm): it goes back to the background once idle. */
    private void openedByRun(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("fromAlarm", false)) return;
        minimizeWhenIdle = true;
        mainHandler.postDelayed(new ActionTask(this, 4), 1500L);
    }

    /** A script from assets as text; empty if it is missing. */
    public String readAsset(String name) {
        try {
            return readStream(this, getAssets().open(name));
        } catch (Exception e) {
            return "";
        }
    }

    /** One scan of the conversation list (scroll.js); reset starts it from the top. */
    public static void collectSessions(MainActivity a, boolean reset) {
        a.webView.evaluateJavascript(a.scanScript.replace("__RESET__", reset ? "true" : "false"),
                new MainActivityCallback(a, 1));
    }

    /** Ends a reading: a refresh swaps in what it found (if anything), then the rows are drawn. */
    public void finishCollect() {
        collecting = false;
        showLoading(null, false);
        if (refreshing) {
            refreshing = false;
            if (!refreshSessions.isEmpty()) {
                sessions.clear();
                sessions.putAll(refreshSessions);
            }
            refreshSessions.clear();
        }
        renderSessions();
        setStatus(sessions.isEmpty() ? "没有读到私信会话，下拉或点刷新再试" : "共 " + sessions.size() + " 个会话，点开可看聊天", statusView);
        if (settingsPage != null) refreshTargetViews(this);
        if (sessions.isEmpty() && retriesLeft > 0) {
            mainHandler.postDelayed(new ActionTask(this, 10), 2000L);
        } else if (minimizeWhenIdle) {
            mainHandler.postDelayed(new ActionTask(this, 6), 1000L);
        }
    }

    /** The rows of sessions, at most visibleLimit, then a row that shows 20 more. */
    private void renderSessions() {
        listContainer.removeAllViews();
        sessionItems.clear();
        int shown = 0;
        for (java.util.Map.Entry<String, JSONObject> entry : sessions.entrySet()) {
            if (shown >= visibleLimit) break;
            View row = sessionCache.get(entry.getKey());
            if (row == null) {
                row = sessionRow(entry.getKey(), entry.getValue());
                sessionCache.put(entry.getKey(), row);
            }
            contacts.put(entry.getKey(), entry.getValue());
            listContainer.addView(row);
            sessionItems.add(row);
            shown++;
        }
        if (sessions.size() > shown) {
            TextView more = ViewFactory.createTextView(this, "显示更多（还有 " + (sessions.size() - shown) + " 个）", 13, -7697777);
            more.setGravity(Gravity.CENTER);
            more.setPadding(0, dp(14), 0, dp(14));
            more.setOnClickListener(new ActionListener(this, 12));
            listContainer.addView(more);
        }
    }

    private View sessionRow(String key, JSONObject item) {
        String name = item.optString("n", "");
        JSONArray lines = item.optJSONArray("l");
        String last = lines != null && lines.length() > 1 ? lines.optString(1, "") : "";
        LinearLayout row = ViewFactory.createLayout(this, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(-1);
        row.setPadding(dp(18), dp(11), dp(18), dp(11));
        TextView initial = ViewFactory.createTextView(this, name.length() > 0 ? name.substring(0, 1) : "?", 17, -1);
        initial.setGravity(Gravity.CENTER);
        initial.setBackground(roundedBackground(-119723, 23, 0));
        row.addView(initial, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout texts = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView nameView = ViewFactory.createTextView(this, name, 15.5f, -15329245);
        nameView.setSingleLine(true);
        texts.addView(nameView);
        TextView lastView = ViewFactory.createTextView(this, last, 12.5f, -7697777);
        lastView.setSingleLine(true);
        lastView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        texts.addView(lastView);
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // The row opens the chat panel of this conversation.
        row.setOnClickListener(new ChatActionListener(this, key, name, 2));
        return row;
    }

    public void setStatus(String text, TextView view) {
        if (view == null) return;
        view.setText(text);
        view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setVisibleLimit(int limit) {
        visibleLimit = limit;
        renderSessions();
    }

    /** The refresh control and the pull: re-read the list now. */
    public void refreshChats() {
        if (!loggedIn) {
            toast("请先扫码登录");
            return;
        }
        if (isBusy()) {
            toast("正在读取私信，请稍候");
            return;
        }
        resetCycle();
        runCycle();
    }

    /** 5.5 s after the chat page load: the first reading of the conversations. */
    public static void refreshPanel(MainActivity a) {
        a.resetCycle();
        a.runCycle();
    }

    /** The retries a reading that finds nothing gets (ActionTask 10). */
    public void resetCycle() {
        retriesLeft = 3;
    }

    /**
     * One reading: with no rows yet it waits for the page's conversation items (count script),
     * else it re-reads from the top into refreshSessions.
     */
    public void runCycle() {
        if (!loggedIn || isBusy()) return;
        collecting = true;
        waitCount = 0;
        scanCount = 0;
        idleRounds = 0;
        refreshing = !sessions.isEmpty();
        if (refreshing) {
            refreshSessions.clear();
            setStatus("正在刷新…", statusView);
            collectSessions(this, true);
        } else {
            setStatus("正在加载私信…", statusView);
            webView.evaluateJavascript("document.querySelectorAll('[data-e2e=\"conversation-item\"]').length",
                    new MainActivityCallback(this, 0));
        }
    }

    public boolean isChatReady() {
        String url = webView.getUrl();
        return loggedIn && url != null && url.contains("/chat");
    }

    /** A reading in progress, or the daily run using the account. */
    public boolean isBusy() {
        return collecting || AlarmScheduler.isRunning(this);
    }

    public void setLoggedInUi(boolean in) {
        loggedIn = in;
        // The chat panel reads history through the logged-in page, with its session cookie.
        client = in ? webView : null;
        token = in ? String.valueOf(CookieManager.getInstance().getCookie("https://www.douyin.com")) : "";
        if (loginHint != null) loginHint.setVisibility(in ? View.GONE : View.VISIBLE);
        bottomPanel.setVisibility(in ? View.VISIBLE : View.GONE);
        if (!in) {
            collecting = false;
            refreshing = false;
            qrResult = null;
            qrAttempts = 0;
            qrLoginUrl = null;
            qrImageView.setImageDrawable(null);
            setStatus("", statusView);
            showLoading(null, false);
            // Polls the cookies again for the next QR login.
            mainHandler.removeCallbacks(cookiePoll);
            mainHandler.postDelayed(cookiePoll, 2000L);
        }
    }

    /** Empties the list: its data and its rows. */
    public void clearSessionViews() {
        sessions.clear();
        refreshSessions.clear();
        contacts.clear();
        for (View row : sessionItems) listContainer.removeView(row);
    }

    public void showMainView() {
        loginLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        mainLayout.bringToFront();
    }

    /** The loading layer over the list: a spinner and a text. */
    public void showLoading(String text, boolean show) {
        if (show && loadingLayout.getChildCount() == 1) {
            loadingLayout.addView(new SpinnerView(this, this), 0, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        if (text != null) loadingText.setText(text);
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The login QR is here: show it; ActionTask 8 stops once qrResult is set. */
    public void setAvatar(Bitmap bitmap) {
        qrResult = bitmap;
        qrImageView.setImageBitmap(bitmap);
        qrStatusText.setText("请用抖音扫码登录");
        mainHandler.removeCallbacks(reloadRunnable);
    }

    public void prepareForBackground() {
        minimizeWhenIdle = false;
    }

    public static void setPullProgress(MainActivity a, float progress) {
        a.pullRing.progress = progress;
        a.pullRing.setAlpha(Math.min(1f, progress));
        a.pullRing.invalidate();
    }

    /** Redraws what depends on selectedIndex: the rows. */
    public void refreshPage() {
        renderSessions();
    }

    /** Redraws what depends on the message mode: the rows and, when open, the settings page. */
    public void refreshUi() {
        renderSessions();
        if (settingsPage != null) refreshSettings();
    }

    // =====================================================================
    // Schedule
    // =====================================================================

    public static void scheduleAutoRun(MainActivity a) { AlarmScheduler.refreshSchedule(a); }
    public static void applySchedule(MainActivity a) { AlarmScheduler.refreshSchedule(a); }

    // =====================================================================
    // Settings, dashboard, developer pages and the test send
    // =====================================================================

    public View sectionHeader(String title) {
        TextView header = ViewFactory.createTextView(this, title, 12.5f, 0xff8a8a8f);
        header.setPadding(dp(28), dp(18), dp(28), dp(8));
        return header;
    }

    /** A white rounded card; rows and dividers go in it top to bottom. */
    public LinearLayout cardGroup() {
        LinearLayout group = ViewFactory.createVerticalLayout(this, 1);
        group.setBackground(roundedBackground(0xffffffff, 18, 0xfff0f0f2));
        return group;
    }

    public LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = dp(16);
        lp.rightMargin = dp(16);
        return lp;
    }

    /** Child 0: the title (and the description under it, if any); child 1: the value TextView. */
    public LinearLayout infoRow(String title, String description, String value) {
        LinearLayout row = ViewFactory.createLayout(this, 0, Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(13), dp(14), dp(13));
        LinearLayout column = ViewFactory.createVerticalLayout(this, 1);
        column.addView(ViewFactory.createTextView(this, title, 14.5f, 0xff161823));
        if (description != null) {
            TextView desc = ViewFactory.createTextView(this, description, 11, 0xff8a8a8f);
            desc.setPadding(0, dp(3), 0, 0);
            column.addView(desc);
        }
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = ViewFactory.createTextView(this, value, 13, 0xff8a8a8f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(10);
        row.addView(valueView, lp);
        return row;
    }

    /** An infoRow on its own grey rounded ground, for rows inside a dialog. */
    public LinearLayout settingRow(String title, String description, String value) {
        LinearLayout row = infoRow(title, description, value);
        row.setBackground(roundedBackground(0xfff6f6f8, 14, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        row.setLayoutParams(lp);
        return row;
    }

    /** An infoRow whose child 1 is a switch bound to the boolean pref key (MainClickListener 0 saves it). */
    public LinearLayout switchRow(String title, String description, String key, boolean defaultValue) {
        LinearLayout row = infoRow(title, description, "");
        row.removeViewAt(1);
        ToggleSwitch toggle = new ToggleSwitch(this, prefs.getBoolean(key, defaultValue));
        toggle.config = new TaskState(this, new boolean[1], key, toggle);
        row.addView(toggle);
        return row;
    }

    public View divider() {
        View line = new View(this);
        line.setBackgroundColor(0xfff0f0f2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.leftMargin = dp(16);
        line.setLayoutParams(lp);
        return line;
    }

    /** Appends a small coloured badge to the row's title. */
    public void addBadge(LinearLayout row, String text, int color) {
        TextView title = (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
        String base = title.getText().toString();
        SpannableString spannable = new SpannableString(base + " " + text);
        BadgeSpan badge = new BadgeSpan(dp(5), dp(1), dp(4));
        badge.backgroundColor = color;
        spannable.setSpan(new RelativeSizeSpan(0.72f), base.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(badge, base.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannable);
    }

    public View statCell(String label, int color, String value) {
        LinearLayout cell = ViewFactory.createLayout(this, 1, Gravity.CENTER_HORIZONTAL);
        TextView number = ViewFactory.createTextView(this, value, 22, color);
        number.setTypeface(Typeface.DEFAULT_BOLD);
        cell.addView(number, new LinearLayout.LayoutParams(-2, -2));
        TextView caption = ViewFactory.createTextView(this, label, 11, 0xff8a8a8f);
        caption.setPadding(0, dp(4), 0, 0);
        cell.addView(caption, new LinearLayout.LayoutParams(-2, -2));
        return cell;
    }

    /** A card with an avatar from assets (or a one-letter circle), two lines of text; a tap runs action. */
    public View brandCard(String avatar, String initial, String title, String subtitle, ActionTask action) {
        LinearLayout card = ViewFactory.createLayout(this, 0, Gravity.CENTER_VERTICAL);
        card.setBackground(roundedBackground(0xffffffff, 18, 0));
        card.setPadding(dp(12), dp(11), dp(14), dp(11));
        Bitmap bitmap = loadAssetBitmap(avatar, dp(42));
        if (bitmap != null) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
            image.setBackground(roundedBackground(0xffedeef2, 12, 0));
            image.setClipToOutline(true);
            card.addView(image, new LinearLayout.LayoutParams(dp(42), dp(42)));
        } else {
            TextView letter = ViewFactory.createTextView(this, initial, 16, 0xffffffff);
            letter.setTypeface(Typeface.DEFAULT_BOLD);
            letter.setGravity(Gravity.CENTER);
            letter.setBackground(roundedBackground(0xff3a63e8, 21, 0));
            card.addView(letter, new LinearLayout.LayoutParams(dp(42), dp(42)));
        }
        LinearLayout texts = ViewFactory.createVerticalLayout(this, 1);
        TextView name = ViewFactory.createTextView(this, title, 13.5f, 0xff161823);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(name);
        TextView sub = ViewFactory.createTextView(this, subtitle, 10.5f, 0xff8a8a8f);
        sub.setPadding(0, dp(3), 0, 0);
        texts.addView(sub);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = dp(10);
        card.addView(texts, lp);
        card.addView(ViewFactory.createTextView(this, "\u203a", 20, 0xffc4c8d0));
        card.setOnClickListener(v -> action.run());
        return card;
    }

    /** The daily text, the same pref and default the service sends. */
    public String sparkMessage() {
        return prefs.getString("content", "续火花");
    }

    /** The daily text for a row's value: cut to 10 characters. */
    public String sparkMessageSummary() {
        String text = sparkMessage();
        return text.length() > 10 ? text.substring(0, 10) + "…" : text;
    }

    /** What was sent to name, oldest first, as the service logs it under "m:<name>". */
    public JSONArray sentHistory(String name) {
        try {
            return new JSONArray(prefs.getString("m:" + name, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void refreshSettings() {
        if (messageRow != null) ((TextView) messageRow.getChildAt(1)).setText(sparkMessageSummary());
    }

    /** The views that count the targets: the dashboard. */
    public static void refreshTargetViews(MainActivity a) {
        a.refreshDashboard();
    }

    public static void onTargetsChanged(MainActivity a) {
        a.syncSettings();
        refreshTargetViews(a);
    }

    /** Every status text of the pages that are open. */
    public void updateStatus() {
        refreshFeatureStatus();
        refreshOverlayStatus();
        refreshExactAlarmStatus();
        refreshBatteryStatus();
        refreshDeveloperStatus();
    }

    public void refreshFeatureStatus() {
        if (featureStatusText == null) return;
        featureStatusText.setText(membershipStatus());
        featureStatusText.setTextColor(isMember() ? 0xff2bd17e : 0xfffe2c55);
    }

    public void refreshOverlayStatus() {
        if (overlayStatusText == null) return;
        boolean granted = false;
        try { granted = Settings.canDrawOverlays(this); } catch (Exception ignored) {}
        showGranted(overlayStatusText, granted);
    }

    public void refreshExactAlarmStatus() {
        if (exactAlarmStatusText == null) return;
        // Before API 31 exact alarms need no grant.
        showGranted(exactAlarmStatusText, Build.VERSION.SDK_INT < 31
                || ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms());
    }

    public void refreshBatteryStatus() {
        if (batteryStatusText == null) return;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        showGranted(batteryStatusText, power != null && power.isIgnoringBatteryOptimizations(getPackageName()));
    }

    private void showGranted(TextView view, boolean granted) {
        view.setText(granted ? "已开启" : "去开启");
        view.setTextColor(granted ? 0xff2bd17e : 0xfffe2c55);
    }

    /**
     * The dashboard is filled when it is built, so a refresh of an open page builds it again in
     * place. A page still sliding in (as right after it is built) is already fresh.
     */
    public void refreshDashboard() {
        SwipeDismissLayout page = dashboardPage;
        if (page == null || page.getTranslationX() != 0) return;
        rootLayout.removeView(page);
        dashboardPage = null;
        new ActionListener(this, 13).onClick(page);
        dashboardPage.animate().cancel();
        dashboardPage.setTranslationX(0);
    }

    /** nextAt is the alarm time in ms (AlarmScheduler); lastAlarmAt the text AlarmReceiver stores. */
    public void refreshDeveloperStatus() {
        if (nextRunText != null) {
            long nextAt = prefs.getLong("nextAt", 0L);
            nextRunText.setText(nextAt > 0 ? new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(nextAt)) : "未排定");
        }
        if (lastRunText != null) {
            String lastAt = prefs.getString("lastAlarmAt", "");
            lastRunText.setText(lastAt.length() > 0 ? lastAt : "从未");
        }
    }

    public void closeSettings() {
        slideOut(settingsPage);
        settingsPage = null;
    }

    public void closeDashboard() {
        slideOut(dashboardPage);
        dashboardPage = null;
    }

    public void closeDeveloperPage() {
        slideOut(developerPage);
        developerPage = null;
    }

    /** Slides a page out to the right, then takes it off rootLayout. */
    private void slideOut(View page) {
        if (page == null) return;
        page.animate().translationX(getResources().getDisplayMetrics().widthPixels).setDuration(220)
                .withEndAction(() -> rootLayout.removeView(page)).start();
    }

    /** The dashboard's onDismiss (ActionTask 3). */
    public void showMainMenu() {
        closeDashboard();
    }

    /** The developer page's onDismiss (ActionTask 5). */
    public void showAccountMenu() {
        closeDeveloperPage();
    }

    public void showSettingsPanel() {
        new ActionListener(this, 14).onClick(null);
    }

    /** The setup steps are the settings page's permission rows. */
    public void showGuide() {
        showSettingsPanel();
    }

    /** Runs the daily send now: the 立即测试 control. */
    public void runScheduledTask() {
        new ActionListener(this, 5).onClick(null);
    }

    /** Flips auto through the same switch logic as the settings page (membership, schedule, guard). */
    public static void toggleAuto(MainActivity a) {
        ToggleSwitch toggle = new ToggleSwitch(a, a.prefs.getBoolean("auto", false));
        toggle.config = new TaskState(a, new boolean[1], "auto", toggle);
        toggle.performClick();
    }

    /** This app's details screen, where the system keeps auto-start; else the settings. */
    public static void openAutoStartSettings(MainActivity a) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(intent);
            a.toast("请在这里允许「自启动」");
        } catch (Exception first) {
            try {
                a.startActivity(new Intent(Settings.ACTION_SETTINGS));
                a.toast("请找到本应用并允许「自启动」");
            } catch (Exception second) {
                a.toast("请到系统设置里手动允许自启动");
            }
        }
    }

    /** ActionTask 1: the auto-start dialog's 去设置. */
    public static void reloadPage(MainActivity a) {
        openAutoStartSettings(a);
    }

    /** ActionTask 7 and BoostTask 2: the overlay dialogs' 去开启. */
    public static void refreshStatus(MainActivity a) {
        openMenu(a);
    }

    /** The overlay-permission screen for this package. */
    public static void openMenu(MainActivity a) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(intent);
        } catch (Exception e) {
            a.toast("请到系统设置里允许「显示在其他应用上层」");
        }
    }

    /** The test send (TaskRunnable 1): the targets one after another. */
    public static void sendToTargets(MainActivity a, List targets, int index, int sent) {
        sendBatch(a, targets, index, sent);
    }

    /**
     * Looks the target up in the page (nameScript → ScriptResultHandler 3); found, it opens and
     * sends (DelayedAction 5), else it goes on. Either way IndexedTask 1 comes back here with the
     * next index.
     */
    public static void sendBatch(MainActivity a, List targets, int index, int sent) {
        if (index >= targets.size()) {
            a.toast("测试发送完成");
            return;
        }
        String name = (String) targets.get(index);
        // text carries the conversation's key, label the daily text (as ScriptDelayTask reads them).
        new NamedScriptTask(a, new IndexedTask(a, targets, index, sent, 1), name, a.sessionKey(name), a.sparkMessage()).run();
    }

    public void replyBatch(List targets, int index, int sent) {
        sendBatch(this, targets, index, sent);
    }

    /** The key in sessions of the conversation named name; the name itself if none. */
    private String sessionKey(String name) {
        for (String key : sessions.keySet()) {
            if (name.equals(sessions.get(key).optString("n", ""))) return key;
        }
        return name;
    }

    /** Waits for the chat input of the opened conversation (JsResultCallback 2 retries by DelayedAction 18). */
    public void openSession(int attempt, Runnable next, String name) {
        webView.evaluateJavascript(readAsset("input.js"), new JsResultCallback(this, attempt, name, next, 2));
    }

    /** Fills the daily text and clicks send with the service's scripts, then runs next. */
    public static void postComment(MainActivity a, Runnable next) {
        // The chat panel's send (DelayedAction 17) has no next step and sends what was typed.
        String text = next == null && a.chatComment != null ? a.chatComment : a.sparkMessage();
        String fill = a.readAsset("fill.js").replace("__TEXT__", JSONObject.quote(text));
        a.webView.evaluateJavascript(fill, filled -> a.mainHandler.postDelayed(
                () -> a.webView.evaluateJavascript(a.readAsset("sendclick.js"), clicked -> {
                    // As the service: 2.4 s after a click, 0.8 s otherwise.
                    if (next != null) a.mainHandler.postDelayed(next, clicked != null && clicked.contains("clicked") ? 2400L : 800L);
                }), 600L));
    }

    /** The sent text as the conversation's last message (as the chat panel's send marks it). */
    public void saveMessage(String name, String text) {
        updateLastMessage(name, text);
    }

    /**
     * Logs label, the sent text, under "m:<name>" as AutoRunService.appendLog does: that is the
     * chat panel's saveMessage(key, name, text); text is the conversation's key.
     */
    public void logMessage(String text, String name, String label) {
        saveMessage(text, name, label);
    }

    /** The statuses may have changed while the app was away (permission screens, a run). */
    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
        refreshDashboard();
    }

    // =====================================================================
    // Account, membership and the server
    // =====================================================================

    /** Calls the account server on a new thread; the callback (may be null) runs on the main thread. */
    public void request(String method, String path, JSONObject body, ResultCallback callback) {
        String accountToken = prefs.getString(AlarmScheduler.decodeString(5), "");
        new Thread(new HttpRequestTask(this, path, method, accountToken, body, callback)).start();
    }

    /** The whole stream as UTF-8 ("" for no stream); closes it. */
    public static String readStream(MainActivity a, InputStream in) {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
        } catch (Exception ignored) {
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public boolean isSparkLoggedIn() {
        return prefs.getString(AlarmScheduler.decodeString(5), "").length() > 0;
    }

    /** The account login dialog; its button is ActionListener 23. */
    public void showSparkLogin() {
        if (loginDialog != null && loginDialog.isShowing()) return;
        LinearLayout box = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        accountInput = new EditText(this);
        accountInput.setHint("账号");
        accountInput.setSingleLine(true);
        box.addView(accountInput);
        passwordInput = new EditText(this);
        passwordInput.setHint("密码");
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(passwordInput);
        loginErrorText = ViewFactory.createTextView(this, "", 12.5f, 0xfffe2c55);
        loginErrorText.setPadding(dp(4), dp(6), 0, 0);
        box.addView(loginErrorText);
        loginButton = ViewFactory.createTextView(this, "登录", 15, 0xffffffff);
        loginButton.setTypeface(Typeface.DEFAULT_BOLD);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(roundedBackground(0xfffe2c55, 22, 0));
        loginButton.setOnClickListener(new ActionListener(this, 23));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(44));
        lp.topMargin = dp(12);
        box.addView(loginButton, lp);
        loginDialog = showDialog("登录火花账号", "登录后开通会员，续火花设置会跟着账号走", box, "取消", null, null, null);
        if (prefs.getLong("loginLockUntil", 0) > System.currentTimeMillis()) {
            loginErrorText.setText("密码错误次数过多，请稍后再试");
            startLockCountdown();
        }
    }

    public void closeLoginDialog() {
        mainHandler.removeCallbacks(lockTick);
        if (loginDialog != null) loginDialog.dismiss();
        loginDialog = null;
    }

    /** Shows the time left of the login lock on the login button, every second, until it ends. */
    public void startLockCountdown() {
        mainHandler.removeCallbacks(lockTick);
        if (loginButton == null || loginDialog == null || !loginDialog.isShowing()) return;
        long left = prefs.getLong("loginLockUntil", 0) - System.currentTimeMillis();
        if (left <= 0) {
            loginButton.setEnabled(true);
            loginButton.setText("登录");
            loginErrorText.setText("");
            return;
        }
        long seconds = (left + 999) / 1000;
        loginButton.setEnabled(false);
        loginButton.setText(String.format(Locale.CHINA, "%d:%02d 后可再试", seconds / 60, seconds % 60));
        mainHandler.postDelayed(lockTick, 1000L);
    }

    /** The membership pref is set and its expiry is empty or not before today (as the service checks). */
    public boolean isMember() {
        if (!prefs.getBoolean(AlarmScheduler.decodeString(0), false)) return false;
        String until = prefs.getString(AlarmScheduler.decodeString(1), "");
        return until.length() == 0
                || new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()).compareTo(until) <= 0;
    }

    /** Stores the server's membership answer {allow, expires_at, label, plan}; null is no membership. */
    public static void applyMembership(MainActivity a, JSONObject membership) {
        JSONObject m = membership == null ? new JSONObject() : membership;
        a.membershipPlan = m.optInt("plan", 0);
        a.prefs.edit().putBoolean(AlarmScheduler.decodeString(0), m.optBoolean("allow", false))
                .putString(AlarmScheduler.decodeString(1), m.optString("expires_at", ""))
                .putLong(AlarmScheduler.decodeString(2), System.currentTimeMillis())
                .putString(AlarmScheduler.decodeString(3), m.optString("label", "暂未开通"))
                .putInt(AlarmScheduler.decodeString(4), a.membershipPlan).apply();
    }

    public String membershipLabel() {
        return prefs.getString(AlarmScheduler.decodeString(3), "暂未开通");
    }

    /** For example "自动续火花会员 · 2026-12-31 到期", "已过期（2026-01-01）" or "未开通". */
    public String membershipStatus() {
        String until = prefs.getString(AlarmScheduler.decodeString(1), "");
        if (isMember()) return membershipLabel() + (until.length() == 0 ? "" : " · " + until + " 到期");
        if (prefs.getBoolean(AlarmScheduler.decodeString(0), false)) return "已过期（" + until + "）";
        return "未开通";
    }

    public void refreshMembership() {
        membershipPlan = prefs.getInt(AlarmScheduler.decodeString(4), 0);
        if (membershipText != null) {
            membershipText.setText("会员状态：" + membershipStatus() + "\n当前档位：" + (membershipPlan == 0 ? "无" : "第 " + membershipPlan + " 档"));
        }
        refreshPayButton();
        refreshProfileCard();
        if (featureStatusText != null) refreshFeatureStatus();
    }

    /** The membership page: plan and label, the pay button (ActionListener 26) and a status refresh. */
    public void openMembership() {
        if (payDialog != null && payDialog.isShowing()) return;
        LinearLayout box = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        membershipText = ViewFactory.createTextView(this, "", 14, 0xff161823);
        membershipText.setLineSpacing(dp(3), 1f);
        box.addView(membershipText);
        membershipButton = ViewFactory.createTextView(this, "", 15, 0xffffffff);
        membershipButton.setTypeface(Typeface.DEFAULT_BOLD);
        membershipButton.setGravity(Gravity.CENTER);
        membershipButton.setBackground(roundedBackground(0xfffe2c55, 22, 0));
        membershipButton.setOnClickListener(new ActionListener(this, 26));
        payButton = membershipButton;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(44));
        lp.topMargin = dp(14);
        box.addView(membershipButton, lp);
        TextView check = ViewFactory.createTextView(this, "已完成支付？点此刷新状态", 12.5f, 0xff3a63e8);
        check.setPadding(dp(4), dp(12), 0, 0);
        check.setOnClickListener(new RunnableClickListener(statusPoller, 0));
        box.addView(check);
        payDialog = showDialog("自动续火花会员", "开通后，每天到点自动给选中的会话续火花", box, "关闭", null, null, null);
        refreshMembership();
    }

    public void refreshPayButton() {
        if (payButton == null) return;
        payButton.setText(isMember() ? "升级会员" : "开通会员");
    }

    public void closePayDialog() {
        if (payDialog != null) payDialog.dismiss();
        payDialog = null;
        payButton = null;
        membershipButton = null;
        membershipText = null;
    }

    public void refreshProfile() {
        refreshProfileCard();
    }

    /** The settings page's account card (when it exists): the login prompt, or avatar, nickname, ID and membership. */
    public void refreshProfileCard() {
        if (nicknameText == null) return;
        if (!isSparkLoggedIn()) {
            nicknameText.setText("登录火花账号");
            sparkIdText.setText("登录后开通会员，设置云端同步");
            avatarView.setImageBitmap(null);
            return;
        }
        String nick = getNickname();
        nicknameText.setText(nick.length() == 0 ? "火花用户" : nick);
        sparkIdText.setText("火花号：" + prefs.getString("sparkId", "--") + " · " + (isMember() ? membershipLabel() : "未开通会员"));
        File local = new File(getFilesDir(), "spark_avatar.jpg");
        String url = prefs.getString("sparkAvatar", "");
        if (local.exists()) {
            new Thread(() -> {
                Bitmap bitmap = loadThumbnail(local.getPath(), 256);
                if (bitmap != null) mainHandler.post(new TaskRunnable(new ActivityHolder(this, local.getPath(), 2), bitmap, 9));
            }).start();
        } else if (url.length() > 0) {
            loadImage(avatarView, url);
        } else {
            avatarView.setImageBitmap(null);
        }
    }

    /** Sends the local nickname to the account; NicknameSyncCallback stores it once confirmed. */
    public void refreshNick() {
        String nick = getNickname();
        JSONObject body = new JSONObject();
        try {
            body.put("nickname", nick);
        } catch (Exception ignored) {
        }
        request("POST", "/spark/profile", body, new NicknameSyncCallback(this, nick));
    }

    public String getNickname() {
        String local = prefs.getString("sparkNickLocal", "");
        return local.length() > 0 ? local : prefs.getString("sparkNick", "");
    }

    public static void editProfile(MainActivity a) {
        new ActionTask(a, 14).run();
    }

    /**
     * The avatar picked from the gallery (request 932, from onActivityResult), decoded off the main
     * thread; TaskRunnable 3 applies it.
     */
    public void onAvatarPicked(int requestCode, int resultCode, Intent data) {
        if (requestCode != 932 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        new Thread(() -> {
            Bitmap bitmap = decodeSampled(() -> getContentResolver().openInputStream(uri), 512);
            mainHandler.post(new TaskRunnable(new ActivityHolder(this, uri.toString(), 2), bitmap, 3));
        }).start();
    }

    /** Keeps a 256 px square of the picked image on the device, shows it and uploads it. */
    public void applyPickedImage(Bitmap bitmap) {
        if (bitmap == null) {
            toast("没能读取这张图片，换一张试试");
            return;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        if (size > 256) square = Bitmap.createScaledBitmap(square, 256, 256, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] bytes = out.toByteArray();
        File local = new File(getFilesDir(), "spark_avatar.jpg");
        try (FileOutputStream file = new FileOutputStream(local)) {
            file.write(bytes);
        } catch (Exception ignored) {
        }
        if (avatarView != null) avatarView.setImageBitmap(toAvatarBitmap(square));
        String image = Base64.encodeToString(bytes, Base64.NO_WRAP);
        JSONObject body = new JSONObject();
        try {
            body.put("image", image);
        } catch (Exception ignored) {
        }
        request("POST", "/spark/avatar", body, new AvatarUploadCallback(this, local.getPath(), Integer.toHexString(image.hashCode())));
    }

    /** The avatar upload's outcome: url is null when it failed (the local avatar stays). */
    public void applyAvatar(String key, String url) {
        toast(url == null ? "头像已保存在本机，云端同步暂不可用" : "头像已同步");
        refreshProfile();
    }

    /** The centre square of the image, cut round. */
    public static Bitmap toAvatarBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return round;
    }

    /** Signs the account out on this device: token, profile and membership are cleared, polling stops. */
    public void onLoggedOut(String message) {
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i <= 5; i++) edit.remove(AlarmScheduler.decodeString(i));
        edit.remove("sparkId").remove("sparkAccount").remove("sparkNick").remove("sparkNickLocal")
                .remove("sparkAvatar").remove("sparkAvatarPushed").apply();
        new File(getFilesDir(), "spark_avatar.jpg").delete();
        pollCount = 0;
        awaitingPayment = false;
        mainHandler.removeCallbacks(statusPoller);
        closePayDialog();
        refreshMembership();
        toast(message);
    }

    /** The server refused the token (401): signed out here, with the reason. */
    public void onKickedOut(String message) {
        onLoggedOut("火花账号已退出：" + message);
    }

    /** Uploads the daily text and the targets to the account (only when logged in). */
    public void syncSettings() {
        if (!isSparkLoggedIn()) return;
        JSONObject body = new JSONObject();
        try {
            body.put("content", prefs.getString("content", ""));
            JSONArray targets = new JSONArray();
            for (String name : prefs.getStringSet("targets", new HashSet<String>())) {
                targets.put(new JSONObject().put("name", name));
            }
            body.put("targets", targets);
        } catch (Exception ignored) {
        }
        request("POST", "/spark/settings", body, null);
    }

    /** Fetches the account's settings; ActivityResultCallback 0 fills only empty local ones. */
    public void syncAfterLogin() {
        request("GET", "/spark/settings", null, new ActivityResultCallback(this, 0));
    }

    // =====================================================================
    // Chat panel
    // =====================================================================

    /** The local history of one conversation: the "m:<name>" log that the runs and the sends write. */
    public JSONArray loadCachedMessages(String name) {
        try {
            return new JSONArray(prefs.getString("m:" + name, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Shows the last count entries of chatMessages. An entry without "me" comes from the log, so it
     * is one of ours; the other side's messages carry the contact's avatar.
     */
    public void renderMessages(int count) {
        if (messageList == null) return;
        messageList.removeAllViews();
        JSONObject contact = currentChatId == null ? null : contacts.get(currentChatId);
        String avatar = contact == null ? "" : contact.optString("a", "");
        for (int i = Math.max(0, chatMessages.length() - count); i < chatMessages.length(); i++) {
            JSONObject message = chatMessages.optJSONObject(i);
            if (message == null) continue;
            boolean mine = message.optBoolean("me", true);
            addMessageView(message.optString("t", ""), mine, message.optString("ts", ""), mine ? "" : avatar, false);
        }
        if (messageList.getParent() instanceof ScrollView) {
            ScrollView scroll = (ScrollView) messageList.getParent();
            scroll.post(new TaskRunnable(this, scroll, 4));
        }
    }

    /** Reads the history from the page: holder (ActivityHolder mode 1) opens the conversation first. */
    public void fetchMessages(String key, ActivityHolder holder) {
        loadChatScripts();
        mainHandler.post(holder);
    }

    /** Loads the image at url into view on its own thread (BitmapHolder). */
    public void loadImage(ImageView view, String url) {
        new Thread(new BitmapHolder(this, view, url)).start();
    }

    /** One message row of the chat panel: ours on the right in red, theirs on the left in grey. */
    public void addMessageView(String text, boolean mine, String time, String avatar, boolean animate) {
        if (messageList == null) return;
        LinearLayout row = ViewFactory.createLayout(this, LinearLayout.HORIZONTAL, mine ? Gravity.END : Gravity.START);
        row.setPadding(0, dp(4), 0, dp(4));
        if (!mine && avatar.length() > 0) {
            ImageView face = new ImageView(this);
            face.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams faceLp = new LinearLayout.LayoutParams(dp(32), dp(32));
            faceLp.rightMargin = dp(8);
            row.addView(face, faceLp);
            loadImage(face, avatar);
        }
        LinearLayout column = ViewFactory.createVerticalLayout(this, LinearLayout.VERTICAL);
        column.setGravity(mine ? Gravity.END : Gravity.START);
        TextView bubble = ViewFactory.createTextView(this, text, 14, mine ? -1 : -15329245);
        bubble.setBackground(roundedBackground(mine ? -119723 : -592136, 14, 0));
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        bubble.setMaxWidth(dp(240));
        column.addView(bubble);
        if (time.length() > 0) {
            TextView timeView = ViewFactory.createTextView(this, time, 10, -5197643);
            timeView.setPadding(dp(4), dp(2), dp(4), 0);
            column.addView(timeView);
        }
        row.addView(column);
        messageList.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (animate) {
            row.setAlpha(0f);
            row.animate().alpha(1f).setDuration(180).start();
        }
    }

    /**
     * Makes text the last message of the conversation named name: the second line ("l") of its
     * row, which is drawn again.
     */
    public void updateLastMessage(String name, String text) {
        boolean changed = false;
        for (java.util.Map.Entry<String, JSONObject> entry : sessions.entrySet()) {
            JSONArray lines = entry.getValue().optJSONArray("l");
            if (lines == null || !name.equals(entry.getValue().optString("n", ""))) continue;
            try {
                lines.put(1, text);
            } catch (Exception ignored) {
            }
            sessionCache.remove(entry.getKey());
            changed = true;
        }
        if (changed) setVisibleLimit(visibleLimit);
    }

    /** Appends text to the "m:<name>" log as AutoRunService.appendLog does (at most 50 entries). */
    public void saveMessage(String key, String name, String text) {
        try {
            JSONArray log = new JSONArray(prefs.getString("m:" + name, "[]"));
            JSONObject entry = new JSONObject();
            entry.put("t", text);
            entry.put("ts", new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
            log.put(entry);
            while (log.length() > 50) log.remove(0);
            prefs.edit().putString("m:" + name, log.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Runs next (it opens the conversation in the page) when key is a conversation of the list. */
    public void openChat(String key, Runnable next) {
        loadChatScripts();
        if (key == null || !sessions.containsKey(key)) {
            toast("没找到这个会话，先点「刷新」");
            return;
        }
        if (next instanceof MultiActionTask && ((MultiActionTask) next).mode == 1) {
            chatComment = (String) ((MultiActionTask) next).third;
        }
        next.run();
    }

    /** The chat panel's back button (ActionListener 10): closes the chat panel. */
    public void openTargetPicker() {
        if (chatPanel != null) rootLayout.removeView(chatPanel);
        chatPanel = null;
        messageList = null;
        inputExtraBar = null;
        currentChatId = null;
        currentChatName = null;
        pendingPhotoPath = null;
    }

    public void clearPhotoPreview() {
        if (inputExtraBar == null) return;
        inputExtraBar.removeAllViews();
        inputExtraBar.setVisibility(View.GONE);
    }

    /** The picture file at path, decoded at a power-of-two scale to about size pixels; null if unreadable. */
    public static Bitmap loadThumbnail(String path, int size) {
        return decodeSampled(() -> new FileInputStream(path), size);
    }

    /** The picture to send: decoded as the thumbnail, then scaled so its longer side is at most size. */
    public static Bitmap decodeBitmap(String path, int size) {
        Bitmap bitmap = loadThumbnail(path, size);
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= size) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longer),
                Math.max(1, bitmap.getHeight() * size / longer), true);
    }

    /** Presses send in the page's photo dialog (photoconfirm.js); JsResultCallback 1 reads the answer. */
    public static void clickPhotoSend(int step, MainActivity a, Runnable next, String tag) {
        a.webView.evaluateJavascript(a.readAsset("photoconfirm.js"), new JsResultCallback(a, step, tag, next, 1));
    }

    /** The photo left for the conversation named tag: logged like a run's photo, then next. */
    public static void confirmPhotoSent(MainActivity a, Runnable next, String tag) {
        a.webView.evaluateJavascript("window.__dyimg='';", null);
        a.updateLastMessage(tag, "[照片]");
        a.saveMessage(a.currentChatId, tag, "[照片]");
        a.toast("照片已发送");
        a.endPhotoSending();
        if (next != null) a.mainHandler.postDelayed(next, 1200L);
    }

    public void endPhotoSending() {
        photoSent = false;
        lastPhotoError = "";
    }

    /** The emoji tab switch (emojiclick.js) for tab 0 to 3, as DelayedAction 1 builds it for the service. */
    public String buildTabScript(int tab) {
        String[] tabNames = {"表情包", "内置", "收藏", "GIF"};
        String tabName = tab >= 0 && tab < 4 ? tabNames[tab] : "";
        return readAsset("emojiclick.js").replace("__KEY__", JSONObject.quote(tabName))
                .replace("__IDX__", String.valueOf(tab));
    }

    /** Closes the page's emoji panel and opens it again once the page has closed it. */
    public void reloadEmojiPanel() {
        loadChatScripts();
        webView.evaluateJavascript(emojiCloseScript, null);
        mainHandler.postDelayed(() -> webView.evaluateJavascript(emojiOpenScript, null), 600L);
    }

    /** The panel's photo button (ActionListener 30): picks a photo to send instead of text. */
    public void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择照片"), PHOTO_PICK_REQUEST);
    }

    /**
     * A photo picked for the open chat panel is copied into a file (the send checks and decodes a
     * path) and shown in inputExtraBar until it is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onAvatarPicked(requestCode, resultCode, data);
        if (requestCode != PHOTO_PICK_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null
                || inputExtraBar == null) {
            return;
        }
        File file = new File(getCacheDir(), "chat_photo.jpg");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (Exception e) {
            toast("照片读取失败");
            return;
        }
        pendingPhotoPath = file.getPath();
        inputExtraBar.removeAllViews();
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImageBitmap(loadThumbnail(pendingPhotoPath, 240));
        inputExtraBar.addView(preview, new LinearLayout.LayoutParams(dp(56), dp(56)));
        inputExtraBar.setVisibility(View.VISIBLE);
    }

    /**
     * The chat scripts onCreate does not read, read from assets the first time a conversation is
     * used (onCreate reads openChatScript, emojiOpenScript and emojiSendScript).
     */
    private void loadChatScripts() {
        if (sessionScript.length() > 0) return;
        sessionScript = readAsset("history.js");
        sessionLoadScript = readAsset("photocheck.js");
        photoPickScript = readAsset("photosend.js");
        probeScript = readAsset("emojiopen.js");
        emojiCloseScript = readAsset("emojiclose.js");
    }

    // =====================================================================
    // Brand page, site page and links out
    // =====================================================================

    /** The brand page (ActionTask 22); ActionListener 22 opens the same page. */
    public void openBrandPage() {
        new ActionTask(this, 22).run();
    }

    /** The brand page's back button (ActionListener 27): closes the page so it can open again. */
    public void openMembershipPage() {
        if (brandPage == null) return;
        rootLayout.removeView(brandPage);
        brandPage = null;
    }

    /** A small rounded label for a row of tags. */
    public TextView createTag(String text) {
        TextView tag = ViewFactory.createTextView(this, text, 11, -8758744);
        tag.setPadding(dp(8), dp(3), dp(8), dp(3));
        tag.setBackground(roundedBackground(-1055796, 10, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(6);
        tag.setLayoutParams(lp);
        return tag;
    }

    /** Marks the first occurrence of part in the brand colour, bold. */
    public void highlight(SpannableString text, String part) {
        int start = text.toString().indexOf(part);
        if (start < 0) return;
        text.setSpan(new ForegroundColorSpan(-5206697), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A rounded button that runs the action when tapped. */
    public TextView createButton(String text, int background, int color, ActionTask action) {
        TextView button = ViewFactory.createTextView(this, text, 14, color);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(roundedBackground(background, 22, 0));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** Opens a web address in whatever app handles it; says so when none does. */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            toast("没有可用的浏览器");
        }
    }

    /** Opens the brand's mini program through the messenger's link; without it, the QR below is the way in. */
    public static void openMiniProgram(MainActivity a) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://dl/business/?t=example"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
        } catch (Exception e) {
            a.toast("没有安装微信，可以保存下方二维码再扫码");
        }
    }

    /**
     * The web toolbar, in the web layer over the chat site's web view (ActionListener 24 brings
     * that layer up): back to the app, the title (toggles the site page), 官网, and the site page's
     * reload and close. onCreate calls this once, right after adding webView.
     */
    public void buildWebToolbar() {
        webToolbar = ViewFactory.createLayout(this, 0, Gravity.CENTER_VERTICAL);
        webToolbar.setBackgroundColor(0xffffffff);
        webToolbar.setPadding(dp(6), 0, dp(12), 0);
        TextView back = ViewFactory.createTextView(this, "\u2039", 30, 0xff161823);
        back.setGravity(Gravity.CENTER);
        // Leaves the chat site's web view for whichever of the app's layers is showing.
        back.setOnClickListener(v -> { loginLayout.bringToFront(); mainLayout.bringToFront(); });
        webBackButton = back;
        webToolbar.addView(back, new LinearLayout.LayoutParams(dp(42), dp(42)));
        webTitleText = ViewFactory.createTextView(this, "抖音网页版", 16, 0xff161823);
        webTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        webTitleText.setOnClickListener(new ActionListener(this, 15));
        webToolbar.addView(webTitleText, new LinearLayout.LayoutParams(0, -2, 1));
        siteEntryButton = toolbarButton("官网", 21);
        siteReloadButton = toolbarButton("刷新", 25);
        siteCloseButton = toolbarButton("关闭", 28);
        siteReloadButton.setVisibility(View.GONE);
        siteCloseButton.setVisibility(View.GONE);
        rootLayout.addView(webToolbar, new FrameLayout.LayoutParams(-1, dp(48), Gravity.TOP));
    }

    private TextView toolbarButton(String text, int action) {
        TextView button = ViewFactory.createTextView(this, text, 14, 0xfffe2c55);
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setOnClickListener(new ActionListener(this, action));
        webToolbar.addView(button);
        return button;
    }

    /** The company site in its own web view under the toolbar, over the chat site's. */
    public void showSitePage() {
        if (webToolbar == null) buildWebToolbar();
        if (sitePanel == null) {
            WebView site = new WebView(this);
            site.getSettings().setJavaScriptEnabled(true);
            site.getSettings().setDomStorageEnabled(true);
            site.setWebViewClient(new WebViewClient());
            site.loadUrl("https://company.example");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.topMargin = dp(48);
            rootLayout.addView(site, lp);
            sitePanel = site;
        }
        sitePageShown = true;
        sitePanel.setVisibility(View.VISIBLE);
        sitePanel.bringToFront();
        siteCloseButton.setVisibility(View.VISIBLE);
        siteReloadButton.setVisibility(View.VISIBLE);
        webBackButton.setVisibility(View.GONE);
        webTitleText.setText("企业官网");
        updateToolbar();
    }

    /** Closing the site page is going back to the chat site's web view (ActionListener 24). */
    public void hideSitePage() {
        new ActionListener(this, 24).onClick(siteCloseButton);
    }

    public void reloadSitePage() {
        if (sitePanel != null) ((WebView) sitePanel).reload();
    }

    /** The toolbar follows the page shown and stays above it. */
    public void updateToolbar() {
        if (webToolbar == null) return;
        siteEntryButton.setVisibility(sitePageShown ? View.GONE : View.VISIBLE);
        webToolbar.bringToFront();
    }
}
