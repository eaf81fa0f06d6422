/*
 * Stand-in for the ad-profile server TFWebHelper talks to: a plain local HTTP server on 127.0.0.1
 * that answers GET with the global ad profile as NAME=value lines (the names of TFWebHelper's
 * constants) and counts the requests. Tests and the launcher point the app's
 * "pref_ad_profile_server_url" setting at url().
 */
package com.GarviVex.FastestSms.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdProfileServer {

    public static final String PATH = "/adprofile";

    private final HttpServer mServer;
    private final Map<String, Integer> mProfile = new LinkedHashMap<String, Integer>();
    private final AtomicInteger mRequests = new AtomicInteger();

    public AdProfileServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.incrementAndGet();
                StringBuilder body = new StringBuilder();
                synchronized (mProfile) {
                    for (Map.Entry<String, Integer> e : mProfile.entrySet()) {
                        body.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                    }
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
    }

    /** Sets one value of the profile served, e.g. put("NO_AD_PERIOD", 3). */
    public void put(String name, int value) {
        synchronized (mProfile) {
            mProfile.put(name, value);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public int requestCount() {
        return mRequests.get();
    }

    public void stop() {
        mServer.stop(0);
    }
}
