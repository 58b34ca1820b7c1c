/*
 * A test content provider keeps inserted rows in memory, grouped by URI path, and answers queries
 * from them, so code under test can read MediaStore or contacts rows that a test put there.
 * register builds and creates an instance for an authority. cameraPhoto registers one under
 * MediaStore's authority and inserts a single image row. Update and delete change nothing and
 * return 0, and getType returns null.
 */
package io.garronex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;

/**
 * Test support: the device's own content (MediaStore, contacts) as a provider under its authority,
 * holding the rows a test inserts. Queries filter on one "column = ?" or "column LIKE ?".
 */
public class DeviceContent extends ContentProvider {
    /**
     * Rows keyed by URI path. Each row is the copy made on insert, kept in insertion order.
     */
    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    /**
     * Every call builds a new provider with its own empty map, so rows inserted through an earlier
     * instance are not in it.
     */
    static DeviceContent register(String authority) {
        return Robolectric.buildContentProvider(DeviceContent.class).create(authority).get();
    }

    /** A photo that the phone's gallery lists in its Camera bucket. */
    static void cameraPhoto(File file) {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        photo.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        photo.put(MediaStore.Images.Media.BUCKET_ID, "b1");
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        register(MediaStore.AUTHORITY).insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row without _id gets the table's size plus one: the first row gets 1, the second 2. A
        // caller-supplied _id is kept as it is, even if it repeats.
        List<ContentValues> rows = tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // An unknown path gives an empty cursor, not null.
        List<ContentValues> rows = tables.getOrDefault(uri.getPath(), new ArrayList<>());
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues row : rows) columns.addAll(row.keySet());
        // Without a projection the columns are all the keys found in any row, in first-seen order.
        // A row that lacks a column gets null there.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            if (selection != null) {
                // Only the first two whitespace-separated tokens are read, as column and operator,
                // and only args[0] is used. For example, "bucket_id = ?" gives the column
                // bucket_id and the operator "=".
                String[] where = selection.trim().split("\\s+");
                String value = String.valueOf(row.get(where[0]));
                boolean like = where[1].equalsIgnoreCase("LIKE");
                // LIKE strips every % from the argument and matches it as a case-insensitive
                // substring, so "%cam%" matches "Camera". Any other operator means exact equality
                // against String.valueOf of the stored value, so a missing column compares as
                // "null".
                if (like ? !value.toLowerCase().contains(args[0].replace("%", "").toLowerCase()) : !value.equals(args[0])) continue;
            }
            Object[] values = new Object[cursor.getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = row.get(cursor.getColumnName(i));
            cursor.addRow(values);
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
