package com.GarviVex.FastestSms.sbTelephony;

import java.util.Arrays;
import java.util.List;

/**
 * Reads an MMS PDU in the encapsulation of OMA-WAP-MMS-ENC (header fields in the WSP encoding,
 * then for m-send-req and m-retrieve-conf a WSP multipart body). Only m-send-req,
 * m-send-conf, m-notification-ind and m-retrieve-conf are read; parse() gives null for any
 * other PDU, for a truncated one and for one that lacks a field its type must carry.
 */
public class PduParser {

    private static final int QUOTE = 127;
    private static final int LENGTH_QUOTE = 31;
    private static final int END_OF_STRING = 0;

    /** X-Mms-Expiry: the value is a date, or seconds from now. */
    private static final int ABSOLUTE_TOKEN = 0x80;
    /** From: an address follows, or the MMSC is to insert it. */
    private static final int ADDRESS_PRESENT_TOKEN = 0x80;

    // part header fields (WSP well-known header field names with the high bit set)
    private static final int PART_CONTENT_LOCATION = 0x8E;
    private static final int PART_CONTENT_ID = 0xC0;

    // content-type parameters (WSP well-known parameters with the high bit set)
    private static final int PARAM_CHARSET = 0x81;
    private static final int PARAM_NAME = 0x85;
    private static final int PARAM_NAME_TEXT = 0x97;

