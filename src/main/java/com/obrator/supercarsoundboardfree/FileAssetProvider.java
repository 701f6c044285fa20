/*
 * Serves files bundled in the app's assets through content URIs, as a read-only provider. Each
 * open or query strips the leading slash from the URI path and asks the AssetManager captured in
 * onCreate for a descriptor, so onCreate must run first. Open failures surface as
 * FileNotFoundException with a localized message. query returns one row with name, MIME type and,
 * when a nonzero length could be read, size; insert, update and delete change nothing.
 */
package com.obrator.supercarsoundboardfree;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Builds the failure text from the unable_to_open_file string resource, filled with the URI.
     */
    private static String unableToOpenMessage(final Uri uri) {
        return AndromoApplication.getAppResources().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set once in onCreate; every open and query reads assets through it.
     */
    private AssetManager assets;

    @Override
    public int delete(
        final Uri url,
        final String where,
        final String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // Every URI is reported as JPEG whatever the asset is; query reports the same type.
        return "image/jpeg";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode)
        throws FileNotFoundException {
        // Dropping the first character turns a path like /sounds/a.mp3 into sounds/a.mp3, relative
        // to the assets root.
        final String path = uri.getPath().substring(1);
        if (path == null) { throw new FileNotFoundException(unableToOpenMessage(uri)); }

        try {
            // Any IOException from openFd, such as a missing asset, is rethrown as
            // FileNotFoundException.
            return assets.openFd(path);
        } catch (final IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeTypeFilter, final Bundle opts)
        throws FileNotFoundException {
        // Same path handling as openAssetFile; mimeTypeFilter and opts are not consulted.
        final String path = uri.getPath().substring(1);
        if (path == null) { throw new FileNotFoundException(unableToOpenMessage(uri)); }

        try {
            return assets.openFd(path);
        } catch (final IOException e) {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(
        final Uri uri,
        final String[] projection,
        final String selection,
        final String[] selectionArgs,
        final String sortOrder
    ) {
        final String path = uri.getPath().substring(1);
        // Stays 0 if the asset can't be opened, which selects the column set without SIZE.
        long size = 0;
        if (path != null) {
            try {
                AssetFileDescriptor descriptor = assets.openFd(path);

                if (descriptor != null) {
                    size = descriptor.getLength();
                    // The descriptor is opened only to read its length, so it is closed at once.
                    descriptor.close();
                }
            } catch (final IOException e) {
            }
        }

        // Columns must line up with the row values below: a 1024-byte asset gives name, 1024,
        // type, name, while size 0 drops SIZE.
        final String[] existingColumns =
            (size == 0)
                ? new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                                 MediaStore.MediaColumns.DATA }
                : new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                                 MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        final MatrixCursor cursor = new MatrixCursor(existingColumns);

        if (size == 0) {
            // DATA carries the last path segment, the same value as DISPLAY_NAME.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            cursor.addRow(new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        }
        return cursor;
    }

    @Override
    public int update(
        final Uri uri,
        final ContentValues values,
        final String selection,
        final String[] selectionArgs
    ) {
        // Like delete, reports zero affected rows.
        return 0;
    }
}
