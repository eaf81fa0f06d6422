package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A recipient by phone number, with the name, contact Uri and photo of the stored contact that
 * has this number. Contacts are cached by number; init(Context) must run before get.
 */
public class Contact {

    private static Context sContext;
    private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();

    private final String mNumber;
    private String mName = "";
    private long mContactId = -1;
    private Uri mUri;
    private boolean mPhotoLoaded;
    private Bitmap mPhoto;

    private Contact(String number) {
        mNumber = number;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    // The number is looked up in the contacts at once, whether or not the caller may block.
    public static Contact get(String number, boolean canBlock) {
        synchronized (sCache) {
            Contact contact = sCache.get(number);
            if (contact == null) {
                contact = new Contact(number);
                contact.lookup(sContext.getContentResolver());
                sCache.put(number, contact);
            }
            return contact;
        }
    }

    public static void invalidateCache() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    private void lookup(ContentResolver cr) {
        if (TextUtils.isEmpty(mNumber)) {
            return;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
        Cursor c = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                mContactId = c.getLong(0);
                mName = c.getString(1) == null ? "" : c.getString(1);
                mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
            }
        } finally {
            c.close();
        }
    }

    // "Name <number>", or the number alone when there is no name other than the number.
    public static String formatNameAndNumber(String name, String number) {
        if (!TextUtils.isEmpty(name) && !name.equals(number)) {
            return name + " <" + number + ">";
        }
        return number;
    }

    // The contact's name, or the number when it belongs to no stored contact.
    public String getName() {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getNameAndNumber() {
        return formatNameAndNumber(mName, mNumber);
    }

    // The stored contact's Uri, or null for a number that is no contact.
    public Uri getUri() {
        return mUri;
    }

    public boolean existsInDatabase() {
        return mUri != null;
    }

    public Drawable getAvatar(Context context, Drawable defaultValue) {
        synchronized (this) {
            if (!mPhotoLoaded && mUri != null) {
                mPhoto = loadPhoto(context.getContentResolver());
                mPhotoLoaded = true;
            }
        }
        return mPhoto != null ? new BitmapDrawable(context.getResources(), mPhoto) : defaultValue;
    }

    private Bitmap loadPhoto(ContentResolver cr) {
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, mUri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
