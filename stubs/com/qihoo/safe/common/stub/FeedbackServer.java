package com.qihoo.safe.common.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the feedback server, which can't be had: a small HTTP server on loopback. POST
 * /feedback with a JSON report that holds a "message" answers 200; a report from an address that
 * sent one less than minIntervalMs before answers 429 (too frequently); a report without a message
 * answers 400. Point the app's "feedback_url" setting at url().
 */
public class FeedbackServer implements HttpHandler {
    private final long minIntervalMs;
    private final Map<InetAddress, Long> lastReport = new HashMap<>();
    private HttpServer server;

    public FeedbackServer(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
    }

    /** Listens on a free loopback port. */
    public FeedbackServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feedback", this);
        server.start();
        return this;
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/feedback";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code;
        try {
            JsonObject report = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).getAsJsonObject();
            code = report.has("message") ? accept(exchange.getRemoteAddress().getAddress()) : 400;
        } catch (RuntimeException e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private synchronized int accept(InetAddress from) {
        long now = System.currentTimeMillis();
        Long last = lastReport.get(from);
        if (last != null && now - last < minIntervalMs) {
            return 429;
        }
        lastReport.put(from, now);
        return 200;
    }
}
