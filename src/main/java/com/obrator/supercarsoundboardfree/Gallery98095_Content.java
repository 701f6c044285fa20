/*
 * Shows one photo from the gallery's asset folder, chosen by position in the photo-name array.
 * onCreate turns the intent's index into an asset path, asks the shared ImageCache for it and
 * either shows the cached drawable at once or leaves a ThumbnailLoader for this view and path to
 * receive it once decoded. The remaining overrides tell the base activity that this is a detail
 * screen with a toolbar whose parent is the Gallery98095 screen.
 */
package com.obrator.supercarsoundboardfree;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo viewer: shows the gallery photo at the intent's "index_position" (an index into
 * R.array.Gallery98095_photo_files). Up returns to the gallery.
 */
public class Gallery98095_Content extends AndromoActivity {

    private static final String PHOTO_FOLDER = "Gallery98095/gallery_564155_584538_98095/";

    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery98095_activity_title);

        String[] photoFiles = getResources().getStringArray(R.array.Gallery98095_photo_files);
        // A missing extra gives 0, the first photo; the index is used as given against the array.
        int index = getIntent().getIntExtra("index_position", 0);
        String path = PHOTO_FOLDER + photoFiles[index];

        ImageView photo = (ImageView) findViewById(R.id.photo);
        // As in the gallery's grid: the tag marks the path the view waits for.
        photo.setTag(path);
        // Returns the drawable on a cache hit; on a miss it returns null and starts a background
        // decode whose result goes to the loader.
        BitmapDrawable drawable = ImageCache.getInstance(this).loadDrawable(path, new ThumbnailLoader(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // On a hit no decode was started, so the tag is cleared: the view no longer waits for
            // a path.
            photo.setTag(null);
        }
    }

    @Override
    protected String[] getParentClassNamesArray() {
        // Up navigation returns to the gallery's grid screen.
        return new String[] { Gallery98095.class.getName() };
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery98095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
}
