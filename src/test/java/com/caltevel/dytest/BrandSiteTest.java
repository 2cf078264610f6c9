/*
 * UI tests for the brand page opened by entry 22: its swipe pager with a dot indicator, the back
 * button, QR saving through MediaStore and its link-out buttons. Other tests cover link-outs when
 * nothing can open them, and the site WebView panel, which swaps places with the main web view
 * under a shared toolbar. Gestures are built with drag as raw down/move/up events. The dot state
 * is read back from each dot's GradientDrawable colour.
 */
package com.caltevel.dytest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.ui.ActionListener;
import app.ui.ActionTask;
import app.ui.SwipeDismissLayout;
import app.ui.SwipePager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrandSiteTest {
    /**
     * ON and OFF are compared with getDefaultColor() of each dot's GradientDrawable background.
     */
    static final int ON = -5206697, OFF = -2500128;

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Same search as AccountTest's find, but typed. A non-null text still needs type to be
     * TextView or a subclass.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Down is always at y = 100, so toY - 100 is the vertical travel. For example, drag(pager,
     * 250, 50, 100) moves 200 px left with no vertical part.
     */
    static void drag(View v, float fromX, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Returns the index of the single ON dot, or -1 if none is on. It fails on a second ON dot or
     * on any colour other than OFF.
     */
    static int highlighted(ViewGroup dots) {
        int page = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            int c = ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
            if (c == ON) { assertEquals("one dot only", -1, page); page = i; } else assertEquals(OFF, c);
        }
        return page;
    }

    /**
     * The indicator is expected to be the pager's next sibling in the same parent.
     */
    static ViewGroup dotsOf(SwipePager pager) {
        ViewGroup content = (ViewGroup) pager.getParent();
        return (ViewGroup) content.getChildAt(content.indexOfChild(pager) + 1);
    }

    @Test
    public void brandPageSwipesMovesTheDotAndBackClosesItSoItOpensAgain() {
        MainActivity a = start();
        new ActionListener(a, 22).onClick(null);
        SwipeDismissLayout page = a.brandPage;
        assertSame(a.rootLayout, page.getParent());
        SwipePager pager = find(page, SwipePager.class, null);
        ViewGroup dots = dotsOf(pager);
        assertEquals(0, highlighted(dots));

        drag(pager, 250, 50, 100);
        idle(400);
        assertEquals(1, highlighted(dots));
        // One page step is pageWidth + pageGap, so page 1 sits at exactly one step.
        assertEquals(pager.pageWidth + pager.pageGap, pager.getScrollX());

        find(page, TextView.class, "\u2039").performClick();
        assertNull(a.brandPage);
        assertEquals(-1, a.rootLayout.indexOfChild(page));
        // Running task 22 directly builds a fresh page rather than reusing the closed one.
        new ActionTask(a, 22).run();
        assertNotNull(a.brandPage);
        assertNotSame(page, a.brandPage);
    }

    @Test
    public void pagerSpringsBackOnShortOrUpwardDragsAndStopsAtTheEnds() {
        MainActivity a = start();
        new ActionListener(a, 22).onClick(null);
        SwipePager pager = find(a.brandPage, SwipePager.class, null);
        ViewGroup dots = dotsOf(pager);
        // Three drags that must not turn the page: rightward on page 0, only 30 px, and 100 px
        // across against 350 px down.
        drag(pager, 50, 250, 100);     // rightward on the first page
        drag(pager, 250, 220, 100);    // too short to turn
        drag(pager, 250, 150, 450);    // mostly vertical: the scroll view's
        idle(400);
        assertEquals(0, pager.getScrollX());
        assertEquals(0, highlighted(dots));
        // Six leftward drags stop at index 3, so scrolling is clamped at the last page.
        for (int i = 0; i < 6; i++) drag(pager, 250, 50, 100);
        idle(400);
        assertEquals(3, highlighted(dots));
        assertEquals(3 * (pager.pageWidth + pager.pageGap), pager.getScrollX());
    }

    @Test
    public void saveQrWritesThePngIntoTheGallery() {
        MainActivity a = start();
        new ActionTask(a, 22).run();
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The registered Uri is what the shadow resolver is expected to give for the first insert,
        // so the PNG bytes written to it land in png.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
        find(a.brandPage, TextView.class, "保存二维码到相册").performClick();
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString("mime_type"));
        assertEquals("Pictures/示例科技", values.getAsString("relative_path"));
        // A PNG stream starts with byte 0x89 followed by 'P'.
        assertEquals((byte) 0x89, png.toByteArray()[0]);
        assertEquals('P', png.toByteArray()[1]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到相册"));
    }

    /** The gallery refuses the entry (insert gives no Uri). */
    public static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveQrFailureSaysSo() {
        MainActivity a = start();
        // Registering this provider under the MediaStore authority makes the gallery insert fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());
        new ActionTask(a, 21).run();
        assertEquals("保存失败，直接截图这张二维码也行", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Makes the package manager resolve exactly this intent to an activity in pkg named pkg +
     * ".Main".
     */
    static void installs(MainActivity a, Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void brandButtonsOpenTheSiteAndTheMiniProgram() {
        MainActivity a = start();
        new ActionListener(a, 22).onClick(null);
        find(a.brandPage, TextView.class, "打开企业官网").performClick();
        assertEquals("https://company.example", shadowOf(a).getNextStartedActivity().getDataString());
        find(a.brandPage, TextView.class, "打开微信小程序").performClick();
        assertEquals("weixin", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void linksOutWithNothingToOpenThemSaySo() {
        MainActivity a = start();
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which reaches the app's fallback messages.
        shadowOf(a.getApplication()).checkActivities(true);
        a.openUrl("https://partner.example");
        assertEquals("没有可用的浏览器", ShadowToast.getTextOfLatestToast());
        MainActivity.openMiniProgram(a);
        assertEquals("没有安装微信，可以保存下方二维码再扫码", ShadowToast.getTextOfLatestToast());
        // Neither call started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void developerProfileTriesTheChatAppThenABrowserThenSaysSo() {
        MainActivity a = start();
        shadowOf(a.getApplication()).checkActivities(true);
        new ActionListener(a, 16).onClick(null);
        assertEquals("没安装抖音，也没有可用的浏览器", ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/developer"));
        installs(a, view, "org.browser");
        new ActionListener(a, 16).onClick(null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("https://profile.example/developer", started.getDataString());
        assertNull(started.getPackage());

        // new Intent(view) copies the view intent, so the package is set on the copy only.
        installs(a, new Intent(view).setPackage("com.ss.android.ugc.aweme"), "com.ss.android.ugc.aweme");
        new ActionListener(a, 16).onClick(null);
        assertEquals("com.ss.android.ugc.aweme", shadowOf(a).getNextStartedActivity().getPackage());
    }

    /**
     * Checks the visibility pairs and the title. It also checks the stacking: the toolbar is the
     * root's last child, with the shown panel, the site WebView or the main one, just under it.
     */
    static void assertSite(MainActivity a, boolean shown) {
        int on = shown ? View.VISIBLE : View.GONE, off = shown ? View.GONE : View.VISIBLE;
        assertEquals(shown, a.sitePageShown);
        assertEquals(on, a.sitePanel.getVisibility());
        assertEquals(on, a.siteReloadButton.getVisibility());
        assertEquals(on, a.siteCloseButton.getVisibility());
        assertEquals(off, a.webBackButton.getVisibility());
        assertEquals(shown ? "企业官网" : "抖音网页版", a.webTitleText.getText().toString());
        int n = a.rootLayout.getChildCount();
        assertSame(a.webToolbar, a.rootLayout.getChildAt(n - 1));
        assertSame(shown ? a.sitePanel : a.webView, a.rootLayout.getChildAt(n - 2));
    }

    @Test
    public void sitePageShowsReloadsHidesAndToggles() {
        MainActivity a = start();
        new ActionListener(a, 21).onClick(null);
        assertSite(a, true);
        // sitePanel is a WebView, and showing it loads the company URL.
        assertEquals("https://company.example", shadowOf((WebView) a.sitePanel).getLastLoadedUrl());
        a.siteReloadButton.performClick();
        assertEquals(1, shadowOf((WebView) a.sitePanel).getReloadInvocations());
        a.siteCloseButton.performClick();
        assertSite(a, false);
        // Tapping the title toggles the site panel each time.
        a.webTitleText.performClick();
        assertSite(a, true);
        a.webTitleText.performClick();
        assertSite(a, false);
        a.siteEntryButton.performClick();
        assertSite(a, true);
        new ActionListener(a, 24).onClick(null);
        assertSite(a, false);
        assertEquals(((ViewGroup.MarginLayoutParams) a.sitePanel.getLayoutParams()).topMargin,
                ((ViewGroup.MarginLayoutParams) a.webView.getLayoutParams()).topMargin); // both below the toolbar
        a.webBackButton.performClick();
        // The back button raises loginLayout above the toolbar in the root's child order.
        assertTrue(a.rootLayout.indexOfChild(a.loginLayout) > a.rootLayout.indexOfChild(a.webToolbar));
    }
}
