package com.GarviVex.FastestSms.sbTelephony;

import java.io.UnsupportedEncodingException;

/**
 * An MMS header text with its character set (OMA-WAP-MMS-ENC Encoded-string-value): the raw
 * bytes as they travel, and the MIBenum of their charset (106 = UTF-8, 4 = ISO-8859-1, 3 = US-ASCII).
 */
public class EncodedStringValue {

    public static final int UTF_8 = 106;
    public static final int ISO_8859_1 = 4;
    public static final int US_ASCII = 3;

    private final int mCharset;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharset = charset;
        mData = data;
    }

    public EncodedStringValue(String text) {
        this(UTF_8, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public int getCharacterSet() {
        return mCharset;
    }

    public byte[] getTextString() {
        return mData;
    }

    /** The text; a charset other than ISO-8859-1 or US-ASCII is read as UTF-8. */
    public String getString() {
        String name;
        switch (mCharset) {
            case ISO_8859_1: name = "ISO-8859-1"; break;
            case US_ASCII: name = "US-ASCII"; break;
            default: name = "UTF-8"; break;
        }
        try {
            return new String(mData, name);
        } catch (UnsupportedEncodingException e) {
            return new String(mData);
        }
    }
}
