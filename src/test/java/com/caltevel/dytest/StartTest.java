/*
 * Runs the app's launcher activity against a local account server and checks that a signed-out
 * start shows the QR login layer. Before each test, a loopback server starts on a free port, and
 * its address is copied into MainActivity.BASE_URL before the activity is built. The test brings
 * the activity up, lays out and draws its window at a fixed pixel size, saves the picture, then
 * collects the visible texts. After each test, the server is stopped.
 */
package com.caltevel.dytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import spark.AccountServer;

/**
 * The start: launches the launcher activity as Android does, with the account-server stand-in on
 * loopback, writes what the screen shows to target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * A new server is made for each test, so every run starts with no accounts and no tokens.
     */
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reads that port back.
        server = new AccountServer().start(0);
        System.setProperty("spark.server", server.baseUrl());
        MainActivity.BASE_URL = System.getProperty("spark.server");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startShowsTheQrLogin() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // At xhdpi (2x), the 360dp by 640dp config works out to 720 by 1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);

        // Logged out (no session cookie): the QR login layer is what shows.
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        // The status text must be among the collected texts, so it is both visible and non-empty.
        assertTrue(texts.contains(activity.qrStatusText.getText().toString()));
    }

    /**
     * Walks the tree depth-first, in drawing order. A view that is not VISIBLE is skipped along
     * with all its children, and empty texts are left out.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
