package com.GarviVex.FastestSms.sbTelephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** The header and body encodings of OMA-WAP-MMS-ENC as PduParser and PduComposer apply them. */
@RunWith(RobolectricTestRunner.class)
public class PduParserTest {

    private static byte[] pdu(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] text = ((String) item).getBytes();
                out.write(text, 0, text.length);
                out.write(0);
            } else if (item instanceof byte[]) {
                out.write((byte[]) item, 0, ((byte[]) item).length);
            } else {
                out.write(item instanceof Character ? (Character) item : (Integer) item);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void notificationHeaderEncodings() {
        long now = System.currentTimeMillis() / 1000;
        byte[] subject = "Grüße".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        GenericPdu ind = new PduParser(pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92,
                0x89, 24, 0x80, "+15551230002/TYPE=PLMN",             // From: value length, address-present token
                0x8F, 0x81,                                            // Priority: an octet field not read, skipped
                'X', '-', 'A', 0, "b",                                 // application header, skipped
                0x96, subject.length + 2, 0xEA, subject, 0,            // Subject: length, charset UTF-8 (106), text
                0x8A, 0x80, 0x8E, 2, 0x01, 0x2C,                       // class personal, size 300 (long integer)
                0x88, 4, 0x81, 2, 0x02, 0x58,                          // Expiry: relative 600 s
                0x83, 0x7F, "http://mmsc/1")).parse();                 // Content-Location: quoted text
        assertEquals(130, ind.getMessageType());
        assertEquals("+15551230002", ind.getFrom().getString());
        assertEquals("Grüße", ind.getEncodedString(GenericPdu.SUBJECT).getString());
        assertEquals(300L, (long) ind.getLong(GenericPdu.MESSAGE_SIZE));
        assertTrue(Math.abs(ind.getLong(GenericPdu.EXPIRY) - (now + 600)) <= 2);
        assertEquals("http://mmsc/1", ind.getText(GenericPdu.CONTENT_LOCATION));

        // An absolute expiry stays; an insert-address-token From is the token.
        GenericPdu absolute = new PduParser(pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x89, 1, 0x81,
                0x8E, 1, 5, 0x88, 6, 0x80, 4, 0x50, 0, 0, 0, 0x83, "u")).parse();
        assertEquals(0x50000000L, (long) absolute.getLong(GenericPdu.EXPIRY));
        assertEquals(GenericPdu.INSERT_ADDRESS_TOKEN, absolute.getFrom().getString());

        // Refused: no content location (mandatory), not starting with the message type, a type not
        // read here (m-delivery-ind), cut short.
        assertNull(new PduParser(pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x8E, 1, 5, 0x88, 3, 0x81, 1, 9)).parse());
        assertNull(new PduParser(pdu(0x98, "T1", 0x8C, 0x82)).parse());
        assertNull(new PduParser(pdu(0x8C, 0x86, 0x8D, 0x92, 0x8B, "id", 0x95, 0x81)).parse());
        assertNull(new PduParser(pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x8E, 4, 1)).parse());
    }

    @Test
    public void multipartBodyOfRetrieveConf() {
        byte[] image = new byte[200];                                  // 200: a two-octet uintvar (0x81 0x48)
        Arrays.fill(image, (byte) 7);
        GenericPdu conf = new PduParser(pdu(0x8C, 0x84, 0x8D, 0x92, 0x85, 1, 9,
                0x84, 0x1F, 19, 0xB3, 0x89, "application/smil",       // multipart/related, general form via length quote
                2,                                                     // two entries
                8, 3, 3, 0x83, 0x81, 0xEA, 0x8E, "hi", 'h', 'i', '!',  // text/plain; charset=utf-8, Content-Location
                16, 0x81, 0x48, "image/png", 0xC0, '"', "<a>",         // data length 200, Content-ID
                image)).parse();
        List<GenericPdu.Part> parts = conf.getParts();
        assertEquals(2, parts.size());
        assertEquals("text/plain", parts.get(0).contentType);
        assertEquals(106, parts.get(0).charset);
        assertEquals("hi", parts.get(0).contentLocation);
        assertArrayEquals("hi!".getBytes(), parts.get(0).data);
        assertEquals("image/png", parts.get(1).contentType);
        assertEquals("<a>", parts.get(1).contentId);
        assertArrayEquals(image, parts.get(1).data);
    }

}
