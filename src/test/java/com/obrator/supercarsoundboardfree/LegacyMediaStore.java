/*
 * Rows live in memory in one provider instance only. insert appends and returns an id equal to the
 * new list size; query and delete match an exact DATA string taken from selectionArgs[0] and
 * ignore the selection text; getType reads MIME_TYPE from the row that the URI's id points to.
 */
package com.obrator.supercarsoundboardfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the MediaStore that an app in legacy storage mode (the manifest targets 28)
 * sees on a device: it keeps the rows inserted with a DATA path, finds and deletes them by that
 * path and knows their MIME types. Robolectric's own MediaStore models scoped storage only.
 * GalleryTest and RingtoneTest both register it in place of the MediaStore.
 */
public class LegacyMediaStore extends ContentProvider {
    /** The rows by id - 1; a deleted row stays as null so that ids are not reused. */
    final List<ContentValues> rows = new ArrayList<>();

    static LegacyMediaStore register() {
        // Registering under MediaStore.AUTHORITY sends resolver calls for every MediaStore URI to
        // this provider.
        return Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    ContentValues row(Uri uri) {
        // Ids count from 1, so id 3 reads index 2; a deleted row gives null here.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    /** The ids of the rows whose DATA path is the selection's one argument. */
    private List<Integer> idsOf(String[] selectionArgs) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Null entries are skipped so deleted rows never match; selectionArgs must hold at
            // least one element.
            if (rows.get(i) != null && selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                ids.add(i + 1);
            }
        }
        return ids;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied so that later changes by the caller leave the stored row alone;
        // the third insert returns an id of 3.
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the _ID column is returned, whatever projection was asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
        for (int id : idsOf(selectionArgs)) {
            cursor.addRow(new Object[] { id });
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Integer> ids = idsOf(selectionArgs);
        for (int id : ids) {
            rows.set(id - 1, null);
        }
        // The count is the number of rows whose path matched, 0 when none did.
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not stored; every call reports 0 rows changed.
        return 0;
    }
}
