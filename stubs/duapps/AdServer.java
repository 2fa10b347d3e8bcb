// Stand-in for the ad SDK's ad server (com.duapps.ad.AdRequestManager and StatsReporter talk to it;
// the real one cannot be had): a small HTTP server on a local port that serves pages of ads from an
// inventory data file and records the stats events it is sent. Tests start it and point
// AdConfig.setServerAddress at getAddress().
//   GET  /adlist?pid=P&page=N&size=S[&type=T]  page N (from 1) of S ads of placement "P:T", else "P":
//        {"totalCount", "pageSize", "pageIndex", "ads": [...], "settings": {...}}
//   POST /stats  a JSON array of events, kept for getStats().
// The inventory file is JSON: {"settings": {...}, "placements": {"P": [ad, ...], "P:T": [...]}}; a
// placement given as a number instead of a list is answered with that HTTP status.
package com.duapps.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdServer {
    private final JSONObject inventory;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> stats = Collections.synchronizedList(new ArrayList<JSONObject>());
    private HttpServer server;

    public AdServer(File inventoryFile) throws Exception {
        this.inventory = new JSONObject(new String(Files.readAllBytes(inventoryFile.toPath()), "UTF-8"));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/adlist", this::serveAds);
        server.createContext("/stats", this::takeStats);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** "host:port" of the running server. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Query strings of the /adlist requests so far. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The stats events received so far. */
    public List<JSONObject> getStats() {
        synchronized (stats) {
            return new ArrayList<>(stats);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void serveAds(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query);
            Map<String, String> params = parseQuery(query);
            JSONObject placements = inventory.getJSONObject("placements");
            String pid = params.get("pid");
            Object status = placements.opt(pid);
            if (status instanceof Integer) {
                send(exchange, (Integer) status, "{}");
                return;
            }
            JSONArray ads = placements.optJSONArray(pid + ":" + params.get("type"));
            if (ads == null) {
                ads = placements.optJSONArray(pid);
            }
            if (ads == null) {
                ads = new JSONArray();
            }
            int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
            int size = Math.max(1, Integer.parseInt(params.getOrDefault("size", "20")));
            JSONArray pageAds = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(ads.length(), page * size); i++) {
                pageAds.put(ads.get(i));
            }
            JSONObject answer = new JSONObject()
                    .put("totalCount", ads.length())
                    .put("pageSize", size)
                    .put("pageIndex", page)
                    .put("ads", pageAds);
            if (inventory.has("settings")) {
                answer.put("settings", inventory.getJSONObject("settings"));
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void takeStats(HttpExchange exchange) throws IOException {
        try {
            JSONArray events = new JSONArray(readAll(exchange.getRequestBody()));
            for (int i = 0; i < events.length(); i++) {
                stats.add(events.getJSONObject(i));
            }
            send(exchange, 200, "{}");
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
