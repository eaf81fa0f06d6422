/*
 * Stand-in for the system's media provider (MediaStore, authority media), written from the app's
 * calls: the images and video collections of external storage (content://media/external/images/media
 * and content://media/external/video/media, a row by its _id appended) on SQLite. insert makes the
 * row and its empty _data file (in Pictures or Movies), which openFile opens for the camera,
 * insertImage or a reader; query selects rows (the app reads _id and _data); update and delete change
 * rows (insertImage clears is_pending); getType is the row's mime_type. As the system's provider does,
 * a row inserted without a mime_type takes image/jpeg or video/mp4 after its collection.
 */
package com.GarviVex.FastestSms.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _data TEXT,"
                + " mime_type TEXT, title TEXT, _display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** The collection, images or video, of external/<collection>/media[/<id>]. */
    private static String collection(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || !"media".equals(s.get(2)) || !Arrays.asList("images", "video").contains(s.get(1)))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return s.get(1);
    }

    /** The URI's condition (its collection, and its row when one is named) and then the caller's. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        args.add(collection(uri));
        String where = "collection=?";
        if (uri.getPathSegments().size() > 3) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
            where += " AND _id=?";
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor c = mDb.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        ContentValues v = new ContentValues(initial);
        String collection = collection(uri);
        if (!v.containsKey("mime_type")) v.put("mime_type", "images".equals(collection) ? "image/jpeg" : "video/mp4");
        String type = v.getAsString("mime_type");
        File dir = Environment.getExternalStoragePublicDirectory("images".equals(collection)
                ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        File file = new File(dir, "MEDIA_" + System.nanoTime() + "." + type.substring(type.indexOf('/') + 1));
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Can't create " + file, e);
        }
        v.put("collection", collection);
        v.put("_data", file.getPath());
        Uri row = ContentUris.withAppendedId(uri, mDb.insert("files", null, v));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = mDb.update("files", values, where, args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        int count = mDb.delete("files", where, args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** A column of the row the URI names, or null when it names none. */
    private String column(Uri uri, String column) {
        if (uri.getPathSegments().size() < 4) return null;
        Cursor c = query(uri, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = column(uri, "_data");
        if (data == null) throw new FileNotFoundException("No file at " + uri);
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }
}
