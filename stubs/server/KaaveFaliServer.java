/*
 * Stand-in for the Kaave Fali backend, which can't be had. It serves every route that the app's
 * two API clients (KaaveFaliAPIClient, KaaveFaliAPIClientRemote) call, with the request and reply
 * shapes those clients use, and does the work itself: users by installation id (header
 * accesstoken), credits and freebies (cups), submissions with their images, readings written from
 * what a submission was given, reading requests, chats, questions, help, contact messages,
 * raffles, packs, teller configurations, sponsorships, web logins by QR code (the ids a web page is
 * handed come from webLoginId) and the boost/reward/raffle verifiers, and for the older
 * screens venue searches and check-ins, Fortumo transactions (never paid: it has no billing) and
 * Facebook freebie requests and transfers, and the older location SDK's calls (Zennenix v3: init,
 * beacon and location events answered with a venue's promotion as a template, exits). It keeps its
 * state in memory for the run and uses only the JDK.
 *
 * Run alone:    java stubs/server/KaaveFaliServer.java 8099
 * In a test:    KaaveFaliServer server = KaaveFaliServer.start(0);   // 0 = any free port
 *               ... server.port(), server.baseUrl(), server.credits(installationId) ...
 *               server.stop();
 * It binds 127.0.0.1; the app's base URL is http://127.0.0.1:PORT/ (paths without leading slash).
 * There is no SMS gateway: a PIN it issues is printed and can be read with pin(number).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KaaveFaliServer {

    // ---------------------------------------------------------------- the server's own data
    static final int START_CREDITS = 10, START_FREEBIES = 2;
    static final int BONUS_LOGIN = 3, BONUS_INSTAGRAM = 2, BONUS_RATING = 2, BONUS_SHARING = 1,
            BONUS_INVITING = 3, BONUS_PHONE = 5, BONUS_SURVEY = 2;
    static final int TOS_REVISION = 3, RAFFLE_COST = 2, EXP_EXTRA = 3, CARD_SLOTS = 9, DISCOUNT_DAYS = 7;
    /** the cups a cup request (its link) brings the requester: the friend who opens it sends them */
    static final int CUPS_PER_REQUEST = 1;
    static final int VIDEO_REWARD_CREDITS = 1, MAX_REWARD_FREEBIES = 3, AUTO_CHAT_QUESTIONS = 3, LIVE_CHAT_QUESTIONS = 5;
    static final long HELP_TIMESTAMP = 1700000000L;
    static final Map<String, Integer> PROMO_CODES = Map.of("KAAVE10", 10, "FAL5", 5, "HOSGELDIN3", 3);
    /** survey code -> {credits, freebies} */
    static final Map<String, int[]> SURVEYS = Map.of("SATISFACTION-1", new int[]{0, 0},
            "BONUS-1", new int[]{BONUS_SURVEY, 0}, "FREE-1", new int[]{0, 1});
    /** credit packs: id, productId, name, credits, price (TRY) */
    static final Object[][] CREDIT_PACKS = {
            {1L, "com.pelsalia.kaavefali.credits.10", "10 Credits", 10, 19.99},
            {2L, "com.pelsalia.kaavefali.credits.25", "25 Credits", 25, 44.99},
            {3L, "com.pelsalia.kaavefali.credits.60", "60 Credits", 60, 99.99}};
    /** discounted credit packs, offered to every user under the discount key issued to that user */
    static final Object[][] DISCOUNTED_PACKS = {
            {4L, "com.pelsalia.kaavefali.credits.25.discount", "25 Credits", 25, 29.99},
            {5L, "com.pelsalia.kaavefali.credits.60.discount", "60 Credits", 60, 64.99}};
    /** freebie packs: id, name, cost in credits, cups */
    static final Object[][] FREEBIE_PACKS = {{1L, "3 Cups", 5, 3}, {2L, "10 Cups", 15, 10}};
    static final String[][] SUBSCRIPTIONS = {{"com.pelsalia.kaavefali.sub.gold.rec", "49.99", "GOLD"},
            {"com.pelsalia.kaavefali.sub.platinum.rec", "89.99", "PLATINUM"}};
    /** raffle prize code -> {enum name, credits, freebies}; reading prizes pay the reading's cost */
    static final Map<String, Object[]> PRIZES = new LinkedHashMap<>();
    static final Map<String, String> PRIZE_CODES = new HashMap<>();
    static final Set<String> FALLBACK_PRIZES = Set.of("CREDITS_TIER0", "READING_CUP", "DISCOUNT_CHAT_MA",
            "DISCOUNT_CHAT_JS", "DISCOUNT_TEXT_MA", "DISCOUNT_TEXT_JS");
    static final String[] GENDERS = {"MALE", "FEMALE"}, JOBS = {"EMPLOYED", "STUDYING", "LOOKINGFOR", "NOTINTERESTED"},
            RELATIONSHIPS = {"SINGLE", "MARRIED", "DIVORCED", "WIDOW", "INRELATIONSHIP", "ENGAGED", "ONESIDED", "SEPARATED"};
    static final Map<String, String> SYMBOLS = new LinkedHashMap<>(), REL = new HashMap<>(), JOB = new HashMap<>();
    static final String FRIENDS = "a friend will ask for your advice, and your answer will bring you closer";
    static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    /** What a teller does not read in a cup: a request asking about it is refused and its price returned. */
    static final Pattern NOT_READ = Pattern.compile("(?is).*(health|illness|sağlık|hastalık|lottery|loto|piyango|death|ölüm).*");
    static final Map<String, String> TOS = Map.of(
            "tr", "Kaave Fali Kullanım Koşulları (sürüm " + TOS_REVISION + "): Fal eğlence amaçlıdır. Krediler iade edilmez; "
                    + "canlı sohbet ilk sorudan önce iptal edilirse ücret iade edilir.",
            "en", "Kaave Fali Terms of Service (revision " + TOS_REVISION + "): Readings are for entertainment. Credits are not "
                    + "refundable, except that a live chat cancelled before the first question is refunded in full.");
    static final String[][] VIRTUAL_CUPS = {{"VC1", "vc1"}, {"VC2", "vc2"}};
    /** Gülümser's smile campaign: offered to every coffee draft, it sponsors the Turkish coffee readings sent with it, for a week from the offer. */
    static final long SPONSORSHIP_DAYS = 7;
    /** venues to check in at: id, name, latitude, longitude, address, promotion */
    static final Object[][] VENUES = {
            {"v1", "Kaave Evi", 41.0335, 28.9778, "İstiklal Cd. 120, Beyoğlu, İstanbul", "A free Turkish delight with every coffee"},
            {"v2", "Fincan Kahvecisi", 41.0422, 29.0083, "Şair Nedim Cd. 14, Beşiktaş, İstanbul", ""},
            {"v3", "Telve Cafe", 40.9900, 29.0290, "Moda Cd. 55, Kadıköy, İstanbul", ""},
            {"v4", "Köşk Kahve", 39.9208, 32.8541, "Tunalı Hilmi Cd. 82, Çankaya, Ankara", ""},
            {"v5", "Kordon Kahvesi", 38.4357, 27.1428, "Atatürk Cd. 210, Alsancak, İzmir", ""}};
    static final Map<String, Teller> TELLERS = new LinkedHashMap<>();
    /** The location SDK's beacons (iBeacon UUID, then "major-minor" -> the venue where it hangs); geofences are the venues. */
    public static final String ZENNENIX_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    static final Map<String, String> ZENNENIX_BEACONS = Map.of("1-7", "v1", "1-8", "v2", "2-1", "v3");
    static final Set<String> ZENNENIX_ROUTES = Set.of("POST init", "POST notifyClient", "POST notifyLocation",
            "POST notifyTemplate", "POST serverEvent", "POST serverEventOffline", "POST exitClient", "GET zennenix");
    /** 1x1 PNG, served for symbols and the virtual cups */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static class Teller {
        String code, name, status, closing; int order, start, end;
        Map<String, Integer> modes = new LinkedHashMap<>(); Set<String> auto = new HashSet<>();
        Integer cost(String ent, String mode) { return modes.get(ent + "/" + mode); }
        boolean auto(String ent, String mode) { return auto.contains(ent + "/" + mode); }
    }

    static void teller(String code, String name, String status, int start, int end, String modes, String closing) {
        Teller t = new Teller();
        t.code = code; t.name = name; t.status = status; t.start = start; t.end = end; t.closing = closing;
        t.order = TELLERS.size() + 1;
        for (String md : modes.split(" ")) {   // ENT/MODE/A(uto)|L(ive)/cost
            String[] p = md.split("/");
            t.modes.put(p[0] + "/" + p[1], Integer.parseInt(p[3]));
            if (p[2].equals("A")) t.auto.add(p[0] + "/" + p[1]);
        }
        TELLERS.put(code, t);
    }

    static {
        // The tellers of src/main/res/raw/tellers.xml; hours are UTC (start == end: always). Their coffee
        // offers fill the nine rows of the teller list (SelectTellerFragment).
        teller("falcibaci", "Falcı Bacı", "AVAILABLE", 0, 0, "COFFEE/TEXT/A/0 COUNSEL/TEXT/L/4 COUNSEL/CHAT/L/6",
                "May your coffee always be sweet, my dear.");
        teller("jasmine", "Jasmine", "AVAILABLE", 6, 21, "COFFEE/TEXT/A/3 COUNSEL/TEXT/L/4 COUNSEL/CHAT/L/6",
                "Trust the little signs; they are on your side.");
        teller("melekabla", "Melek Abla", "AVAILABLE", 6, 21, "COFFEE/TEXT/A/3 COUNSEL/TEXT/L/4 COUNSEL/CHAT/L/6",
                "Stay kind and patient; good days are near.");
        teller("isabel", "Isabel", "AVAILABLE", 7, 20, "COFFEE/TEXT/L/7 COFFEE/CHAT/L/9",
                "The stars and the grounds agree: keep going.");
        teller("zaliha", "Zaliha", "BUSY", 8, 18, "COFFEE/VOCAL/L/8", "Listen to your heart; it already knows.");
        teller("lorenzo", "Lorenzo", "UNAVAILABLE", 9, 17, "COFFEE/TEXT/L/6",
                "Fortune favours the brave, so take that first step.");
        teller("gulumser", "Gülümser", "AVAILABLE", 0, 0, "COFFEE/TEXT/A/0", "Keep smiling; a smile opens every door!");
        teller("lalezar", "Lalezar", "AVAILABLE", 0, 0, "COFFEE/TEXT/A/2", "Like a tulip in spring, you will bloom again.");

        String[][] prizes = {{"c0", "CREDITS_TIER0", "1", "0"}, {"c1", "CREDITS_TIER1", "3", "0"}, {"c2", "CREDITS_TIER2", "5", "0"},
                {"Rc", "READING_CUP", "0", "1"}, {"Cr", "COFFEE_CUP_REGULAR", "0", "1"}, {"tJ", "READING_TEXT_JS", "3", "0"},
                {"tM", "READING_TEXT_MA", "3", "0"}, {"tI", "READING_TEXT_IS", "7", "0"}, {"tZ", "READING_VOCAL_ZA", "8", "0"},
                {"cM", "READING_CHAT_MA", "5", "0"}, {"cJ", "READING_CHAT_JS", "5", "0"}, {"cI", "READING_CHAT_IS", "9", "0"}};
        for (String[] p : prizes) PRIZES.put(p[0], new Object[]{p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3])});
        String[][] codes = {{"c1", "CREDITS_TIER1"}, {"c2", "CREDITS_TIER2"}, {"Rc", "READING_CUP"}, {"tJ", "READING_TEXT_JS"},
                {"tM", "READING_TEXT_MA"}, {"tI", "READING_TEXT_IS"}, {"tZ", "READING_VOCAL_ZA"}, {"cM", "READING_CHAT_MA"},
                {"cJ", "READING_CHAT_JS"}, {"cI", "READING_CHAT_IS"}, {"Ra", "REMOVE_ADS"}, {"Sg", "SUBSCRIPTION_GOLD"},
                {"Cr", "COFFEE_CUP_REGULAR"}, {"c0", "CREDITS_TIER0"}, {"d1", "DISCOUNT_TEXT_JS"}, {"d2", "DISCOUNT_TEXT_MA"},
                {"d3", "DISCOUNT_TEXT_IS"}, {"d4", "DISCOUNT_CHAT_MA"}, {"d5", "DISCOUNT_CHAT_JS"}, {"d6", "DISCOUNT_CHAT_IS"}};
        for (String[] c : codes) PRIZE_CODES.put(c[1], c[0]);

        SYMBOLS.put("bird", "news is on its way"); SYMBOLS.put("fish", "money will come to you");
        SYMBOLS.put("heart", "love is close"); SYMBOLS.put("road", "a journey lies ahead");
        SYMBOLS.put("key", "a closed door will open"); SYMBOLS.put("ring", "a promise will be made");
        SYMBOLS.put("tree", "your family will stand by you"); SYMBOLS.put("moon", "a secret will come to light");
        REL.put("SINGLE", "your heart is free, and someone new is about to notice you");
        REL.put("MARRIED", "your home is warm, and a small misunderstanding will pass quickly");
        REL.put("DIVORCED", "the past is behind you, and a fresh start is near");
        REL.put("WIDOW", "a dear memory gives you strength, and new company will lift your spirits");
        REL.put("INRELATIONSHIP", "your relationship is moving to a more serious step");
        REL.put("ENGAGED", "the wedding preparations will bring good luck");
        REL.put("ONESIDED", "the person you think of thinks of you more than you know");
        REL.put("SEPARATED", "a talk you have put off will bring clarity");
        JOB.put("EMPLOYED", "a colleague will bring you an opportunity at work");
        JOB.put("STUDYING", "your studies will pay off in an exam soon");
        JOB.put("LOOKINGFOR", "a job offer will come through someone you know");
        JOB.put("NOTINTERESTED", "a hobby of yours may start to earn you money");
        CATEGORIES.put("LOVE", "Love"); CATEGORIES.put("MONEY", "Money and work"); CATEGORIES.put("FRIENDS", "Friends");
    }

    // ---------------------------------------------------------------- state
    static class User {
        long id; int credits, freebies, loyalty, virtualCups;
        String discountKey, authProvider, authUserId, name, birthDate, gender, marital, job, contactEmail, email, phone, lastFreeRaffle;
        String language = "tr";
        Map<String, Map<String, Object>> sponsorships = new HashMap<>();   // offered, by draft (tempId)
        boolean hasSettings, sendEmail, publish, sounds = true;
        Map<String, String> pins = new HashMap<>(), info = new HashMap<>();
        Set<String> taken = new HashSet<>();   // one-time grants and uses
    }

    static class Sub {
        long id, userId, date, modified; Long parentId, autoRequestId;
        String tempId, name, birthDate, gender, marital, job, language, teller, persona, mode, ent = "COFFEE", email;
        boolean created, initiated, expedited, deleted, hasDelay;
        Map<String, Object> sponsorship;
        Map<String, String> images = new LinkedHashMap<>();
        List<Reading> readings = new ArrayList<>(); List<Request> requests = new ArrayList<>(); List<Question> questions = new ArrayList<>();
        String voice() { return persona != null ? persona : teller; }
    }

    static class Reading { long id, subId, created; Long read; int rating; String teller, telling, symbols; }

    static class Request {
        long id, subId, created; Long closed; int paidCredits, paidFreebies;
        String teller, mode, message, tags, comment, reply; boolean expedited, valid = true; Reading reading;
    }

    static class Chat {
        String id, teller, stage; Sub sub; Request req; boolean blocked, ended; int limit, count; Integer rating;
        List<Item> items = new ArrayList<>(); List<String> answers = new ArrayList<>();
    }

    static class Item { String id, type, control, message, symbol; long time, updated; }

    static class Question { long id; String text, tier, payType, answerText; Integer answerIndex; boolean preAsk; }

    static class Msg { String id, language; long userId, modified; Long subId, locked; boolean deleted; List<Map<String, Object>> items = new ArrayList<>(); }

    static class Raffle { String id, type, prize, nonce; long userId; boolean done; }

    /** A device the location SDK initialised: where it is (venues and beacons entered) and the templates shown to it. */
    static class ZennenixClient { String deviceId, integrationId; Set<String> near = new HashSet<>(); Map<String, Integer> shown = new HashMap<>(); }

    private final Map<String, Long> installs = new HashMap<>(), accounts = new HashMap<>(), appleTokens = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Long, Sub> subs = new LinkedHashMap<>();
    private final Map<Long, Reading> readings = new HashMap<>();
    private final Map<Long, Request> requests = new HashMap<>();
    private final Map<Long, Chat> autoChats = new HashMap<>(), requestChats = new HashMap<>();
    private final Map<String, Msg> msgs = new LinkedHashMap<>();
    private final Map<String, Raffle> raffles = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, Long> phoneOwners = new HashMap<>();
    private final Set<String> usedTx = new HashSet<>();
    private final List<Map<String, Object>> checkins = new ArrayList<>();
    private final Map<String, Long> fortumo = new HashMap<>();   // transaction ref -> user
    /** Web-login ids handed to a web page -> {expiry (ms), the user a scan logged the page in as} */
    private final Map<String, Long[]> webLogins = new HashMap<>();
    /** Facebook freebie requests and transfers received, by the recipient's Facebook id; a Facebook id belongs to one user. */
    private final Map<String, List<Map<String, Object>>> freebieRequests = new HashMap<>(), freebieTransfers = new HashMap<>();
    private final Map<String, Long> facebookOwners = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>(), records = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, ZennenixClient> zennenixClients = new HashMap<>();   // by access token
    private final SecureRandom rnd = new SecureRandom();
    private long seq = 1000, lastMs;
    private Clock clock = Clock.systemUTC();   // the tellers' working hours are read against it

    // ---------------------------------------------------------------- HTTP
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    public static KaaveFaliServer start(int port) throws IOException { return new KaaveFaliServer(port); }

    private KaaveFaliServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "kaavefali-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + port() + "/";
        for (String[] cup : VIRTUAL_CUPS) for (String type : new String[]{"CUP", "CUPB", "PLT"}) files.put(cup[1] + "-" + type + ".png", PNG);
        files.put("sponsor-wizard.png", PNG); files.put("sponsor-submission.png", PNG);
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return base; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        KaaveFaliServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("KaaveFali replacement server on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- helpers for tests
    public synchronized int credits(String installationId) { return user(installationId).credits; }
    public synchronized int freebies(String installationId) { return user(installationId).freebies; }
    public synchronized void setBalance(String installationId, int credits, int freebies) {
        User u = user(installationId); u.credits = credits; u.freebies = freebies;
    }
    /** Sets how many stamps the user's loyalty card holds. */
    public synchronized void setLoyalty(String installationId, int filled) { user(installationId).loyalty = filled; }
    /** Sets the clock the tellers' hours are read against (a test's fixed time); null: the system clock. */
    public synchronized void setClock(Clock c) { clock = c == null ? Clock.systemUTC() : c; }
    /** The last PIN "sent by SMS" to this number (as the client sent it), or null. */
    public synchronized String pin(String mobileNumber) { return sms.get(phone(mobileNumber)); }
    /** E-mails the server "sent": maps with to, subject, body. */
    public synchronized List<Map<String, Object>> outbox() { return new ArrayList<>(outbox); }
    /** What the web page gets to show as its QR code: a new web-login id, valid for validMs. */
    public synchronized String webLoginId(long validMs) {
        String id = randomHex(24);
        webLogins.put(id, new Long[]{System.currentTimeMillis() + validMs, null});
        return id;
    }
    /** Whether a scan in the app has logged the web page of this id in. */
    public synchronized boolean webLoggedIn(String id) { return webLogins.get(id)[1] != null; }
    /** Requests received, as "METHOD /path". */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    static class Req {
        String method, path, inst, country, body; String[] seg;
        Map<String, String> p = new HashMap<>(); Map<String, byte[]> files = new HashMap<>();
        String s(String k) { return p.get(k); }
        boolean has(String k) { String v = p.get(k); return v != null && !v.trim().isEmpty(); }
        boolean b(String k) { return "true".equalsIgnoreCase(p.get(k)); }
        Long l(String k) { try { return Long.valueOf(p.get(k).trim()); } catch (Exception e) { return null; } }
        String up(String k, String def) { return has(k) ? s(k).trim().toUpperCase(Locale.US) : def; }
        String low(String k) { return has(k) ? s(k).trim().toLowerCase(Locale.US) : null; }
    }

    static class Raw { final String type; final byte[] body; Raw(String type, byte[] body) { this.type = type; this.body = body; } }

    private void handle(HttpExchange ex) throws IOException {
        Object out; int status = 200;
        try {
            Req r = parse(ex);
            synchronized (this) { log.add(r.method + " " + r.path); out = route(r); }
            if (out == null) { status = 404; out = m("success", false, "resultCode", 404); }
        } catch (Exception e) {
            status = 400; out = m("success", false, "resultCode", 400, "userMessage", String.valueOf(e));
        }
        byte[] body; String type;
        if (out instanceof Raw) { body = ((Raw) out).body; type = ((Raw) out).type; }
        else if (out instanceof String) { body = ((String) out).getBytes(StandardCharsets.UTF_8); type = "text/plain; charset=utf-8"; }
        else { body = json(out).getBytes(StandardCharsets.UTF_8); type = "application/json; charset=utf-8"; }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.US);
        URI u = ex.getRequestURI();
        r.path = u.getRawPath();
        String clean = r.path.replaceAll("^/+|/+$", "");
        r.seg = clean.isEmpty() ? new String[0] : clean.split("/");
        for (int i = 0; i < r.seg.length; i++) r.seg[i] = URLDecoder.decode(r.seg[i], StandardCharsets.UTF_8);
        form(u.getRawQuery(), r.p);
        r.inst = ex.getRequestHeaders().getFirst("accesstoken");
        r.country = ex.getRequestHeaders().getFirst("country");
        byte[] body = ex.getRequestBody().readAllBytes();
        r.body = new String(body, StandardCharsets.UTF_8);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.US).startsWith("multipart/form-data")) multipart(body, ct, r);
        else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        for (String chunk : all.split(Pattern.quote("--" + bm.group(1)))) {
            int he = chunk.indexOf("\r\n\r\n");
            if (chunk.startsWith("--") || he < 0) continue;
            String head = chunk.substring(0, he), data = chunk.substring(he + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) r.files.put(name, bytes); else r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    static String attr(String head, String key) {
        Matcher mt = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return mt.find() ? mt.group(1) : null;
    }

    // ---------------------------------------------------------------- JSON writer
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String json(Object o) { StringBuilder sb = new StringBuilder(); write(sb, o); return sb.toString(); }

    /** Map entries whose value is null are left out, so optional fields are absent, not null. */
    static void write(StringBuilder sb, Object o) {
        if (o == null) sb.append("null");
        else if (o instanceof Number || o instanceof Boolean) sb.append(o);
        else if (o instanceof Map) {
            sb.append('{'); boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() == null) continue;
                if (!first) sb.append(',');
                first = false; str(sb, String.valueOf(e.getKey())); sb.append(':'); write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('['); boolean first = true;
            for (Object e : (Collection<?>) o) { if (!first) sb.append(','); first = false; write(sb, e); }
            sb.append(']');
        } else str(sb, o.toString());
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- small helpers
    long next() { return ++seq; }
    long nowMs() { long t = Math.max(System.currentTimeMillis(), lastMs + 1); lastMs = t; return t; }
    long nowS() { return System.currentTimeMillis() / 1000; }
    void touch(Sub s) { s.modified = nowS(); }

    static String sha2x2(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            return hex(d.digest(d.digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
    String randomHex(int n) { byte[] b = new byte[(n + 1) / 2]; rnd.nextBytes(b); return hex(b).substring(0, n); }
    static boolean email(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
    static String phone(String s) { return s == null ? null : s.replaceAll("[\\s\\-()]", ""); }
    static boolean oneOf(String v, String[] all) { return v != null && Arrays.asList(all).contains(v); }

    static boolean date(String s) {
        if (s == null) return false;
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd"); f.setLenient(false); f.parse(s); return s.length() == 10; }
        catch (Exception e) { return false; }
    }

    User newUser(int credits, int freebies) {
        User u = new User(); u.id = next(); u.credits = credits; u.freebies = freebies; users.put(u.id, u); return u;
    }

    /** The user an installation is on; a new installation gets a new user with the starting balance. */
    User user(String inst) {
        Long id = installs.get(inst);
        if (id == null) { User u = newUser(START_CREDITS, START_FREEBIES); installs.put(inst, u.id); return u; }
        return users.get(id);
    }

    Map<String, Object> ok(User u, Object... kv) {
        Map<String, Object> o = m("success", true, "credits", u.credits, "freebies", u.freebies);
        o.putAll(m(kv));
        return o;
    }

    Map<String, Object> fail(User u, int code, String message) {
        return m("success", false, "resultCode", code, "userMessage", message, "credits", u.credits, "freebies", u.freebies);
    }

    /** Takes the price of a reading: a cost above 0 in credits, otherwise one freebie (cup). */
    static boolean pay(User u, int cost) {
        if (cost > 0) { if (u.credits < cost) return false; u.credits -= cost; }
        else { if (u.freebies < 1) return false; u.freebies -= 1; }
        return true;
    }

    void record(User u, String what, Object detail) { records.add(m("user", u.id, "what", what, "detail", detail, "time", nowS())); }

    Sub ownSub(User u, Long id) {
        Sub s = id == null ? null : subs.get(id);
        return s != null && s.userId == u.id && !s.deleted ? s : null;
    }

    boolean offHours(Teller t) {
        if (t.status.equals("BUSY")) return true;
        if (t.start == t.end) return false;
        int h = ZonedDateTime.now(clock.withZone(ZoneOffset.UTC)).getHour();
        return t.start < t.end ? (h < t.start || h >= t.end) : (h < t.start && h >= t.end);
    }

    /** A teller outside her hours is busy for requests she reads later, and away for a live chat. */
    String status(Teller t, String mode) {
        if (!t.status.equals("AVAILABLE") || !offHours(t)) return t.status;
        return mode.equals("CHAT") ? "UNAVAILABLE" : "BUSY";
    }

    Map<String, Object> card(User u) { return m("id", "LC" + u.id, "filled", u.loyalty); }

    // ---------------------------------------------------------------- routes
    private Object route(Req r) {
        String[] s = r.seg; String p = String.join("/", s), M = r.method;
        if (M.equals("GET") && s.length == 2 && s[0].equals("files")) {
            byte[] b = files.get(s[1]);
            return b == null ? null : new Raw(s[1].endsWith(".png") ? "image/png" : "image/jpeg", b);
        }
        if (M.equals("GET") && s.length == 2 && s[0].equals("symbols"))
            return SYMBOLS.containsKey(s[1].replace(".png", "")) ? new Raw("image/png", PNG) : null;
        if (M.equals("GET") && s.length == 2 && s[0].equals("s")) return sharePage(s[1]);
        if (M.equals("GET") && s.length == 2 && s[0].equals("gifts"))
            return raffles.containsKey(s[1]) && raffles.get(s[1]).done ? "Kaave Fali gift: a regular cup reading, added to your cups." : null;
        if (ZENNENIX_ROUTES.contains(M + " " + (s.length > 0 ? s[0] : ""))) return zennenix(r, s);
        if (r.inst == null || r.inst.trim().isEmpty()) return m("success", false, "resultCode", 401, "userMessage", "no accesstoken");
        User u = user(r.inst);
        switch (M + " " + p) {
            case "GET packs": return packs(r, u);
            case "GET tellers/details": return tellers(r, u);
            case "GET tos": return m("success", true, "tos", TOS.getOrDefault(r.has("userLanguage") ? r.low("userLanguage") : "en", TOS.get("en")));
            case "POST users/settings": return settings(r, u);
            case "POST users/tokens":
                if (!r.has("deviceToken")) return fail(u, 400, "no token");
                u.info.put(r.b("isHMS") ? "token.HMS" : r.b("isFCM") ? "token.FCM" : "token.GCM", r.s("deviceToken"));
                return ok(u);
            case "POST users/email":
                if (!email(r.s("email"))) return fail(u, 400, "invalid e-mail address");
                u.email = r.s("email").trim(); u.contactEmail = u.email;
                return ok(u);
            case "POST users/mac": u.info.put("mac", r.s("address")); return ok(u, "switchUser", false);
            case "POST users/adid": u.info.put("adid", r.s("adid")); return ok(u);
            case "POST users/web": {
                Long[] login = webLogins.get(r.s("code"));
                if (login == null) return fail(u, 404, "unknown code");
                if (login[0] < System.currentTimeMillis()) return fail(u, 403, "expired code");
                login[1] = u.id;
                return ok(u);
            }
            case "POST users/purchases": return fail(u, 402, "the receipt could not be verified");   // billing's business
            case "POST users/promocode": return promo(r, u);
            case "POST users/freebies": return freebiePack(r, u);
            case "POST users/phonenumber": return phoneRegister(r, u);
            case "POST users/phonenumber/confirm": return phoneConfirm(r, u);
            case "POST users/reward": return reward(r, u);
            case "POST users/reward/freebies": return rewardFreebies(r, u);
            case "POST users/reward/gulumser": {
                if (!r.has("imageId") || !u.taken.add("gulumser:" + r.s("imageId"))) return fail(u, 409, "already rewarded");
                u.credits += 1;
                return ok(u, "resultCode", 200, "reward", 1);
            }
            case "POST users/facebook": return login(r, u, "FACEBOOK", r.s("fbAccessToken"));
            case "POST users/google": return login(r, u, "GOOGLE", r.s("googleIdToken"));
            case "POST users/huawei": return login(r, u, "HUAWEI", r.s("authorizationCode"));
            case "POST users/apple": return login(r, u, "APPLE", r.s("authorizationCode"));
            case "POST users/apple/verify": {
                Long owner = r.has("refreshToken") ? appleTokens.remove(r.s("refreshToken")) : null;
                if (owner == null || owner != u.id) return fail(u, 401, "unknown refresh token");
                String token = "rt-" + randomHex(32); appleTokens.put(token, u.id);
                return ok(u, "userDetails", userDetails(u), "authToken", token);
            }
            case "DELETE users/auth": {
                if (u.authProvider == null) return ok(u, "userDetails", userDetails(u));   // nothing linked here
                User n = newUser(0, 0); n.language = u.language; installs.put(r.inst, n.id);   // the account keeps its user
                return ok(n, "userDetails", userDetails(n));
            }
            case "POST app/sharing": return bonus(u, "sharing", BONUS_SHARING);
            case "POST app/instagram": return bonus(u, "instagram", BONUS_INSTAGRAM);
            case "POST app/rating": return bonus(u, "rating", BONUS_RATING);
            case "POST app/survey": {
                int[] grant = SURVEYS.get(r.up("surveyCode", ""));
                if (grant == null) return fail(u, 404, "unknown survey");
                if (!u.taken.add("survey:" + r.up("surveyCode", ""))) return fail(u, 409, "survey already completed");
                u.credits += grant[0]; u.freebies += grant[1];
                return ok(u);
            }
            case "POST cups/send": return sendCup(r, u);
            case "POST links/freebie": record(u, "freebieLink", null); return ok(u);
            case "POST links/invitation/take": {
                User inviter = r.l("inviterId") == null ? null : users.get(r.l("inviterId"));
                return invited(u, inviter) ? ok(u) : fail(u, 409, "invitation not taken");
            }
            case "POST share/reading": record(u, "share", m("channel", r.s("channel"), "teller", r.s("teller"))); return ok(u);
            case "POST ads": record(u, "adStats", r.s("statsData")); return ok(u);
            case "POST errors": record(u, "error", m("message", r.s("errorMessage"), "location", r.s("location"))); return ok(u);
            case "POST deeplinks": record(u, "deeplink", r.s("deepLink")); return ok(u);
            case "POST tellers/notify": {
                if (!TELLERS.containsKey(r.low("tellerName"))) return fail(u, 404, "unknown teller");
                String key = "notify:" + r.low("tellerName") + ":" + r.up("entertainmentType", "COFFEE");
                if (r.b("requested")) u.taken.add(key); else u.taken.remove(key);
                return ok(u);
            }
            case "GET sponsorship": {
                if (!"COFFEE".equals(r.up("entertainmentType", "")) || !r.has("submissionTempId")) return ok(u);
                Map<String, Object> offer = u.sponsorships.computeIfAbsent(r.s("submissionTempId"), t -> m("adId", "GLM-" + next(),
                        "wizardImageUrl", base + "files/sponsor-wizard.png", "submissionImageUrl", base + "files/sponsor-submission.png",
                        "dateExpires", System.currentTimeMillis() + SPONSORSHIP_DAYS * 86400000L));
                return ok(u, "details", offer);
            }
            case "GET help/topics": return m("success", true, "categories", helpTopics());
            case "GET virtualcups": {
                if (!"DEFAULT".equals(r.up("setting", "DEFAULT"))) return fail(u, 400, "unknown setting");
                String[] cup = VIRTUAL_CUPS[u.virtualCups++ % VIRTUAL_CUPS.length];
                return ok(u, "cupId", cup[0], "imageUrls", m("CUP", base + "files/" + cup[1] + "-CUP.png",
                        "CUPB", base + "files/" + cup[1] + "-CUPB.png", "PLT", base + "files/" + cup[1] + "-PLT.png"));
            }
            case "GET submissions": return listSubmissions(r, u);
            case "POST submissions": return addSubmission(r, u);
            case "POST submissions/images": return addImage(r, u);
            case "POST chats/ping": return ping(r, u);
            case "GET contact": {
                Long from = r.l("startFrom");
                List<Object> list = new ArrayList<>();
                for (Msg g : msgs.values()) if (g.userId == u.id && !g.deleted && (from == null || g.modified > from)) list.add(msgJson(g));
                return ok(u, "messages", list);
            }
            case "POST contact": return contact(r, u, null);
            case "POST raffles": return raffle(r, u);
            case "GET venues/search": return searchVenues(r, u);
            case "POST payments/fortumo": {
                String ref = "FRTM" + randomHex(16);
                fortumo.put(ref, u.id);
                return ok(u, "ref", ref);
            }
            case "POST freebies/transfers": return addFreebieTransfer(r, u);
            case "POST freebies/transfers/received": return processFreebieTransfers(r, u);
            case "DELETE freebies/requests/received": return deleteFreebieRequests(r, u);
        }
        if (s.length == 3 && s[0].equals("payments") && s[1].equals("fortumo") && M.equals("GET")) {
            Long owner = fortumo.get(s[2]);
            if (owner == null || owner != u.id) return fail(u, 404, "no such transaction");
            Map<String, Object> o = fail(u, 402, "the payment was not made");   // no billing here: never paid
            o.put("status", "REFUSED");
            return o;
        }
        if (s.length == 2 && s[0].equals("contact") && M.equals("POST")) return contact(r, u, s[1]);
        if (s.length == 2 && s[0].equals("contact") && M.equals("DELETE")) {
            Msg g = msgs.get(s[1]);
            if (g == null || g.userId != u.id || g.deleted) return fail(u, 404, "no such message");
            g.deleted = true;
            return ok(u);
        }
        if (s.length == 2 && s[0].equals("raffles") && M.equals("POST")) return finishRaffle(r, u, s[1]);
        if (s.length == 2 && s[0].equals("facefilter") && M.equals("POST")) { record(u, "faceFilter", s[1]); return ok(u); }
        if (s.length == 2 && s[0].equals("submissions") && M.equals("DELETE")) {
            Sub sub = ownSub(u, parseLong(s[1]));
            if (sub == null) return fail(u, 404, "no such submission");
            for (Sub c : subs.values()) if (c.id == sub.id || Objects.equals(c.parentId, sub.id)) { c.deleted = true; touch(c); }
            return ok(u);
        }
        if (s.length == 3 && s[0].equals("submissions") && M.equals("POST")) {
            Long id = parseLong(s[1]);
            switch (s[2]) {
                case "readings": return newReading(r, u, id);
                case "requests": return addRequest(r, u, id);
                case "email": return emailSubmission(r, u, id);
                case "boost": return boost(r, u, s[1]);
                case "question": return question(r, u, id);
                case "checkin": return checkin(r, u, id);
            }
        }
        if (s.length == 3 && s[0].equals("readings") && M.equals("POST")) {
            Reading rd = readings.get(parseLong(s[1]));
            Sub sub = rd == null ? null : ownSub(u, rd.subId);
            if (sub == null) return fail(u, 404, "no such reading");
            if (s[2].equals("read")) {
                Long ms = r.l("dateRead");
                rd.read = ms == null ? nowS() : ms / 1000; touch(sub);
                return ok(u);
            }
            if (s[2].equals("rating")) {
                Long rating = r.l("rating");
                if (rating == null || rating < 0 || rating > 3) return fail(u, 400, "rating must be 0-3");
                rd.rating = rating.intValue(); touch(sub);
                return ok(u);
            }
        }
        if (s.length == 3 && s[0].equals("requests") && s[2].equals("comment") && M.equals("POST")) {
            Request q = requests.get(parseLong(s[1]));
            Sub sub = q == null ? null : ownSub(u, q.subId);
            if (sub == null) return fail(u, 404, "no such request");
            if (!r.has("comment")) return fail(u, 400, "empty comment");
            q.comment = r.s("comment").trim();
            q.reply = "Thank you for your words, " + nameOf(sub) + ". " + TELLERS.get(q.teller).closing;
            touch(sub);
            return ok(u, "requestDetails", requestJson(q));
        }
        return null;
    }

    static Long parseLong(String s) { try { return Long.valueOf(s); } catch (Exception e) { return null; } }

    // ---------------------------------------------------------------- the location SDK (Zennenix v3)
    /** Its calls send JSON texts: init gives an access token, events are kept, and a venue's promotion comes back as a template. */
    Object zennenix(Req r, String[] s) {
        if (s[0].equals("zennenix")) {   // zennenix/impression/<template guid>, the template's impression link
            records.add(m("what", "zennenixImpression", "detail", s.length > 2 ? s[2] : null, "time", nowS()));
            return m("response", "true");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> b = r.body.trim().startsWith("{") ? (Map<String, Object>) readJson(r.body) : new HashMap<>();
        if (s[0].equals("init")) {
            if (!filled(b.get("APIUser")) || !filled(b.get("APIKey")) || !filled(b.get("deviceId"))) return m("result", "false");
            ZennenixClient c = new ZennenixClient();
            c.deviceId = (String) b.get("deviceId"); c.integrationId = (String) b.get("integrationId");
            String token = randomHex(32);
            zennenixClients.put(token, c);
            List<Object> fences = new ArrayList<>();
            for (Object[] v : VENUES) fences.add(m("guid", v[0], "latitude", v[2], "longitude", v[3], "radius", 150));
            return m("result", "true", "accessToken", token, "GeneralInterval", "60", "SearchInterval", "60", "exitInterval", "30",
                    "scanPeriod", "1100", "betweenScanPeriod", "1000", "supportOffline", false, "enableBundleList", 0,
                    "UUIDList", List.of(ZENNENIX_UUID), "locationSet", fences);
        }
        ZennenixClient c = zennenixClients.get(String.valueOf(b.get("accessToken")));
        if (c == null) return m("result", "false", "response", "false");
        records.add(m("what", "zennenix " + s[0], "detail", b, "time", nowS()));
        List<Object> templates = new ArrayList<>();
        switch (s[0]) {
            case "serverEvent":   // beacons seen: a template for each newly entered one whose venue has a promotion
                for (Object d : (List<?>) b.getOrDefault("devices", List.of())) {
                    String majorMinor = String.valueOf(((Map<?, ?>) d).get("majorMinor")), venue = ZENNENIX_BEACONS.get(majorMinor);
                    if (venue != null && c.near.add(majorMinor)) zennenixTemplate(c, venue, majorMinor, templates);
                }
                return m("templates", templates);
            case "notifyLocation": {   // a geofence (venue) entered or left
                String guid = String.valueOf(b.get("guid"));
                if ("exit".equals(b.get("type"))) c.near.remove(guid);
                else if ("enter".equals(b.get("type")) && c.near.add(guid)) zennenixTemplate(c, guid, null, templates);
                return m("deleteGoefences", false, "templates", templates);
            }
            case "exitClient": c.near.remove(String.valueOf(b.get("majorMinor"))); return m("response", "true");
            case "notifyClient": return m("result", "true");
            case "notifyTemplate": {   // templates shown from the offline list: the show count of each
                List<Object> counts = new ArrayList<>();
                for (Object d : (List<?>) b.getOrDefault("guidDeviceList", List.of())) {
                    String guid = String.valueOf(((Map<?, ?>) d).get("guid"));
                    counts.add(m("guid", guid, "showCount", c.shown.merge(guid, 1, Integer::sum)));
                }
                return m("response", json(m("result", "true", "transactionId", randomHex(16), "templateResult", counts)));
            }
            default: {   // serverEventOffline: every beacon template, with the rules the SDK matches itself
                for (String majorMinor : new TreeSet<>(ZENNENIX_BEACONS.keySet())) zennenixTemplate(c, ZENNENIX_BEACONS.get(majorMinor), majorMinor, templates);
                int total = 0;
                for (int n : c.shown.values()) total += n;
                return m("maxShowCount", 10, "totalShowCount", total, "merchants", m("kaavefali", templates));
            }
        }
    }

    /** Adds the venue's promotion as a notification template (type 0), if the venue has one. */
    void zennenixTemplate(ZennenixClient c, String venue, String majorMinor, List<Object> templates) {
        for (Object[] v : VENUES) {
            if (!v[0].equals(venue) || ((String) v[5]).isEmpty()) continue;
            String guid = "T-" + venue;
            templates.add(m("type", 0, "result", "true", "imageGUID", guid, "pushText", v[1] + ": " + v[5], "device", majorMinor,
                    "transactionId", randomHex(16), "impressionLink", base + "zennenix/impression/" + guid,
                    "options", m("minFrequency", 60, "maxTimes", 3, "duration", 0, "showCount", c.shown.getOrDefault(guid, 0)),
                    "rules", majorMinor == null ? List.of() : List.of(m("device", majorMinor, "range", "all", "type", 0)),
                    "actions", List.of(), "fields", List.of()));
        }
    }

    static boolean filled(Object o) { return o instanceof String && !((String) o).trim().isEmpty(); }

    /** A small JSON reader for the SDK's bodies: objects become maps, arrays lists, numbers doubles. */
    static Object readJson(String s) { return readJson(s, new int[]{0}); }

    static Object readJson(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> o = new LinkedHashMap<>(); List<Object> l = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                if (s.charAt(at[0]) == (c == '{' ? '}' : ']')) { at[0]++; return c == '{' ? o : l; }
                if (c == '[') { l.add(readJson(s, at)); continue; }
                String k = (String) readJson(s, at);
                while (s.charAt(at[0]) != ':') at[0]++;
                at[0]++;
                o.put(k, readJson(s, at));
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char ch = s.charAt(++at[0]); ch != '"'; ch = s.charAt(++at[0])) {
                if (ch != '\\') { sb.append(ch); continue; }
                char e = s.charAt(++at[0]);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; }
                else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            at[0]++;
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String t = s.substring(start, at[0]);
        return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : (Object) Double.valueOf(t);
    }

    // ---------------------------------------------------------------- packs, tellers, settings
    Object packs(Req r, User u) {
        if (r.has("userLanguage") && !u.hasSettings) u.language = r.low("userLanguage");
        for (String k : new String[]{"bundleVersion", "osVersion", "buildNumber", "refChannel", "refCampaign", "tzOffset", "dataOptOut"})
            if (r.has(k)) u.info.put(k, r.s(k));
        List<Object> credits = new ArrayList<>(), cups = new ArrayList<>(), subscriptions = new ArrayList<>(), coins = new ArrayList<>();
        List<Object> discounted = new ArrayList<>();
        List<String> products = new ArrayList<>();
        for (Object[] c : CREDIT_PACKS) { credits.add(creditPack(c)); products.add((String) c[1]); }
        for (Object[] c : DISCOUNTED_PACKS) { discounted.add(creditPack(c)); products.add((String) c[1]); }
        if (u.discountKey == null) u.discountKey = randomHex(16);   // the key a discount link or push carries
        for (Object[] f : FREEBIE_PACKS)
            cups.add(m("id", f[0], "name", f[1], "details", f[3] + " free readings for " + f[2] + " credits", "cost", f[2]));
        for (String[] s : SUBSCRIPTIONS) { subscriptions.add(m("productId", s[0], "formattedPrice", "₺" + s[1], "type", s[2])); products.add(s[0]); }
        for (int t = 1; t <= 4; t++) {
            String id = "com.pelsalia.kaavefali.coin.t" + t;
            coins.add(m("id", (long) t, "productId", id, "type", "QUESTION", "tier", "T" + t,
                    "formattedPrice", String.format(Locale.US, "₺%.2f", 5 * t - 0.01), "price", 5 * t - 0.01, "currencyCode", "TRY"));
            products.add(id);
        }
        Map<String, Object> o = ok(u, "endpoints", List.of(base), "creditPacks", credits, "freebiePacks", cups,
                "discountedPacks", discounted, "discountKey", u.discountKey, "bonusFreebiesForRequests", CUPS_PER_REQUEST,
                "subscriptions", subscriptions, "coins", coins, "inappProductIds", products, "tosRevision", TOS_REVISION,
                "symbolsRepository", base + "symbols", "adsEnabled", true, "armsEnabled", true, "entTypes", List.of("COFFEE", "COUNSEL"),
                "bonusCreditsForLogin", BONUS_LOGIN, "bonusCreditsForInstagram", BONUS_INSTAGRAM, "bonusCreditsForRating", BONUS_RATING,
                "bonusCreditsForSharing", BONUS_SHARING, "bonusCreditsForInviting", BONUS_INVITING, "bonusCreditsForPhone", BONUS_PHONE,
                "bonusCreditsForSurvey", BONUS_SURVEY, "surveySatisfaction", offered(u, "SATISFACTION-1"), "surveyBonus", offered(u, "BONUS-1"),
                "surveyFree", offered(u, "FREE-1"), "raffleType", "FREE", "raffleCost", RAFFLE_COST, "helpTimestamp", HELP_TIMESTAMP,
                "loyaltyCard", card(u), "countryCode", r.country, "userId", u.id, "guestTellers", m("gulumser", TELLERS.get("gulumser").name));
        o.put("settings", userDetails(u));   // what the user's settings hold, saved or not yet
        if (u.authProvider != null) o.put("authProvider", u.authProvider);
        return o;
    }

    static Map<String, Object> creditPack(Object[] c) {
        return m("id", c[0], "productId", c[1], "name", c[2], "details", c[3] + " credits", "creditCount", c[3],
                "formattedPrice", String.format(Locale.US, "₺%.2f", (Double) c[4]), "price", c[4], "currencyCode", "TRY");
    }

    /** A survey is offered until the user has completed it (absent afterwards). */
    static String offered(User u, String survey) { return u.taken.contains("survey:" + survey) ? null : survey; }

    Object tellers(Req r, User u) {
        String ent = r.up("entertainmentType", "COFFEE");
        if (!ent.equals("COFFEE") && !ent.equals("COUNSEL")) return fail(u, 400, "unknown entertainment type");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Teller t : TELLERS.values()) {
            List<Object> configs = new ArrayList<>();
            for (String mode : new String[]{"TEXT", "VOCAL", "CHAT"}) {
                Integer cost = t.cost(ent, mode);
                if (cost == null) continue;
                boolean live = !t.auto(ent, mode);
                configs.add(config(t, mode, "BASE", cost, live, live && u.loyalty >= CARD_SLOTS ? "LC" + u.id : null));
                if (live) configs.add(config(t, mode, "EXP", cost + EXP_EXTRA, true, null));
            }
            if (!configs.isEmpty()) out.put(t.code, m("name", t.name, "order", t.order, "configs", configs));
        }
        return ok(u, "tellers", out);
    }

    /** Live tellers work their hours (UTC) and answer in 24 hours, or 2 when expedited; automatic ones always, at once. */
    Map<String, Object> config(Teller t, String mode, String extra, int cost, boolean live, String cardId) {
        return m("mode", mode, "extra", extra, "cost", cost, "discount", 0, "iapOnly", "OFF",
                "duration", live ? (extra.equals("EXP") ? 2 : 24) : 0, "startHour", live ? t.start : 0, "endHour", live ? t.end : 0,
                "cardId", cardId, "status", status(t, mode));
    }

    Object settings(Req r, User u) {
        if (!r.has("name") || !date(r.s("birthDate")) || !oneOf(r.s("gender"), GENDERS)
                || !oneOf(r.s("maritalStatus"), RELATIONSHIPS) || !oneOf(r.s("jobStatus"), JOBS))
            return fail(u, 400, "incomplete or invalid settings");
        u.name = r.s("name").trim(); u.birthDate = r.s("birthDate"); u.gender = r.s("gender");
        u.marital = r.s("maritalStatus"); u.job = r.s("jobStatus");
        if (email(r.s("contactEmail"))) u.contactEmail = r.s("contactEmail").trim();
        if (r.has("canSendEmail")) u.sendEmail = r.b("canSendEmail");
        if (r.has("publishSubmissions")) u.publish = r.b("publishSubmissions");
        if (r.has("soundsEnabled")) u.sounds = r.b("soundsEnabled");
        if (r.has("language")) u.language = r.low("language");
        u.hasSettings = true;
        return ok(u);
    }

    static Map<String, Object> userDetails(User u) {
        return m("id", u.id, "email", u.email, "contactEmail", u.contactEmail, "authUserId", u.authUserId, "authProvider", u.authProvider,
                "name", u.name, "birthDate", u.birthDate, "gender", u.gender, "maritalStatus", u.marital, "jobStatus", u.job,
                "level", "USER", "publishSubmissions", u.publish, "publishFortunes", false, "soundsEnabled", u.sounds,
                "sendEmail", u.sendEmail, "credits", u.credits, "freebies", u.freebies, "subscriptionType", "SILVER");
    }

    // ---------------------------------------------------------------- credits, bonuses, logins
    Object bonus(User u, String what, int credits) {
        if (!u.taken.add(what)) return fail(u, 409, "already rewarded");
        u.credits += credits;
        return ok(u);
    }

    Object promo(Req r, User u) {
        String code = r.up("promoCode", "");
        Integer credits = PROMO_CODES.get(code);
        if (credits == null) return fail(u, 404, "Unknown promo code.");
        if (!u.taken.add("promo:" + code)) return fail(u, 409, "You have already used this promo code.");
        u.credits += credits;
        return ok(u, "userMessage", credits + " credits have been added to your account.");
    }

    Object freebiePack(Req r, User u) {
        for (Object[] f : FREEBIE_PACKS) {
            if (!f[0].equals(r.l("packId"))) continue;
            if (u.credits < (Integer) f[2]) return fail(u, 403, "not enough credits");
            u.credits -= (Integer) f[2]; u.freebies += (Integer) f[3];
            return ok(u);
        }
        return fail(u, 404, "unknown pack");
    }

    Object phoneRegister(Req r, User u) {
        String number = phone(r.s("mobileNumber"));
        if (number == null || !number.matches("\\+?\\d{7,15}")) return fail(u, 400, "Please enter a valid phone number.");
        Long owner = phoneOwners.get(number);
        if (owner != null) return fail(u, 409, owner == u.id ? "This number is already confirmed." : "This number is in use by another account.");
        String pin = String.format("%06d", rnd.nextInt(1000000));
        u.pins.put(number, pin); sms.put(number, pin);
        System.out.println("SMS to " + number + ": your Kaave Fali PIN is " + pin);
        return ok(u, "userMessage", "A PIN has been sent to " + number + ".");
    }

    Object phoneConfirm(Req r, User u) {
        String number = phone(r.s("mobileNumber"));
        if (phoneOwners.containsKey(number)) return fail(u, 409, "This number is already confirmed.");
        String pin = u.pins.get(number);
        if (pin == null || !pin.equals(r.s("pin") == null ? null : r.s("pin").trim())) return fail(u, 403, "The PIN is not correct.");
        u.pins.remove(number); u.phone = number; phoneOwners.put(number, u.id);
        if (u.taken.add("phone")) u.credits += BONUS_PHONE;
        return ok(u, "userMessage", "Your phone number is confirmed.");
    }

    Object reward(Req r, User u) {
        String tx = r.s("txId");
        if (tx == null || !sha2x2(r.inst.toUpperCase(Locale.US) + ":" + tx).equalsIgnoreCase(String.valueOf(r.s("verifier"))))
            return fail(u, 403, "verifier mismatch");
        if (!usedTx.add("reward:" + tx)) return fail(u, 409, "already rewarded");
        u.credits += VIDEO_REWARD_CREDITS;
        record(u, "videoReward", r.s("network"));
        return ok(u);
    }

    Object rewardFreebies(Req r, User u) {
        String tx = r.s("txId"), n = r.s("freebies");
        Long count = r.l("freebies");
        if (tx == null || count == null || !sha2x2(n + ":" + r.inst.toUpperCase(Locale.US) + ":" + tx).equalsIgnoreCase(String.valueOf(r.s("verifier"))))
            return fail(u, 403, "verifier mismatch");
        if (count < 1 || count > MAX_REWARD_FREEBIES) return fail(u, 400, "reward out of range");
        if (!usedTx.add("freebies:" + tx)) return fail(u, 409, "already rewarded");
        u.freebies += count.intValue();
        return ok(u);
    }

    Object sendCup(Req r, User u) {
        Long to = r.has("recipientToken") ? installs.get(r.s("recipientToken")) : null;
        if (to == null || to == u.id || !r.has("requestToken")) return fail(u, 404, "unknown recipient");
        if (u.freebies < CUPS_PER_REQUEST) return fail(u, 403, "no cups to send");
        if (!usedTx.add("cup:" + r.s("requestToken"))) return fail(u, 409, "this request has been answered");
        u.freebies -= CUPS_PER_REQUEST; users.get(to).freebies += CUPS_PER_REQUEST;
        return ok(u);
    }

    /** An invitation pays the inviter once per invited user. */
    boolean invited(User u, User inviter) {
        if (inviter == null || inviter.id == u.id || !u.taken.add("invited")) return false;
        inviter.credits += BONUS_INVITING;
        return true;
    }

    Object login(Req r, User u, String provider, String token) {
        if (token == null || token.trim().isEmpty()) return fail(u, 400, "missing token");
        String account = provider + ":" + sha2x2(provider + ":" + token.trim()).substring(0, 16);
        Long owner = accounts.get(account);
        boolean switchUser = false;
        if (owner == null) accounts.put(account, u.id);
        else if (owner != u.id) { installs.put(r.inst, owner); u = users.get(owner); switchUser = true; }
        u.authProvider = provider; u.authUserId = account;
        if (u.taken.add("login")) u.credits += BONUS_LOGIN;
        if (r.has("inviterToken") && installs.containsKey(r.s("inviterToken"))) invited(u, users.get(installs.get(r.s("inviterToken"))));
        Map<String, Object> o = ok(u, "userDetails", userDetails(u), "switchUser", switchUser);
        if (provider.equals("APPLE")) { String t = "rt-" + randomHex(32); appleTokens.put(t, u.id); o.put("authToken", t); }
        return o;
    }

    // ---------------------------------------------------------------- submissions
    Map<String, Object> imagesJson(Sub s, boolean expected) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String type : new String[]{"CUP", "CUPB", "PLT"}) {
            String key = s.images.get(type);
            if (key == null && expected && s.ent.equals("COFFEE")) key = "sub" + s.id + "-" + type + ".jpg";
            if (key != null) out.put(type, base + "files/" + key);
        }
        return out;
    }

    Map<String, Object> readingJson(Reading rd) {
        return m("id", rd.id, "telling", rd.telling, "dateCreated", rd.created, "dateRead", rd.read, "symbols", rd.symbols,
                "rating", rd.rating, "isLate", false, "isDeleted", false, "tellerName", rd.teller);
    }

    Map<String, Object> requestJson(Request q) {
        return m("id", q.id, "dateRequested", q.created, "dateClosed", q.closed, "isValid", q.valid, "url", base + "s/" + q.subId,
                "comment", q.comment, "reply", q.reply, "readingMode", q.mode, "requestedTeller", q.teller,
                "readingDetails", q.reading == null ? null : readingJson(q.reading), "expedited", q.expedited,
                "interactive", q.mode.equals("CHAT"));
    }

    Map<String, Object> submissionJson(Sub s) {
        List<Object> rs = new ArrayList<>(), qs = new ArrayList<>(), questions = new ArrayList<>();
        for (Reading rd : s.readings) rs.add(readingJson(rd));
        for (Request q : s.requests) qs.add(requestJson(q));
        for (Question q : s.questions) questions.add(m("id", q.id, "question", q.text, "type", "YESNO", "tier", q.tier,
                "payType", q.payType, "answerIndex", q.answerIndex, "answerText", q.answerText, "preAsk", q.preAsk));
        return m("id", s.id, "parentId", s.parentId, "autoRequestId", s.autoRequestId, "name", s.name, "birthDate", s.birthDate,
                "gender", s.gender, "maritalStatus", s.marital, "jobStatus", s.job, "language", s.language, "submissionDate", s.date,
                "url", base + "s/" + s.id, "hasDelay", s.hasDelay, "expedited", s.expedited, "isValid", true, "isRefund", false,
                "requestedTeller", s.teller, "tellerPersona", s.persona, "readingMode", s.mode, "entertainmentType", s.ent,
                "images", imagesJson(s, false), "fortunes", rs, "requests", qs, "questions", questions, "sponsorship", s.sponsorship);
    }

    Object listSubmissions(Req r, User u) {
        Set<Long> ids = new HashSet<>();
        if (r.has("submissionIds")) for (String id : r.s("submissionIds").split("\\|")) if (parseLong(id.trim()) != null) ids.add(parseLong(id.trim()));
        Long since = r.l("startDate");
        List<Object> list = new ArrayList<>();
        for (Sub s : subs.values()) {
            if (s.userId != u.id || !s.created || s.deleted) continue;
            if (ids.contains(s.id) || (since != null && s.modified >= since) || (ids.isEmpty() && since == null)) list.add(submissionJson(s));
        }
        return ok(u, "submissions", list);
    }

    Sub newSub(User u) { Sub s = new Sub(); s.id = next(); s.userId = u.id; s.modified = nowS(); subs.put(s.id, s); return s; }

    Sub draft(User u, String tempId) {
        for (Sub s : subs.values()) if (s.userId == u.id && tempId.equals(s.tempId) && !s.deleted) return s;
        return null;
    }

    Object addSubmission(Req r, User u) {
        String ent = r.up("entertainmentType", "COFFEE"), mode = r.up("readingMode", "TEXT");
        String tellerName = r.low("tellerName"), persona = r.low("tellerPersona");
        Teller t = TELLERS.get(persona != null ? persona : tellerName);
        Integer cost = t == null ? null : t.cost(ent, mode);
        if (cost == null) return fail(u, 400, "this teller does not read " + ent + "/" + mode);
        if (!r.has("name") || !date(r.s("birthDate")) || !oneOf(r.s("gender"), GENDERS)
                || !oneOf(r.s("maritalStatus"), RELATIONSHIPS) || !oneOf(r.s("jobStatus"), JOBS))
            return fail(u, 400, "incomplete submission details");
        boolean auto = t.auto(ent, mode);
        if (!auto && t.status.equals("UNAVAILABLE")) return fail(u, 503, t.name + " is not available");
        String[] cup = null;
        if (r.has("virtualCupId")) {
            for (String[] c : VIRTUAL_CUPS) if (c[0].equals(r.s("virtualCupId"))) cup = c;
            if (cup == null) return fail(u, 404, "unknown virtual cup");
        }
        Sub s = r.has("tempId") ? draft(u, r.s("tempId")) : null;
        if (s != null && s.created) return submissionReply(u, s);   // a retry: no second charge
        if (auto && !pay(u, cost)) return fail(u, 403, "not enough credits");   // live readings are paid by their request
        if (s == null) { s = newSub(u); s.tempId = r.s("tempId"); }
        s.name = r.s("name").trim(); s.birthDate = r.s("birthDate"); s.gender = r.s("gender");
        s.marital = r.s("maritalStatus"); s.job = r.s("jobStatus"); s.ent = ent; s.mode = mode;
        if (!u.hasSettings) { u.name = s.name; u.birthDate = s.birthDate; u.gender = s.gender; u.marital = s.marital; u.job = s.job; }   // the profile a cup gave, until Settings are saved
        s.teller = tellerName; s.persona = persona; s.language = r.has("userLanguage") ? r.low("userLanguage") : u.language;
        s.created = true; s.date = nowS(); s.hasDelay = !auto;
        if (cup != null) for (String type : new String[]{"CUP", "CUPB", "PLT"}) s.images.put(type, cup[1] + "-" + type + ".png");
        Map<String, Object> offer = s.tempId == null ? null : u.sponsorships.get(s.tempId);   // the draft's offer, taken before it expires
        if (offer != null && ent.equals("COFFEE") && "tr".equals(s.language) && offer.get("adId").equals(r.s("sponsorshipId"))
                && (Long) offer.get("dateExpires") > System.currentTimeMillis()) s.sponsorship = offer;
        if (auto && mode.equals("CHAT")) s.autoRequestId = next();
        if (complete(s)) initiate(s);
        touch(s);
        return submissionReply(u, s);
    }

    Map<String, Object> submissionReply(User u, Sub s) {
        return ok(u, "submissionId", s.id, "hasDelay", s.hasDelay, "requestedTeller", s.teller, "tellerPersona", s.persona,
                "url", base + "s/" + s.id, "images", imagesJson(s, true), "autoRequestId", s.autoRequestId);
    }

    static boolean complete(Sub s) {
        return !s.ent.equals("COFFEE") || s.images.keySet().containsAll(List.of("CUP", "CUPB", "PLT"));
    }

    Object addImage(Req r, User u) {
        Sub s;
        if (r.has("submissionId")) { s = ownSub(u, r.l("submissionId")); if (s == null) return fail(u, 404, "no such submission"); }
        else if (r.has("tempId")) { s = draft(u, r.s("tempId")); if (s == null) { s = newSub(u); s.tempId = r.s("tempId"); } }
        else return fail(u, 400, "no submission");
        byte[] image = r.files.get("imageFile");
        if (image != null) {
            String type = r.up("imageType", "");
            if (!List.of("CUP", "CUPB", "PLT").contains(type) || image.length == 0) return fail(u, 400, "bad image");
            String key = "sub" + s.id + "-" + type + ".jpg";
            files.put(key, image); s.images.put(type, key); touch(s);
        }
        if (s.created && !s.initiated && complete(s)) initiate(s);
        // The teller offered after the cup: the first who reads coffee in text by request.
        Teller offer = TELLERS.values().stream().filter(t -> t.cost("COFFEE", "TEXT") != null && !t.auto("COFFEE", "TEXT")).findFirst().get();
        return ok(u, "submissionId", s.id, "processInitiated", s.initiated, "autoRequestId", s.autoRequestId, "loyaltyCard", card(u),
                "customReadingTeller", offer.code, "customReadingTip", offer.name + " can read your cup in more detail, just ask.");
    }

    /** All images are in: an automatic teller reads the cup now (text) or opens the chat. */
    void initiate(Sub s) {
        s.initiated = true;
        Teller t = TELLERS.get(s.voice());
        if (t.auto(s.ent, s.mode)) {
            if (s.mode.equals("CHAT")) startChat(s, null);
            else {
                s.readings.add(compose(s, s.voice(), null, null));
                if (s.ent.equals("COFFEE")) addQuestions(s);
            }
        }
        touch(s);
    }

    Object newReading(Req r, User u, Long parentId) {
        Sub p = ownSub(u, parentId);
        if (p == null || !p.created) return fail(u, 404, "no such submission");
        if (!p.initiated) return fail(u, 409, "the images are not complete yet");
        String code = r.low("tellerName"), mode = r.up("readingMode", "TEXT");
        Teller t = TELLERS.get(code);
        if (t == null || t.cost(p.ent, mode) == null) return fail(u, 400, "this teller does not read " + p.ent + "/" + mode);
        if (!t.auto(p.ent, mode)) return fail(u, 400, t.name + " reads by request, not at once");
        if (!pay(u, t.cost(p.ent, mode))) return fail(u, 403, "not enough credits");
        Sub c = newSub(u);
        c.parentId = p.id; c.name = p.name; c.birthDate = p.birthDate; c.gender = p.gender; c.marital = p.marital; c.job = p.job;
        c.language = p.language; c.ent = p.ent; c.mode = mode; c.images.putAll(p.images); c.created = true; c.date = nowS();
        if (code.equals("gulumser")) { c.teller = "falcibaci"; c.persona = code; } else c.teller = code;
        if (mode.equals("CHAT")) c.autoRequestId = next();
        initiate(c);
        return ok(u, "submissionDetails", submissionJson(c));
    }

    Object emailSubmission(Req r, User u, Long id) {
        Sub s = ownSub(u, id);
        if (s == null || !s.created) return fail(u, 404, "no such submission");
        String to = r.has("emailAddress") ? r.s("emailAddress").trim() : u.contactEmail != null ? u.contactEmail : u.email;
        if (!email(to)) return fail(u, 401, "invalid e-mail address");
        StringBuilder body = new StringBuilder();
        for (Reading rd : s.readings) body.append(rd.telling).append("\n\n");
        for (Request q : s.requests) if (q.reading != null) body.append(q.reading.telling).append("\n\n");
        s.email = to;
        if (body.length() == 0) body.append("Your reading is being prepared; it will be in the app as soon as it is ready.");
        outbox.add(m("to", to, "subject", "Your Kaave Fali reading for " + s.name, "body", body.toString().trim(), "submissionId", s.id));
        return ok(u);
    }

    Object boost(Req r, User u, String id) {
        Sub s = ownSub(u, parseLong(id));
        if (s == null || !s.created) return fail(u, 404, "no such submission");
        String tx = r.s("txId");
        if (tx == null || !sha2x2(id + ":" + r.inst.toUpperCase(Locale.US) + ":" + tx).equalsIgnoreCase(String.valueOf(r.s("verifier"))))
            return fail(u, 403, "verifier mismatch");
        if (s.expedited || !usedTx.add("boost:" + tx)) return fail(u, 409, "already boosted");
        s.expedited = true; s.hasDelay = false; touch(s);
        return ok(u);
    }

    String sharePage(String id) {
        Sub s = subs.get(parseLong(id));
        if (s == null || !s.created || s.deleted) return null;
        StringBuilder sb = new StringBuilder("Kaave Fali reading for " + s.name + "\n\n");
        for (Reading rd : s.readings) sb.append(rd.telling).append("\n\n");
        for (Request q : s.requests) if (q.reading != null) sb.append(q.reading.telling).append("\n\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------- readings written from the submission
    static String nameOf(Sub s) { return s.name == null || s.name.isEmpty() ? "my dear" : s.name; }

    /** The topic of a free-text question, by its keywords: LOVE, MONEY, FRIENDS or null. */
    static String topic(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.matches("(?s).*(love|aşk|ask|sevgili|kalp|heart|marry|evlen).*")) return "LOVE";
        if (t.matches("(?s).*(money|para|job|work|iş|career|kariyer|maaş|salary).*")) return "MONEY";
        if (t.matches("(?s).*(friend|arkadaş|dost).*")) return "FRIENDS";
        return null;
    }

    /** A teller's answer to a free-text question. */
    static String answer(Sub s, String text) {
        String topic = topic(text);
        if ("LOVE".equals(topic)) return "About love: " + REL.getOrDefault(s.marital, REL.get("SINGLE")) + ".";
        if ("MONEY".equals(topic)) return "About money and work: " + JOB.getOrDefault(s.job, JOB.get("EMPLOYED")) + ".";
        if ("FRIENDS".equals(topic)) return "About your friends: " + FRIENDS + ".";
        List<String> codes = new ArrayList<>(SYMBOLS.keySet());
        int h = text.toLowerCase(Locale.ROOT).hashCode();
        String c = codes.get(Math.floorMod(h, codes.size()));
        return (Math.floorMod(h, 2) == 0 ? "The cup says yes: " : "The cup says not yet: ") + "I see a " + c + ", and " + SYMBOLS.get(c) + ".";
    }

    Reading compose(Sub s, String code, String message, String tags) {
        Teller t = TELLERS.get(code);
        Random rand = new Random(s.id * 31 + code.hashCode() + (message == null ? 0 : message.hashCode()));
        StringBuilder sb = new StringBuilder(nameOf(s) + ", this is " + t.name + ". ");
        StringBuilder symbols = new StringBuilder();
        if (s.ent.equals("COFFEE")) {
            List<String> codes = new ArrayList<>(SYMBOLS.keySet());
            Collections.shuffle(codes, rand);
            String[] places = {"Near the rim", "By the handle", "At the bottom"};
            sb.append("I have looked into your cup. ");
            for (int i = 0; i < 3; i++) {
                sb.append(places[i]).append(" I see a ").append(codes.get(i)).append(": ").append(SYMBOLS.get(codes.get(i))).append(". ");
                symbols.append(i > 0 ? "," : "").append(codes.get(i)).append(':').append(i + 1);
            }
        }
        if (message != null && !message.trim().isEmpty()) sb.append("You asked: \"").append(message.trim()).append("\". ").append(answer(s, message)).append(' ');
        Set<String> tg = new HashSet<>();   // the requested tags, or love and money
        if (tags != null) for (String x : tags.toUpperCase(Locale.US).split(",")) if (!x.trim().isEmpty()) tg.add(x.trim());
        if (tg.isEmpty()) tg.addAll(List.of("LOVE", "MONEY"));
        if (message != null) tg.remove(topic(message));   // already answered above
        if (tg.contains("LOVE")) sb.append("In love, ").append(REL.getOrDefault(s.marital, REL.get("SINGLE"))).append(". ");
        if (tg.contains("MONEY")) sb.append("As for work and money, ").append(JOB.getOrDefault(s.job, JOB.get("EMPLOYED"))).append(". ");
        if (tg.contains("FRIENDS")) sb.append("Among your friends, ").append(FRIENDS).append(". ");
        sb.append(t.closing);
        Reading rd = new Reading();
        rd.id = next(); rd.subId = s.id; rd.teller = code.equals("gulumser") ? "falcibaci" : code; rd.telling = sb.toString();
        rd.symbols = symbols.toString(); rd.created = nowS();
        readings.put(rd.id, rd);
        return rd;
    }

    void addQuestions(Sub s) {
        String[][] qs = {{"Will my wish come true this year?", "T1", "FREE"}, {"Will I hear good news about money soon?", "T2", "CREDITS"},
                {"Is someone thinking about me right now?", "T3", "VIDEO"}};
        for (String[] q : qs) {
            Question x = new Question(); x.id = next(); x.text = q[0]; x.tier = q[1]; x.payType = q[2];
            s.questions.add(x);
        }
    }

    Object question(Req r, User u, Long id) {
        Sub s = ownSub(u, id);
        Question q = null;
        if (s != null) for (Question x : s.questions) if (r.l("questionId") != null && x.id == r.l("questionId")) q = x;
        if (q == null) return fail(u, 404, "no such question");
        String pay = r.up("payType", "CREDITS");
        boolean pick = r.has("answerIndex");
        if (q.answerIndex != null) return fail(u, 409, "already answered");
        int cost = Integer.parseInt(q.tier.substring(1));
        boolean payable = pay.equals("CREDITS") ? u.credits >= cost : (pay.equals("FREE") || pay.equals("VIDEO")) && pay.equals(q.payType);
        if (!payable) return fail(u, 403, pay.equals("CREDITS") ? "not enough credits"
                : pay.equals("IAP") ? "in-app payments cannot be verified here" : "this question cannot be paid by " + pay);
        if (!pick) return ok(u, "resultCode", 200);
        Long idx = r.l("answerIndex");
        if (idx == null || idx < 0 || idx > 1) return fail(u, 400, "answerIndex must be 0 (yes) or 1 (no)");
        if (pay.equals("CREDITS")) u.credits -= cost;
        boolean yes = Math.floorMod(Objects.hash(s.id, q.id), 2) == 0;
        q.answerIndex = idx.intValue();
        q.answerText = (yes ? "Yes. " : "No, not yet. ") + (yes == (idx == 0) ? "You felt it right, " : "The grounds see it differently, ")
                + nameOf(s) + ": " + answer(s, q.text);
        touch(s);
        return ok(u, "resultCode", 200, "submissionDetails", submissionJson(s));
    }

    // ---------------------------------------------------------------- reading requests and chats
    Object addRequest(Req r, User u, Long id) {
        Sub s = ownSub(u, id);
        if (s == null || !s.created) return fail(u, 404, "no such submission");
        if (!s.initiated) return fail(u, 409, "the images are not complete yet");
        String code = r.has("requestedTeller") ? r.low("requestedTeller") : s.voice(), mode = r.up("readingMode", s.mode);
        Teller t = TELLERS.get(code);
        Integer base = t == null ? null : t.cost(s.ent, mode);
        if (base == null || t.auto(s.ent, mode)) return fail(u, 400, "this teller does not take " + s.ent + "/" + mode + " requests");
        if (status(t, mode).equals("UNAVAILABLE")) return fail(u, 503, t.name + " is not available");
        boolean exp = r.b("expedited");
        int cost = base + (exp ? EXP_EXTRA : 0);
        boolean byCard = !exp && ("LC" + u.id).equals(r.s("loyaltyCardId")) && u.loyalty >= CARD_SLOTS;
        int credits = u.credits, freebies = u.freebies, loyalty = u.loyalty;
        if (byCard) u.loyalty = 0;
        else if (!pay(u, cost)) return fail(u, 403, "not enough credits");
        else if (cost > 0) u.loyalty = Math.min(CARD_SLOTS, u.loyalty + 1);
        Request q = new Request();
        q.id = next(); q.subId = s.id; q.teller = code; q.mode = mode; q.expedited = exp; q.created = nowS();
        q.message = r.s("message"); q.tags = r.s("requestedTags");
        boolean refused = q.message != null && NOT_READ.matcher(q.message).matches();
        if (refused) {
            u.credits = credits; u.freebies = freebies; u.loyalty = loyalty;
            q.valid = false;
            q.reply = nameOf(s) + ", health, lotteries and death are not read in a cup. Your payment is returned.";
        }
        q.paidCredits = credits - u.credits; q.paidFreebies = freebies - u.freebies;
        if (!refused) q.reading = compose(s, code, q.message, q.tags);
        if (refused || !mode.equals("CHAT")) q.closed = nowS(); else startChat(s, q);
        requests.put(q.id, q); s.requests.add(q); touch(s);
        return ok(u, "offHours", offHours(t), "requestDetails", requestJson(q), "loyaltyCard", card(u));
    }

    Item say(Chat c, String type, String control, String text, String symbol) {
        Item i = new Item();
        i.id = c.id + "-" + (c.items.size() + 1); i.type = type; i.control = control; i.message = text; i.symbol = symbol;
        i.time = i.updated = nowMs();
        c.items.add(i); touch(c.sub);
        return i;
    }

    void startChat(Sub s, Request q) {
        Chat c = new Chat();
        c.sub = s; c.req = q; c.teller = q == null ? s.voice() : q.teller;
        c.id = q == null ? "auto-" + s.autoRequestId : "req-" + q.id;
        Teller t = TELLERS.get(c.teller);
        say(c, "TELLER_MSG", null, "Hello " + nameOf(s) + ", this is " + t.name + ". Let me look at your "
                + (s.ent.equals("COFFEE") ? "cup." : "question."), null);
        if (q == null) {
            c.limit = AUTO_CHAT_QUESTIONS; c.stage = "CAT";
            List<String> codes = new ArrayList<>(SYMBOLS.keySet());
            String sym = codes.get(Math.floorMod(Long.hashCode(s.id), codes.size()));
            say(c, "TELLER_MSG", null, "The first thing I see is a " + sym + ": " + SYMBOLS.get(sym) + ".", sym);
            say(c, "TELLER_MSG", null, "What shall I look at for you?", null);
            say(c, "CTRL_MSG", "CAT_SELECT", json(m("categories", CATEGORIES)), null);
            autoChats.put(s.autoRequestId, c);
        } else {
            c.limit = LIVE_CHAT_QUESTIONS; c.stage = "FREE";
            String first = q.reading.symbols.isEmpty() ? null : q.reading.symbols.split(":")[0];
            say(c, "TELLER_MSG", null, q.reading.telling, first);
            say(c, "TELLER_MSG", null, "You may ask me up to " + c.limit + " questions.", null);
            requestChats.put(q.id, c);
        }
    }

    void finish(Chat c, String text) {
        say(c, "TELLER_MSG", null, text, null);
        say(c, "CTRL_MSG", "RATING", "", null);
        c.stage = "RATE";
    }

    Object ping(Req r, User u) {
        Chat c = r.has("autoRequestId") ? autoChats.get(r.l("autoRequestId")) : r.has("requestId") ? requestChats.get(r.l("requestId")) : null;
        if (c == null || c.sub.userId != u.id) return fail(u, 404, "no such chat");
        Long since = r.l("since");
        long mark = nowMs();
        Sub s = c.sub;
        if (r.b("cancel")) {
            if (c.req == null || c.ended || c.count > 0) return fail(u, 409, "this chat can no longer be cancelled");
            u.credits += c.req.paidCredits; u.freebies += c.req.paidFreebies;
            if (c.req.paidCredits > 0) u.loyalty = Math.max(0, u.loyalty - 1);
            c.req.valid = false; c.req.closed = nowS(); c.ended = true; c.blocked = true;
            say(c, "SYS_MSG", null, "The chat was cancelled and refunded.", null);
            return ok(u);
        }
        if (r.has("rating")) {
            Long rating = r.l("rating");
            if (rating == null || rating < 0 || rating > 3 || c.rating != null) return fail(u, 409, "cannot rate now");
            c.rating = rating.intValue(); c.ended = true; c.blocked = true; c.stage = "DONE";
            if (c.req != null) { c.req.closed = nowS(); c.req.reading.rating = c.rating; }
            say(c, "SYS_MSG", null, "Thank you for rating this chat.", null);
        } else if (r.has("chosenCategory")) {
            String cat = r.up("chosenCategory", "");
            if (!"CAT".equals(c.stage) || !CATEGORIES.containsKey(cat)) return fail(u, 409, "no category to choose now");
            say(c, "USER_MSG", null, CATEGORIES.get(cat), null);
            String text = cat.equals("LOVE") ? "In love, " + REL.getOrDefault(s.marital, REL.get("SINGLE"))
                    : cat.equals("MONEY") ? "As for work and money, " + JOB.getOrDefault(s.job, JOB.get("EMPLOYED")) : "Among your friends, " + FRIENDS;
            say(c, "TELLER_MSG", null, text + ".", cat.equals("LOVE") ? "heart" : cat.equals("MONEY") ? "fish" : "tree");
            say(c, "TELLER_MSG", null, "Shall I look at a wish of yours too?", null);
            say(c, "CTRL_MSG", "QUESTION", json(m("type", "YESNO")), null);
            c.stage = "QUESTION";
        } else if (r.has("answerIndex")) {
            Long a = r.l("answerIndex");
            if (!"QUESTION".equals(c.stage) || a == null || a < 0 || a > 1) return fail(u, 409, "no question to answer now");
            say(c, "USER_MSG", null, a == 0 ? "Yes" : "No", null);
            if (a == 0) {
                say(c, "TELLER_MSG", null, "Then make a wish and touch the cup three times.", null);
                String cupImage = s.images.containsKey("CUP") ? base + "files/" + s.images.get("CUP") : null;
                say(c, "CTRL_MSG", "WISH_FORECAST", json(m("imageUrl", cupImage, "filled", false)), null);
                c.stage = "WISH";
            } else finish(c, "As you wish. " + TELLERS.get(c.teller).closing);
        } else if (r.has("fingerprint")) {
            Long f = r.l("fingerprint");
            if (!"WISH".equals(c.stage) || f == null) return fail(u, 409, "no wish to make now");
            for (Item i : c.items) if ("WISH_FORECAST".equals(i.control)) {
                String cupImage = s.images.containsKey("CUP") ? base + "files/" + s.images.get("CUP") : null;
                i.message = json(m("imageUrl", cupImage, "filled", true)); i.updated = nowMs();
            }
            say(c, "USER_MSG", null, "I made my wish.", null);
            String[] outcomes = {"Your wish will come true soon.", "Your wish needs patience; give it three moons.",
                    "Your wish will come true, but in a way you do not expect."};
            finish(c, outcomes[(int) Math.floorMod(f, 3L)] + " " + TELLERS.get(c.teller).closing);
        } else if (r.has("message")) {
            if (c.ended || c.count >= c.limit) return fail(u, 409, "no more questions in this chat");
            say(c, "USER_MSG", null, r.s("message").trim(), null);   // the reply carries the stored message
            c.count++;
            c.answers.add(answer(s, r.s("message")));
        } else if (!c.answers.isEmpty()) {   // the teller's answers come on the next ping
            for (String a : c.answers) say(c, "TELLER_MSG", null, a, null);
            c.answers.clear();
            if (c.count >= c.limit) { c.blocked = true; finish(c, "That was your last question. " + TELLERS.get(c.teller).closing); }
        }   // otherwise a plain ping (userActive): only the items since "since"
        List<Object> items = new ArrayList<>();
        for (Item i : c.items) {
            if (since != null && i.updated < since * 1000) continue;
            items.add(m("id", i.id, "itemType", i.type, "controlType", i.control, "message", i.message, "symbolCode", i.symbol,
                    "timestamp", i.time, "newItem", i.time >= mark));
        }
        return ok(u, "details", m("id", c.id, "teller", c.teller, "questionLimit", c.limit, "questionCount", c.count,
                "activeParticipants", c.ended ? List.of("USER") : List.of("TELLER", "USER"), "chatItems", items,
                "blocked", c.blocked, "ended", c.ended, "pingRate", 5000, "rating", c.rating));
    }

    // ---------------------------------------------------------------- contact, help, raffles
    Map<String, Object> msgJson(Msg g) {
        return m("id", g.id, "language", g.language, "type", "CONTACT", "submissionId", g.subId, "dateModified", g.modified,
                "dateLocked", g.locked, "messageItems", g.items);
    }

    void msgItem(Msg g, boolean byUser, String type, String content) {
        long t = nowMs();
        g.items.add(m("byUser", byUser, "type", type, "content", content, "timestamp", t));
        g.modified = t;
    }

    Object contact(Req r, User u, String id) {
        Msg g;
        if (id == null) {
            if (!r.has("message")) return fail(u, 400, "empty message");
            g = new Msg(); g.id = "M" + next(); g.userId = u.id; g.language = u.language;
            Sub s = ownSub(u, r.l("submissionId"));
            g.subId = s == null ? null : s.id;
            msgItem(g, true, "TEXT", r.s("message").trim());
            String t = r.s("message").toLowerCase(Locale.ROOT);
            String about = t.matches(".*(credit|kredi|payment|ödeme|purchase|satın|cup|fincan).*")
                    ? "About your balance: you have " + u.credits + " credits and " + u.freebies + " cups. Store purchases are checked by the store; if one did not arrive, reply with its receipt."
                    : g.subId != null ? "We will look at your reading #" + g.subId + " together with the teller."
                    : "We have received your message and will reply within 24 hours.";
            msgItem(g, false, "TEXT", "Hello " + (r.has("name") ? r.s("name").trim() : u.name != null ? u.name : "") + ". " + about);
            msgs.put(g.id, g);
        } else {
            g = msgs.get(id);
            if (g == null || g.userId != u.id || g.deleted) return fail(u, 404, "no such message");
            if (g.locked != null) return fail(u, 423, "this conversation is closed");
            byte[] att = r.files.get("attachment");
            if (!r.has("message") && (att == null || att.length == 0)) return fail(u, 400, "empty reply");
            if (r.has("message")) msgItem(g, true, "TEXT", r.s("message").trim());
            if (att != null && att.length > 0) {
                String key = "att" + next() + ".jpg";
                files.put(key, att);
                msgItem(g, true, "IMAGE", base + "files/" + key);
            }
            msgItem(g, false, "TEXT", "Thank you, we have added this to your conversation.");
        }
        return ok(u, "messageDetails", msgJson(g));
    }

    static List<Object> helpTopics() {
        return List.of(
                m("id", "credits", "name", "Credits and cups", "order", 1, "topics", List.of(
                        m("id", "credits-earn", "name", "How do I get credits?", "order", 1, "content", "New users start with "
                                + START_CREDITS + " credits and " + START_FREEBIES + " cups. You earn credits for sharing the app ("
                                + BONUS_SHARING + "), following us on Instagram (" + BONUS_INSTAGRAM + "), rating the app (" + BONUS_RATING
                                + "), confirming your phone number (" + BONUS_PHONE + "), your first login (" + BONUS_LOGIN
                                + ") and with promo codes."),
                        m("id", "credits-cups", "name", "What is a cup?", "order", 2, "content",
                                "A cup pays for one reading by a free automatic teller. Buy cups with credits in the store."))),
                m("id", "readings", "name", "Readings", "order", 2, "topics", List.of(
                        m("id", "readings-time", "name", "When does my reading arrive?", "order", 1, "content",
                                "Automatic tellers read your cup as soon as the plate, cup back and cup photos are uploaded. "
                                        + "Live tellers answer requests in their working hours; an expedited request costs "
                                        + EXP_EXTRA + " credits more."),
                        m("id", "readings-refund", "name", "Can I cancel a live chat?", "order", 2, "content",
                                "A live chat can be cancelled for a full refund until you ask your first question."))),
                m("id", "account", "name", "Account", "order", 3, "topics", List.of(
                        m("id", "account-login", "name", "Why should I log in?", "order", 1, "content",
                                "Logging in with Facebook, Google, Huawei or Apple keeps your readings and credits when you change phones."))));
    }

    Object raffle(Req r, User u) {
        String type = r.up("type", "");
        if (!List.of("FREE", "VIDEO", "CREDITS").contains(type)) return fail(u, 400, "unknown raffle type");
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (type.equals("FREE") && today.equals(u.lastFreeRaffle)) return fail(u, 429, "one free spin a day");
        if (type.equals("CREDITS") && u.credits < RAFFLE_COST) return fail(u, 403, "not enough credits");
        if (type.equals("FREE")) u.lastFreeRaffle = today;
        if (type.equals("CREDITS")) u.credits -= RAFFLE_COST;
        List<String> offered = new ArrayList<>();
        String options = r.s("options") == null ? "" : r.s("options");
        for (int i = 0; i + 2 <= options.length(); i += 2) if (PRIZES.containsKey(options.substring(i, i + 2))) offered.add(options.substring(i, i + 2));
        Raffle f = new Raffle();
        f.id = "R" + next(); f.userId = u.id; f.type = type;
        f.prize = offered.isEmpty() ? "c0" : offered.get(rnd.nextInt(offered.size()));
        f.nonce = randomHex(14);
        raffles.put(f.id, f);
        return ok(u, "raffleId", f.id, "nonce", f.nonce.substring(0, 6) + f.prize + f.nonce.substring(6));
    }

    Object finishRaffle(Req r, User u, String id) {
        Raffle f = raffles.get(id);
        if (f == null || f.userId != u.id || f.done) return fail(u, 404, "no such raffle");
        if (!sha2x2(f.type + "_" + f.nonce + "_" + r.inst.toUpperCase(Locale.US)).equalsIgnoreCase(String.valueOf(r.s("verifier"))))
            return fail(u, 403, "verifier mismatch");
        String prize = r.up("prize", ""), code = PRIZE_CODES.get(prize);
        if (!f.prize.equals(code) && !FALLBACK_PRIZES.contains(prize)) return fail(u, 409, "that is not the prize drawn");
        f.done = true;
        Object[] award = PRIZES.get(code);   // fallback discounts have no value here
        if (award != null) { u.credits += (Integer) award[1]; u.freebies += (Integer) award[2]; }
        // details as the client reads them: the regular cup's gift page, a discount's duration
        Map<String, Object> details = m();
        if ("Cr".equals(code)) details.put("url", base + "gifts/" + f.id);
        if (prize.startsWith("DISCOUNT_")) details.put("duration", DISCOUNT_DAYS + " days");
        return ok(u, "details", details);
    }

    // ---------------------------------------------------------------- venues and check-ins
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Double coordinate(Req r, String k, double limit) {
        try { double v = Double.parseDouble(r.s(k).trim()); return Math.abs(v) <= limit ? v : null; } catch (Exception e) { return null; }
    }

    Map<String, Object> venueJson(Object[] v, User u, double lat, double lon) {
        int total = 0, mine = 0, now = 0; Set<Long> people = new HashSet<>();
        for (Map<String, Object> c : checkins) {
            if (!v[0].equals(c.get("venueId"))) continue;
            total++; people.add((Long) c.get("user"));
            if (c.get("user").equals(u.id)) mine++;
            if (nowS() - (Long) c.get("time") < 3 * 3600) now++;
        }
        return m("id", v[0], "name", v[1], "hereNow", (long) now, "totalCheckins", total, "totalUsers", people.size(),
                "distance", (double) Math.round(meters(lat, lon, (Double) v[2], (Double) v[3])), "address", v[4], "wasHere", mine,
                "promoDesc", v[5]);
    }

    /** The server's venues whose name holds the query (any when empty), nearest first. */
    Object searchVenues(Req r, User u) {
        Double lat = coordinate(r, "latitude", 90), lon = coordinate(r, "longitude", 180);
        if (lat == null || lon == null) return fail(u, 400, "no location");
        String query = r.has("query") ? r.s("query").trim().toLowerCase(Locale.ROOT) : "";
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] v : VENUES)
            if (((String) v[1]).toLowerCase(Locale.ROOT).contains(query)) found.add(venueJson(v, u, lat, lon));
        if (found.isEmpty()) return fail(u, 404, "no venues found");
        found.sort(Comparator.comparing(v -> (Double) v.get("distance")));
        return ok(u, "venues", found);
    }

    /** One check-in per submission, at one of the server's venues. */
    Object checkin(Req r, User u, Long id) {
        Sub sub = ownSub(u, id);
        if (sub == null) return fail(u, 404, "no such submission");
        Object[] venue = null;
        for (Object[] v : VENUES) if (v[0].equals(r.s("venueId"))) venue = v;
        if (venue == null) return fail(u, 404, "no such venue");
        Double lat = coordinate(r, "latitude", 90), lon = coordinate(r, "longitude", 180);
        if (lat == null || lon == null) return fail(u, 400, "no location");
        if (!u.taken.add("checkin:" + sub.id)) return fail(u, 409, "this submission has been checked in");
        Map<String, Object> c = m("venueId", venue[0], "user", u.id, "submissionId", sub.id, "shout", r.s("shout"),
                "latitude", lat, "longitude", lon, "time", nowS());
        checkins.add(c);
        record(u, "checkin", c);
        return ok(u, "venue", venueJson(venue, u, lat, lon));
    }

    // ---------------------------------------------------------------- Facebook freebie requests and transfers
    /** The caller's Facebook id (facebookId), bound to the first user that sends it; null if missing or another's. */
    String facebookId(Req r, User u) {
        if (!r.has("facebookId") || parseLong(r.s("facebookId").trim()) == null) return null;
        String id = r.s("facebookId").trim();
        Long owner = facebookOwners.putIfAbsent(id, u.id);
        return owner == null || owner == u.id ? id : null;
    }

    static Set<String> ids(String s) {
        Set<String> out = new HashSet<>();
        if (s != null) for (String id : s.split(",")) if (!id.trim().isEmpty()) out.add(id.trim());
        return out;
    }

    Map<String, Object> freebieLists(User u, String facebookId, Object... kv) {
        Map<String, Object> o = ok(u, "freebieRequests", freebieRequests.getOrDefault(facebookId, List.of()),
                "freebieTransfers", freebieTransfers.getOrDefault(facebookId, List.of()));
        o.putAll(m(kv));
        return o;
    }

    /** The Facebook request (fbconnect://success?request=..&to[0]=..) sent one cup to each friend in it, one pending per sender. */
    Object addFreebieTransfer(Req r, User u) {
        String fb = facebookId(r, u);
        if (fb == null) return fail(u, 403, "no Facebook id of yours");
        String url = r.has("requestUrl") ? r.s("requestUrl") : "";
        Map<String, String> p = new HashMap<>();
        if (url.indexOf('?') >= 0) form(url.substring(url.indexOf('?') + 1), p);
        if (!p.containsKey("request")) return fail(u, 400, "no request id");
        int sent = 0;
        for (int i = 0; p.containsKey("to[" + i + "]"); i++) {
            String to = p.get("to[" + i + "]").trim();
            if (parseLong(to) == null || to.equals(fb)) continue;
            List<Map<String, Object>> list = freebieTransfers.computeIfAbsent(to, k -> new ArrayList<>());
            list.removeIf(t -> t.get("id").equals(Long.valueOf(fb)));
            list.add(m("id", Long.valueOf(fb), "name", u.name != null ? u.name : "A friend", "request", p.get("request")));
            sent++;
        }
        if (sent == 0) return fail(u, 400, "no recipients");
        return freebieLists(u, fb, "sent", sent);
    }

    /** Each accepted transfer gives the user one cup; accepted and turned-down ones leave the list. */
    Object processFreebieTransfers(Req r, User u) {
        String fb = facebookId(r, u);
        if (fb == null) return fail(u, 403, "no Facebook id of yours");
        Set<String> accepted = ids(r.s("acceptedIds")), rejected = ids(r.s("rejectedIds"));
        int cups = 0;
        for (Iterator<Map<String, Object>> it = freebieTransfers.getOrDefault(fb, new ArrayList<>()).iterator(); it.hasNext(); ) {
            String from = String.valueOf(it.next().get("id"));
            if (accepted.contains(from)) { u.freebies += 1; cups++; it.remove(); }
            else if (rejected.contains(from)) it.remove();
        }
        return freebieLists(u, fb, "accepted", cups);
    }

    Object deleteFreebieRequests(Req r, User u) {
        String fb = facebookId(r, u);
        if (fb == null) return fail(u, 403, "no Facebook id of yours");
        Set<String> from = ids(r.s("requesterIds"));
        freebieRequests.getOrDefault(fb, new ArrayList<>()).removeIf(q -> from.contains(String.valueOf(q.get("id"))));
        return freebieLists(u, fb);
    }
}
