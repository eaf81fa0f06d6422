package com.GarviVex.FastestSms.sbTelephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One MMS PDU (OMA-WAP-MMS-ENC): its header fields, keyed by their assigned numbers, and for
 * m-send-req and m-retrieve-conf the parts of its multipart body.
 */
public class GenericPdu {

    // X-Mms-Message-Type values
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;

    // header fields (assigned numbers with the high bit set, as they travel)
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;

    /** X-Mms-Response-Status Ok */
    public static final int RESPONSE_STATUS_OK = 0x80;
    /** X-Mms-MMS-Version 1.2 (major 1, minor 2) */
    public static final int CURRENT_MMS_VERSION = 0x12;
    /** The From value a sender leaves to the MMSC to fill in. */
    public static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Header values: Long (octets, integers, dates), String (text, uri), EncodedStringValue
     * (From, Subject, Response-Text) or List of EncodedStringValue (To, Cc, Bcc).
     */
    private final HashMap<Integer, Object> mHeaders = new HashMap<Integer, Object>();
    private final ArrayList<Part> mParts = new ArrayList<Part>();

    public GenericPdu(int messageType) {
        setLong(MESSAGE_TYPE, messageType);
        setLong(MMS_VERSION, CURRENT_MMS_VERSION);
    }

    GenericPdu() {
    }

    public int getMessageType() {
        Long type = getLong(MESSAGE_TYPE);
        return type == null ? -1 : type.intValue();
    }

    public EncodedStringValue getFrom() {
        return (EncodedStringValue) mHeaders.get(FROM);
    }

    public void setFrom(EncodedStringValue from) {
        mHeaders.put(FROM, from);
    }

    public Long getLong(int field) {
        return (Long) mHeaders.get(field);
    }

    public void setLong(int field, long value) {
        mHeaders.put(field, value);
    }

    public String getText(int field) {
        return (String) mHeaders.get(field);
    }

    public void setText(int field, String value) {
        mHeaders.put(field, value);
    }

    public EncodedStringValue getEncodedString(int field) {
        return (EncodedStringValue) mHeaders.get(field);
    }

    public void setEncodedString(int field, EncodedStringValue value) {
        mHeaders.put(field, value);
    }

    @SuppressWarnings("unchecked")
    public List<EncodedStringValue> getAddresses(int field) {
        List<EncodedStringValue> list = (List<EncodedStringValue>) mHeaders.get(field);
        if (list == null) {
            list = new ArrayList<EncodedStringValue>();
            mHeaders.put(field, list);
        }
        return list;
    }

    boolean hasHeader(int field) {
        return mHeaders.containsKey(field);
    }

    public List<Part> getParts() {
        return mParts;
    }

    /**
     * One part of a multipart body: content type, charset (text), Content-Location name,
     * Content-ID, and its bytes.
     */
    public static class Part {
        public String contentType;
        public int charset;
        public String contentLocation;
        public String contentId;
        public byte[] data;

        public Part(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }
}
