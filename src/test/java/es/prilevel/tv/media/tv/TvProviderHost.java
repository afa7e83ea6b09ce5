/*
 * In-memory ContentProvider registered under TvContract.AUTHORITY, holding rows the app writes so
 * the tests can read them with rows(). The first path segment of each URI picks the table, and
 * tables are created on first use, so an unknown table reads as empty. insert gives rows ids from
 * one counter shared by all tables, query returns the requested columns, delete removes one row by
 * the id in its URI, and update changes nothing. Every method that touches the tables is
 * synchronized, so the app's writes and the test's reads do not interleave.
 */
package es.prilevel.tv.media.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.Robolectric;

/**
 * Stands in for Android TV's TV provider (authority android.media.tv), a system app Robolectric
 * leaves out: it keeps the rows inserted into its tables (channel, preview_program,
 * watch_next_program), answers queries, a preview program query narrowed to its channel, and
 * deletes rows by their URI.
 */
public class TvProviderHost extends ContentProvider {
    /**
     * Table name to rows keyed by _id; the TreeMap keeps rows in ascending id order, which is
     * insertion order.
     */
    private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
    /**
     * Starts at 1 and only grows, and deletes never lower it, so ids stay unique across all tables
     * and over the provider's life.
     */
    private long nextId = 1;

    public static TvProviderHost install() {
        return Robolectric.setupContentProvider(TvProviderHost.class, TvContract.AUTHORITY);
    }

    /**
     * Returns a copy taken under the lock, so the caller can iterate while the app keeps
     * inserting.
     */
    public synchronized List<ContentValues> rows(String table) {
        return new ArrayList<>(table(table).values());
    }

    private TreeMap<Long, ContentValues> table(String name) {
        return tables.computeIfAbsent(name, key -> new TreeMap<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Copies the caller's values, so later changes to the caller's object leave the stored row
        // as it was.
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        table(uri.getPathSegments().get(0)).put(nextId, row);
        // Returns the new row's URI, for example .../preview_program/3, and only then advances the
        // counter.
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String channel = uri.getQueryParameter("channel");
        for (ContentValues row : table(uri.getPathSegments().get(0)).values()) {
            // With a channel parameter, only rows whose channel id string matches are returned,
            // and rows without a channel id are left out.
            if (channel == null || channel.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) {
                MatrixCursor.RowBuilder columns = cursor.newRow();
                for (String column : projection) {
                    // A requested column the row lacks comes back as null.
                    columns.add(row.get(column));
                }
            }
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection is ignored: this removes the single row named by the URI's id and reports
        // 1, or 0 when there was no such row.
        return table(uri.getPathSegments().get(0)).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
