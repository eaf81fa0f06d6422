/*
 * Wraps ContentResolver queries and deletes. An SQLiteException is logged and then checked: a
 * database that cannot be opened shows a toast and the call returns a failure value, and anything
 * else is rethrown to the caller.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Queries and deletes through a ContentResolver; an SQLiteException is reported and the call
 * returns null or -1 instead.
 */
public final class SqliteWrapper {

    private static final String TAG = "SqliteWrapper";
    /**
     * The exception message must match this text exactly, with the same case and no extra words,
     * for it to count as low memory.
     */
    private static final String SQLITE_EXCEPTION_DETAIL_MESSAGE = "unable to open database file";

    private SqliteWrapper() {
    }

    // A full disk or a database that cannot be opened shows a low-memory toast; anything else
    // is rethrown.
    public static void checkSQLiteException(Context context, SQLiteException e) {
        if (isLowMemory(e)) {
            Toast.makeText(context, "Low memory: the message database cannot be opened", Toast.LENGTH_SHORT).show();
        } else {
            // Only low-memory errors are swallowed; every other SQLiteException reaches the caller
            // of query or delete.
            throw e;
        }
    }

    private static boolean isLowMemory(SQLiteException e) {
        return e.getMessage() != null && e.getMessage().equals(SQLITE_EXCEPTION_DETAIL_MESSAGE);
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when query: ", e);
            checkSQLiteException(context, e);
            // Callers must handle a null cursor, as Recycler and TransactionSettings do.
            return null;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when delete: ", e);
            checkSQLiteException(context, e);
            // -1 keeps a failed delete apart from a delete that matched 0 rows.
            return -1;
        }
    }
}
