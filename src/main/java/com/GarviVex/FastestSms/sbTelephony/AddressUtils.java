package com.GarviVex.FastestSms.sbTelephony;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Addresses of stored MMS messages.
 */
public class AddressUtils {

    /**
     * The From address of the MMS message at uri (content://mms/[box/]id): the sender's number,
     * "insert-address-token" for a message this phone sent, or null when none is stored.
     */
    public static String getFrom(Context context, Uri uri) {
        String msgId = uri.getLastPathSegment();
        Uri addrUri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(msgId).appendPath("addr").build();
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), addrUri,
                new String[] { "address" }, "type=?", new String[] { String.valueOf(GenericPdu.FROM) }, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
