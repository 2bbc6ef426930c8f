/*
 * BackendStub — a stand-in for the maker's backend (the "support domain"), which is not available.
 * It was written only from the app's client side (network/APIInterface.java, InitialScreenActivity,
 * ShortCodeLoginActivity, SplashActivity) and the project's API notes (A1, A2, A4, A5, H1).
 *
 * It serves, on 127.0.0.1 only:
 *   GET  /api/provisioning        provisioning by init_id, by init_zip, or by a pre-assigned device_id
 *   GET  /api/style               the style document of the location's franchise (?init_id=...)
 *   POST /api/shortcode           short-code login: action=get_code and action=poll (form fields)
 *   POST /api/shortcode/approve   a phone approves a TV's code (form: short_code, username, password)
 *   GET  /api/franchises          every location of the franchise owning ?init_id=...
 *   GET  /api/app_deployment      upgrade versions of the franchise owning ?init_id=... (else the
 *                                 location pre-assigned to ?device_id=...)
 *   POST /middleware/apiv2/auth          credentials -> a new token (plain text), or 401 text
 *   POST /middleware/apiv2/login         Cookie auth=<token>: 200 / 703 ACCOUNT_LOCKED / 705 DUAL_LOGIN_ATTEMPT
 *   POST /middleware/apiv2/logout        Cookie auth=<token>: the form's device_id becomes inactive
 *   POST /middleware/apiv2/profile       Cookie auth=<token>: the user (+ account_lock) and its devices
 *   GET  /middleware/apiv2/subscription  Cookie auth=<token>: the user's packages
 *   GET  /images/<name>.png  a small generated solid-colour PNG (colour from the name's hash), over
 *                            https on the next port, as the app loads images over https only
 * Everything else answers 404. The middleware routes answer an unknown or missing token with 401
 * and a plain-text body; the token's user is the one the token was issued to by apiv2/auth.
 *
 * Every answer is computed from the data folder (franchises.json and the franchises' style files)
 * and from the request. Short codes live in memory; approve(code, user, pass) (or its route
 * /api/shortcode/approve) drives their state machine PENDING -> APPROVED -> CREDS_READY -> COMPLETED.
 * Tokens and each user's logged-in devices (seeded from "user_devices") also live in memory;
 * activeDevices(username) lists the active ones.
 *
 * Run: java -cp <classes>:<gson.jar> stub.BackendStub <port> [dataDir, default "stubs/data"]
 * In tests: BackendStub s = BackendStub.start(0, "stubs/data"); ... s.baseUrl() ...; s.stop();
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class BackendStub {

    /** Compact output with no HTML escaping: the app tests raw text such as {"status":0 and "state":"PENDING". */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Short-code alphabet without the look-alikes 0/O, 1/I/L. */
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 6;
    private static final String CODE_NOT_FOUND = "code not found or expired.";
    private static final String INVALID_CREDENTIALS = "Invalid user name or password.";
    private static final String INVALID_TOKEN = "Invalid or expired token.";
    private static final String MIDDLEWARE = "/middleware/";

    private static final Pattern IMAGE_NAME = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)*\\.png");
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)*");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9.\\-]+(:\\d{1,5})?");

    private static final String STORE_PASSWORD = "backend-stub";

    private final HttpServer server;
    /** Serves /images/ over https on the next port; its certificate is made at start in trustStore. */
    private final HttpsServer imageServer;
    private final Path trustStore;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ShortCode> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    /** Token issued by apiv2/auth -> its session. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Each user's devices (key: the username as in the data); a list is guarded by its own lock. */
    private final Map<String, List<UserDevice>> userDevices = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------------------------------
    // Start / stop

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java stub.BackendStub <port> [dataDir]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0].trim());
        String dir = args.length > 1 ? args[1] : "stubs/data";
        BackendStub stub = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("BackendStub listening on " + stub.baseUrl() + " and " + stub.imageBaseUrl() + " (data: " + stub.dataDir + ")");
        System.out.println("Images: run the app with -Djavax.net.ssl.trustStore=" + stub.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data folder dataDir. */
    public static BackendStub start(int port, String dataDir) {
        try {
            return new BackendStub(port, Paths.get(dataDir == null ? "stubs/data" : dataDir));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendStub(int port, Path dataDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.data = Data.load(this.dataDir.resolve("franchises.json"));
        for (User u : data.users) {
            List<UserDevice> list = new ArrayList<>();
            for (UserDevice d : data.devicesOf(u)) list.add(new UserDevice(d));
            userDevices.put(u.username, list);
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::dispatch);
        server.start();

        trustStore = makeCertificate();
        imageServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port == 0 ? 0 : port + 1), 0);
        imageServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(trustStore)));
        imageServer.setExecutor(pool);
        imageServer.createContext("/images/", this::dispatch);
        imageServer.start();
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static Path makeCertificate() throws IOException {
        Path dir = Files.createTempDirectory("backend-stub");
        Path store = dir.resolve("stub.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return store;
    }

    private static SSLContext sslContext(Path store) throws IOException {
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The PKCS12 store holding the image server's certificate; a client trusts it to load images. */
    public Path trustStore() {
        return trustStore;
    }

    public static String trustStorePassword() {
        return STORE_PASSWORD;
    }

    public String imageBaseUrl() {
        return "https://127.0.0.1:" + imageServer.getAddress().getPort() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        imageServer.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Short-code state machine (approval side)

    /**
     * Approves a pending, unexpired code with the TV credentials. The state becomes APPROVED; the
     * next poll answers APPROVED and moves it to CREDS_READY; the poll after that answers
     * CREDS_READY with the credentials and moves it to COMPLETED. Approval renews the code's
     * lifetime so the device has time to collect the credentials.
     *
     * @return false when the code is unknown, expired or no longer PENDING
     */
    public boolean approve(String code, String username, String password) {
        ShortCode r = code == null ? null : codes.get(normalizeCode(code));
        if (r == null) {
            return false;
        }
        synchronized (r) {
            long now = System.currentTimeMillis();
            if (r.expired(now) || r.state != State.PENDING) {
                return false;
            }
            r.tvUser = username;
            r.tvPass = password;
            r.state = State.APPROVED;
            r.expiresAt = now + data.lifetimeSeconds() * 1000L;
            return true;
        }
    }

    /** Ends a code's lifetime now, as if its time had run out (for tests of the expiry path). */
    public void expire(String code) {
        ShortCode r = code == null ? null : codes.get(normalizeCode(code));
        if (r != null) {
            r.expiresAt = System.currentTimeMillis();
        }
    }

    /** The current state of a live code, or null when it is unknown or expired. */
    public State codeState(String code) {
        ShortCode r = code == null ? null : codes.get(normalizeCode(code));
        if (r == null) {
            return null;
        }
        synchronized (r) {
            return r.expired(System.currentTimeMillis()) ? null : r.state;
        }
    }

    public enum State { PENDING, APPROVED, CREDS_READY, COMPLETED }

    // ------------------------------------------------------------------------------------------
    // Users and their devices (test side)

    /** The ids of the user's active devices, in the order they were first seen; empty for an unknown user. */
    public List<String> activeDevices(String username) {
        User u = username == null ? null : data.user(username);
        List<UserDevice> list = u == null ? null : userDevices.get(u.username);
        List<String> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        synchronized (list) {
            for (UserDevice d : list) {
                if (d.device_active) out.add(d.device_id);
            }
        }
        return out;
    }

    /** What apiv2/auth remembers about a token: whose it is and the device it was issued to. */
    private static final class Session {
        final String username;
        volatile String deviceId;

        Session(String username, String deviceId) {
            this.username = username;
            this.deviceId = deviceId;
        }
    }

    /** One issued short code, kept in memory. */
    public static final class ShortCode {
        public final String code;
        public final String nonce;
        public final String deviceId;
        public final String initId;
        public final String regionId;
        public volatile long expiresAt;
        public volatile State state = State.PENDING;
        public volatile String tvUser;
        public volatile String tvPass;

        ShortCode(String code, String nonce, String deviceId, String initId, String regionId, long expiresAt) {
            this.code = code;
            this.nonce = nonce;
            this.deviceId = deviceId;
            this.initId = initId;
            this.regionId = regionId;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            return now >= expiresAt;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Routing

    private void dispatch(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            System.out.println(method + " " + path);
            if (path.equals("/api/provisioning")) {
                if (allow(ex, method, "GET")) provisioning(ex);
            } else if (path.equals("/api/style")) {
                if (allow(ex, method, "GET")) style(ex);
            } else if (path.equals("/api/shortcode")) {
                if (allow(ex, method, "POST")) shortcode(ex);
            } else if (path.equals("/api/shortcode/approve")) {
                if (allow(ex, method, "POST")) approveCode(ex);
            } else if (path.equals("/api/franchises")) {
                if (allow(ex, method, "GET")) franchises(ex);
            } else if (path.equals("/api/app_deployment")) {
                if (allow(ex, method, "GET")) appDeployment(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/auth")) {
                if (allow(ex, method, "POST")) auth(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/login")) {
                if (allow(ex, method, "POST")) login(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/logout")) {
                if (allow(ex, method, "POST")) logout(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/profile")) {
                if (allow(ex, method, "POST")) profile(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/subscription")) {
                if (allow(ex, method, "GET")) subscription(ex);
            } else if (path.startsWith("/images/")) {
                if (allow(ex, method, "GET")) image(ex, path.substring("/images/".length()));
            } else {
                sendError(ex, 404, "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendError(ex, 500, "internal error: " + e);
            } catch (Exception ignored) {
                // headers may already be sent
            }
        } finally {
            ex.close();
        }
    }

    private boolean allow(HttpExchange ex, String method, String allowed) throws IOException {
        if (allowed.equals(method)) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", allowed);
        sendError(ex, 405, "method not allowed: " + method);
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // GET /api/provisioning

    private void provisioning(HttpExchange ex) throws IOException {
        Map<String, String> q = parseParams(ex.getRequestURI().getRawQuery());
        String base = requestBase(ex);
        String initId = nonEmpty(q.get("init_id"));
        String zip = nonEmpty(q.get("init_zip"));
        String deviceId = nonEmpty(q.get("device_id"));

        JsonObject out;
        if (initId != null) {
            out = provisionLocation(initId, base);
        } else if (zip != null) {
            out = provisionZip(zip, base);
        } else {
            String assigned = deviceId == null ? null : data.devices.get(deviceId);
            if (assigned != null) {
                out = provisionLocation(assigned, base);
            } else {
                out = new JsonObject();
                out.addProperty("init_status", "zip");
                addZipStyling(out, data.defaultFranchise(), base);
                out.add("init_id", new JsonArray());
            }
        }
        sendJson(ex, 200, out);
    }

    /** A full provision for one location ("success"), or "fail" for an unknown id. */
    private JsonObject provisionLocation(String locationId, String base) {
        Location loc = data.locationsById.get(locationId);
        JsonObject out = new JsonObject();
        if (loc == null) {
            out.addProperty("init_status", "fail");
            addZipStyling(out, data.defaultFranchise(), base);
            out.add("init_id", new JsonArray());
            return out;
        }
        Franchise f = data.franchiseOf.get(locationId);
        out.addProperty("init_status", "success");
        out.addProperty("init_name", f.name);
        JsonArray ids = new JsonArray();
        ids.add(locationItem(loc));
        out.add("init_id", ids);
        out.addProperty("region_id", f.region_id);
        out.addProperty("franchise", f.franchise);
        out.addProperty("control", base + "control");
        out.addProperty("middleware", base + "middleware");
        addZipStyling(out, f, base);
        return out;
    }

    /** The locations with a zip ("location"), or "fail" with the default styling. */
    private JsonObject provisionZip(String zip, String base) {
        List<Location> found = new ArrayList<>();
        Franchise styleFrom = null;
        for (Franchise f : data.franchises) {
            for (Location l : f.locations) {
                if (zip.equals(l.zip == null ? null : l.zip.trim())) {
                    found.add(l);
                    if (styleFrom == null) styleFrom = f;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("init_status", found.isEmpty() ? "fail" : "location");
        addZipStyling(out, styleFrom == null ? data.defaultFranchise() : styleFrom, base);
        JsonArray ids = new JsonArray();
        for (Location l : found) ids.add(locationItem(l));
        out.add("init_id", ids);
        return out;
    }

    private static JsonObject locationItem(Location l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", l.name);
        o.addProperty("address", l.address);
        return o;
    }

    private void addZipStyling(JsonObject out, Franchise f, String base) {
        out.addProperty("init_startupsteps", f.init_startupsteps);
        out.addProperty("init_logo", absolute(base, f.init_logo));
        out.addProperty("init_logo_width", str(f.init_logo_width));
        out.addProperty("init_message", str(f.init_message));
        out.addProperty("init_color", str(f.init_color));
        out.addProperty("init_focus_color", str(f.init_focus_color));
        out.addProperty("init_font_size", str(f.init_font_size));
        out.addProperty("init_font_family", str(f.init_font_family));
        out.addProperty("init_button_focus_color", str(f.init_button_focus_color));
        out.addProperty("init_border_width", str(f.init_border_width));
        out.addProperty("init_background_color", str(f.init_background_color));
    }

    // ------------------------------------------------------------------------------------------
    // GET /api/style?init_id=...

    private void style(HttpExchange ex) throws IOException {
        Map<String, String> q = parseParams(ex.getRequestURI().getRawQuery());
        String initId = nonEmpty(q.get("init_id"));
        Franchise f = initId == null ? null : data.franchiseOf.get(initId);
        if (f == null) {
            sendError(ex, 404, initId == null ? "init_id is required" : "unknown init_id: " + initId);
            return;
        }
        String file = f.style_file == null ? "style.json" : f.style_file;
        Path p = dataDir.resolve(file).normalize();
        if (!FILE_NAME.matcher(file).matches() || !p.startsWith(dataDir) || !Files.isRegularFile(p)) {
            sendError(ex, 500, "style file not available for franchise " + f.id + ": " + file);
            return;
        }
        JsonElement doc;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            doc = JsonParser.parseReader(r);
        }
        sendJson(ex, 200, absolutizeImages(doc, requestBase(ex)));
    }

    /** Rewrites every string value starting with "/images/" to baseUrl + path (in place). */
    private JsonElement absolutizeImages(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                en.setValue(absolutizeImages(en.getValue(), base));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, absolutizeImages(a.get(i), base));
            }
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString() && p.getAsString().startsWith("/images/")) {
            return new JsonPrimitive(absolute(base, p.getAsString()));
        }
        return p;
    }

    // ------------------------------------------------------------------------------------------
    // POST /api/shortcode

    private void shortcode(HttpExchange ex) throws IOException {
        Map<String, String> f = formParams(ex);
        String action = nonEmpty(f.get("action"));
        if ("get_code".equals(action)) {
            sendJson(ex, 200, getCode(f, requestBase(ex)));
        } else if ("poll".equals(action)) {
            sendJson(ex, 200, poll(f));
        } else {
            sendError(ex, 400, "unknown action: " + action);
        }
    }

    private JsonObject getCode(Map<String, String> f, String base) {
        long now = System.currentTimeMillis();
        codes.values().removeIf(r -> r.expired(now));
        int lifetime = data.lifetimeSeconds();
        String deviceId = nonEmpty(f.get("device_id"));
        String initId = nonEmpty(f.get("init_id"));
        String regionId = nonEmpty(f.get("region_id"));
        String nonce = randomHex(16);
        ShortCode rec;
        String code;
        do {
            code = randomCode();
            rec = new ShortCode(code, nonce, deviceId, initId, regionId, now + lifetime * 1000L);
        } while (codes.putIfAbsent(code, rec) != null);

        Franchise fr = initId == null ? null : data.franchiseOf.get(initId);
        if (fr == null && deviceId != null && data.devices.containsKey(deviceId)) {
            fr = data.franchiseOf.get(data.devices.get(deviceId));
        }
        if (fr == null) {
            fr = data.defaultFranchise();
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 1);
        out.addProperty("short_code", code);
        out.addProperty("nonce", nonce);
        out.addProperty("expires_in", lifetime);
        out.addProperty("qr_url", base + "activate?code=" + code);
        out.addProperty("heading_logo", absolute(base, fr.logo));
        return out;
    }

    private JsonObject poll(Map<String, String> f) {
        String code = nonEmpty(f.get("short_code"));
        String nonce = nonEmpty(f.get("nonce"));
        ShortCode r = code == null ? null : codes.get(normalizeCode(code));
        long now = System.currentTimeMillis();
        if (r != null && r.expired(now)) {
            codes.remove(r.code, r);
            r = null;
        }
        if (r == null || nonce == null
                || !MessageDigest.isEqual(r.nonce.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8))) {
            JsonObject out = new JsonObject();
            out.addProperty("status", 0);
            out.addProperty("message", CODE_NOT_FOUND);
            return out;
        }
        JsonObject out = new JsonObject();
        synchronized (r) {
            out.addProperty("status", 1);
            out.addProperty("state", r.state.name());
            switch (r.state) {
                case APPROVED:
                    r.state = State.CREDS_READY;
                    break;
                case CREDS_READY:
                    JsonObject creds = new JsonObject();
                    creds.addProperty("tv_user", r.tvUser);
                    creds.addProperty("tv_pass", r.tvPass);
                    out.add("credentials", creds);
                    r.state = State.COMPLETED;
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    private String randomCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String normalizeCode(String code) {
        return code.trim().toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------------------------------
    // POST /api/shortcode/approve (the phone's side of short-code login)

    private void approveCode(HttpExchange ex) throws IOException {
        Map<String, String> f = formParams(ex);
        User u = checkCredentials(f.get("username"), f.get("password"));
        if (u == null) {
            sendJson(ex, 401, statusMessage(0, INVALID_CREDENTIALS));
            return;
        }
        String code = nonEmpty(f.get("short_code"));
        if (code == null || codeState(code) == null) {
            sendJson(ex, 404, statusMessage(0, CODE_NOT_FOUND));
            return;
        }
        if (!approve(code, u.username, f.get("password"))) {
            // lost a race: the code expired meanwhile, or it is no longer PENDING
            if (codeState(code) == null) {
                sendJson(ex, 404, statusMessage(0, CODE_NOT_FOUND));
            } else {
                sendJson(ex, 409, statusMessage(0, "code already approved."));
            }
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 1);
        sendJson(ex, 200, out);
    }

    // ------------------------------------------------------------------------------------------
    // GET /api/franchises?init_id=...

    private void franchises(HttpExchange ex) throws IOException {
        Map<String, String> q = parseParams(ex.getRequestURI().getRawQuery());
        String initId = nonEmpty(q.get("init_id"));
        Franchise fr = initId == null ? null : data.franchiseOf.get(initId);
        JsonObject out = new JsonObject();
        JsonArray ids = new JsonArray();
        if (fr == null) {
            out.addProperty("message", "No locations found");
        } else {
            out.addProperty("message", "Choose your location");
            for (Location l : fr.locations) ids.add(locationItem(l));
        }
        out.add("init_id", ids);
        sendJson(ex, 200, out);
    }

    // ------------------------------------------------------------------------------------------
    // GET /api/app_deployment?init_id=...&app_version=...

    /**
     * The upgrade data of the franchise owning init_id. Without init_id, the location pre-assigned
     * to device_id (as in provisioning) decides. The token is not checked: the app may ask before
     * anyone has logged in.
     */
    private void appDeployment(HttpExchange ex) throws IOException {
        Map<String, String> q = parseParams(ex.getRequestURI().getRawQuery());
        String initId = nonEmpty(q.get("init_id"));
        String deviceId = nonEmpty(q.get("device_id"));
        if (initId == null && deviceId != null) {
            initId = data.devices.get(deviceId);
        }
        Franchise fr = initId == null ? null : data.franchiseOf.get(initId);
        AppDeployment d = fr == null ? null : data.app_deployment.get(fr.id);
        if (d == null) {
            sendJson(ex, 200, statusMessage(0, initId == null ? "init_id is required" : "No deployment found for init_id " + initId));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 1);
        out.addProperty("force_upgrade_version", str(d.force_upgrade_version));
        out.addProperty("force_upgrade_title", str(d.force_upgrade_title));
        out.addProperty("force_upgrade_message", str(d.force_upgrade_message));
        out.addProperty("optional_upgrade_version", str(d.optional_upgrade_version));
        out.addProperty("optional_upgrade_title", str(d.optional_upgrade_title));
        out.addProperty("optional_upgrade_message", str(d.optional_upgrade_message));
        out.addProperty("optional_upgrade_popup_repeat_days", d.optional_upgrade_popup_repeat_days);
        sendJson(ex, 200, out);
    }

    // ------------------------------------------------------------------------------------------
    // Middleware: POST /middleware/apiv2/auth, login, logout, profile; GET subscription

    /** Right credentials: 200 and a new token as plain text; else 401 and the text the app shows. */
    private void auth(HttpExchange ex) throws IOException {
        Map<String, String> f = formParams(ex);
        User u = checkCredentials(f.get("username"), f.get("password"));
        if (u == null) {
            sendText(ex, 401, INVALID_CREDENTIALS);
            return;
        }
        String token;
        do {
            token = randomHex(24);
        } while (sessions.putIfAbsent(token, new Session(u.username, nonEmpty(f.get("device_id")))) != null);
        sendText(ex, 200, token);
    }

    /**
     * Logs the token's user in on the form's device_id: 703 when the account is locked, 705 when the
     * user's other active devices already reach max_login_limit (a limit of 0 or less means no
     * limit), else 200 and the device becomes active. The form's username and password are not
     * checked again: the token already names the user.
     */
    private void login(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        User u = data.user(s.username);
        Map<String, String> f = formParams(ex);
        String deviceId = nonEmpty(f.get("device_id"));
        if (deviceId == null) deviceId = s.deviceId;
        if (deviceId == null) {
            sendError(ex, 400, "device_id is required");
            return;
        }
        JsonObject out = new JsonObject();
        JsonArray response = new JsonArray();
        if (u.account_locked) {
            out.addProperty("status_code", 703);
            out.addProperty("error_description", "ACCOUNT_LOCKED");
            out.addProperty("extra_data", "Your account is locked.");
            out.add("response_object", response);
            sendJson(ex, 200, out);
            return;
        }
        List<UserDevice> list = userDevices.get(u.username);
        boolean admitted;
        synchronized (list) {
            int others = 0;
            UserDevice mine = null;
            for (UserDevice d : list) {
                if (deviceId.equals(d.device_id)) {
                    mine = d;
                } else if (d.device_active) {
                    others++;
                }
            }
            admitted = u.max_login_limit <= 0 || others < u.max_login_limit;
            if (admitted) {
                String brand = nonEmpty(f.get("device_name"));
                if (mine == null) {
                    mine = new UserDevice(deviceId, str(brand), true);
                    list.add(mine);
                } else {
                    mine.device_active = true;
                    if (nonEmpty(mine.device_brand) == null && brand != null) mine.device_brand = brand;
                }
            }
        }
        if (!admitted) {
            out.addProperty("status_code", 705);
            out.addProperty("error_description", "DUAL_LOGIN_ATTEMPT");
            out.addProperty("extra_data", "You are logged in on another device.");
            out.add("response_object", response);
            sendJson(ex, 200, out);
            return;
        }
        s.deviceId = deviceId;
        JsonObject item = new JsonObject();
        JsonArray users = new JsonArray();
        users.add(userJson(u, deviceId));
        item.add("user_data", users);
        response.add(item);
        out.addProperty("status_code", 200);
        out.addProperty("error_description", "");
        out.addProperty("extra_data", "Login successful");
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    /** The token's user's device with the form's device_id becomes inactive; the token stays valid. */
    private void logout(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        String deviceId = nonEmpty(formParams(ex).get("device_id"));
        if (deviceId == null) {
            sendError(ex, 400, "device_id is required");
            return;
        }
        List<UserDevice> list = userDevices.get(s.username);
        synchronized (list) {
            for (UserDevice d : list) {
                if (deviceId.equals(d.device_id)) d.device_active = false;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.addProperty("extra_data", "Logged out");
        sendJson(ex, 200, out);
    }

    /** The token's user (with account_lock) and all its devices; status_code 703 when locked. */
    private void profile(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        formParams(ex); // the form's username is informative only: the token names the user
        User u = data.user(s.username);
        JsonObject user = userJson(u, str(s.deviceId));
        user.addProperty("account_lock", u.account_locked);
        JsonArray users = new JsonArray();
        users.add(user);
        JsonArray devices = new JsonArray();
        List<UserDevice> list = userDevices.get(u.username);
        synchronized (list) {
            for (UserDevice d : list) {
                JsonObject o = new JsonObject();
                o.addProperty("device_id", d.device_id);
                o.addProperty("device_brand", str(d.device_brand));
                o.addProperty("device_active", d.device_active);
                devices.add(o);
            }
        }
        JsonObject item = new JsonObject();
        item.add("user_data", users);
        item.add("device_data", devices);
        JsonArray response = new JsonArray();
        response.add(item);
        JsonObject out = new JsonObject();
        out.addProperty("status_code", u.account_locked ? 703 : 200);
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    private void subscription(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        User u = data.user(s.username);
        JsonArray response = new JsonArray();
        for (String p : u.packages) {
            JsonObject o = new JsonObject();
            o.addProperty("package", p);
            response.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    /** The session of the request's "Cookie: auth=<token>", or null after answering 401. */
    private Session session(HttpExchange ex) throws IOException {
        String token = authToken(ex);
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            sendText(ex, 401, INVALID_TOKEN);
        }
        return s;
    }

    private static String authToken(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith("auth=")) {
                    return nonEmpty(p.substring("auth=".length()));
                }
            }
        }
        return null;
    }

    /** The user with this name (ignoring case) and exactly this password, else null. */
    private User checkCredentials(String username, String password) {
        String name = nonEmpty(username);
        User u = name == null ? null : data.user(name);
        if (u == null || password == null || u.password == null) {
            return null;
        }
        return MessageDigest.isEqual(u.password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)) ? u : null;
    }

    private static JsonObject userJson(User u, String deviceId) {
        JsonObject o = new JsonObject();
        o.addProperty("email", u.username);
        o.addProperty("firstname", str(u.firstname));
        o.addProperty("lastname", str(u.lastname));
        o.addProperty("user_id", str(u.user_id));
        o.addProperty("device_id", str(deviceId));
        o.addProperty("max_login_limit", u.max_login_limit);
        o.addProperty("pin", str(u.pin));
        return o;
    }

    private static JsonObject statusMessage(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // GET /images/<name>.png

    private void image(HttpExchange ex, String name) throws IOException {
        if (!IMAGE_NAME.matcher(name).matches()) {
            sendError(ex, 404, "no such image: " + name);
            return;
        }
        byte[] png = imageCache.computeIfAbsent(name, BackendStub::solidPng);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    /** A 160x90 PNG of one colour taken from the name's hash. */
    private static byte[] solidPng(String name) {
        int h = name.hashCode();
        int rgb = ((h >>> 16) & 0xff) << 16 | ((h >>> 8) & 0xff) << 8 | (h & 0xff);
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, "png", out)) {
                throw new IOException("no PNG writer");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP helpers

    /** "http://<Host header>/" so that URLs point back the way the client came; else baseUrl(). */
    private String requestBase(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !HOST.matcher(host.trim()).matches()) {
            return baseUrl();
        }
        return "http://" + host.trim() + "/";
    }

    /** Images go to the https image server, since the app loads every image over https. */
    private String absolute(String base, String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        if (path.startsWith("/images/")) base = imageBaseUrl();
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The form body's fields, then the query's for keys the body lacks. */
    private static Map<String, String> formParams(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>(parseParams(readBody(ex)));
        parseParams(ex.getRequestURI().getRawQuery()).forEach(f::putIfAbsent);
        return f;
    }

    /** Parses "a=1&b=2" (query or form body); the first value of a repeated key wins. */
    private static Map<String, String> parseParams(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException badEscape) {
                out.putIfAbsent(k, v);
            }
        }
        return out;
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("error", message);
        sendJson(ex, status, o);
    }

    private static String nonEmpty(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    // ------------------------------------------------------------------------------------------
    // Data (franchises.json)

    static final class Settings {
        int short_code_lifetime_seconds = 300;
    }

    static final class Location {
        String id;
        String name;
        String address;
        String zip;
    }

    static final class Franchise {
        String id;
        String name;
        String region_id;
        String franchise;
        String logo;
        String style_file;
        boolean init_startupsteps;
        String init_logo;
        String init_logo_width;
        String init_message;
        String init_color;
        String init_focus_color;
        String init_font_size;
        String init_font_family;
        String init_button_focus_color;
        String init_border_width;
        String init_background_color;
        List<Location> locations = new ArrayList<>();
    }

    static final class User {
        String username;
        String password;
        String firstname;
        String lastname;
        String user_id;
        int max_login_limit;
        boolean account_locked;
        String pin;
        List<String> packages = new ArrayList<>();
    }

    /** A device of a user; the data seeds them, and in memory they are guarded by their user's list. */
    static final class UserDevice {
        String device_id;
        String device_brand;
        boolean device_active;

        UserDevice() {
        }

        UserDevice(String id, String brand, boolean active) {
            this.device_id = id;
            this.device_brand = brand;
            this.device_active = active;
        }

        UserDevice(UserDevice d) {
            this(d.device_id, d.device_brand, d.device_active);
        }
    }

    static final class AppDeployment {
        String force_upgrade_version;
        String force_upgrade_title;
        String force_upgrade_message;
        String optional_upgrade_version;
        String optional_upgrade_title;
        String optional_upgrade_message;
        int optional_upgrade_popup_repeat_days;
    }

    static final class Data {
        Settings settings = new Settings();
        List<Franchise> franchises = new ArrayList<>();
        Map<String, String> devices = new LinkedHashMap<>();
        List<User> users = new ArrayList<>();
        /** username -> that user's devices already logged in */
        Map<String, List<UserDevice>> user_devices = new LinkedHashMap<>();
        /** franchise id -> its upgrade data */
        Map<String, AppDeployment> app_deployment = new LinkedHashMap<>();

        transient Map<String, Location> locationsById;
        transient Map<String, Franchise> franchiseOf;
        /** lower-cased username -> user */
        transient Map<String, User> usersByName;

        static Data load(Path file) throws IOException {
            if (!Files.isRegularFile(file)) {
                throw new IOException("data file not found: " + file);
            }
            Data d;
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                d = GSON.fromJson(r, Data.class);
            }
            if (d == null || d.franchises == null || d.franchises.isEmpty()) {
                throw new IOException("no franchises in " + file);
            }
            if (d.settings == null) d.settings = new Settings();
            if (d.devices == null) d.devices = new LinkedHashMap<>();
            d.locationsById = new LinkedHashMap<>();
            d.franchiseOf = new LinkedHashMap<>();
            for (Franchise f : d.franchises) {
                if (f.locations == null) f.locations = new ArrayList<>();
                for (Location l : f.locations) {
                    if (l.id == null || d.locationsById.putIfAbsent(l.id, l) != null) {
                        throw new IOException("missing or duplicate location id " + l.id + " in " + file);
                    }
                    d.franchiseOf.put(l.id, f);
                }
            }
            for (Map.Entry<String, String> e : d.devices.entrySet()) {
                if (!d.locationsById.containsKey(e.getValue())) {
                    throw new IOException("device " + e.getKey() + " assigned to unknown location " + e.getValue());
                }
            }
            if (d.users == null) d.users = new ArrayList<>();
            if (d.user_devices == null) d.user_devices = new LinkedHashMap<>();
            if (d.app_deployment == null) d.app_deployment = new LinkedHashMap<>();
            d.usersByName = new LinkedHashMap<>();
            for (User u : d.users) {
                if (u.username == null || u.username.trim().isEmpty()
                        || d.usersByName.putIfAbsent(u.username.trim().toLowerCase(Locale.ROOT), u) != null) {
                    throw new IOException("missing or duplicate username " + u.username + " in " + file);
                }
                if (u.packages == null) u.packages = new ArrayList<>();
            }
            for (Map.Entry<String, List<UserDevice>> e : d.user_devices.entrySet()) {
                if (d.user(e.getKey()) == null) {
                    throw new IOException("devices listed for unknown user " + e.getKey() + " in " + file);
                }
                for (UserDevice dev : e.getValue() == null ? List.<UserDevice>of() : e.getValue()) {
                    if (dev == null || dev.device_id == null || dev.device_id.trim().isEmpty()) {
                        throw new IOException("device without device_id for user " + e.getKey() + " in " + file);
                    }
                }
            }
            for (String franchiseId : d.app_deployment.keySet()) {
                if (d.franchises.stream().noneMatch(f -> franchiseId.equals(f.id))) {
                    throw new IOException("app_deployment for unknown franchise " + franchiseId + " in " + file);
                }
            }
            return d;
        }

        /** The user with this name, ignoring case and surrounding blanks; null when unknown. */
        User user(String username) {
            return username == null ? null : usersByName.get(username.trim().toLowerCase(Locale.ROOT));
        }

        /** The data's devices of one user (under any spelling of the name); empty when none. */
        List<UserDevice> devicesOf(User u) {
            List<UserDevice> out = new ArrayList<>();
            for (Map.Entry<String, List<UserDevice>> e : user_devices.entrySet()) {
                if (user(e.getKey()) == u && e.getValue() != null) out.addAll(e.getValue());
            }
            return out;
        }

        Franchise defaultFranchise() {
            return franchises.get(0);
        }

        int lifetimeSeconds() {
            return settings.short_code_lifetime_seconds > 0 ? settings.short_code_lifetime_seconds : 300;
        }
    }
}
