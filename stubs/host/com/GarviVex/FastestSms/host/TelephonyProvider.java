/*
 * Stand-in for the system telephony provider (authorities sms, mms, mms-sms and telephony), written
 * from the app's own queries: an SQLite store of SMS (sms), MMS (pdu, part with _data files, addr),
 * threads and canonical_addresses. The APN table (telephony/carriers) is refused with a
 * SecurityException, as Android 15 does for apps. As SQLiteQueryBuilder does, a selection is put in
 * parentheses after the URI's own condition, so "thread_id=?) GROUP BY (date" works. Thread rows
 * (date, message_count, snippet, read, error, has_attachment) follow every message change, a thread
 * left without messages is removed, and observers are told of each change.
 */
package com.GarviVex.FastestSms.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TelephonyProvider extends ContentProvider {

    public static final String AUTHORITIES = "sms;mms;mms-sms;telephony";

    // Box names by type (sms) and msg_box (mms).
    private static final List<String> SMS_BOXES = Arrays.asList(null, "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList(null, "inbox", "sent", "drafts", "outbox");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // No database name is given, so every message, thread and address lives only in memory and
        // is lost when the provider is created again; the system provider keeps them on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                        + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                        + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER,"
                        + " v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                        + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                        + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                        + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                        + " _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                        + " address TEXT, type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                        + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Table and the URI's own condition (null when none), then the URI's arguments in SQL text order
     * (the table's, then the condition's).
     */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String a = uri.getAuthority();
        int n = s.size();
        if ("sms".equals(a)) {
            if (n == 0) return new String[] { "sms", null };
            int box = SMS_BOXES.indexOf(s.get(0));
            if (box > 0) return n > 1 ? of("sms", "type=? AND _id=?", box, id(s.get(1))) : of("sms", "type=?", box);
            return of("sms", "_id=?", id(s.get(0)));
        }
        if ("mms".equals(a)) {
            if (n == 0) return new String[] { "pdu", null };
            if ("part".equals(s.get(0))) return n > 1 ? of("part", "_id=?", id(s.get(1))) : of("part", null);
            int box = MMS_BOXES.indexOf(s.get(0));
            if (box > 0) return n > 1 ? of("pdu", "msg_box=? AND _id=?", box, id(s.get(1))) : of("pdu", "msg_box=?", box);
            if (n > 1 && "addr".equals(s.get(1))) return of("addr", "msg_id=?", id(s.get(0)));
            if (n > 1 && "part".equals(s.get(1))) return of("part", "mid=?", id(s.get(0)));
            return of("pdu", "_id=?", id(s.get(0)));
        }
        if ("telephony".equals(a) && n > 0 && "carriers".equals(s.get(0))) {
            throw new SecurityException("No permission to access APN settings");
        }
        if ("mms-sms".equals(a) && n > 0) {
            if ("canonical-addresses".equals(s.get(0))) return new String[] { "canonical_addresses", null };
            if ("canonical-address".equals(s.get(0)) && n > 1) return of("canonical_addresses", "_id=?", id(s.get(1)));
            // This always returns the bare threads rows and ignores query parameters. The system
            // provider gives those rows only for the simple=true form; otherwise it returns each
            // thread's latest message.
            if ("conversations".equals(s.get(0)) && n == 1) return new String[] { "threads", null };
            if ("conversations".equals(s.get(0))) {
                // The messages of one thread, SMS and MMS, dates in milliseconds.
                long t = id(s.get(1));
                // Only these ten columns are offered here, while the system provider's thread
                // messages expose the sms and pdu columns.
                return of("(SELECT 'sms' AS transport_type, _id, thread_id, address, body, NULL AS sub, date, read,"
                        + " type, NULL AS msg_box FROM sms WHERE thread_id=? UNION ALL SELECT 'mms', _id, thread_id, NULL,"
                        + " NULL, sub, date * 1000, read, NULL, msg_box FROM pdu WHERE thread_id=?)", null, t, t);
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String[] of(String table, String own, Object... args) {
        String[] t = new String[args.length + 2];
        t[0] = table;
        t[1] = own;
        for (int i = 0; i < args.length; i++) t[i + 2] = String.valueOf(args[i]);
        return t;
    }

    private static long id(String segment) {
        return Long.parseLong(segment);
    }

    /** The URI's arguments (from target) followed by the caller's. */
    private static String[] args(String[] t, String[] selectionArgs) {
        if (t.length == 2) return selectionArgs;
        List<String> a = new ArrayList<String>(Arrays.asList(t).subList(2, t.length));
        if (selectionArgs != null) a.addAll(Arrays.asList(selectionArgs));
        return a.toArray(new String[a.size()]);
    }

    private static String where(String own, String selection) {
        if (TextUtils.isEmpty(own)) return TextUtils.isEmpty(selection) ? null : "(" + selection + ")";
        return TextUtils.isEmpty(selection) ? own : "(" + own + ") AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if ("mms-sms".equals(uri.getAuthority()) && uri.getPathSegments().size() == 1
                && "threadID".equals(uri.getPathSegments().get(0))) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id" });
            c.addRow(new Object[] { getOrCreateThreadId(db, uri.getQueryParameters("recipient")) });
            return c;
        }
        String[] t = target(uri);
        String where = where(t[1], selection);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + t[0]
                + (where == null ? "" : " WHERE " + where) + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor c = db.rawQuery(sql, args(t, selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = initial == null ? new ContentValues() : new ContentValues(initial);
        String[] t = target(uri);
        List<String> s = uri.getPathSegments();
        Uri result;
        if ("sms".equals(t[0])) {
            int box = s.isEmpty() ? 0 : SMS_BOXES.indexOf(s.get(0));
            if (box > 0) v.put("type", box);
            if (!v.containsKey("type")) v.put("type", 1);
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
            if (!v.containsKey("read")) v.put("read", v.getAsInteger("type") == 1 ? 0 : 1);
            Long thread = v.getAsLong("thread_id");
            if ((thread == null || thread <= 0) && v.getAsString("address") != null) {
                v.put("thread_id", getOrCreateThreadId(db, Arrays.asList(v.getAsString("address"))));
            }
            result = Uri.parse("content://sms/" + db.insert("sms", null, v));
        } else if ("pdu".equals(t[0])) {
            int box = s.isEmpty() ? 0 : MMS_BOXES.indexOf(s.get(0));
            if (box > 0) v.put("msg_box", box);
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000);
            result = Uri.parse("content://mms/" + db.insert("pdu", null, v));
        } else if ("part".equals(t[0])) {
            if (s.size() > 1 && !"part".equals(s.get(0))) v.put("mid", id(s.get(0)));
            // A part that is not plain text keeps its bytes in a file (written through openFile).
            if (!"text/plain".equals(v.getAsString("ct")) && !v.containsKey("_data")) {
                File file = new File(getContext().getDir("parts", 0), "PART_" + System.nanoTime());
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException("Can't create " + file, e);
                }
                v.put("_data", file.getPath());
            }
            result = Uri.parse("content://mms/part/" + db.insert("part", null, v));
        } else if ("addr".equals(t[0])) {
            v.put("msg_id", id(s.get(0)));
            result = Uri.parse("content://mms/" + s.get(0) + "/addr/" + db.insert("addr", null, v));
        } else {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        Set<String> threads = new LinkedHashSet<String>();
        String row = "part".equals(t[0]) ? String.valueOf(v.getAsLong("mid")) : result.getLastPathSegment();
        changed(db, uri, touched(db, "part".equals(t[0]) ? "pdu" : t[0], "_id=?", new String[] { row }, threads), threads);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] t = target(uri);
        String where = where(t[1], selection);
        String[] args = args(t, selectionArgs);
        Set<String> threads = new LinkedHashSet<String>();
        Set<Uri> uris = touched(db, t[0], where, args, threads);
        int count = db.update(t[0], values, where, args);
        uris.addAll(touched(db, t[0], where, args, threads));
        // As the platform providers do, observers hear of an update only when it changed rows.
        if (count > 0) changed(db, uri, uris, threads);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] t = target(uri);
        Set<String> threads = new LinkedHashSet<String>();
        if ("threads".equals(t[0]) || t[0].startsWith("(")) {
            // A conversation delete removes the matching SMS and MMS (of the thread, if one is named).
            String[] own = uri.getPathSegments().size() > 1 ? of(null, "thread_id=?", id(uri.getPathSegments().get(1))) : of(null, null);
            String where = where(own[1], selection);
            String[] args = args(own, selectionArgs);
            Set<Uri> uris = touched(db, "sms", where, args, threads);
            uris.addAll(touched(db, "pdu", where, args, threads));
            int count = db.delete("sms", where, args) + deleteMms(db, where, args);
            changed(db, uri, uris, threads);
            return count;
        }
        String where = where(t[1], selection);
        String[] args = args(t, selectionArgs);
        Set<Uri> uris = touched(db, t[0], where, args, threads);
        int count = "pdu".equals(t[0]) ? deleteMms(db, where, args) : db.delete(t[0], where, args);
        changed(db, uri, uris, threads);
        return count;
    }

    /** Deletes MMS with their addresses, parts and part files. */
    private int deleteMms(SQLiteDatabase db, String where, String[] args) {
        String ids = "SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where);
        Cursor c = db.rawQuery("SELECT _data FROM part WHERE _data NOT NULL AND mid IN (" + ids + ")", args);
        while (c.moveToNext()) new File(c.getString(0)).delete();
        c.close();
        db.delete("part", "mid IN (" + ids + ")", args);
        db.delete("addr", "msg_id IN (" + ids + ")", args);
        return db.delete("pdu", where, args);
    }

    /** The box and conversation URIs of the sms or pdu rows the where clause matches; adds their threads. */
    private static Set<Uri> touched(SQLiteDatabase db, String table, String where, String[] args, Set<String> threads) {
        Set<Uri> uris = new LinkedHashSet<Uri>();
        boolean sms = "sms".equals(table);
        if (!sms && !"pdu".equals(table)) return uris;
        Cursor c = db.rawQuery("SELECT DISTINCT thread_id, " + (sms ? "type" : "msg_box") + " FROM " + table
                + (where == null ? "" : " WHERE " + where), args);
        List<String> boxes = sms ? SMS_BOXES : MMS_BOXES;
        while (c.moveToNext()) {
            String box = c.getInt(1) > 0 && c.getInt(1) < boxes.size() ? boxes.get(c.getInt(1)) : "";
            uris.add(Uri.parse((sms ? "content://sms/" : "content://mms/") + box));
            if (!c.isNull(0)) {
                threads.add(c.getString(0));
                uris.add(Uri.parse("content://mms-sms/conversations/" + c.getString(0)));
            }
        }
        c.close();
        return uris;
    }

    /** After a change: recompute the threads, then tell the observers. */
    private void changed(SQLiteDatabase db, Uri uri, Set<Uri> uris, Set<String> threads) {
        for (String thread : threads) updateThread(db, thread);
        uris.add(uri);
        for (Uri u : uris) getContext().getContentResolver().notifyChange(u, null);
    }

    /** Recomputes a thread row from its messages; a thread without messages is removed. */
    private static void updateThread(SQLiteDatabase db, String thread) {
        String[] a = { thread, thread };
        if (db.delete("threads", "_id=? AND _id NOT IN (SELECT thread_id FROM sms WHERE thread_id NOT NULL"
                + " UNION SELECT thread_id FROM pdu WHERE thread_id NOT NULL)", new String[] { thread }) > 0) {
            return;
        }
        db.execSQL("UPDATE threads SET"
                + " message_count=(SELECT COUNT(*) FROM sms WHERE thread_id=?1 AND type<>3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1 AND msg_box<>3),"
                + " date=IFNULL((SELECT MAX(d) FROM (SELECT date AS d FROM sms WHERE thread_id=?1"
                + " UNION ALL SELECT date * 1000 FROM pdu WHERE thread_id=?1)), date),"
                + " snippet=(SELECT s FROM (SELECT body AS s, date AS d FROM sms WHERE thread_id=?1"
                + " UNION ALL SELECT sub, date * 1000 FROM pdu WHERE thread_id=?1) ORDER BY d DESC LIMIT 1),"
                + " read=NOT EXISTS (SELECT 1 FROM sms WHERE thread_id=?1 AND type=1 AND read=0"
                + " UNION SELECT 1 FROM pdu WHERE thread_id=?1 AND msg_box=1 AND read=0),"
                + " error=EXISTS (SELECT 1 FROM sms WHERE thread_id=?1 AND type=5),"
                + " has_attachment=EXISTS (SELECT 1 FROM part WHERE mid IN (SELECT _id FROM pdu WHERE thread_id=?1)"
                + " AND ct NOT IN ('text/plain', 'application/smil'))"
                + " WHERE _id=?1", new Object[] { thread });
    }

    /** The thread of exactly these recipients, created with their canonical addresses when new. */
    private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        Set<Long> ids = new TreeSet<Long>();
        for (String address : recipients) ids.add(getAddressId(db, address));
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] { recipientIds });
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipientIds);
        v.put("date", System.currentTimeMillis());
        long thread = db.insert("threads", null, v);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/" + thread), null);
        return thread;
    }

    /** Phone numbers match as PhoneNumberUtils.compare says; other addresses exactly. */
    private static long getAddressId(SQLiteDatabase db, String address) {
        boolean phone = !address.contains("@");
        Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses", null);
        try {
            while (c.moveToNext()) {
                String known = c.getString(1);
                if (phone ? PhoneNumberUtils.compare(known, address) : known.equalsIgnoreCase(address)) return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insert("canonical_addresses", null, v);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        if (!"part".equals(t[0]) || t[1] == null) throw new FileNotFoundException("No file at " + uri);
        Cursor c = mHelper.getWritableDatabase().rawQuery("SELECT _data FROM part WHERE " + t[1], args(t, null));
        try {
            if (!c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException("No file at " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, while the system sms and mms providers return MIME types, such
        // as vnd.android.cursor.dir/sms, and a part's own content type.
        return null;
    }
}
