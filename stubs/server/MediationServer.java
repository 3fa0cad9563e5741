/*
 * Stand-in for the ad mediation server (an ad service, which can't be had) that the bundled
 * mediation SDK (com.jaltanex.mediation, AdRequestTask) asks: the country service, the app's
 * configuration by app id and SDK version, the zones' waterfalls, impressions, and the secure
 * reward show/complete calls, in the shapes the SDK's config parser (AdMediatorConfig),
 * AdZoneResponse and the reward tasks (TrackingManager) read. It knows this one app and serves its
 * zones through the networks that have stand-ins in stubs/ (AdMob, Facebook). A reward completes
 * only once, and only after its show was announced. State is kept in memory; JDK only.
 *
 * Run alone:  javac -d /tmp/stand-ins stubs/server/*.java && java -cp /tmp/stand-ins server.MediationServer 8103
 * The SDK's base URL is BuildConfig.MEDIATION_URL (pom.xml's mediation.url); paths start with v2/.
 */
package server;

import static server.KaaveFaliServer.json;
import static server.KaaveFaliServer.m;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediationServer {

    /** The app it serves: app id (the SDK's zone id), bundle, and the SDK line it answers. */
    static final String APP_ID = "YOUR_ARMS_APP_ID", BUNDLE = "com.pelsalia.kaavefali", SDK_LINE = "1.3.";
    /** Countries where GDPR applies (EEA). */
    static final Set<String> EEA = Set.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    /** The app's zones: code, zone type, ad type, then its waterfall as network:order pairs (order above 10 is fallback). */
    static final String[][] ZONES = {
            {"SUBMISSIONLIST", "BANNER", "NATIVE", "AM:1"},
            {"POSTSUBMISSION", "FULLSCREEN", "BANNER", "AM:1", "FB:11"},
            {"NOTIFICATION", "FULLSCREEN", "BANNER", "AM:1", "FB:11"},
            {"CREDITSTORE", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"},
            {"POSTSUBMISSION_REWARDED", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"},
            {"QUESTION_REWARDED", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"},
            {"RAFFLE_REWARDED", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"},
            {"FREEBIES", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"},
            {"KF_AND_BOOST", "FULLSCREEN", "VIDEO", "AM:1", "FB:11"}};

    private final HttpServer http;
    private final String country;
    private final Map<String, String> shown = new HashMap<>();   // tracking id -> zone id, until completed
    private final List<String> completed = new ArrayList<>(), log = new ArrayList<>();
    private int impressions;

    public static MediationServer start(int port, String country) throws IOException { return new MediationServer(port, country); }

    private MediationServer(int port, String country) throws IOException {
        this.country = country.toUpperCase(Locale.US);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "mediation-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        MediationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8103, args.length > 1 ? args[1] : "TR");
        System.out.println("Mediation stand-in on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    /** Requests received, as "METHOD /path". */
    public synchronized List<String> log() { return new ArrayList<>(log); }
    /** Tracking ids of the rewards completed. */
    public synchronized List<String> completedRewards() { return new ArrayList<>(completed); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] s = path.replaceAll("^/+", "").split("/", -1);
        Map<String, Object> out;
        synchronized (this) {
            log.add(ex.getRequestMethod() + " " + path);
            out = s[0].equals("v2") && s.length > 1 ? route(ex.getRequestMethod(), s, body) : null;
        }
        // The SDK reads a refusal from "success" in a 200 answer; only successful GETs may be cached.
        byte[] bytes = json(out == null ? m("success", false, "error", "no such route") : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean ok = out != null && Boolean.TRUE.equals(out.get("success"));
        ex.getResponseHeaders().set("Cache-Control", ok && ex.getRequestMethod().equals("GET") ? "public, max-age=300" : "no-store");
        ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Map<String, Object> route(String method, String[] s, String body) {
        switch (method + " " + s[1]) {
            case "GET country": return m("success", true, "country", country, "gdprApplicable", EEA.contains(country));
            case "GET config": return s.length == 4 ? config(s[2], s[3]) : null;
            case "GET zone": return s.length >= 4 ? zone(s[2], s[3]) : null;
            case "POST impression":
                Matcher events = Pattern.compile("\"event\"\\s*:").matcher(body);
                while (events.find()) impressions++;
                return m("success", true, "received", impressions);
            case "POST reward": return s.length == 5 && s[2].equals("secure") ? reward(s[3], s[4], body) : null;
            default: return null;
        }
    }

    private static Map<String, Object> refusal(int code, String message) { return m("success", false, "error", code, "message", message); }

    private Map<String, Object> config(String appId, String version) {
        if (!appId.equals(APP_ID)) return refusal(402, "unknown app id");
        if (!version.startsWith(SDK_LINE)) return refusal(402, "SDK " + version + " is not served");
        List<Object> networks = List.of(
                m("network", "AM", "initIds", List.of("ca-app-pub-" + BUNDLE), "forceInit", true),
                m("network", "FB", "initIds", List.of("fb-" + BUNDLE), "forceInit", true));
        return m("success", true, "config", m("refreshInterval", 600, "sessionTimeout", 0, "bidTimeout", 1500, "gmsPlatform", true, "ccpa", false),
                "networks", networks);
    }

    private Map<String, Object> zone(String code, String version) {
        if (!version.startsWith(SDK_LINE)) return refusal(402, "SDK " + version + " is not served");
        for (String[] z : ZONES) {
            if (!z[0].equals(code)) continue;
            Map<String, Object> placements = new LinkedHashMap<>();
            for (int i = 3; i < z.length; i++) {
                String network = z[i].split(":")[0], order = z[i].split(":")[1];
                placements.put(order, List.of(m("id", code + "-" + network, "name", code + " " + network, "type", z[2], "network", network,
                        "spaceId", BUNDLE + "/" + code + "/" + network, "weight", 100, "lifetime", 30)));
            }
            return m("success", true, "zone", m("id", "Z-" + code, "code", code, "type", z[1],
                    "config", m("reqTout", 5, "overallTout", 0, "fcDaily", -1, "fcHourly", -1, "impInt", -1)), "placements", placements);
        }
        return refusal(404, "no such zone");
    }

    /** show announces a tracking id for a rewarded placement; complete rewards it once. */
    private Map<String, Object> reward(String step, String appId, String body) {
        if (!appId.equals(APP_ID)) return refusal(402, "unknown app id");
        Matcher t = Pattern.compile("\"trackingId\"\\s*:\\s*\"([^\"]+)\"").matcher(body), z = Pattern.compile("\"zoneId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!t.find() || !z.find()) return refusal(400, "trackingId and zoneId are required");
        if (step.equals("show")) {
            if (shown.containsKey(t.group(1)) || completed.contains(t.group(1))) return refusal(409, "tracking id already used");
            shown.put(t.group(1), z.group(1));
            return m("success", true, "trackingId", t.group(1));
        }
        if (!step.equals("complete")) return null;
        if (!z.group(1).equals(shown.get(t.group(1)))) return refusal(409, "no show announced for this tracking id");
        shown.remove(t.group(1));
        completed.add(t.group(1));
        return m("success", true, "trackingId", t.group(1), "rewarded", true);
    }
}
