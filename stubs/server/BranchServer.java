/*
 * Stand-in for Branch's server (deep links), which can't be had. It serves the routes the Branch
 * library (io.branch.sdk.android:library) calls, with its request and reply shapes: a link the app
 * creates (POST v1/url) is stored with its parameters and answered with a URL on this server; a click
 * on that URL (GET /<code>) is counted and sent on to the app as kaavefali://open?link_click_id=<id>,
 * as Branch does; the session the app then opens with that click id (POST v1/install or v1/open)
 * is answered with the link's parameters as its referring data. Identities (v1/profile), closes and
 * logouts are kept per Branch identity. State is in memory for the run; only the JDK is used.
 *
 * The library takes only an https base URL, so the server speaks TLS with a certificate for
 * 127.0.0.1 that it makes at start (JDK keytool); a client trusts certificate() (the tests do).
 *
 * Run alone:    javac -d /tmp/stubs stubs/server/*.java && java -cp /tmp/stubs server.BranchServer 8102
 * In a test:    BranchServer branch = BranchServer.start(0);   // 0 = any free port
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BranchServer {

    /** The app's URI scheme, where a clicked link is sent on to (Branch's "open" deep link). */
    static final String APP_SCHEME = "kaavefali";

    private final HttpsServer https;
    private final ExecutorService pool;
    private final String base;
    private final X509Certificate certificate;
    private final SecureRandom rnd = new SecureRandom();
    private final List<String> log = new ArrayList<>();
    /** link code -> the link's data, channel, feature, stage, campaign, tags */
    private final Map<String, Map<String, Object>> links = new HashMap<>();
    /** click id -> link code */
    private final Map<String, String> clicks = new HashMap<>();
    /** identity id -> developer identity */
    private final Map<String, String> identities = new HashMap<>();
    private long nextId = 1000;

    public static BranchServer start(int port) throws Exception { return new BranchServer(port); }

    private BranchServer(int port) throws Exception {
        char[] pass = Long.toHexString(rnd.nextLong()).toCharArray();
        File dir = Files.createTempDirectory("branch-server").toFile(), store = new File(dir, "tls.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "tls", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        store.delete(); dir.delete();
        certificate = (X509Certificate) keys.getCertificate("tls");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "branch-server"); t.setDaemon(true); return t; });
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();
        base = "https://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws Exception {
        BranchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8102);
        System.out.println("Branch replacement server on " + server.baseUrl());
        Thread.currentThread().join();
    }

    public int port() { return https.getAddress().getPort(); }
    public String baseUrl() { return base; }
    public X509Certificate certificate() { return certificate; }
    public void stop() { https.stop(0); pool.shutdownNow(); }
    /** Requests received, as "METHOD /path". */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.US);
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        int status = 200; String location = null; Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> req = body.isBlank() ? new HashMap<>() : asMap(new Json(body).value());
            synchronized (this) {
                log.add(method + " /" + path);
                if (method.equals("GET") && links.containsKey(path)) {
                    String click = String.valueOf(nextId++);
                    clicks.put(click, path);
                    status = 302; location = APP_SCHEME + "://open?link_click_id=" + click; reply = null;
                } else {
                    reply = route(method + " " + path, req);
                    if (reply == null) { status = 404; reply = error(404, "no such route: " + method + " /" + path); }
                }
            }
        } catch (Exception e) {
            status = 400; reply = error(400, String.valueOf(e));
        }
        byte[] bytes = reply == null ? new byte[0] : KaaveFaliServer.json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }

    private Object route(String call, Map<String, Object> req) throws IOException {
        if (!String.valueOf(req.get("branch_key")).startsWith("key_")) return error(401, "invalid branch key");
        String identity = req.get("identity_id") == null ? null : String.valueOf(req.get("identity_id"));
        switch (call) {
            case "POST v1/install":
            case "POST v1/open": {
                if (identity == null || identity.equals("bnc_no_value")) identity = String.valueOf(nextId++);
                Map<String, Object> reply = KaaveFaliServer.m("session_id", String.valueOf(nextId++), "identity_id", identity,
                        "device_fingerprint_id", identity, "link", userUrl(req, identity));
                Object click = req.get("link_identifier");
                String code = click == null ? null : clicks.get(String.valueOf(click));
                Map<String, Object> data = new LinkedHashMap<>();
                if (code != null) {
                    Map<String, Object> link = links.get(code);
                    data.putAll(asMap(link.get("data")));
                    for (String key : new String[]{"channel", "feature", "stage", "campaign", "tags"}) data.put("~" + key, link.get(key));
                    data.put("~referring_link", base + code);
                    reply.put("link_click_id", String.valueOf(click));
                }
                data.put("+clicked_branch_link", code != null);
                data.put("+is_first_session", call.endsWith("install"));
                reply.put("data", KaaveFaliServer.json(data));
                return reply;
            }
            case "POST v1/url": {
                String code;
                do { code = Long.toString(Math.abs(rnd.nextLong()), 36).substring(0, 8); } while (links.containsKey(code));
                Map<String, Object> link = new HashMap<>();
                link.put("data", req.get("data") == null ? new HashMap<>() : req.get("data"));
                for (String key : new String[]{"channel", "feature", "stage", "campaign", "tags"}) link.put(key, req.get(key));
                link.put("identity_id", identity);
                links.put(code, link);
                return KaaveFaliServer.m("url", base + code);
            }
            case "POST v1/profile": {
                if (identity == null) return error(400, "no session");
                identities.put(identity, String.valueOf(req.get("identity")));
                return KaaveFaliServer.m("identity_id", identity, "link", userUrl(req, identity));
            }
            case "POST v1/logout":
                identities.remove(identity);
                return KaaveFaliServer.m("session_id", String.valueOf(nextId++), "identity_id", identity, "link", userUrl(req, identity));
            case "POST v1/close":
                return new HashMap<String, Object>();
            default:
                return null;
        }
    }

    /** The identity's long-link base, which the library keeps for links it builds itself. */
    private String userUrl(Map<String, Object> req, String identity) {
        return base + "a/" + req.get("branch_key") + "?%24identity_id=" + identity;
    }

    private static Map<String, Object> error(int code, String message) {
        return KaaveFaliServer.m("error", KaaveFaliServer.m("code", code, "message", message));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) throws IOException {
        if (o instanceof String) o = new Json((String) o).value();
        if (!(o instanceof Map)) throw new IOException("a JSON object was expected");
        return (Map<String, Object>) o;
    }

    /** A JSON reader for the request bodies: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s; private int i;
        Json(String s) { this.s = s; }

        Object value() throws IOException {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= s.length()) throw new IOException("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>(); i++;
                if (next('}')) return map;
                do { String key = (String) value(); expect(':'); map.put(key, value()); } while (next(','));
                expect('}'); return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>(); i++;
                if (next(']')) return list;
                do list.add(value()); while (next(','));
                expect(']'); return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder(); i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch != '\\') { sb.append(ch); continue; }
                    ch = s.charAt(i++);
                    if (ch == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else sb.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch);
                }
                i++; return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            try { return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word); }
            catch (NumberFormatException e) { throw new IOException("bad JSON at " + start); }
        }

        private boolean next(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) throws IOException { if (!next(c)) throw new IOException("'" + c + "' expected at " + i); }
    }
}
