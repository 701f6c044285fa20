/*
 * Drives the gallery screen, its full-size viewer, the asset content provider and
 * AspectRatioImageView under Robolectric, checking what the user sees and which intents leave each
 * screen. Every test opens the gallery through openGallery, which sets the activity up and drains
 * the main looper so that the thumbnail decodes have delivered their bitmaps before any entry is
 * inspected. Long-press actions go through longPress, which builds an entry's real context menu
 * and picks an item by its visible title. Wallpaper copies are expected in the public Pictures
 * folder, with their MediaStore rows kept by LegacyMediaStore, which is registered in setUp. The
 * expected photo bytes are read by photo straight from the asset sources, so the comparisons are
 * exact.
 */
package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
// Real decoding, so that the photo shown can be told by its colour.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Asset subfolder that holds the three photos; photo uses it for the source path, and it also
     * forms the path part of the provider URIs.
     */
    private static final String FOLDER = "Gallery98095/gallery_564155_584538_98095/";
    /**
     * Base of every URI the share action hands out; FOLDER and a file name follow it, as the share
     * test asserts.
     */
    private static final String AUTHORITY = "content://com.obrator.supercarsoundboardfree.provider.FileAssetProvider/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Decodes run on the calling thread; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // insert in LegacyMediaStore numbers rows from 1, which is why the wallpaper test can
        // expect the MediaStore ids 1 and then 2.
        LegacyMediaStore.register();
    }

    private Gallery98095 openGallery() {
        // setup() takes the activity through create, start and resume.
        Gallery98095 gallery = Robolectric.buildActivity(Gallery98095.class).setup().get();
        // Idling the main looper delivers the decode results that the inline executor posted back.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static View entry(Gallery98095 gallery, int position) {
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Only positions the RecyclerView has laid out have a holder; any other position gives
        // null and so a NullPointerException here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the entry's long-press menu and selects the item with the given title. */
    private static void longPress(Gallery98095 gallery, int position, int titleRes) {
        // A fresh ContextMenuBuilder collects whatever items the entry's context-menu listener
        // adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        entry(gallery, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their title text, so the test does not depend on menu item ids.
            if (gallery.getString(titleRes).equals(item.getTitle().toString())) {
                gallery.onContextItemSelected(item);
                return;
            }
        }
        // Reaching this line means no item had that title, so the test fails instead of silently
        // doing nothing.
        fail("no menu item " + gallery.getString(titleRes));
    }

    private static byte[] photo(String name) throws IOException {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root.
        return Files.readAllBytes(new File("src/main/assets/" + FOLDER + name).toPath());
    }

    /**
     * The folder the wallpaper action is expected to copy into: "sport cars" under the public
     * Pictures directory.
     */
    private static File picturesFile(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "sport cars"), name);
    }

    @Test
    public void galleryShowsThumbnailGridSizedByWidth() {
        Gallery98095 gallery = openGallery();
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Each cell is expected to be a square of width / columns pixels by integer division; for
        // example a 480-pixel display with 3 columns gives 160.
        int columns = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
        int width = gallery.getWindowManager().getDefaultDisplay().getWidth();

        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) entry(gallery, i).findViewById(R.id.thumbnail);
            assertEquals(width / columns, thumbnail.getLayoutParams().width);
            assertEquals(width / columns, thumbnail.getLayoutParams().height);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            // Thumbnails are decoded 96 pixels wide, far smaller than the 320 x 240 photo the
            // viewer test checks.
            assertEquals(96, bitmap.getWidth());
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void tappingThumbnailOpensViewerOnThatPhotoAndUpReturns() {
        Gallery98095 gallery = openGallery();
        // Clicking entry 1 should start the viewer with that adapter position in the
        // index_position extra.
        entry(gallery, 1).performClick();

        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery98095_Content.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index_position", -1));

        // The viewer is built from the very intent the gallery sent, so it reads the same
        // index_position extra.
        ActivityController<Gallery98095_Content> controller =
                Robolectric.buildActivity(Gallery98095_Content.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Gallery98095_Content viewer = controller.get();
        ImageView photo = (ImageView) viewer.findViewById(R.id.photo);
        assertTrue(photo instanceof AspectRatioImageView);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        // The centre pixel (160, 120) of the 320 x 240 bitmap is sampled; requiring blue to beat
        // red by more than 100 keeps JPEG noise in a red or grey photo from passing.
        int centre = bitmap.getPixel(160, 120);
        // The second photo is the blue one.
        assertTrue(Color.blue(centre) > Color.red(centre) + 100);
        assertEquals(gallery.getString(R.string.Gallery98095_activity_title), viewer.getTitle().toString());

        // Up must start the gallery with FLAG_ACTIVITY_CLEAR_TOP and finish the viewer, so no
        // second gallery is stacked on the first.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Gallery98095.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesPhotoAndOffersChooser() throws IOException {
        Gallery98095 gallery = openGallery();
        // Storage is not yet granted, so the action only asks for WRITE_EXTERNAL_STORAGE, with
        // request code 2.
        longPress(gallery, 1, R.string.photo_context_menu_wallpaper);

        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission request started; nothing is copied before the grant.
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(gallery).getNextStartedActivity().getAction()));
        assertFalse(picturesFile("wallpaper.jpg").exists());

        // The grant is recorded on the application first and then the result is delivered with the
        // same code 2; the copy and the chooser follow only from this callback.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        File copy = picturesFile("wallpaper.jpg");
        // The copy must be byte-for-byte the blue asset, not a re-encoded bitmap.
        assertArrayEquals(photo("photo_blue.jpg"), Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        // Id 1 is the first row inserted in this test, so the ATTACH_DATA target is the MediaStore
        // row made for the copy.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        assertEquals("image/*", attach.getType());

        // Granted now: a second copy is numbered instead of overwriting the first.
        longPress(gallery, 2, R.string.photo_context_menu_wallpaper);
        // wallpaper.jpg already exists, so the yellow photo goes to wallpaper1.jpg and gets row id
        // 2.
        assertArrayEquals(photo("photo_yellow.jpg"), Files.readAllBytes(picturesFile("wallpaper1.jpg").toPath()));
        Intent second = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), second.getData());
    }

    /** The device's wallpaper service: takes the stream and announces the change, as the system does. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Holds the bytes of the last setStream call; it is static so the test can read it through
         * the class, whatever shadow instance received the call.
         */
        static byte[] set;

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Returns a shadowed WallpaperManager so the app's calls reach setStream below instead
            // of the framework.
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            // The whole stream is read before the broadcast, so set holds the complete image by
            // the time receivers run.
            set = data.readAllBytes();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    @Test
    @Config(shadows = DeviceWallpaper.class)
    public void whereNothingTakesTheChooserTheWallpaperIsSetDirectly() throws IOException {
        // Permission is granted up front so no request intervenes; with checkActivities(true)
        // Robolectric throws when no activity resolves an intent, which sends the gallery down the
        // direct wallpaper path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).checkActivities(true);
        Gallery98095 gallery = openGallery();
        longPress(gallery, 0, R.string.photo_context_menu_wallpaper);
        // Idling runs whatever was posted after the wallpaper was set, including the broadcast and
        // the toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(photo("photo_red.jpg"), DeviceWallpaper.set);
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersProviderUriThatTheProviderServes() throws Exception {
        Gallery98095 gallery = openGallery();
        longPress(gallery, 1, R.string.photo_context_menu_share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority followed by the asset path, which the provider maps
        // back to the same asset.
        assertEquals(AUTHORITY + FOLDER + "photo_blue.jpg", uri.toString());

        byte[] blue = photo("photo_blue.jpg");
        long size = blue.length;
        // Opening through the ContentResolver goes through the provider itself; the descriptor's
        // length must equal the asset's full size.
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(uri, "r");
                InputStream in = fd.createInputStream()) {
            assertEquals(size, fd.getLength());
            assertArrayEquals(blue, in.readAllBytes());
        }
        // The query answers the columns a receiving app reads: the display name is the last path
        // segment and the size matches the byte count.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_blue.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        }
    }

    @Test
    public void providerReportsMissingAsset() {
        Uri missing = Uri.parse(AUTHORITY + FOLDER + "missing.jpg");
        try {
            app.getContentResolver().openAssetFileDescriptor(missing, "r");
            fail("opened a missing asset");
        } catch (FileNotFoundException e) {
            // The message is the app's unable_to_open_file string formatted with the URI.
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
        try (Cursor cursor = app.getContentResolver().query(missing, null, null, null, null)) {
            // For a missing asset the cursor has no SIZE column at all (index -1), yet still one
            // row whose name comes from the URI.
            assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void aspectRatioImageViewSizesByDrawableAndCapsByNamedAncestor() {
        AspectRatioImageView free = aspectView(null);
        // Nothing caps this view, so the 2:1 drawable fills the 300 AT_MOST width and takes half
        // of it as height: 300 x 150.
        free.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Half the width of a 400 x 400 ancestor caps the width at 200.
        AspectRatioImageView capped = aspectView("0.5");
        FrameLayout outer = new FrameLayout(app);
        outer.setId(R.id.recycler);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(app);
        outer.addView(inner);
        inner.addView(capped);
        // The ancestor with the recycler id is found by walking up past inner; with the width held
        // at 200, the 2:1 drawable gives a height of 100.
        capped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window where no ancestor has the id, the walk ends at the root and nothing is capped.
        AspectRatioImageView unmatched = aspectView("0.5");
        // The activity window gives the view a real root; setContentView replaces the screen's
        // layout with the lone view.
        Robolectric.buildActivity(Gallery98095_Content.class).setup().get().setContentView(unmatched);
        unmatched.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // The width falls back to the full 300 that the measure spec allows.
        assertEquals(300, unmatched.getMeasuredWidth());
    }

    /** A width-and-height-adjusting view showing a 200 x 100 bitmap, capped when a ratio is given. */
    private AspectRatioImageView aspectView(String horizontalRatio) {
        // "width|height" lets both dimensions follow the drawable's shape.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height");
        if (horizontalRatio != null) {
            // fitParentId names the ancestor whose width horizontalRatio scales into the cap.
            attrs.addAttribute(R.attr.fitParentId, "@id/recycler").addAttribute(R.attr.horizontalRatio, horizontalRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        // A blank 200 x 100 bitmap supplies the 2:1 ratio that every measurement above relies on.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
