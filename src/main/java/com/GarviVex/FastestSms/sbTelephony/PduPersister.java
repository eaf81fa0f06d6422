/*
 * Moves MMS messages between GenericPdu objects and the telephony provider's tables. persist
 * checks that the box and type fit and resolves the thread from the message's addresses. It then
 * inserts the pdu row, one addr row for each address and one part row for each part, in order.
 * load reverses this by reading the pdu row, the addr rows and the part rows sorted by seq. move
 * only rewrites msg_box, and boxOf turns box Uris into msg_box numbers. Part data that is not
 * plain text goes through the provider's part streams.
 */
package com.GarviVex.FastestSms.sbTelephony;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stores MMS PDUs in the MMS boxes of the telephony provider (a pdu row, its addr rows and its
 * part rows with the parts' data in the provider's part files) and reads them back.
 */
public class PduPersister {

    private static final Uri MMS_URI = Telephony.Mms.CONTENT_URI;
    /**
     * Queried with one recipient parameter for each address, to get the id of that address set's
     * thread.
     */
    private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

    // the boxes content://mms/inbox, sent, drafts and outbox by their msg_box value
    private static final String[] BOXES = { null, "inbox", "sent", "drafts", "outbox" };
    private static final int MESSAGE_BOX_INBOX = 1;

    /**
     * FROM comes first, so the sender's addr row is inserted before those of the recipients.
     */
    private static final int[] ADDRESS_FIELDS = { GenericPdu.FROM, GenericPdu.TO, GenericPdu.CC,
            GenericPdu.BCC };

    /**
     * load reads these columns by index, so the order here must match the indices used there.
     */
    private static final String[] PDU_PROJECTION = { "_id", "m_type", "v", "tr_id", "m_id", "ct_l",
            "exp", "m_size", "sub", "sub_cs", "date", "resp_st" };

    private final Context mContext;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * Returns a new persister on every call; the context is kept for the local-number lookup in
     * recipientsOf.
     */
    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /**
     * Stores an m-notification-ind, m-retrieve-conf or m-send-req in the box uri names
     * (content://mms/inbox, sent, drafts or outbox) in the thread of its addresses, and returns
     * the Uri of the stored message in that box.
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        int box = boxOf(uri);
        int type = pdu.getMessageType();
        if (box < 0 || (type != GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND
                && type != GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF
                && type != GenericPdu.MESSAGE_TYPE_SEND_REQ)) {
            throw new MmsException("Cannot store message type " + type + " in " + uri);
        }

        ContentValues values = new ContentValues();
        values.put("msg_box", box);
        values.put("m_type", type);
        values.put("v", pdu.getLong(GenericPdu.MMS_VERSION));
        values.put("tr_id", pdu.getText(GenericPdu.TRANSACTION_ID));
        values.put("m_id", pdu.getText(GenericPdu.MESSAGE_ID));
        values.put("ct_l", pdu.getText(GenericPdu.CONTENT_LOCATION));
        values.put("exp", pdu.getLong(GenericPdu.EXPIRY));
        values.put("m_size", pdu.getLong(GenericPdu.MESSAGE_SIZE));
        EncodedStringValue subject = pdu.getEncodedString(GenericPdu.SUBJECT);
        if (subject != null) {
            values.put("sub", subject.getString());
            values.put("sub_cs", subject.getCharacterSet());
        }
        Long date = pdu.getLong(GenericPdu.DATE);
        // Dates are stored in seconds; without a Date header the current time is used.
        values.put("date", date != null ? date : System.currentTimeMillis() / 1000);
        // Incoming messages start unread and unseen; messages in sent, drafts or outbox start
        // read.
        values.put("read", box == MESSAGE_BOX_INBOX ? 0 : 1);
        values.put("seen", box == MESSAGE_BOX_INBOX ? 0 : 1);
        // The thread is resolved before the row is inserted, so a failed thread lookup leaves
        // nothing stored.
        values.put("thread_id", getOrCreateThreadId(recipientsOf(pdu, box)));

        // The provider picks the row id, and the addr and part Uris below are built from it.
        Uri stored = mResolver.insert(uri, values);
        if (stored == null)
            throw new MmsException("persist() failed: no row for " + uri);
        long id = ContentUris.parseId(stored);

        // The type column gets the PDU field code, which load later uses to tell the sender apart
        // from To, Cc and Bcc.
        Uri addrUri = MMS_URI.buildUpon().appendPath(String.valueOf(id)).appendPath("addr").build();
        for (int field : ADDRESS_FIELDS) {
            if (field == GenericPdu.FROM) {
                if (pdu.getFrom() != null)
                    insertAddress(addrUri, id, field, pdu.getFrom());
            } else {
                for (EncodedStringValue address : pdu.getAddresses(field))
                    insertAddress(addrUri, id, field, address);
            }
        }

        Uri partUri = MMS_URI.buildUpon().appendPath(String.valueOf(id)).appendPath("part").build();
        // seq records the part order; load sorts by it to give the parts back in the order they
        // were stored.
        int seq = 0;
        for (GenericPdu.Part part : pdu.getParts())
            insertPart(partUri, id, seq++, part);

        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Reads the stored message at uri back into a PDU with its addresses and parts (the parts'
     * bytes included).
     */
    public GenericPdu load(Uri uri) throws MmsException {
        long id = ContentUris.parseId(uri);
        Cursor c = mResolver.query(ContentUris.withAppendedId(MMS_URI, id), PDU_PROJECTION, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null)
                c.close();
            throw new MmsException("Bad uri: " + uri);
        }
        GenericPdu pdu = new GenericPdu();
        try {
            pdu.setLong(GenericPdu.MESSAGE_TYPE, c.getInt(1));
            // A NULL version is read back as the current version, so PduComposer always finds one.
            pdu.setLong(GenericPdu.MMS_VERSION, c.isNull(2) ? GenericPdu.CURRENT_MMS_VERSION : c.getInt(2));
            putText(pdu, GenericPdu.TRANSACTION_ID, c, 3);
            putText(pdu, GenericPdu.MESSAGE_ID, c, 4);
            putText(pdu, GenericPdu.CONTENT_LOCATION, c, 5);
            putLong(pdu, GenericPdu.EXPIRY, c, 6);
            putLong(pdu, GenericPdu.MESSAGE_SIZE, c, 7);
            // The subject is rebuilt from its text alone; sub_cs is not read back.
            if (!c.isNull(8))
                pdu.setEncodedString(GenericPdu.SUBJECT, new EncodedStringValue(c.getString(8)));
            putLong(pdu, GenericPdu.DATE, c, 10);
            putLong(pdu, GenericPdu.RESPONSE_STATUS, c, 11);
        } finally {
            c.close();
        }

