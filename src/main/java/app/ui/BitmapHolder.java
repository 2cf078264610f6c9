package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.caltevel.dytest.MainActivity;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Loads one image for one ImageView on a background thread (MainActivity.loadImage) and posts
 * TaskRunnable 5 to show it. A failed load leaves the view as it is.
 */
public final class BitmapHolder implements Runnable {
    public final MainActivity activity;
    public final String url;
    public ImageView imageView;

    public BitmapHolder(MainActivity activity, ImageView imageView, String url) {
        this.activity = activity;
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) activity.mainHandler.post(new TaskRunnable(this, bitmap, 5));
        } catch (Exception ignored) {
        }
    }
}
