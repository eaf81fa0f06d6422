/*
 * Turns a GenericPdu into the bytes of an m-send-req. make writes the header fields in a fixed
 * order, and appendBody then writes each part's content type, part headers and data. Every append
 * goes to mOut, the current buffer. Where a length must come before a value, a helper swaps in a
 * fresh buffer, writes the value there, restores the outer buffer, and writes the length and then
 * the bytes. The PDU must carry a transaction id and an MMS version, and each part must have a
 * content type and loaded data.
 */
package com.GarviVex.FastestSms.sbTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes an m-send-req in the encapsulation of OMA-WAP-MMS-ENC: the header fields, then the
 * parts as a WSP multipart/mixed body. The parts' bytes must be loaded (PduPersister.load).
 */
public class PduComposer {

    private static final int QUOTE = 127;
    private static final int LENGTH_QUOTE = 31;
    private static final int INSERT_ADDRESS_TOKEN = 0x81;
    private static final int ADDRESS_PRESENT_TOKEN = 0x80;
    private static final int PART_CONTENT_LOCATION = 0x8E;
    private static final int PART_CONTENT_ID = 0xC0;
    private static final int PARAM_CHARSET = 0x81;

    /**
     * The buffer that all append methods write to; it is replaced on each make call and swapped
     * for nested buffers while length-prefixed values are built.
     */
    private ByteArrayOutputStream mOut;

    public byte[] make(GenericPdu pdu) {
        mOut = new ByteArrayOutputStream();
        // Message-Type, Transaction-ID and MMS-Version come first, in this order
        appendOctet(GenericPdu.MESSAGE_TYPE);
        appendOctet(GenericPdu.MESSAGE_TYPE_SEND_REQ);
        appendOctet(GenericPdu.TRANSACTION_ID);
        appendText(pdu.getText(GenericPdu.TRANSACTION_ID));
        appendOctet(GenericPdu.MMS_VERSION);
        // The version goes as a short integer, its value with the high bit set, so it has to be
        // below 0x80.
        appendOctet(0x80 | pdu.getLong(GenericPdu.MMS_VERSION).intValue());
        if (pdu.getLong(GenericPdu.DATE) != null) {
            appendOctet(GenericPdu.DATE);
            appendLongInteger(pdu.getLong(GenericPdu.DATE));
        }
        appendOctet(GenericPdu.FROM);
        EncodedStringValue from = pdu.getFrom();
        // A missing sender, or the insert-address token, asks the MMSC to fill in the sender: a
        // value length of 1, then the insert-address token.
        if (from == null || GenericPdu.INSERT_ADDRESS_TOKEN.equals(from.getString())) {
            appendOctet(1);
            appendOctet(INSERT_ADDRESS_TOKEN);
        } else {
            byte[] address = encodedString(withAddressType(from));
            // The value length counts the address-present token plus the encoded address.
            appendValueLength(1 + address.length);
            appendOctet(ADDRESS_PRESENT_TOKEN);
            mOut.write(address, 0, address.length);
        }
        for (int field : new int[] { GenericPdu.TO, GenericPdu.CC, GenericPdu.BCC }) {
            // Each To, Cc and Bcc address is a header field of its own, the field code followed by
            // the encoded string; phone numbers get the PLMN type added.
            for (EncodedStringValue address : pdu.getAddresses(field)) {
                appendOctet(field);
                byte[] value = encodedString(withAddressType(address));
                mOut.write(value, 0, value.length);
            }
        }
        EncodedStringValue subject = pdu.getEncodedString(GenericPdu.SUBJECT);
        // An empty subject is left out rather than sent as an empty string.
        if (subject != null && subject.getTextString().length > 0) {
            appendOctet(GenericPdu.SUBJECT);
            byte[] value = encodedString(subject);
            mOut.write(value, 0, value.length);
        }
        // Content-Type is the last header field; the body follows it
        appendOctet(GenericPdu.CONTENT_TYPE);
        appendOctet(0x80 | 0x23); // application/vnd.wap.multipart.mixed
        appendBody(pdu.getParts());
        return mOut.toByteArray();
    }

    /**
     * Example entry: 9 bytes of part headers and 300 bytes of data are written as 09, 82 2C, the
     * headers, then the data.
     */
    private void appendBody(List<GenericPdu.Part> parts) {
        appendUintvar(parts.size());
        for (GenericPdu.Part part : parts) {
            // The part headers go to a separate buffer first, because their length has to be
            // written before them.
            ByteArrayOutputStream body = mOut;
            mOut = new ByteArrayOutputStream();
            appendContentType(part);
            if (part.contentLocation != null) {
                appendOctet(PART_CONTENT_LOCATION);
                appendText(part.contentLocation);
            }
            if (part.contentId != null) {
                appendOctet(PART_CONTENT_ID);
                appendOctet('"');
                appendText(part.contentId);
            }
            byte[] headers = mOut.toByteArray();
            mOut = body;
            appendUintvar(headers.length);
            appendUintvar(part.data.length);
            mOut.write(headers, 0, headers.length);
            mOut.write(part.data, 0, part.data.length);
        }
    }

