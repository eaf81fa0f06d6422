package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ContactsHelper.java - Helper class for looking up contact names, ids and photos. Results are kept in
 * static in-memory caches, and each lookup is synchronized.
 */

public class ContactsHelper {

    /**
     * Static caches shared by all callers. Nothing here removes entries, so they last as long as
     * the process.
     */
    private static HashMap<String, String> contactNamesFromAddress = new HashMap<String, String>();
    private static HashMap<String, Bitmap> contactBitmapsFromContactId = new HashMap<String, Bitmap>();
    private static HashMap<String, HashMap<String, String>> contactNameAndAddressByThreadId = new HashMap<String, HashMap<String, String>>();
    private static HashMap<String, Long> contactIDFromMobileNumber = new HashMap<String, Long>();
    
    /**
      * Provided to get the contact name and address by the thread id. A HashMap is returned with "displayName" being
      * the name of the contact, and "address" being the address of the most recent SMS in the thread.
     */

    public static HashMap<String, String> getContactNameAndNumberAndAddressThreadId(ContentResolver cr, long threadId) {

        // String literals are interned, so every method locking on the same text shares one
        // monitor. Both getContactPhotoFromId overloads use one name, so they exclude each other.
        synchronized ("GET_CONTACT_NAME_AND_NUMBER") {
            HashMap<String, String> lookupMap = contactNameAndAddressByThreadId.get(String.valueOf(threadId));
            // A cached map is reused only when it holds a real name. Entries that are missing or
            // "Unknown" are looked up again.
            if (lookupMap != null && lookupMap.get("displayName") != null && !lookupMap.get("displayName").equals("Unknown")) {
                return lookupMap;
            }

            // Negative ids are not queried. The cached map, possibly null, is returned.
            if (threadId < 0) return lookupMap;

            HashMap<String, String> retMap = new HashMap<String, String>();

            try {
                String address = "";
                // Sorted newest first, so the first row gives the most recent address.
                Cursor cursor = cr.query(Uri.parse("content://sms/"), new String[] {"thread_id", "address"}, "thread_id=" + threadId, null, "date desc");

                if (cursor == null || cursor.getCount() == 0) { // no sms, so look for mms
                    if (cursor != null) cursor.close();

                    cursor = cr.query(Uri.parse("content://mms/"), new String[] {"_id", "thread_id"}, "thread_id=" + threadId, null, "date desc");

                    if (cursor == null) return retMap;

                    cursor.moveToFirst();
                    int id = (int)cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                    // An MMS keeps its addresses in its addr rows: the sender (137) of a received
                    // one, else the recipient (151) of one this phone sent.
                    Cursor addr = cr.query(Uri.parse("content://mms/" + id + "/addr"), new String[] {"address"},
                            "type IN (137, 151) AND address<>?", new String[] {"insert-address-token"}, "type");
                    if (addr != null) {
                        if (addr.moveToFirst()) address = addr.getString(0);
                        addr.close();
                    }
                }

                // An empty result is returned uncached, so the next call queries again.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) cursor.close();
                    return retMap;
                }

                cursor.moveToFirst();
                if (address.equalsIgnoreCase("")) {
                    address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                }
                cursor.close();

                retMap.put("address", address);

                String displayName = getContactNameByMobileNumber(cr, retMap.get("address"));
                if (displayName == null) {
                    displayName = address;
                }
                retMap.put("displayName", displayName);

            } catch (Exception e) {
                // On any failure the partial map is returned without being cached.
                return retMap;
            }

            contactNameAndAddressByThreadId.put(String.valueOf(threadId), retMap);
            return retMap;
        }

    }
    
    /**
      * Returns the addresses of the recipients of the given thread id.
    */
    
    public static List<String> getRecipients(ContentResolver cr, String threadId) {
        List<String> retVal = new ArrayList<String>();
        
        synchronized ("GET_RECIPTIENTS") {
            // The thread's row lists its recipients as canonical address ids separated by spaces.
            Cursor c = cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), new String[] {"recipient_ids"}, "_id=?", new String[] {threadId}, null);
            String ids = (c != null && c.moveToFirst()) ? c.getString(0) : null;
            if (c != null) c.close();
            for (String id : TextUtils.isEmpty(ids) ? new String[0] : ids.trim().split(" +")) {
                c = cr.query(Uri.parse("content://mms-sms/canonical-address/" + id), new String[] {"address"}, null, null, null);
                if (c != null && c.moveToFirst()) retVal.add(c.getString(0));
                if (c != null) c.close();
            }
        }
        return retVal;
    }
        
     // this is used for updating the contact names with address if the name wasnt found the first time
    public static void updateContactNamesWithAddress(String address, String name ){
    	// Overwrites any cached name for that address.
    	contactNamesFromAddress.put(address, name);
    }
    
    /**
      * Used for grabbing the contact name based on the incoming phone number. Anytime a contact name is needed from
      * the telephone number, this is the method to call. Results are cached in a HashMap for performance.
    */
    public static String getContactNameByMobileNumber(ContentResolver cr, String mobileNumber) {

        synchronized ("GET_CONTACT_NAMES_BY_MOBILE_NUMBER") {
            // The cache is checked with the raw number, but hits are stored under the normalized
            // one. A cached null reads as a miss, so numbers not found are queried again.
            String contactName = contactNamesFromAddress.get(mobileNumber);
            if (contactName != null) return contactName;

            if (mobileNumber == null) return "Unknown";
            try {
                // Drops parentheses and turns spaces into hyphens. For example, "(555) 123"
                // becomes "555-123".
                mobileNumber = mobileNumber.replace("(", "");
                mobileNumber = mobileNumber.replace(" ", "-");
                mobileNumber = mobileNumber.replace(")", "");
                String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
                Cursor c = cr.query(uri, projection, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        contactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        contactNamesFromAddress.put(mobileNumber, contactName);
                        c.close();
                        return contactName;
                    }
                    c.close();
                }

                // specific to the US format: +1xxx-yyy-zzzz
                uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+1-" + mobileNumber));
                c = cr.query(uri, projection, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        contactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        contactNamesFromAddress.put(mobileNumber, contactName);
                        c.close();
                        return contactName;
                    }
                    c.close();
                }
            } catch (Exception e) {
            }

            // Reached only when neither lookup matched.
            if (mobileNumber.equals("insert-address-token")) {
                contactName = "Me";
            }

            // At this point, couldnt find the contact name, so cache and return null (or "Me")
            contactNamesFromAddress.put(mobileNumber, contactName);
            return contactName;
        }
    }
    
    // Looks up the contact id for a phone number, or -1 if none is found.
    public static long getContactIdByMobileNumber(ContentResolver cr, String mobileNumber) {
        synchronized ("GET_CONTACT_ID_BY_MOBILE") {

            // -1 means no contact, which getContactPhotoFromAddress checks for.
            Long ret = new Long(-1);

            if (mobileNumber == null) return ret;

            // Same raw-key read and normalized-key write as the name cache. Misses are never
            // cached.
            Long contactId = contactIDFromMobileNumber.get(mobileNumber);
            if (contactId != null) {
                return contactId;
            }

            mobileNumber = mobileNumber.replace("(", "");
            mobileNumber = mobileNumber.replace(" ", "-");
            mobileNumber = mobileNumber.replace(")", "");

            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(mobileNumber));

            // This method has no try block, so provider errors and NumberFormatException from
            // parsing reach the caller.
            Cursor c = cr.query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    contactId = Long.valueOf(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    contactIDFromMobileNumber.put(mobileNumber, contactId);
                    c.close();
                    return contactId;
                }
                c.close();
            }

            // specific to the US format: +1xxx-yyy-zzzz
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode("+1-" + mobileNumber));
            c = cr.query(uri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    contactId = Long.valueOf(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                    contactIDFromMobileNumber.put(mobileNumber, contactId);
                    c.close();
                    return contactId;
                }
                c.close();
            }

            // if it makes it this far, couldnt find contact id, so return -1
            return ret;
        }
    }
    
    
    
    public static Bitmap getContactPhotoFromAddress(ContentResolver cr, String address) {

        // Holds this lock while taking GET_CONTACT_ID_BY_MOBILE and GET_CONTACT_PHOTO_FROM_ID.
        // Other code should nest these locks in the same order.
        synchronized ("GET_CONTACT_PHOTO_FROM_ADDRESS") {
            long contactId = getContactIdByMobileNumber(cr, address);

            if (contactId == -1) {
                // no contact found, so return null bitmap and just display default
                return null;
            }

            // The data-row fallback reads the contact's photo row (PHOTO_ID, 0 when it has none).
            Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    new String[] {ContactsContract.Contacts.PHOTO_ID}, null, null, null);
            long photoId = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
            if (c != null) c.close();
            return getContactPhotoFromId(cr, contactId, photoId);
        }
    }
    
    
    // Returns the raw photo byte array, so the caller can build the image from it
    public static byte[] getContactPhotoFromId(ContentResolver cr, long contactId) {
        // Shares its monitor with the Bitmap overload but does not use the bitmap cache.
        synchronized ("GET_CONTACT_PHOTO_FROM_ID") {

            if (contactId < 0) {
                // cannot do anything about it right now... so return null bitmap and just display default
                return null;
            }

            InputStream input;
            Cursor c = null;
            byte[] photoBytes = null;

            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

                if (input != null) {
                    long avail = input.available();
                    photoBytes = new byte[(int)avail];
                    input.read(photoBytes);
                    return photoBytes;
                } else {
                    // No photo stream, so read the raw photo blob from the data row
                    byte[] image = null;
                    // The fallback reads the PHOTO column of the data row whose id is the contact
                    // id.
                    Uri instanceUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);
                    String[] columns = new String[] {ContactsContract.Contacts.Photo.PHOTO};
                    c = cr.query(instanceUri, columns, null, null, null);

                    if (c.moveToFirst()) {
                        image = c.getBlob(0);
                        return image;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Reached after an exception or when the data row is absent.
            return null;
        }

    }

    /**
     * Results are cached under contactId, even when they came from the photoId data row.
     * If either id is negative, null is returned.
     */
    public static Bitmap getContactPhotoFromId(ContentResolver cr, long contactId, long photoId) {

        synchronized ("GET_CONTACT_PHOTO_FROM_ID") {

            if (contactId < 0 || photoId < 0) {
                // cannot do anything about it right now... so return null bitmap and just display default
                return null;
            }

            Bitmap bitmap;
            InputStream input;
            Cursor c = null;

            try {

                bitmap = contactBitmapsFromContactId.get(String.valueOf(contactId));
                if (bitmap != null) return bitmap;

                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

                if (input != null) {
                    bitmap = BitmapFactory.decodeStream(input);
                    // A null decode result is cached too, but it reads as a miss on the next call.
                    contactBitmapsFromContactId.put(String.valueOf(contactId), bitmap);
                    return bitmap;
                } else {
                    byte[] image = null;

                    Uri instanceUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                    String[] columns = new String[] {ContactsContract.Contacts.Photo.PHOTO};
                    c = cr.query(instanceUri, columns, null, null, null);

                    if (c.moveToFirst()) {
                        image = c.getBlob(0);
                    }

                    if (image != null) {
                        bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        contactBitmapsFromContactId.put(String.valueOf(contactId), bitmap);
                        return bitmap;
                    } else {
                        // cannot do anything about it right now... so return null bitmap and just display default
                        return null;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Reached only after an exception.
            return null;
        }
    }

}
