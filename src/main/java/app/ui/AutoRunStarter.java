/*
 * Starts one automatic run inside the service, or stops the service, according to the mode. Modes
 * 3 and 0 post a failure notification and stop the service. Any other mode loads the step scripts
 * from assets into service fields, attaches a transparent full-screen WebView overlay, records the
 * run and schedules the next step and a timeout on the service's main handler. If overlay
 * permission is missing or attaching the view fails, the service falls back to returnToMain.
 * Nothing happens once the service is destroyed or finished.
 */
package app.ui;

import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltevel.dytest.AutoRunService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AutoRunStarter implements Runnable {
    public final AutoRunTask owner;
    public final int mode;

    public AutoRunStarter(AutoRunTask owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    // mode 3：账号被顶号；mode 0：会员校验未通过；其他：用悬浮 WebView 执行自动续火花。

    @Override public final void run() {
        // This becomes true only after the WebView is added to the window, and it decides whether
        // the run proceeds.
        boolean hasCall = false;
        AutoRunService service = this.owner.service;
        int i = this.mode;
        if (service.destroyed || service.finished) {
            return;
        }
        String denyMessage = null;
        if (i == 3) {
            denyMessage = "账号已在其他设备登录，已停止自动续火花";
        } else if (i != 0) {
            // Without overlay permission, no scripts are loaded and control falls through to
            // returnToMain below.
            if (Settings.canDrawOverlays(service)) {
                // The asset scripts are read here on each run, so the later steps can evaluate
                // them from the service fields.
                service.resetScript = service.readAsset("scroll.js");
                service.pageScript = service.readAsset("open.js");
                service.sendScript = service.readAsset("fill.js");
                service.clickScript = service.readAsset("sendclick.js");
                service.scrollScript = service.readAsset("gotopos.js");
                service.checkScript = service.readAsset("back.js");
                service.loginScript = service.readAsset("emojiopen.js");
                service.readyScript = service.readAsset("emojitab.js");
                service.stateScript = service.readAsset("emojiclick.js");
                service.closeScript = service.readAsset("photosend.js");
                service.dismissScript = service.readAsset("photoconfirm.js");
                try {
                    service.webView = new WebView(service);
                    // Configure the WebView and enable cookies before the page loads.
                    WebSettings settings = service.webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setDatabaseEnabled(true);
                    // The page is requested with a desktop browser user agent string instead of
                    // the WebView default.
                    settings.setUserAgentString(
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);
                    settings.setSupportZoom(true);
                    settings.setDisplayZoomControls(false);
                    settings.setMediaPlaybackRequiresUserGesture(false);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    // Third-party cookie acceptance is set per WebView, which is why this call
                    // takes the view.
                    cookieManager.setAcceptThirdPartyCookies(service.webView, true);
                    service.webView.setWebViewClient(new WebViewClient());
                    service.webView.setWebChromeClient(new WebChromeClient());
                    // With alpha 0 the overlay stays invisible, but it still lays out and runs
                    // scripts.
                    service.webView.setAlpha(0.0f);
                    service.windowManager = (WindowManager) service.getSystemService("window");
                    if (service.windowManager != null) {
                        // From API 26 the overlay type must be TYPE_APPLICATION_OVERLAY (2038).
                        // Older versions use TYPE_PHONE (2002).
                        int overlayType = Build.VERSION.SDK_INT >= 26
                            ? 2038
                            : 2002;
                        // The view fills the screen (-1 is MATCH_PARENT). The flags combine 32
                        // NOT_TOUCH_MODAL, 8 NOT_FOCUSABLE and 16 NOT_TOUCHABLE, so touches pass
                        // through to what is underneath. The value -3 is PixelFormat.TRANSLUCENT.
                        WindowManager.LayoutParams region = new WindowManager.LayoutParams(-1, -1, overlayType, 40 | 8 | 16, -3);
                        // 8388659 is Gravity.TOP | Gravity.START.
                        region.gravity = 8388659;
                        service.windowManager.addView(service.webView, region);
                        hasCall = true;
                    }
                } catch (Exception e) {
                    // Any exception while creating or attaching the view leaves the run unstarted
                    // and leads to returnToMain.
                    hasCall = false;
                }
                if (hasCall) {
                    // 标记运行态并记录本次执行时间。
                    AlarmScheduler.setRunning(service, true);
                    // The pattern yyyyMMddHHmm gives a 12-digit minute stamp, and it is written
                    // only when a run has actually started.
                    service.prefs.edit().putString("lastRunMin", new SimpleDateFormat("yyyyMMddHHmm", Locale.CHINA).format(new Date())).apply();
                    // 短时 WakeLock 兜底，10 分钟后自动释放。
                    try {
                        PowerManager pm = (PowerManager) service.getSystemService("power");
                        if (pm != null) {
                            service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dytest:autorun");
                            service.wakeLock.acquire(10 * 60 * 1000L);
                        }
                    } catch (Exception e) {
                        // WakeLock 只是兜底，拿不到不影响主流程。
                    }
                    // 打开会话列表，6 秒后执行下一步。
                    service.webView.loadUrl("https://www.douyin.com/chat");
                    // The step object with mode 2 continues the run after the chat page has had 6
                    // seconds to load.
                    service.mainHandler.postDelayed(new AutoRunTask(service, 2), 6000L);
                    // 兜底：6 分钟后执行超时任务。
                    service.mainHandler.postDelayed(service.timeoutRunnable, 360000L);
                }
                if (hasCall) {
                    return;
                }
            }
            service.returnToMain();
            return;
        } else {
            // Mode 0 tells an explicit deny status apart from any other status, and the other
            // status is shown inside the message.
            if ("deny".equals(service.status)) {
                denyMessage = "会员已到期，已跳过本次自动续火花";
            } else {
                denyMessage = "会员校验未通过，已跳过本次自动续火花（" + service.status + "）";
            }
        }
        // 会员未通过或被顶号：发状态通知并停止服务，不记录 lastRunMin。
        service.notifyFailure(denyMessage);
        // The service stops only after the failure notification has been posted.
        service.stopSelf();
    }
}
