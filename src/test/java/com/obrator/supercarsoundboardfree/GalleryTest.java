package com.obrator.supercarsoundboardfree;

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
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static final String FOLDER = "Gallery98095/gallery_564155_584538_98095/";
    private static final String AUTHORITY = "content://com.obrator.supercarsoundboardfree.provider.FileAssetProvider/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Decodes run on the calling thread; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    private Gallery98095 openGallery() {
        Gallery98095 gallery = Robolectric.buildActivity(Gallery98095.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static View entry(Gallery98095 gallery, int position) {
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the entry's long-press menu and selects the item with the given title. */
    private static void longPress(Gallery98095 gallery, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        entry(gallery, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (gallery.getString(titleRes).equals(item.getTitle().toString())) {
                gallery.onContextItemSelected(item);
                return;
            }
        }
        fail("no menu item " + gallery.getString(titleRes));
    }

    private static File picturesFile(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "sport cars"), name);
    }

    /**
     * The MediaStore as the gallery's code expects it (before Android 10): it keeps the rows
     * inserted with a DATA path and finds them by that path. Robolectric's own MediaStore, like
     * Android 10 and later, refuses an insert with a DATA column.
     */
    public static class LegacyMediaStore extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[] { paths.indexOf(args[0]) + 1 });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryShowsThumbnailGridSizedByWidth() {
        Gallery98095 gallery = openGallery();
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        int columns = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
        int width = gallery.getWindowManager().getDefaultDisplay().getWidth();

        assertEquals(3, recycler.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = (ImageView) entry(gallery, i).findViewById(R.id.thumbnail);
            assertEquals(width / columns, thumbnail.getLayoutParams().width);
            assertEquals(width / columns, thumbnail.getLayoutParams().height);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(96, bitmap.getWidth());
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void tappingThumbnailOpensViewerOnThatPhotoAndUpReturns() {
        Gallery98095 gallery = openGallery();
        entry(gallery, 1).performClick();

        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery98095_Content.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("index_position", -1));

        ActivityController<Gallery98095_Content> controller =
                Robolectric.buildActivity(Gallery98095_Content.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Gallery98095_Content viewer = controller.get();
        ImageView photo = (ImageView) viewer.findViewById(R.id.photo);
        assertTrue(photo instanceof AspectRatioImageView);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        assertEquals(gallery.getString(R.string.Gallery98095_activity_title), viewer.getTitle().toString());

        shadowOf(viewer).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Gallery98095.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesPhotoAndOffersChooser() {
        Gallery98095 gallery = openGallery();
        longPress(gallery, 2, R.string.photo_context_menu_wallpaper);

        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission request started; nothing is copied before the grant.
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(gallery).getNextStartedActivity().getAction()));
        assertFalse(picturesFile("wallpaper.jpg").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        File copy = picturesFile("wallpaper.jpg");
        assertEquals(new File("src/main/assets/" + FOLDER + "photo_yellow.jpg").length(), copy.length());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        assertEquals("image/*", attach.getType());

        // Granted now: a second copy is numbered instead of overwriting the first.
        longPress(gallery, 2, R.string.photo_context_menu_wallpaper);
        assertTrue(picturesFile("wallpaper1.jpg").exists());
        Intent second = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), second.getData());
    }

    /** The device's wallpaper service: takes the stream and announces the change, as the system does. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        static int bytesSet = -1;

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            return Shadow.newInstanceOf(WallpaperManager.class);
        }

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            bytesSet = data.available();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    @Test
    @Config(shadows = DeviceWallpaper.class)
    public void whereNothingTakesTheChooserTheWallpaperIsSetDirectly() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).checkActivities(true);
        Gallery98095 gallery = openGallery();
        longPress(gallery, 0, R.string.photo_context_menu_wallpaper);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new File("src/main/assets/" + FOLDER + "photo_red.jpg").length(), DeviceWallpaper.bytesSet);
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
        assertEquals(AUTHORITY + FOLDER + "photo_blue.jpg", uri.toString());

        long size = new File("src/main/assets/" + FOLDER + "photo_blue.jpg").length();
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            assertEquals(size, fd.getLength());
        }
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
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
        try (Cursor cursor = app.getContentResolver().query(missing, null, null, null, null)) {
            assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void aspectRatioImageViewSizesByDrawableAndCapsByNamedAncestor() {
        AspectRatioImageView free = aspectView(null);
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
        capped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    /** A width-and-height-adjusting view showing a 200 x 100 bitmap, capped when a ratio is given. */
    private AspectRatioImageView aspectView(String horizontalRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height");
        if (horizontalRatio != null) {
            attrs.addAttribute(R.attr.fitParentId, "@id/recycler").addAttribute(R.attr.horizontalRatio, horizontalRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
