/*
 * Stand-in for the carrier's MMS server (MMSC): a small local HTTP server on 127.0.0.1. A POST of
 * an m-send-req is kept under a content location of its own and answered with an m-send-conf
 * (status Ok, a Message-ID); a GET of a content location serves the kept message back as an
 * m-retrieve-conf from the sender named in its notification. notification() makes the
 * m-notification-ind the carrier would push to the recipient. The app reaches it through its
 * apn_mmsc setting, pointed at url(). Headers are walked with the generic WSP value rules; the
 * message body is passed through untouched.
 */
package com.GarviVex.FastestSms.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MmscServer {

    public static final String PATH = "/mms";

    private final HttpServer mServer;
    /** Kept m-send-req PDUs by content location. */
    private final Map<String, byte[]> mKept = new ConcurrentHashMap<String, byte[]>();
    /** The sender a kept message is served from, as named in its notification. */
    private final Map<String, String> mFrom = new ConcurrentHashMap<String, String>();
    private final List<String> mLocations = new ArrayList<String>();

    public MmscServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                if ("POST".equals(exchange.getRequestMethod())) {
                    answer = keep(readAll(exchange.getRequestBody()));
                } else {
                    String location = url() + exchange.getRequestURI().getPath().substring(PATH.length());
                    answer = retrieveConf(location);
                }
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /** Content locations of the kept messages, oldest first. */
    public synchronized List<String> locations() {
        return new ArrayList<String>(mLocations);
    }

    /** The m-send-req kept at location, as it was posted. */
    public byte[] kept(String location) {
        return mKept.get(location);
    }

    /** Keeps a posted m-send-req and answers with an m-send-conf; null for anything else. */
    private byte[] keep(byte[] req) {
        if (req.length < 2 || (req[0] & 0xFF) != 0x8C || (req[1] & 0xFF) != 0x80)
            return null;
        String location;
        synchronized (this) {
            location = url() + "/" + (mLocations.size() + 1);
            mKept.put(location, req); // kept before it is listed, so a listed location has its message
            mLocations.add(location);
        }
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        header(conf, 0x8C, 0x81);                                // X-Mms-Message-Type: m-send-conf
        conf.write(0x98);                                        // X-Mms-Transaction-ID, as posted
        text(conf, transactionId(req));
        header(conf, 0x8D, 0x92);                                // X-Mms-MMS-Version 1.2
        header(conf, 0x92, 0x80);                                // X-Mms-Response-Status: Ok
        conf.write(0x8B);                                        // Message-ID
        text(conf, "msg-" + mLocations.size());
        return conf.toByteArray();
    }

    /**
     * The m-notification-ind for the message kept at location, from the given sender: class
     * personal, its size, an expiry 7 days from now (relative), and the content location.
     */
    public byte[] notification(String location, String from) {
        mFrom.put(location, from);
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        header(ind, 0x8C, 0x82);                                 // m-notification-ind
        ind.write(0x98);
        text(ind, "N" + Integer.toHexString(location.hashCode()));
        header(ind, 0x8D, 0x92);
        from(ind, from);
        header(ind, 0x8A, 0x80);                                 // X-Mms-Message-Class: personal
        ind.write(0x8E);                                         // X-Mms-Message-Size
        longInteger(ind, mKept.containsKey(location) ? mKept.get(location).length : 0);
        ind.write(0x88);                                         // X-Mms-Expiry, relative token
        ByteArrayOutputStream expiry = new ByteArrayOutputStream();
        expiry.write(0x81);
        longInteger(expiry, 7 * 24 * 3600);
        ind.write(expiry.size());
        ind.write(expiry.toByteArray(), 0, expiry.size());
        ind.write(0x83);                                         // X-Mms-Content-Location
        text(ind, location);
        return ind.toByteArray();
    }

    /**
     * The kept message as an m-retrieve-conf: new type, version, date and From fields, then the
     * posted fields after From (To, Subject ...) and the posted body as they were.
     */
    private byte[] retrieveConf(String location) {
        byte[] req = mKept.get(location);
        if (req == null)
            return null;
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        header(conf, 0x8C, 0x84);                                // m-retrieve-conf
        conf.write(0x98);
        text(conf, transactionId(req));
        header(conf, 0x8D, 0x92);
        conf.write(0x85);                                        // Date
        longInteger(conf, System.currentTimeMillis() / 1000);
        from(conf, mFrom.containsKey(location) ? mFrom.get(location) : "+15550000000");
        int pos = 0;
        while (pos < req.length) {
            int field = req[pos] & 0xFF;
            int end = skipValue(req, pos + 1);
            if (field == 0x84) {                                 // Content-Type: the body follows it
                conf.write(req, pos, req.length - pos);
                break;
            }
            if (field != 0x8C && field != 0x98 && field != 0x8D && field != 0x85 && field != 0x89)
                conf.write(req, pos, end - pos);
            pos = end;
        }
        return conf.toByteArray();
    }

    private static String transactionId(byte[] pdu) {
        int pos = 0;
        while (pos < pdu.length && (pdu[pos] & 0xFF) != 0x98)
            pos = skipValue(pdu, pos + 1);
        int start = pos + 1;
        int end = start;
        while (end < pdu.length && pdu[end] != 0)
            end++;
        return new String(pdu, start, Math.max(0, end - start), StandardCharsets.US_ASCII);
    }

    /** Where the value that starts at pos ends: a length-prefixed value, a text, or one octet. */
    private static int skipValue(byte[] pdu, int pos) {
        int first = pdu[pos] & 0xFF;
        if (first < 31)
            return pos + 1 + first;
        if (first == 31) {
            int length = 0;
            int p = pos + 1;
            int b;
            do {
                b = pdu[p++] & 0xFF;
                length = (length << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return p + length;
        }
        if (first < 0x80) {
            while (pdu[pos] != 0)
                pos++;
            return pos + 1;
        }
        return pos + 1;
    }

    private static void from(ByteArrayOutputStream out, String number) {
        byte[] address = (number + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        out.write(0x89);
        out.write(address.length + 2);                           // address-present token, text, NUL
        out.write(0x80);
        out.write(address, 0, address.length);
        out.write(0);
    }

    private static void header(ByteArrayOutputStream out, int field, int octet) {
        out.write(field);
        out.write(octet);
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0)
            length++;
        out.write(length);
        for (int i = length - 1; i >= 0; i--)
            out.write((int) (value >>> (8 * i)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public void stop() {
        mServer.stop(0);
    }
}
