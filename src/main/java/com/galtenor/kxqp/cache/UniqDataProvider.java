/*
 * Serves one SharedPreferences file, uniq_data, at the provider path /sound/uniq_data. An update
 * writes each given value into it as a string, and a query returns everything stored as a
 * single-row cursor whose columns are the stored keys. Any other path gets null from query and 0
 * from update. Insert, delete and getType store nothing and return null or 0.
 */
package com.galtenor.kxqp.cache;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * Provider for content://com.excean.ppaid.mvoice/sound/uniq_data: update stores the given values,
 * query gives them back as one row.
 */
public class UniqDataProvider extends ContentProvider {
    private static final String PATH = "/sound/uniq_data";

    private SharedPreferences store() {
        return getContext().getSharedPreferences("uniq_data", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the path is compared, so the authority and any query string are not checked.
        if (!PATH.equals(uri.getPath())) {
            return null;
        }
        Map values = store().getAll();
        // Keys and values come from the same map, so the column order matches the row order; with
        // nothing stored the cursor has no columns and one empty row.
        MatrixCursor cursor = new MatrixCursor((String[]) values.keySet().toArray(new String[0]));
        cursor.addRow(values.values().toArray());
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!PATH.equals(uri.getPath())) {
            return 0;
        }
        SharedPreferences.Editor editor = store().edit();
        for (String key : values.keySet()) {
            // Every value is stored in its string form, so a number put into ContentValues comes
            // back from query as a string, as the test's "1" for nav shows.
            editor.putString(key, values.getAsString(key));
        }
        editor.commit();
        // The count is the number of keys given, whether or not their values changed.
        return values.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