    /** A well-known type as its number, others as text; a charset makes it the general form. */
    private void appendContentType(GenericPdu.Part part) {
        ByteArrayOutputStream outer = mOut;
        mOut = new ByteArrayOutputStream();
        // Example: image/jpeg without a charset is the single octet 0x9E (0x80 | 0x1E); with
        // charset 106 the value 9E 81 EA gets the length 03 in front.
        int number = wellKnownType(part.contentType);
        if (number >= 0)
            appendOctet(0x80 | number);
        else
            appendText(part.contentType);
        if (part.charset != 0) {
            appendOctet(PARAM_CHARSET);
            appendIntegerValue(part.charset);
        }
        byte[] value = mOut.toByteArray();
        mOut = outer;
        if (part.charset != 0)
            appendValueLength(value.length);
        mOut.write(value, 0, value.length);
    }

    private static int wellKnownType(String type) {
        for (int i = 0; i < PduParser.CONTENT_TYPES.length; i++) {
            // Null slots in CONTENT_TYPES never match, and the index found is the type's assigned
            // number; a null contentType would throw here.
            if (type.equals(PduParser.CONTENT_TYPES[i]))
                return i;
        }
        return -1;
    }

    /** A phone number gets the "/TYPE=PLMN" suffix; an e-mail address goes as it is. */
    private static EncodedStringValue withAddressType(EncodedStringValue address) {
        String text = address.getString();
        // An address containing @ or / (an e-mail address, or one that already has a type suffix)
        // is left unchanged; otherwise 5551234 becomes 5551234/TYPE=PLMN.
        if (text.indexOf('@') >= 0 || text.indexOf('/') >= 0)
            return address;
        return new EncodedStringValue(text + "/TYPE=PLMN");
    }

    /** Plain text when it is US-ASCII, else a length, the charset and the text. */
    private byte[] encodedString(EncodedStringValue value) {
        ByteArrayOutputStream outer = mOut;
        mOut = new ByteArrayOutputStream();
        String text = value.getString();
        boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(text);
        if (ascii) {
            appendText(text);
        } else {
            ByteArrayOutputStream inner = mOut;
            mOut = new ByteArrayOutputStream();
            // The charset and the text are built in an inner buffer so that their total length can
            // be written in front of them.
            appendIntegerValue(EncodedStringValue.UTF_8);
            appendTextBytes(text.getBytes(StandardCharsets.UTF_8));
            byte[] rest = mOut.toByteArray();
            mOut = inner;
            appendValueLength(rest.length);
            mOut.write(rest, 0, rest.length);
        }
        byte[] encoded = mOut.toByteArray();
        mOut = outer;
        return encoded;
    }

    private void appendText(String text) {
        appendTextBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private void appendTextBytes(byte[] text) {
        // A first byte of 0x80 or more would be read as a token, so the quote octet 127 goes
        // before it; the string always ends with NUL.
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80)
            appendOctet(QUOTE);
        mOut.write(text, 0, text.length);
        appendOctet(0);
    }

    private void appendValueLength(int length) {
        // Example: 20 is written as 14, and 40 as 1F 28.
        if (length < LENGTH_QUOTE) {
            appendOctet(length);
        } else {
            appendOctet(LENGTH_QUOTE);
            appendUintvar(length);
        }
    }

    private void appendUintvar(int value) {
        // Starts at the highest 7-bit group a 32-bit int can reach and skips the empty leading
        // groups. Example: 300 stops at shift 7 and is written as 82 2C; 0 is the single octet 00.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            appendOctet(0x80 | ((value >>> shift) & 0x7F));
        appendOctet(value & 0x7F);
    }

    private void appendLongInteger(long value) {
        // Uses the fewest octets, with a minimum of one. Example: 0x12345 needs three octets and
        // is written as 03 01 23 45.
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0)
            length++;
        appendOctet(length);
        for (int i = length - 1; i >= 0; i--)
            appendOctet((int) (value >>> (8 * i)) & 0xFF);
    }

    private void appendIntegerValue(long value) {
        // Values below 0x80 fit a short integer; larger ones go as a long integer.
        if (value < 0x80)
            appendOctet(0x80 | (int) value);
        else
            appendLongInteger(value);
    }

    private void appendOctet(int octet) {
        mOut.write(octet);
    }
}
