package com.obrator.supercarsoundboardfree;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Receives an image that ImageCache decoded for one asset path and shows it in the view, but only
 * while the view's tag still holds that path: a recycled view tagged with another path keeps its
 * new image.
 */
final class ThumbnailLoader {

    private final ImageView imageView;
    private final String path;

    ThumbnailLoader(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    void onImageLoaded(BitmapDrawable drawable) {
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // The view is no longer waiting for a load.
            imageView.setTag(null);
        }
    }
}
