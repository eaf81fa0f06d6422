/*
 * Stand-in for the system contacts provider (authority com.android.contacts), written from the app's
 * queries: phone lookup by number (PhoneLookup.CONTENT_FILTER_URI, numbers compared as
 * PhoneNumberUtils.compare does), the Phone data rows (_id, contact_id, display_name, data1) with
 * their filter Uri, and contact photos (contacts/<id>/photo and data/<id>, column data15).
 * A contact is added by inserting display_name, data1 (the number) and optionally data15 (photo
 * bytes) at ContactsContract.Contacts.CONTENT_URI.
 */
package com.GarviVex.FastestSms.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.List;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    // Phone data rows: the phone row's id, its contact and number, and the contact's name. The lookup
    // key is the contact id; photos are read through the contact's photo Uri only.
    private static final String PHONES = "(SELECT phone._id AS _id, contact_id, display_name, number AS data1,"
            + " number, number AS normalized_number, 2 AS type, NULL AS label, CAST(contact_id AS TEXT) AS lookup,"
            + " NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri, photo AS data15"
            + " FROM phone JOIN contacts ON contacts._id=contact_id)";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // No database name is given, so contacts live only in memory, unlike the system provider,
        // which keeps its database on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
                db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> s = uri.getPathSegments();
        Cursor c;
        if (s.size() == 2 && "phone_lookup".equals(s.get(0))) {
            // PhoneLookup's _id is the contact's id.
            c = matching(db, "SELECT contact_id AS _id, contact_id AS lookup, display_name, data1 AS number, data1 FROM " + PHONES, s.get(1), projection);
        } else if (s.size() == 4 && "data".equals(s.get(0)) && "phones".equals(s.get(1)) && "filter".equals(s.get(2))) {
            // Each phone row here reports type 2 and a null label and photo id, while the system
            // provider gives each number's own values.
            c = matching(db, "SELECT * FROM " + PHONES, s.get(3), projection);
        } else if (s.size() == 2 && "data".equals(s.get(0)) && "phones".equals(s.get(1))) {
            c = select(db, PHONES, null, null, projection, selection, selectionArgs, sortOrder);
        } else if (s.size() == 2 && "data".equals(s.get(0))) {
            c = select(db, PHONES, "_id=?", s.get(1), projection, selection, selectionArgs, sortOrder);
        } else if (s.size() == 3 && "contacts".equals(s.get(0)) && "photo".equals(s.get(2))) {
            c = select(db, "(SELECT _id, photo AS data15 FROM contacts)", "_id=? AND data15 NOT NULL", s.get(1),
                    projection, selection, selectionArgs, sortOrder);
        } else if (s.size() <= 2 && s.size() > 0 && "contacts".equals(s.get(0))) {
            c = select(db, "contacts", s.size() == 2 ? "_id=?" : null, s.size() == 2 ? s.get(1) : null, projection, selection, selectionArgs, sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The own condition, if any, takes the id (a path segment) as its one argument, before the caller's. */
    private static Cursor select(SQLiteDatabase db, String from, String own, String id, String[] projection, String selection,
            String[] args, String sortOrder) {
        String where = own == null ? selection : TextUtils.isEmpty(selection) ? own : "(" + own + ") AND (" + selection + ")";
        if (own != null) {
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = String.valueOf(Long.parseLong(id));
            if (args != null) System.arraycopy(args, 0, all, 1, args.length);
            args = all;
        }
        return db.query(from, projection, where, args, null, null, sortOrder);
    }

    /** The rows of the query whose number matches the given one. */
    private static Cursor matching(SQLiteDatabase db, String sql, String number, String[] projection) {
        Cursor all = db.rawQuery(sql, null);
        String[] columns = projection == null ? all.getColumnNames() : projection;
        MatrixCursor result = new MatrixCursor(columns);
        try {
            while (all.moveToNext()) {
                if (!PhoneNumberUtils.compare(all.getString(all.getColumnIndexOrThrow("number")), number)) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int column = all.getColumnIndexOrThrow(columns[i]);
                    row[i] = all.getType(column) == Cursor.FIELD_TYPE_BLOB ? all.getBlob(column) : all.getString(column);
                }
                result.addRow(row);
            }
        } finally {
            all.close();
        }
        return result;
    }

    /**
     * Any Uri is accepted and makes one contact with at most one phone row; the system provider
     * refuses inserts at Contacts.CONTENT_URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues contact = new ContentValues();
        contact.put("display_name", values.getAsString("display_name"));
        contact.put("photo", values.getAsByteArray("data15"));
        long id = db.insert("contacts", null, contact);
        if (values.getAsString("data1") != null) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("number", values.getAsString("data1"));
            db.insert("phone", null, phone);
        }
        for (Uri changed : new Uri[] { ContactsContract.Contacts.CONTENT_URI, ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI }) {
            getContext().getContentResolver().notifyChange(changed, null);
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The system provider updates contacts; this stub always throws.
        throw new UnsupportedOperationException("The app does not change contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The system provider deletes contacts; this stub always throws.
        throw new UnsupportedOperationException("The app does not delete contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, while the system provider returns MIME types for its contact
        // and data Uris.
        return null;
    }
}
