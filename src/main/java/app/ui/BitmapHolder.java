package app.ui;

import android.widget.ImageView;

/** Loads one image for one ImageView (issue #7). */
public final class BitmapHolder {
    public ImageView imageView;
}
