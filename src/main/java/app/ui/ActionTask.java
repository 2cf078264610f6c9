/*
 * Runs one of many UI and session actions against the main activity, picked by the integer code
 * fixed at construction, so one Runnable class serves as click handler, dialog callback and
 * Handler task. Some codes chain through the activity's main handler. Logout queues the QR fetch
 * task. Code 9 reposts itself until a session cookie appears, then queues a DelayedAction with
 * code 10. Code 10 reposts itself while retries remain. Code 22 builds a brand overlay once and
 * stores it on the activity, and most other codes forward to activity methods or open a page.
 */
package app.ui;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltevel.dytest.KeepAliveService;
import com.caltevel.dytest.MainActivity;

import java.io.OutputStream;

/**
 * Instances never change, so the same object can be posted again and again, which codes 9 and 10
 * rely on when they repost this.
 */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run(); any code without its own case falls to the default, which opens
     * the same page as code 20.
     */
    public final int action;
    public final MainActivity activity;

    public ActionTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Every case ends in a return, so no branch falls through into the next.
        switch (this.action) {
            case 0:
                // resetCycle is called first so that runCycle starts from the state it leaves.
                this.activity.resetCycle();
                this.activity.runCycle();
                return;
            case 1:
                MainActivity.reloadPage(this.activity);
                return;
            case 2:
                // Errors while clearing cookies are swallowed so the rest of the logout still
                // runs; flush persists the removal.
                try {
                    CookieManager instance = CookieManager.getInstance();
                    instance.removeAllCookies(null);
                    instance.flush();
                } catch (Exception ignored) {
                }
                // Automatic mode, the running marker checked by code 4 and the boost flag set by
                // BoostTask code 0 are all turned off in one asynchronous edit.
                this.activity.prefs.edit().putBoolean("auto", false).putBoolean("running", false).putBoolean("boost", false).apply();
                // The alarm and the keep-alive service are stopped, so neither can start more work
                // for the logged-out session.
                AlarmScheduler.cancelAlarm(this.activity);
                KeepAliveService.stopGuard(this.activity);
                // Login state, session rows, items and the cache are all dropped before the login
                // screen appears, so no data from the old account stays visible.
                this.activity.loggedIn = false;
                this.activity.setLoggedInUi(false);
                this.activity.closeSettings();
                this.activity.clearSessionViews();
                this.activity.sessionItems.clear();
                this.activity.sessionCache.clear();
                this.activity.listContainer.removeAllViews();
                View view = this.activity.loginHint;
                // loginHint can be null, hence the check; 0 is View.VISIBLE.
                if (view != null) {
                    view.setVisibility(0);
                }
                this.activity.qrStatusText.setText("正在获取二维码…");
                // The login layout is shown and raised, and the main layout and bottom panel are
                // hidden (8 is View.GONE).
                this.activity.loginLayout.setVisibility(0);
                this.activity.loginLayout.bringToFront();
                this.activity.mainLayout.setVisibility(8);
                this.activity.bottomPanel.setVisibility(8);
                // The WebView loads the account page, and qrFetchTask runs 2500 ms later, which
                // gives the page time to load before the QR is read.
                this.activity.webView.loadUrl("https://www.douyin.com/user/self");
                this.activity.mainHandler.postDelayed(this.activity.qrFetchTask, 2500L);
                this.activity.toast("已退出登录");
                return;
            case 3:
                this.activity.showMainMenu();
                return;
            case 4:
                // Code 4 sends the app to the background only when minimizeWhenIdle is on and no
                // cycle is marked running; otherwise it does nothing. Code 6 below does the same
                // without these checks.
                if (!this.activity.minimizeWhenIdle || this.activity.prefs.getBoolean("running", false)) {
                    return;
                }
                // prepareForBackground runs while the activity is still in front; passing true to
                // moveTaskToBack lets the task move even when this activity is not its root.
                this.activity.prepareForBackground();
                this.activity.moveTaskToBack(true);
                return;
            case 5:
                this.activity.showAccountMenu();
                return;
            case 6:
                this.activity.prepareForBackground();
                this.activity.moveTaskToBack(true);
                return;
            case 7:
                MainActivity.refreshStatus(this.activity);
                return;
            case 8:
                // Re-runs the QR script, giving up after 14 attempts.
                if (this.activity.loggedIn || this.activity.qrResult != null || this.activity.qrScript.length() == 0) {
                    return;
                }
                // The guard above returns silently when already logged in, when a QR result is
                // held, or when the script is empty. Each call makes at most one attempt, so once
                // 14 attempts are counted the next call shows the failure text instead.
                if (this.activity.qrAttempts >= 14) {
                    this.activity.qrStatusText.setText("二维码获取失败，重启试试");
                    return;
                } else {
                    this.activity.qrAttempts++;
                    // The script result goes to ScriptResultHandler with code 2; this branch does
                    // not repost itself.
                    this.activity.webView.evaluateJavascript(this.activity.qrScript, new ScriptResultHandler(this, 2));
                    return;
                }
            case 9:
                // Polls the cookies until a session cookie shows up.
                if (this.activity.loggedIn) {
                    return;
                }
                // getCookie gives null when the site has no cookies yet, and either session cookie
                // name counts as a login.
                String cookie = CookieManager.getInstance().getCookie("https://www.douyin.com");
                Handler handler = this.activity.mainHandler;
                // Without a session cookie this same task is reposted every 2000 ms, so polling
                // goes on until a session cookie appears or loggedIn becomes true.
                if (cookie == null || (!cookie.contains("sessionid=") && !cookie.contains("sessionid_ss="))) {
                    handler.postDelayed(this, 2000L);
                    return;
                }
                // On success the login layout is hidden and the main layout shown and raised, then
                // the chat page loads behind a loading indicator.
                this.activity.loggedIn = true;
                this.activity.setLoggedInUi(true);
                this.activity.loginLayout.setVisibility(8);
                this.activity.mainLayout.setVisibility(0);
                this.activity.mainLayout.bringToFront();
                this.activity.showMainView();
                this.activity.showLoading("正在加载私信…", true);
                this.activity.webView.loadUrl("https://www.douyin.com/chat");
                // A DelayedAction with code 10 is posted 5500 ms after the chat page starts
                // loading.
                handler.postDelayed(new DelayedAction(this, 10), 5500L);
                return;
            case 10:
                // Each pass decrements retriesLeft, calls runCycle and reposts this task 2000 ms
                // later. The loop stops for good when no retries are left, when the chat is not
                // ready, or when the activity is busy. Example: retriesLeft 3 gives at most three
                // runCycle calls, 2 s apart.
                if (this.activity.retriesLeft <= 0 || !this.activity.isChatReady() || this.activity.isBusy()) {
                    return;
                }
                this.activity.retriesLeft--;
                this.activity.runCycle();
                this.activity.mainHandler.postDelayed(this, 2000L);
                return;
            case 11:
                // Code 11 only defers: it posts a DelayedAction with code 17 after 500 ms, while
                // code 17 itself calls runScheduledTask directly.
                this.activity.mainHandler.postDelayed(new DelayedAction(this, 17), 500L);
                return;
            case 12:
                MainActivity.toggleAuto(this.activity);
                return;
            case 13:
                this.activity.onLoggedOut("已退出登录");
                return;
            case 14:
                // Builds a vertical form holding the current nickname in an editable field and a
                // tappable line wired to ActionListener code 19. The confirm button gets a
                // TaskRunnable holding the EditText, so the text can be read when that runs rather
                // than now.
                LinearLayout linearLayout = new LinearLayout(this.activity);
                linearLayout.setOrientation(1);
                // dp converts density-independent values to pixels; the bottom padding is zero.
                linearLayout.setPadding(this.activity.dp(20), this.activity.dp(8), this.activity.dp(20), 0);
                EditText editText = new EditText(this.activity);
                editText.setHint("显示昵称");
                editText.setText(this.activity.getNickname());
                linearLayout.addView(editText);
                TextView textView = new TextView(this.activity);
                textView.setText("更换头像（从相册选）");
                textView.setTextSize(13.0f);
                textView.setTextColor(-12944427);
                textView.setPadding(this.activity.dp(4), this.activity.dp(16), 0, this.activity.dp(6));
                textView.setOnClickListener(new ActionListener(this.activity, 19));
                linearLayout.addView(textView);
                this.activity.showDialog("修改资料", "昵称和头像会同步到火花账号，换设备登录也能看到", linearLayout, "取消", "保存", new TaskRunnable(this.activity, editText, 8), null);
                return;
            case 15:
                this.activity.showSettingsPanel();
                return;
            case 16:
                MainActivity.openMiniProgram(this.activity);
                return;
            case 17:
                this.activity.runScheduledTask();
                return;
            case 18:
                this.activity.showGuide();
                return;
            case 19:
                MainActivity.openMiniProgram(this.activity);
                return;
            case 20:
                this.activity.openUrl("https://company.example");
                return;
            case 21:
                Bitmap qrBitmap = this.activity.loadAssetBitmap("brand_qr.png", 720);
                // A null bitmap ends the action with an error toast before any media entry is
                // created.
                if (qrBitmap == null) {
                    this.activity.toast("二维码加载失败");
                    return;
                }
                try {
                    // A MediaStore image entry is created. relative_path is set only on API 29 and
                    // later, the first level that has that column.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_display_name", "sample_qr.png");
                    contentValues.put("mime_type", "image/png");
                    if (Build.VERSION.SDK_INT >= 29) {
                        contentValues.put("relative_path", "Pictures/示例科技");
                    }
                    Uri uri = this.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // A null Uri is turned into an exception so it reaches the same failure toast
                    // as stream errors.
                    if (uri == null) {
                        throw new Exception("no uri");
                    }
                    OutputStream outputStream = this.activity.getContentResolver().openOutputStream(uri);
                    // The quality argument has no effect on lossless PNG; the stream is closed
                    // after writing, and any exception leads to the failure toast.
                    qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                    this.activity.toast("已保存到相册，去微信「扫一扫 → 相册」选它");
                    return;
                } catch (Exception ignored) {
                    this.activity.toast("保存失败，直接截图这张二维码也行");
                    return;
                }
            case 22:
                // brandPage acts as an open-once guard because it is set at the end of this
                // branch, so a second tap while the page is held does nothing.
                if (this.activity.brandPage != null) {
                    return;
                }
                // The overlay holds a header row with a back control (ActionListener code 27) and
                // a title, then a one-pixel divider, then a scroll area that takes the remaining
                // height.
                SwipeDismissLayout swipeDismissLayout = new SwipeDismissLayout(this.activity, this.activity);
                swipeDismissLayout.setBackgroundColor(-526343);
                LinearLayout pageLayout = ViewFactory.createVerticalLayout(this.activity, 1);
                LinearLayout linearLayout2 = new LinearLayout(this.activity);
                linearLayout2.setOrientation(0);
                linearLayout2.setGravity(16);
                linearLayout2.setBackgroundColor(-1);
                linearLayout2.setPadding(this.activity.dp(6), this.activity.dp(10), this.activity.dp(16), this.activity.dp(10));
                TextView textView2 = new TextView(this.activity);
                textView2.setText("‹");
                textView2.setTextSize(30.0f);
                textView2.setTextColor(-15329245);
                textView2.setGravity(17);
                textView2.setOnClickListener(new ActionListener(this.activity, 27));
                linearLayout2.addView(textView2, new LinearLayout.LayoutParams(this.activity.dp(42), this.activity.dp(42)));
                TextView textView3 = new TextView(this.activity);
                textView3.setText("样品坊 · 旗下品牌");
                textView3.setTextSize(18.0f);
                textView3.setTextColor(-15329245);
                textView3.setTypeface(Typeface.DEFAULT_BOLD);
                linearLayout2.addView(textView3);
                pageLayout.addView(linearLayout2);
                View view2 = new View(this.activity);
                view2.setBackgroundColor(-986894);
                pageLayout.addView(view2, new LinearLayout.LayoutParams(-1, 1));
                ScrollView scrollView = new ScrollView(this.activity);
                scrollView.setVerticalScrollBarEnabled(false);
                LinearLayout contentLayout = ViewFactory.createVerticalLayout(this.activity, 1);
                contentLayout.setPadding(this.activity.dp(16), this.activity.dp(14), this.activity.dp(16), this.activity.dp(36));
                // Each of the four asset pages is the screen width minus 32 dp of padding, and
                // 1.99 times that tall. Example: 1080 px wide at density 3 gives 1080 - 96 = 984
                // px pages, 1958 px tall.
                String[] images = {"brand_1.jpg", "brand_2.jpg", "brand_3.jpg", "brand_4.jpg"};
                int pageWidth = this.activity.getResources().getDisplayMetrics().widthPixels - this.activity.dp(32);
                int pageHeight = (int) (pageWidth * 1.99f);
                SwipePager swipePager = new SwipePager(this.activity, this.activity);
                int pageGap = this.activity.dp(8);
                // The pager's gap matches the 8 dp right margin on each image, and its count of 4
                // matches the four images added below.
                swipePager.pageWidth = pageWidth;
                swipePager.pageGap = pageGap;
                swipePager.pageCount = 4;
                LinearLayout imageRow = ViewFactory.createVerticalLayout(this.activity, 0);
                for (int page = 0; page < 4; page++) {
                    ImageView imageView = new ImageView(this.activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackground(this.activity.roundedBackground(-1184270, 16, 0));
                    imageView.setClipToOutline(true);
                    // An image that fails to load leaves an empty rounded frame instead of an
                    // error.
                    Bitmap pageBitmap = this.activity.loadAssetBitmap(images[page], 1000);
                    if (pageBitmap != null) {
                        imageView.setImageBitmap(pageBitmap);
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pageWidth, pageHeight);
                    layoutParams.rightMargin = this.activity.dp(8);
                    imageRow.addView(imageView, layoutParams);
                }
                // The row wraps its content (-2), so its width is the sum of the four pages and
                // their margins; its height is fixed to the page height.
                swipePager.addView(imageRow, new ViewGroup.LayoutParams(-2, pageHeight));
                contentLayout.addView(swipePager);
                // Page indicator dots; the first one starts highlighted.
                LinearLayout linearLayout3 = new LinearLayout(this.activity);
                linearLayout3.setOrientation(0);
                linearLayout3.setGravity(17);
                linearLayout3.setPadding(0, this.activity.dp(10), 0, this.activity.dp(4));
                for (int dot = 0; dot < 4; dot++) {
                    View view3 = new View(this.activity);
                    view3.setBackground(this.activity.roundedBackground(dot == 0 ? -5206697 : -2500128, 4, 0));
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(this.activity.dp(7), this.activity.dp(7));
                    layoutParams2.leftMargin = this.activity.dp(3);
                    layoutParams2.rightMargin = this.activity.dp(3);
                    linearLayout3.addView(view3, layoutParams2);
                }
                contentLayout.addView(linearLayout3);
                // The pager's pageListener is given the dot row through NicknameSyncCallback.
                swipePager.pageListener = new NicknameSyncCallback(this.activity, linearLayout3);
                TextView brandTitle = ViewFactory.createTextView(this.activity, "样品坊  SAMPLE BRAND", 19.0f, -15329245);
                brandTitle.setTypeface(Typeface.DEFAULT_BOLD);
                brandTitle.setPadding(0, this.activity.dp(6), 0, this.activity.dp(2));
                contentLayout.addView(brandTitle);
                TextView textView4 = new TextView(this.activity);
                textView4.setText("轻奢定制晶饰甄选");
                textView4.setTextSize(12.0f);
                textView4.setTextColor(-5206697);
                contentLayout.addView(textView4);
                LinearLayout linearLayout4 = new LinearLayout(this.activity);
                linearLayout4.setOrientation(0);
                linearLayout4.setPadding(0, this.activity.dp(9), 0, this.activity.dp(2));
                linearLayout4.addView(this.activity.createTag("3D DIY 水晶手串"));
                linearLayout4.addView(this.activity.createTag("真品水晶"));
                linearLayout4.addView(this.activity.createTag("轻奢定制"));
                contentLayout.addView(linearLayout4);
                SpannableString spannableString = new SpannableString("轻奢定制水晶饰品。3D DIY 水晶手串，300 余款珠宝、744 款配饰可选，真品水晶，颗颗自然。选珠、配色、加花托，自己搭出独一无二的那一串。");
                // Two substrings of the description are passed to highlight, which styles them
                // inside the same SpannableString before it is set on the TextView.
                this.activity.highlight(spannableString, "300 余款");
                this.activity.highlight(spannableString, "744 款");
                TextView textView5 = new TextView(this.activity);
                textView5.setText(spannableString);
                textView5.setTextSize(13.0f);
                textView5.setTextColor(-10854549);
                textView5.setLineSpacing(this.activity.dp(5), 1.0f);
                textView5.setPadding(0, this.activity.dp(10), 0, this.activity.dp(14));
                contentLayout.addView(textView5);
                LinearLayout linearLayout5 = new LinearLayout(this.activity);
                linearLayout5.setOrientation(0);
                // Both buttons get equal width (width 0, weight 1) with an 8 dp gap between them;
                // they reuse codes 19 and 20 of this class.
                TextView miniProgramButton = this.activity.createButton("打开微信小程序", -5206697, -1, new ActionTask(this.activity, 19));
                TextView websiteButton = this.activity.createButton("打开企业官网", -1055796, -8758744, new ActionTask(this.activity, 20));
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams3.rightMargin = this.activity.dp(8);
                linearLayout5.addView(miniProgramButton, layoutParams3);
                linearLayout5.addView(websiteButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
                contentLayout.addView(linearLayout5);
                TextView textView6 = new TextView(this.activity);
                textView6.setText("链接打不开？截图后用微信「扫一扫 → 相册」选这张码");
                textView6.setTextSize(11.5f);
                textView6.setTextColor(-7697777);
                textView6.setPadding(0, this.activity.dp(18), 0, this.activity.dp(8));
                contentLayout.addView(textView6);
                ImageView imageView2 = new ImageView(this.activity);
                imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView2.setBackground(this.activity.roundedBackground(-1, 16, 0));
                imageView2.setClipToOutline(true);
                // The same QR asset that code 21 saves is shown 240 dp tall; if it fails to
                // decode, the frame stays empty.
                Bitmap codeBitmap = this.activity.loadAssetBitmap("brand_qr.png", 720);
                if (codeBitmap != null) {
                    imageView2.setImageBitmap(codeBitmap);
                }
                contentLayout.addView(imageView2, new LinearLayout.LayoutParams(-1, this.activity.dp(240)));
                TextView saveButton = this.activity.createButton("保存二维码到相册", -1055796, -8758744, new ActionTask(this.activity, 21));
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.topMargin = this.activity.dp(10);
                contentLayout.addView(saveButton, layoutParams4);
                scrollView.addView(contentLayout);
                pageLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                swipeDismissLayout.addView(pageLayout, new FrameLayout.LayoutParams(-1, -1));
                // Adding the overlay to the root last puts it above the existing content; it is
                // then stored in brandPage for the guard above.
                this.activity.rootLayout.addView(swipeDismissLayout, new FrameLayout.LayoutParams(-1, -1));
                this.activity.brandPage = swipeDismissLayout;
                // Slide the page in from the right.
                swipeDismissLayout.setTranslationX(this.activity.getResources().getDisplayMetrics().widthPixels);
                swipeDismissLayout.animate().translationX(0.0f).setDuration(220L).start();
                return;
            case 23:
                this.activity.openUrl("https://partner.example");
                return;
            // Any code with no case of its own opens the same page as code 20.
            default:
                this.activity.openUrl("https://company.example");
                return;
        }
    }
}