        Cursor addr = mResolver.query(MMS_URI.buildUpon().appendPath(String.valueOf(id)).appendPath("addr").build(),
                new String[] { "address", "type" }, null, null, null);
        if (addr != null) {
            try {
                while (addr.moveToNext()) {
                    EncodedStringValue address = new EncodedStringValue(addr.getString(0));
                    // A FROM row sets the sender; any other type is used as the address field it
                    // names.
                    if (addr.getInt(1) == GenericPdu.FROM)
                        pdu.setFrom(address);
                    else
                        pdu.getAddresses(addr.getInt(1)).add(address);
                }
            } finally {
                addr.close();
            }
        }

        Cursor parts = mResolver.query(Uri.parse("content://mms/part"),
                new String[] { "_id", "ct", "chset", "cl", "cid", "text" }, "mid=?",
                new String[] { String.valueOf(id) }, "seq");
        if (parts != null) {
            try {
                while (parts.moveToNext()) {
                    GenericPdu.Part part = new GenericPdu.Part(parts.getString(1), null);
                    part.charset = parts.isNull(2) ? 0 : parts.getInt(2);
                    part.contentLocation = parts.getString(3);
                    part.contentId = parts.getString(4);
                    // Text parts come from the text column as UTF-8 bytes; the other parts are
                    // read from their stored data stream.
                    if (!parts.isNull(5))
                        part.data = parts.getString(5).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    else
                        part.data = readPart(parts.getLong(0));
                    pdu.getParts().add(part);
                }
            } finally {
                parts.close();
            }
        }
        return pdu;
    }

    /** Moves the message at from into the box to names; returns its Uri in that box. */
    public Uri move(Uri from, Uri to) throws MmsException {
        long id = ContentUris.parseId(from);
        int box = boxOf(to);
        // parseId gives -1 for a Uri without a last path segment.
        if (id < 0 || box < 0)
            throw new MmsException("Cannot move " + from + " to " + to);
        ContentValues values = new ContentValues();
        values.put("msg_box", box);
        // Exactly one row must change; zero means there is no message with that id.
        if (mResolver.update(ContentUris.withAppendedId(MMS_URI, id), values, null, null) != 1)
            throw new MmsException("No message to move at " + from);
        return ContentUris.withAppendedId(to, id);
    }

    /** The msg_box number of a box Uri (content://mms/inbox ...), or -1. */
    static int boxOf(Uri uri) {
        String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        for (int box = 1; box < BOXES.length; box++) {
            if (BOXES[box].equals(name))
                return box;
        }
        return -1;
    }

    /**
     * A sent message's thread is that of its recipients; a received one's that of its sender and
     * the other recipients of a group message (this phone's own number left out).
     */
    private Set<String> recipientsOf(GenericPdu pdu, int box) {
        // The LinkedHashSet drops repeated addresses and keeps the order they were added in, with
        // the sender first for incoming messages.
        Set<String> recipients = new LinkedHashSet<String>();
        if (box == MESSAGE_BOX_INBOX) {
            if (pdu.getFrom() != null)
                recipients.add(pdu.getFrom().getString());
            String own = MessageUtils.getLocalNumber(mContext);
            for (int field : new int[] { GenericPdu.TO, GenericPdu.CC }) {
                for (EncodedStringValue address : pdu.getAddresses(field)) {
                    // PhoneNumberUtils.compare matches the local number despite formatting
                    // differences; when the local number is unknown, every address is kept.
                    if (own == null || !PhoneNumberUtils.compare(own, address.getString()))
                        recipients.add(address.getString());
                }
            }
        } else {
            for (int field : new int[] { GenericPdu.TO, GenericPdu.CC, GenericPdu.BCC }) {
                for (EncodedStringValue address : pdu.getAddresses(field))
                    recipients.add(address.getString());
            }
        }
        return recipients;
    }

    private long getOrCreateThreadId(Set<String> recipients) throws MmsException {
        Uri.Builder builder = THREAD_ID_URI.buildUpon();
        for (String number : recipients)
            builder.appendQueryParameter("recipient", number);
        // The provider answers with the _id of the thread for exactly this set of recipients,
        // creating that thread when there is none; no row is treated as an error.
        Cursor c = mResolver.query(builder.build(), new String[] { "_id" }, null, null, null);
        if (c == null)
            throw new MmsException("No thread for " + recipients);
        try {
            if (!c.moveToFirst())
                throw new MmsException("No thread for " + recipients);
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private void insertAddress(Uri addrUri, long id, int type, EncodedStringValue address) {
        ContentValues values = new ContentValues();
        values.put("msg_id", id);
        values.put("address", address.getString());
        values.put("type", type);
        values.put("charset", address.getCharacterSet());
        mResolver.insert(addrUri, values);
    }

    /** Text parts keep their text in the row; other parts' bytes go to the part's file. */
    private void insertPart(Uri partUri, long id, int seq, GenericPdu.Part part) throws MmsException {
        ContentValues values = new ContentValues();
        values.put("mid", id);
        values.put("seq", seq);
        values.put("ct", part.contentType);
        // A charset of 0 means none was given, so chset stays unset, and load reads it back as 0.
        if (part.charset != 0)
            values.put("chset", part.charset);
        values.put("cl", part.contentLocation);
        values.put("cid", part.contentId);
        // Only text/plain keeps its content in the text column, decoded with the part's charset.
        // Every other type is written to the part's data stream once the row exists, because that
        // stream is opened on the new part Uri.
        boolean text = "text/plain".equals(part.contentType);
        if (text)
            values.put("text", new EncodedStringValue(part.charset, part.data).getString());
        Uri stored = mResolver.insert(partUri, values);
        if (stored == null)
            throw new MmsException("Failed to store part " + seq + " of " + id);
        if (text)
            return;
        try {
            OutputStream out = mResolver.openOutputStream(stored);
            try {
                out.write(part.data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new MmsException("Failed to write part " + stored, e);
        }
    }

    private byte[] readPart(long partId) throws MmsException {
        byte[] data = readBytes(mResolver, ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId));
        // readBytes turns every failure into null; here null becomes an MmsException naming the
        // part.
        if (data == null)
            throw new MmsException("Failed to read part " + partId);
        return data;
    }

    /** The whole content of a Uri, or null when it can't be read. */
    public static byte[] readBytes(ContentResolver resolver, Uri uri) {
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null)
                return null;
            return readAll(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Everything left in the stream, which is then closed. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; with a non-empty buffer it does not return
            // 0 before that.
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // Closed in finally, so the stream is closed for the caller even when reading fails.
            in.close();
        }
    }

    private static void putText(GenericPdu pdu, int field, Cursor c, int column) {
        // A NULL column leaves the header unset, so hasHeader reports it as absent rather than
        // holding an empty value.
        if (!c.isNull(column))
            pdu.setText(field, c.getString(column));
    }

    private static void putLong(GenericPdu pdu, int field, Cursor c, int column) {
        if (!c.isNull(column))
            pdu.setLong(field, c.getLong(column));
    }
}
