/*
 * Stand-in for Gülümser's smile service (the sponsor's service that GulumserUtils.submitImage calls),
 * which can't be had. It serves POST /submit as the client sends it (a multipart form with the
 * picture as "image", the profile, userId, nonce and verifier) and answers as the client reads it:
 * {"result": 200, "id", "reward", "count", "intensity"}, or another result when it refuses. It checks
 * the verifier (SHA-256 of userId, the client's verifier text and the nonce), takes each nonce once,
 * and reads the picture: one it can't decode, or of a single colour (nothing in it), is refused. It
 * sees no faces: a picture with something in it counts as one face, and its brightness (0-100) is
 * taken as the smile's intensity. An accepted picture earns the reward of one credit, which the app
 * claims from its backend with the id. State is kept in memory; JDK only.
 *
 * Run alone:    javac -d target/servers stubs/server/*.java && java -cp target/servers server.GulumserServer 8101
 * In a test:    GulumserServer sponsor = GulumserServer.start(port);   ... sponsor.log() ...
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class GulumserServer {

    static final String VERIFIER_TEXT = "_VERIFIER_SECRET_PLACEHOLDER_";
    static final int REWARD = 1;

    private final HttpServer http;
    private final Set<String> nonces = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private int lastId = 0;

    public static GulumserServer start(int port) throws IOException { return new GulumserServer(port); }

    private GulumserServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "gulumser-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        GulumserServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
        System.out.println("Gulumser smile service stand-in on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    /** Requests received, as "METHOD /path result". */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    private void handle(HttpExchange ex) throws IOException {
        KaaveFaliServer.Req r = new KaaveFaliServer.Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) KaaveFaliServer.multipart(body, ct, r);
        else KaaveFaliServer.form(new String(body, StandardCharsets.UTF_8), r.p);
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "/");
        Map<String, Object> out;
        int status = 200;
        synchronized (this) {
            out = ex.getRequestMethod().equals("POST") && path.equals("/submit") ? submit(r) : null;
            if (out == null) { status = 404; out = KaaveFaliServer.m("result", 404); }
            log.add(ex.getRequestMethod() + " " + path + " " + out.get("result"));
        }
        byte[] bytes = KaaveFaliServer.json(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Map<String, Object> submit(KaaveFaliServer.Req r) {
        if (!r.has("userId") || !r.has("nonce") || !sha256(r.s("userId") + VERIFIER_TEXT + r.s("nonce")).equalsIgnoreCase(String.valueOf(r.s("verifier"))))
            return KaaveFaliServer.m("result", 403);
        if (!nonces.add(r.s("nonce"))) return KaaveFaliServer.m("result", 409);
        BufferedImage image;
        try {
            image = r.files.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(r.files.get("image"))) : null;
        } catch (IOException e) {
            image = null;
        }
        if (image == null) return KaaveFaliServer.m("result", 400);
        Set<Integer> colours = new HashSet<>();
        long brightness = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y) & 0xffffff;
                colours.add(rgb);
                brightness += ((rgb >> 16) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
            }
        }
        if (colours.size() < 2) return KaaveFaliServer.m("result", 422, "count", 0);   // nothing in the picture
        int intensity = (int) (brightness * 100 / (255L * image.getWidth() * image.getHeight()));
        return KaaveFaliServer.m("result", 200, "id", ++lastId, "reward", REWARD, "count", 1, "intensity", intensity);
    }

    static String sha256(String s) {
        try {
            return KaaveFaliServer.hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
