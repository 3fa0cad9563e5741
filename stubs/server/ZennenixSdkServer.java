/*
 * Stand-in for the server of the Zennenix location and notification SDK (com.zennenix.sdk.core, v4),
 * which can't be had. It serves the routes the SDK's ZennenixApiService posts to, with the bodies of
 * core/service/models/requests and responses: init hands out an access token and the configuration
 * and geofences it keeps for the integration id; interaction, wifiEvent, activityTransition and
 * beaconEvent are recorded; dwellEvent and notifyLocation.do record a geofence transition, and an
 * enter at a geofence that has a template is answered with that template's notification. The
 * template's image is an impression link on this server: fetching it serves the image and counts
 * the impression. State is kept in memory for the run; it uses only the JDK, and KaaveFaliServer's
 * JSON reader and writer.
 *
 * Run alone:    javac -d /tmp/stubs stubs/server/*.java && java -cp /tmp/stubs server.ZennenixSdkServer 8104
 * In a test:    ZennenixSdkServer server = ZennenixSdkServer.start(0);   // 0 = any free port
 */
package server;

import static server.KaaveFaliServer.json;
import static server.KaaveFaliServer.m;
import static server.KaaveFaliServer.readJson;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZennenixSdkServer {

    /** The campaign's geofences: id, latitude, longitude, radius (m), loitering delay (ms), venue id. */
    static final Object[][] GEOFENCES = {
            {"kaave-evi", 41.0335, 28.9778, 150.0, 120000, "v1"},
            {"fincan-kahvecisi", 41.0422, 29.0083, 120.0, 120000, "v2"},
            {"telve-cafe", 40.9900, 29.0290, 200.0, 120000, "v3"}};
    /** Templates by geofence: template id, notification title, notification text. */
    static final Map<String, String[]> TEMPLATES = Map.of(
            "kaave-evi", new String[]{"tpl-kaave-evi", "Kaave Evi", "A free Turkish delight with every coffee, just around the corner"},
            "telve-cafe", new String[]{"tpl-telve-cafe", "Telve Cafe", "Bring your cup: your second coffee is on us today"});
    static final List<String> TRIGGERS = List.of("integration_id", "optional_key", "push_token", "language", "adsEnabled");
    /** 1x1 PNG, the templates' image */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** What the server keeps for one integration id: the last init body and the events since. */
    static class Integration { Map<String, Object> init; List<Map<String, Object>> events = new ArrayList<>(); }

    private final Map<String, Integration> integrations = new HashMap<>();
    private final Map<String, Integration> tokens = new HashMap<>();
    private final List<Map<String, Object>> wifiEvents = new ArrayList<>();
    private final Map<String, Integer> impressions = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private int notificationSeq = 5000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    public static ZennenixSdkServer start(int port) throws IOException { return new ZennenixSdkServer(port); }

    private ZennenixSdkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "zennenix-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + port() + "/";
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return base; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        ZennenixSdkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8104);
        System.out.println("Zennenix SDK replacement server on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- helpers for tests
    /** Requests received, as "METHOD /path". */
    public synchronized List<String> log() { return new ArrayList<>(log); }
    /** The body of the last init for this integration id, or null. */
    public synchronized Map<String, Object> lastInit(String integrationId) {
        Integration i = integrations.get(integrationId);
        return i == null ? null : i.init;
    }
    /** The events (route and body) received for this integration id. */
    public synchronized List<Map<String, Object>> events(String integrationId) {
        Integration i = integrations.get(integrationId);
        return i == null ? List.of() : new ArrayList<>(i.events);
    }
    public synchronized int impressions(String templateId) { return impressions.getOrDefault(templateId, 0); }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) throws IOException {
        int status = 200; Object out;
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                log.add(ex.getRequestMethod() + " /" + path);
                out = route(ex.getRequestMethod(), path, body.isBlank() ? Map.of() : (Map<String, Object>) readJson(body));
            }
            if (out == null) { status = 404; out = m("result", false); }
        } catch (SecurityException e) {
            status = 401; out = m("result", false);
        } catch (Exception e) {
            status = 400; out = m("result", false, "message", String.valueOf(e));
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : json(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    private Object route(String method, String path, Map<String, Object> body) {
        if (method.equals("GET") && path.startsWith("impression/")) {
            String templateId = path.substring("impression/".length()).split("/")[0];
            if (TEMPLATES.values().stream().noneMatch(t -> t[0].equals(templateId))) return null;
            impressions.merge(templateId, 1, Integer::sum);
            return PNG;
        }
        if (!method.equals("POST")) return null;
        switch (path) {
            case "init": return init(body);
            case "wifiEvent":
                wifiEvents.add(body);
                return m("result", true);
            case "interaction": case "activityTransition": case "beaconEvent": case "dwellEvent":
                record(path, body);
                return m("result", true);
            case "notifyLocation.do": return notifyLocation(body);
            default: return null;
        }
    }

    /**
     * A new access token for the integration id and the settings the SDK follows: once the user has
     * granted the location permission, the location events are on and the campaign's geofences come.
     */
    private Map<String, Object> init(Map<String, Object> body) {
        String appKey = (String) body.get("appKey"), integrationId = (String) body.get("integrationId");
        if (appKey == null || appKey.isEmpty() || integrationId == null || integrationId.isEmpty()) {
            throw new IllegalArgumentException("appKey and integrationId are required");
        }
        Integration integration = integrations.computeIfAbsent(integrationId, k -> new Integration());
        integration.init = body;
        String token = hex(16);
        tokens.put(token, integration);
        boolean location = Boolean.TRUE.equals(body.get("locationPermissionGranted"));
        List<Object> geofences = new ArrayList<>();
        if (location) {
            for (Object[] g : GEOFENCES) {
                geofences.add(m("id", g[0], "latitude", g[1], "longitude", g[2], "radius", g[3], "loiteringDelay", g[4], "venueId", g[5]));
            }
        }
        return m("accessToken", token,
                "initConditions", m("triggerParameters", TRIGGERS, "refreshPeriod", 1440),
                "beaconEventEnabled", location, "beaconEventInterval", 1, "beaconExitInterval", 1,
                "geofenceEventEnabled", location, "geofenceList", geofences,
                "activityTransitionEventEnabled", location, "wifiEventEnabled", location, "wifiEventInterval", 15);
    }

    /** The event is kept for the integration its access token was handed to. */
    private Integration record(String route, Map<String, Object> body) {
        Integration integration = tokens.get((String) body.get("accessToken"));
        if (integration == null) throw new SecurityException("unknown access token");
        Map<String, Object> event = new LinkedHashMap<>(body);
        event.put("route", route);
        integration.events.add(event);
        return integration;
    }

    /** An enter at a geofence the server holds a template for is answered with its notification. */
    private Map<String, Object> notifyLocation(Map<String, Object> body) {
        record("notifyLocation.do", body);
        if ("enter".equals(body.get("type"))) {
            for (Object g : (List<?>) body.getOrDefault("geofences", List.of())) {
                String[] t = TEMPLATES.get((String) ((Map<?, ?>) g).get("id"));
                if (t == null) continue;
                Map<String, Object> component = m("id", 1, "type", "image", "url", base + "impression/" + t[0] + "/1",
                        "width", 1.0, "height", 1.0, "delay", 0, "horizontalBias", 0.5, "verticalBias", 0.5,
                        "action", m("type", "close", "value", ""));
                Map<String, Object> notification = m("id", ++notificationSeq, "threadId", "zennenix-" + t[0],
                        "text", t[2], "title", t[1], "transactionId", hex(12),
                        "templates", List.of(m("id", t[0], "components", List.of(component))));
                return m("result", true, "notification", notification);
            }
        }
        return m("result", true);
    }

    String hex(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
