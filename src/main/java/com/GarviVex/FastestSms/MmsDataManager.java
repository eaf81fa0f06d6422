package com.GarviVex.FastestSms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.GarviVex.FastestSms.sbTelephony.AddressUtils;
import com.GarviVex.FastestSms.sbTelephony.GenericPdu;
import com.GarviVex.FastestSms.sbTelephony.MmsException;
import com.GarviVex.FastestSms.sbTelephony.PduParser;
import com.GarviVex.FastestSms.sbTelephony.PduPersister;
import com.GarviVex.FastestSms.sbTelephony.Telephony;
import com.GarviVex.FastestSms.sbTelephony.VideoAttachmentView;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads stored MMS messages for the bubbles: their picture (kept in mBitmapCache by message
 * id), text and addresses; and, for the older version, stores a received WAP push.
 */
public class MmsDataManager {

    public static String ADDRESS = "address";

    /** Bubble pictures by MMS message id. */
    public static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(20);

    /** getMmsImage mode: a bubble-sized picture, kept in mBitmapCache (other modes: as stored). */
    public static final int MODE_THUMBNAIL = 2;

    private static final int THUMBNAIL_SIZE = 320;
    private static final Uri PART_URI = Uri.parse("content://mms/part");

    /** Opens the picture or video of the message in a viewer (mode 1, the only one used, shows it whole). */
    public static void showMmsImage(Context context, String messageId, int mode) {
        String[] part = getMediaPart(context.getContentResolver(), messageId);
        if (part == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ContentUris.withAppendedId(PART_URI, Long.parseLong(part[0])), part[1]);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The picture of the message (a frame for a video), or null when it has none. In MODE_THUMBNAIL
     * it is scaled to bubble size and cached under the message id.
     */
    public static Bitmap getMmsImage(Context context, String messageId, int mode) {
        if (messageId == null || "".equals(messageId))
            return null;
        if (mode == MODE_THUMBNAIL) {
            Bitmap cached = mBitmapCache.get(messageId);
            if (cached != null)
                return cached;
        }
        ContentResolver cr = context.getContentResolver();
        String[] part = getMediaPart(cr, messageId);
        if (part == null)
            return null;
        Uri partUri = ContentUris.withAppendedId(PART_URI, Long.parseLong(part[0]));
        Bitmap bitmap;
        if (part[1].startsWith("video/")) {
            bitmap = VideoAttachmentView.createVideoThumbnail(context, partUri);
        } else {
            byte[] data = PduPersister.readBytes(cr, partUri);
            if (data == null)
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (mode == MODE_THUMBNAIL) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_SIZE)
                    sample *= 2;
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        if (bitmap != null && mode == MODE_THUMBNAIL)
            mBitmapCache.put(messageId, bitmap);
        return bitmap;
    }

    /** The part id of the message's picture or video, or null. */
    public static Long getMmsPartId(Context context, Long mmsId) {
        String[] part = getMediaPart(context.getContentResolver(), String.valueOf(mmsId));
        return part == null ? null : Long.valueOf(part[0]);
    }

    /**
     * Every address of the message (sender and recipients); lastFrom is its sender
     * ("insert-address-token" for one this phone sent).
     */
    public static AddressNumbers getAddressNumber(ContentResolver cr, Long mmsId) {
        AddressNumbers result = new AddressNumbers();
        result.numbers = new HashSet<String>();
        Uri addrUri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(String.valueOf(mmsId)).appendPath("addr").build();
        Cursor c = cr.query(addrUri, new String[] { "address", "type" }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result.numbers.add(c.getString(0));
                    if (c.getInt(1) == GenericPdu.FROM)
                        result.lastFrom = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /** The text of the message's text part: from the part's file when it has one, else its text column. */
    public static String getMmsText(ContentResolver cr, String mmsId) {
        Cursor c = cr.query(PART_URI, new String[] { "_id", "_data", "text" }, "mid=? AND ct=?",
                new String[] { mmsId, "text/plain" }, "seq");
        if (c == null)
            return null;
        try {
            if (!c.moveToFirst())
                return null;
            if (c.isNull(1))
                return c.getString(2);
            byte[] data = PduPersister.readBytes(cr, ContentUris.withAppendedId(PART_URI, c.getLong(0)));
            return data == null ? null : new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            c.close();
        }
    }

    /** Stores a received WAP push (an m-notification-ind) in the MMS inbox; null if it is not one. */
    public static Uri insertMessageIntoMmsDatabase(Context context, byte[] pdu) {
        GenericPdu ind = new PduParser(pdu).parse();
        if (ind == null)
            return null;
        try {
            return PduPersister.getPduPersister(context).persist(ind, Uri.parse("content://mms/inbox"));
        } catch (MmsException e) {
            TFLogger.logEvent(MmsDataManager.class.getSimpleName(), e);
            return null;
        }
    }

    /** The stored message's columns by name, plus ADDRESS, its sender. */
    public static HashMap<String, String> getMmsFromUri(Context context, Uri uri) {
        HashMap<String, String> data = new HashMap<String, String>();
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst())
                    data = SmsDataManager.getSmsDataFromCursor(c);
            } finally {
                c.close();
            }
        }
        data.put(ADDRESS, AddressUtils.getFrom(context, uri));
        return data;
    }

    /** { part id, content type } of the message's first picture or video part, or null. */
    private static String[] getMediaPart(ContentResolver cr, String messageId) {
        Cursor c = cr.query(PART_URI, new String[] { "_id", "ct" }, "mid=?", new String[] { messageId }, "seq");
        if (c == null)
            return null;
        try {
            while (c.moveToNext()) {
                String type = c.getString(1);
                if (type != null && (type.startsWith("image/") || type.startsWith("video/")))
                    return new String[] { c.getString(0), type };
            }
            return null;
        } finally {
            c.close();
        }
    }
}