    /**
     * WSP well-known content types this app meets, by their assigned number. A type not here
     * travels as text.
     */
    static final String[] CONTENT_TYPES = new String[0x34];
    static {
        CONTENT_TYPES[0x03] = "text/plain";
        CONTENT_TYPES[0x1D] = "image/gif";
        CONTENT_TYPES[0x1E] = "image/jpeg";
        CONTENT_TYPES[0x20] = "image/png";
        CONTENT_TYPES[0x23] = "application/vnd.wap.multipart.mixed";
        CONTENT_TYPES[0x33] = "application/vnd.wap.multipart.related";
    }

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    public GenericPdu parse() {
        if (mData == null)
            return null;
        mPos = 0;
        GenericPdu pdu = new GenericPdu();
        try {
            // X-Mms-Message-Type must be the first field
            if ((mData[0] & 0xFF) != GenericPdu.MESSAGE_TYPE)
                return null;
            String contentType = parseHeaders(pdu);
            if (!hasMandatoryFields(pdu, contentType))
                return null;
            if (contentType != null)
                parseBody(pdu, contentType);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return pdu;
    }

    /** Reads header fields up to Content-Type (always the last) and returns that type, or null. */
    private String parseHeaders(GenericPdu pdu) {
        while (mPos < mData.length) {
            int field = next();
            switch (field) {
                case GenericPdu.MESSAGE_TYPE:
                case GenericPdu.RESPONSE_STATUS:
                    pdu.setLong(field, next());
                    break;
                case GenericPdu.MMS_VERSION:
                    // short integer: major version in bits 4-6, minor in bits 0-3
                    pdu.setLong(field, next() & 0x7F);
                    break;
                case GenericPdu.MESSAGE_CLASS:
                    // a class token (personal 0x80, advertisement, informational, auto) or text
                    if (peek() >= 0x80)
                        pdu.setLong(field, next());
                    else
                        pdu.setText(field, parseText());
                    break;
                case GenericPdu.TRANSACTION_ID:
                case GenericPdu.MESSAGE_ID:
                case GenericPdu.CONTENT_LOCATION:
                    pdu.setText(field, parseText());
                    break;
                case GenericPdu.DATE:
                case GenericPdu.MESSAGE_SIZE:
                    pdu.setLong(field, parseLongInteger());
                    break;
                case GenericPdu.EXPIRY: {
                    int end = parseValueLength();
                    end += mPos;
                    int token = next();
                    long time = parseIntegerValue();
                    // a relative expiry is kept as a date, like an absolute one
                    if (token != ABSOLUTE_TOKEN)
                        time += System.currentTimeMillis() / 1000;
                    pdu.setLong(field, time);
                    mPos = end;
                    break;
                }
                case GenericPdu.FROM: {
                    int end = parseValueLength();
                    end += mPos;
                    if (next() == ADDRESS_PRESENT_TOKEN)
                        pdu.setFrom(stripAddressType(parseEncodedString()));
                    else
                        pdu.setFrom(new EncodedStringValue(GenericPdu.INSERT_ADDRESS_TOKEN));
                    mPos = end;
                    break;
                }
                case GenericPdu.TO:
                case GenericPdu.CC:
                case GenericPdu.BCC:
                    pdu.getAddresses(field).add(stripAddressType(parseEncodedString()));
                    break;
                case GenericPdu.SUBJECT:
                case GenericPdu.RESPONSE_TEXT:
                    pdu.setEncodedString(field, parseEncodedString());
                    break;
                case GenericPdu.CONTENT_TYPE:
                    return parseContentType(null);
                default:
                    if (field < 0x80) {
                        // an application header: token-text name, text value
                        mPos--;
                        parseText();
                    }
                    skipValue();
                    break;
            }
        }
        return null;
    }

    /** The fields OMA-WAP-MMS-ENC makes mandatory in each of the four PDUs read here. */
    private boolean hasMandatoryFields(GenericPdu pdu, String contentType) {
        int[] fields;
        switch (pdu.getMessageType()) {
            case GenericPdu.MESSAGE_TYPE_SEND_REQ:
                fields = new int[] { GenericPdu.TRANSACTION_ID, GenericPdu.FROM, GenericPdu.CONTENT_TYPE };
                break;
            case GenericPdu.MESSAGE_TYPE_SEND_CONF:
                fields = new int[] { GenericPdu.TRANSACTION_ID, GenericPdu.RESPONSE_STATUS };
                break;
            case GenericPdu.MESSAGE_TYPE_NOTIFICATION_IND:
                fields = new int[] { GenericPdu.TRANSACTION_ID, GenericPdu.CONTENT_LOCATION,
                        GenericPdu.MESSAGE_SIZE, GenericPdu.EXPIRY };
                break;
            case GenericPdu.MESSAGE_TYPE_RETRIEVE_CONF:
                fields = new int[] { GenericPdu.DATE, GenericPdu.CONTENT_TYPE };
                break;
            default:
                return false;
        }
        for (int field : fields) {
            if (field == GenericPdu.CONTENT_TYPE ? contentType == null : !pdu.hasHeader(field))
                return false;
        }
        return pdu.hasHeader(GenericPdu.MMS_VERSION);
    }

    /**
     * The body after Content-Type: a multipart body is a count of entries, each with its header
     * and data lengths, its content type and part headers, then the data; any other body is one
     * part of that type.
     */
    private void parseBody(GenericPdu pdu, String contentType) {
        List<GenericPdu.Part> parts = pdu.getParts();
        if (!contentType.startsWith("application/vnd.wap.multipart.")) {
            parts.add(new GenericPdu.Part(contentType, Arrays.copyOfRange(mData, mPos, mData.length)));
            return;
        }
        int count = parseUintvar();
        for (int i = 0; i < count; i++) {
            int headersLength = parseUintvar();
            int dataLength = parseUintvar();
            int headersEnd = mPos + headersLength;
            GenericPdu.Part part = new GenericPdu.Part(null, null);
            part.contentType = parseContentType(part);
            while (mPos < headersEnd) {
                int field = next();
                if (field == PART_CONTENT_LOCATION) {
                    part.contentLocation = parseText();
                } else if (field == PART_CONTENT_ID) {
                    part.contentId = parseText();
                } else {
                    if (field < 0x80) {
                        mPos--;
                        parseText();
                    }
                    skipValue();
                }
            }
            mPos = headersEnd;
            if (mPos + dataLength > mData.length)
                throw new ArrayIndexOutOfBoundsException(mPos + dataLength);
            part.data = Arrays.copyOfRange(mData, mPos, mPos + dataLength);
            mPos += dataLength;
            parts.add(part);
        }
    }

    /**
     * Content-type-value: a well-known type number, a text type, or the general form (a length,
     * the media type, then parameters). The charset and name parameters go to the part, if given.
     */
    private String parseContentType(GenericPdu.Part part) {
        int first = peek();
        if (first > LENGTH_QUOTE)
            return parseMediaType();
        int end = parseValueLength();
        end += mPos;
        String type = parseMediaType();
        while (mPos < end) {
            int param = next();
            if (param == PARAM_CHARSET && part != null) {
                part.charset = (int) parseIntegerValue();
            } else if ((param == PARAM_NAME || param == PARAM_NAME_TEXT) && part != null
                    && part.contentLocation == null) {
                part.contentLocation = parseText();
            } else {
                if (param < 0x80) {
                    // untyped parameter: token-text name, then an integer or text value
                    mPos--;
                    parseText();
                }
                skipValue();
            }
        }
        mPos = end;
        return type;
    }

    private String parseMediaType() {
        int first = peek();
        if (first >= 0x20 && first < 0x80)
            return parseText();
        int number = (int) parseIntegerValue();
        if (number < CONTENT_TYPES.length && CONTENT_TYPES[number] != null)
            return CONTENT_TYPES[number];
        return "application/octet-stream";
    }

    /**
     * Encoded-string-value: a text string, or a length, a charset (an Integer-value MIBenum)
     * and the text in that charset.
     */
    private EncodedStringValue parseEncodedString() {
        if (peek() > LENGTH_QUOTE)
            return new EncodedStringValue(EncodedStringValue.UTF_8, parseTextBytes());
        int end = parseValueLength();
        end += mPos;
        int charset = 0;
        // Any-charset (0x80) leaves it open
        if (peek() != 0x80)
            charset = (int) parseIntegerValue();
        else
            mPos++;
        byte[] text = parseTextBytes();
        mPos = end;
        return new EncodedStringValue(charset, text);
    }

    /** Addresses travel as "+15551230002/TYPE=PLMN"; the type suffix is dropped. */
    private static EncodedStringValue stripAddressType(EncodedStringValue value) {
        String address = value.getString();
        int slash = address.indexOf('/');
        if (slash <= 0)
            return value;
        return new EncodedStringValue(address.substring(0, slash));
    }

    /** Text-string or Quoted-string: an optional quote octet, the text, a NUL. */
    private String parseText() {
        return new String(parseTextBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    private byte[] parseTextBytes() {
        if (peek() == QUOTE || peek() == '"')
            mPos++;
        int start = mPos;
        while (mData[mPos] != END_OF_STRING)
            mPos++;
        byte[] text = Arrays.copyOfRange(mData, start, mPos);
        mPos++;
        return text;
    }

    /** Value-length: a short length (0-30), or the length quote (31) and a uintvar. */
    private int parseValueLength() {
        int first = next();
        if (first < LENGTH_QUOTE)
            return first;
        if (first == LENGTH_QUOTE)
            return parseUintvar();
        throw new ArrayIndexOutOfBoundsException("not a value length: " + first);
    }

    /** Uintvar: 7 bits an octet, most significant first; the high bit marks a following octet. */
    private int parseUintvar() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = next();
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0)
                return value;
        }
        throw new ArrayIndexOutOfBoundsException("uintvar longer than 5 octets");
    }

    /** Long-integer: a short length (1-8) and that many octets, most significant first. */
    private long parseLongInteger() {
        int length = next();
        if (length > 8)
            throw new ArrayIndexOutOfBoundsException("long integer of " + length + " octets");
        long value = 0;
        for (int i = 0; i < length; i++)
            value = (value << 8) | next();
        return value;
    }

    /** Integer-value: a short integer (one octet, high bit set) or a long integer. */
    private long parseIntegerValue() {
        if (peek() >= 0x80)
            return next() & 0x7F;
        return parseLongInteger();
    }

    /** Skips one field value of any WSP encoding. */
    private void skipValue() {
        int first = peek();
        if (first <= LENGTH_QUOTE)
            mPos += parseValueLength();
        else if (first < 0x80)
            parseTextBytes();
        else
            mPos++;
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int next() {
        return mData[mPos++] & 0xFF;
    }
}
