/*
 * BackendStub — a stand-in for the maker's backend (the "support domain"), which is not available.
 * It was written only from the app's client side (network/APIInterface.java, InitialScreenActivity,
 * ShortCodeLoginActivity, SplashActivity).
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
 *   GET  /middleware/apiv2/version_data  Cookie auth=<token>: the current epg_version and channel_version
 *   GET  /middleware/apiv2/channels/list Cookie auth=<token>: every channel, "subscribed" when its
 *                                        package is one of the user's, stream URLs absolute
 *   POST /middleware/apiv2/channels/epg_list_by_channels  Cookie auth=<token>, JSON body: the events
 *                                        of the asked channel_number list (all when missing or empty)
 *                                        in the window "timeshift" (4 hours from the start of the
 *                                        current hour, shifted by that many hours) or start_date to
 *                                        end_date (yyyy-MM-dd, midnight to midnight), both in
 *                                        device_timezone ("+05:30", "Z", a zone id; default UTC)
 *   GET  /middleware/apiv2/channels/info Cookie auth=<token>, ?channel_id=N: that channel (status_code
 *                                        404 and an empty list when unknown)
 *   GET  /streams/<epg_map_id>/index.m3u8  a small live HLS media playlist of 3 segments (segments
 *                                        themselves are not served)
 *   GET  /cdn/channel_logos/<name>.png   a generated PNG as for /images/ (the provisioning answer's
 *                                        middleware_cdn is baseUrl + "cdn"); plain http, also https
 *   GET  /images/<name>.png  a small generated solid-colour PNG (colour from the name's hash), over
 *                            https on the next port, as the app loads images over https only
 * The other routes are in their own files (see their headers): GuideRoutes,
 * PlayerRoutes, OnDemandRoutes, AppStoreRoutes, HomeRoutes, HospitalityRoutes; their data files lie in
 * the same data folder.
 * Everything else answers 404. The middleware routes answer an unknown or missing token with 401
 * and a plain-text body; the token's user is the one the token was issued to by apiv2/auth.
 *
 * Every answer is computed from the data folder (franchises.json and the franchises' style files)
 * and from the request. Short codes live in memory; approve(code, user, pass) (or its route
 * /api/shortcode/approve) drives their state machine PENDING -> APPROVED -> CREDS_READY -> COMPLETED.
 * Tokens and each user's logged-in devices (seeded from "user_devices") also live in memory;
 * activeDevices(username) lists the active ones.
 * Guide: "channels" and their "programmes" (per epg_map_id, a cycle of programmes whose minutes
 * divide a day, repeated from 00:00 UTC) give the events of any window, cut at its edges. The
 * versions start from "epg_version"/"channel_version"; setEpgVersion and setChannelVersion change
 * them in memory, as when the operator publishes a new guide.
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
import com.google.gson.annotations.SerializedName;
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
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
    /** An epg_map_id: it names a stream folder and a logo file. */
    private static final Pattern MAP_ID = Pattern.compile("[A-Za-z0-9_\\-]+");

    /** Programme times as ChannelEvent reads them, in the device's time zone. */
    private static final DateTimeFormatter PROGRAM_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter EVENT_ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    /** Length of the "timeshift" window. */
    private static final int TIMESHIFT_WINDOW_HOURS = 4;
    /** Longest start_date..end_date window answered, so a mistaken request cannot ask for years. */
    private static final int MAX_EPG_DAYS = 31;
    /** event_id = (minutes since 2020-01-01 UTC, modulo EVENT_ID_MINUTES) * 100 + channel index + 1, so it fits an int. */
    private static final long EVENT_ID_EPOCH_MS = Instant.parse("2020-01-01T00:00:00Z").toEpochMilli();
    private static final long EVENT_ID_MINUTES = Integer.MAX_VALUE / 100;
    private static final int MAX_CHANNELS = 99;
    /** HLS playlists: segment length in seconds and the number of segments named. */
    private static final int HLS_SEGMENT_SECONDS = 6;
    private static final int HLS_SEGMENTS = 3;

    private static final String STORE_PASSWORD = "backend-stub";

    private final HttpServer server;
    /** Serves /images/ over https on the next port; its certificate is made at start in trustStore. */
    private final HttpsServer imageServer;
    private final Path trustStore;
    private final ExecutorService pool;
    final Path dataDir;
    final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, ShortCode> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    /** Token issued by apiv2/auth -> its session. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Each user's devices (key: the username as in the data); a list is guarded by its own lock. */
    private final Map<String, List<UserDevice>> userDevices = new ConcurrentHashMap<>();
    /** The guide's current versions (starting from the data), replaced as a pair. */
    private volatile Versions versions;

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
        System.setProperty("stub.data", this.dataDir.toString()); // where the route files read their data
        this.data = Data.load(this.dataDir.resolve("franchises.json"));
        this.versions = new Versions(data.epg_version, data.channel_version);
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
        imageServer.createContext("/cdn/", this::dispatch);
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

    // ------------------------------------------------------------------------------------------
    // Guide versions (test side)

    /** Publishes a new EPG version (as the operator would); version_data and the EPG answers report it. */
    public synchronized void setEpgVersion(String epgVersion) {
        versions = new Versions(requireVersion(epgVersion), versions.channel);
    }

    /** Publishes a new channel version; version_data and the EPG answers report it. */
    public synchronized void setChannelVersion(String channelVersion) {
        versions = new Versions(versions.epg, requireVersion(channelVersion));
    }

    public String epgVersion() {
        return versions.epg;
    }

    public String channelVersion() {
        return versions.channel;
    }

    private static String requireVersion(String v) {
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException("a version is required");
        }
        return v.trim();
    }

    /** An EPG version and a channel version, read together. */
    private static final class Versions {
        final String epg;
        final String channel;

        Versions(String epg, String channel) {
            this.epg = epg;
            this.channel = channel;
        }
    }

    /** What apiv2/auth remembers about a token: whose it is and the device it was issued to. */
    static final class Session {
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
            } else if (path.equals(MIDDLEWARE + "apiv2/version_data")) {
                if (allow(ex, method, "GET")) versionData(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/channels/list")) {
                if (allow(ex, method, "GET")) channelList(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/channels/epg_list_by_channels")) {
                if (allow(ex, method, "POST")) epgList(ex);
            } else if (path.equals(MIDDLEWARE + "apiv2/channels/info")) {
                if (allow(ex, method, "GET")) channelInfo(ex);
            } else if (path.startsWith("/streams/")) {
                if (allow(ex, method, "GET")) stream(ex, path.substring("/streams/".length()));
            } else if (path.startsWith("/cdn/channel_logos/")) {
                if (allow(ex, method, "GET")) image(ex, path.substring("/cdn/channel_logos/".length()));
            } else if (path.startsWith("/images/")) {
                if (allow(ex, method, "GET")) image(ex, path.substring("/images/".length()));
            } else if (!extraRoutes(ex, method, path)) {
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

    /** Routes kept in their own files, one per part of the app; each answers the paths it knows. */
    interface Routes {
        boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException;
    }

    private static final Routes[] ROUTES = {new GuideRoutes(), new PlayerRoutes(), new OnDemandRoutes(), new AppStoreRoutes(), new HomeRoutes(), new HospitalityRoutes()};

    private boolean extraRoutes(HttpExchange ex, String method, String path) throws IOException {
        for (Routes r : ROUTES) {
            if (r.handle(this, ex, method, path)) return true;
        }
        return false;
    }

    boolean allow(HttpExchange ex, String method, String allowed) throws IOException {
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
        out.addProperty("middleware_cdn", base + "cdn");
        out.addProperty("edge_cache", base + "edge");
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
    Session session(HttpExchange ex) throws IOException {
        String token = authToken(ex);
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            sendText(ex, 401, INVALID_TOKEN);
        }
        return s;
    }

    static String authToken(HttpExchange ex) {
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
    User checkCredentials(String username, String password) {
        String name = nonEmpty(username);
        User u = name == null ? null : data.user(name);
        if (u == null || password == null || u.password == null) {
            return null;
        }
        return MessageDigest.isEqual(u.password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)) ? u : null;
    }

    static JsonObject userJson(User u, String deviceId) {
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

    static JsonObject statusMessage(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Middleware guide: GET version_data, channels/list, channels/info; POST channels/epg_list_by_channels

    private void versionData(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        JsonArray response = new JsonArray();
        response.add(versionsJson(versions));
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    private static JsonObject versionsJson(Versions v) {
        JsonObject o = new JsonObject();
        o.addProperty("epg_version", v.epg);
        o.addProperty("channel_version", v.channel);
        return o;
    }

    /** Every channel, marked "subscribed" when its package is one of the token's user's packages. */
    private void channelList(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        User u = data.user(s.username);
        String base = requestBase(ex);
        JsonArray response = new JsonArray();
        int subscribed = 0;
        for (Channel c : data.channels) {
            boolean sub = subscribed(u, c);
            if (sub) subscribed++;
            Stream playback = c.playbackStream();
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", c.channel_id);
            o.addProperty("channel_number", c.channel_number);
            o.addProperty("channel_name", c.channel_name);
            o.addProperty("epg_map_id", c.epg_map_id);
            o.addProperty("icon_url", absolute(base, c.icon_url));
            o.addProperty("playback_url", playback == null ? "" : absolute(base, playback.stream_url));
            o.addProperty("subscribed", String.valueOf(sub));
            o.addProperty("pin_protected", flag(c.pin_protected));
            o.addProperty("favorite", flag(c.favorite));
            o.addProperty("catchup_mode", flag(c.catchup_mode));
            o.addProperty("drm_platform", playback == null ? "" : str(playback.drm_platform));
            o.addProperty("encryption_url", playback == null ? "" : absolute(base, playback.encryption_url));
            o.add("stream_data_all", streamDataAll(c, base));
            response.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.addProperty("extra_data", data.channels.size() + " channels, " + subscribed + " subscribed");
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    /** One channel by ?channel_id=N with its streams; status_code 404 and an empty list when unknown. */
    private void channelInfo(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        User u = data.user(s.username);
        String id = nonEmpty(parseParams(ex.getRequestURI().getRawQuery()).get("channel_id"));
        Channel c = null;
        if (id != null) {
            try {
                c = data.channelsById.get(Integer.parseInt(id));
            } catch (NumberFormatException notANumber) {
                c = null;
            }
        }
        JsonArray response = new JsonArray();
        JsonObject out = new JsonObject();
        if (c == null) {
            out.addProperty("status_code", 404);
            out.addProperty("extra_data", id == null ? "channel_id is required" : "Channel not found: " + id);
            out.add("response_object", response);
            sendJson(ex, 200, out);
            return;
        }
        String base = requestBase(ex);
        JsonObject o = new JsonObject();
        o.addProperty("channel_id", c.channel_id);
        o.addProperty("number", c.channel_number);
        o.addProperty("title", c.channel_name);
        o.addProperty("epg_map_id", c.epg_map_id);
        o.addProperty("icon_url", absolute(base, c.icon_url));
        o.addProperty("catchup_mode", flag(c.catchup_mode));
        o.addProperty("favorite", flag(c.favorite));
        o.addProperty("subscribed", String.valueOf(subscribed(u, c)));
        o.add("stream_data_all", streamDataAll(c, base));
        response.add(o);
        out.addProperty("status_code", 200);
        out.addProperty("extra_data", "");
        out.add("response_object", response);
        sendJson(ex, 200, out);
    }

    static boolean subscribed(User u, Channel c) {
        for (String p : u.packages) {
            if (p != null && p.trim().equalsIgnoreCase(c.pkg.trim())) return true;
        }
        return false;
    }

    /** "true" or "false" as the app stores the flags; anything but "true" (any case) reads as "false". */
    private static String flag(String v) {
        return String.valueOf(v != null && v.trim().equalsIgnoreCase("true"));
    }

    /** The channel's streams grouped as StreamDataAll reads them; every group is sent, empty when unused. */
    private JsonObject streamDataAll(Channel c, String base) {
        JsonArray hls = new JsonArray();
        JsonArray mpeg = new JsonArray();
        JsonArray smooth = new JsonArray();
        JsonArray other = new JsonArray();
        for (Stream st : c.streams) {
            JsonObject o = new JsonObject();
            o.addProperty("stream_format", st.stream_format);
            o.addProperty("stream_mode", st.stream_mode);
            o.addProperty("stream_url", absolute(base, st.stream_url));
            o.addProperty("encryption_url", absolute(base, st.encryption_url));
            o.addProperty("drm_platform", str(st.drm_platform));
            o.addProperty("encryption", flag(st.encryption));
            o.addProperty("stream_source_id", st.stream_source_id);
            switch (st.stream_format.trim().toUpperCase(Locale.ROOT)) {
                case "HLS":
                    hls.add(o);
                    break;
                case "MPEG":
                case "DASH":
                case "MPEG-DASH":
                    mpeg.add(o);
                    break;
                case "SMOOTH":
                case "SMOOTH_STREAM":
                case "MSS":
                    smooth.add(o);
                    break;
                default:
                    other.add(o);
                    break;
            }
        }
        JsonObject all = new JsonObject();
        all.add("hls_stream_data", hls);
        all.add("mpeg_stream_data", mpeg);
        all.add("smooth_stream_stream_data", smooth);
        all.add("other_stream_data", other);
        return all;
    }

    /**
     * The events of the asked channels in the asked window, in the device's time zone. Body (JSON):
     * "timeshift" (hours; "0" = from the start of the current hour, for 4 hours) or "start_date" and
     * "end_date" (yyyy-MM-dd; end_date defaults to the next day), "channel_number" (array; missing
     * or empty = every channel; unknown numbers are skipped) and "device_timezone" (default UTC).
     * "timeshift" wins when both are sent, as the app sends it with dates when it knows no channel.
     */
    private void epgList(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) return;
        String body = readBody(ex);
        JsonObject req;
        try {
            JsonElement e = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            if (!e.isJsonObject()) {
                sendError(ex, 400, "the body must be a JSON object");
                return;
            }
            req = e.getAsJsonObject();
        } catch (RuntimeException badJson) {
            sendError(ex, 400, "the body is not JSON: " + badJson.getMessage());
            return;
        }

        ZoneId zone = parseZone(textOf(req, "device_timezone"));
        if (zone == null) {
            sendError(ex, 400, "device_timezone not understood: " + textOf(req, "device_timezone"));
            return;
        }
        ZonedDateTime from;
        ZonedDateTime to;
        String timeshift = textOf(req, "timeshift");
        if (timeshift != null) {
            int hours;
            try {
                hours = Integer.parseInt(timeshift);
            } catch (NumberFormatException notANumber) {
                sendError(ex, 400, "timeshift must be a whole number of hours: " + timeshift);
                return;
            }
            from = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS).plusHours(hours);
            to = from.plusHours(TIMESHIFT_WINDOW_HOURS);
        } else {
            String startDate = textOf(req, "start_date");
            String endDate = textOf(req, "end_date");
            if (startDate == null) {
                sendError(ex, 400, "timeshift or start_date is required");
                return;
            }
            LocalDate start;
            LocalDate end;
            try {
                start = LocalDate.parse(startDate);
                end = endDate == null ? start.plusDays(1) : LocalDate.parse(endDate);
            } catch (DateTimeParseException bad) {
                sendError(ex, 400, "dates must be yyyy-MM-dd: " + bad.getParsedString());
                return;
            }
            if (!end.isAfter(start) || ChronoUnit.DAYS.between(start, end) > MAX_EPG_DAYS) {
                sendError(ex, 400, "end_date must be 1 to " + MAX_EPG_DAYS + " days after start_date");
                return;
            }
            from = start.atStartOfDay(zone);
            to = end.atStartOfDay(zone);
        }

        List<Channel> asked = askedChannels(req.get("channel_number"));
        if (asked == null) {
            sendError(ex, 400, "channel_number must be an array of channel numbers");
            return;
        }
        long fromMs = from.toInstant().toEpochMilli();
        long toMs = to.toInstant().toEpochMilli();
        String base = requestBase(ex);
        JsonArray response = new JsonArray();
        for (Channel c : asked) {
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", c.channel_id);
            o.addProperty("channel_number", c.channel_number);
            o.add("channel_events", events(c, fromMs, toMs, zone, base));
            response.add(o);
        }
        JsonArray extra = new JsonArray();
        extra.add(versionsJson(versions));
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.addProperty("extra_data", asked.size() + (asked.size() == 1 ? " channel" : " channels") + " from " + PROGRAM_TIME.format(from) + " to "
                + PROGRAM_TIME.format(to) + " (" + zone.getId() + ")");
        out.add("response_object", response);
        out.add("response_object_extra", extra);
        sendJson(ex, 200, out);
    }

    /** The channels named by the array (numbers or numeric text), in the data's order; null when malformed. */
    private List<Channel> askedChannels(JsonElement numbers) {
        if (numbers == null || numbers.isJsonNull()) {
            return data.channels;
        }
        JsonArray arr;
        if (numbers.isJsonArray()) {
            arr = numbers.getAsJsonArray();
        } else if (numbers.isJsonPrimitive()) {
            arr = new JsonArray();
            arr.add(numbers);
        } else {
            return null;
        }
        Set<Integer> wanted = new HashSet<>();
        for (JsonElement e : arr) {
            if (e == null || e.isJsonNull()) continue; // the app's list may hold nulls for rows without a number
            if (!e.isJsonPrimitive()) return null;
            try {
                wanted.add(Integer.parseInt(e.getAsString().trim()));
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
        if (wanted.isEmpty()) {
            return data.channels;
        }
        List<Channel> out = new ArrayList<>();
        for (Channel c : data.channels) {
            if (wanted.contains(c.channel_number)) out.add(c);
        }
        return out;
    }

    /**
     * The channel's programmes airing in [fromMs, toMs): its cycle repeats from 00:00 UTC, and the
     * first and last airings are cut at the window's edges. event_id and id name the airing (its
     * uncut start), so a cut airing keeps the id of the whole one.
     */
    private JsonArray events(Channel c, long fromMs, long toMs, ZoneId zone, String base) {
        JsonArray out = new JsonArray();
        airings(c, fromMs, toMs, (p, airStart, airEnd) ->
                out.add(event(c, p, airStart, Math.max(airStart, fromMs), Math.min(airEnd, toMs), zone, base)));
        return out;
    }

    /** One whole airing of a programme of a channel's cycle, uncut. */
    interface Airing {
        void accept(Programme p, long airStart, long airEnd);
    }

    /** Each airing that overlaps [fromMs, toMs), in order: the cycle repeats from 00:00 UTC. */
    void airings(Channel c, long fromMs, long toMs, Airing airing) {
        List<Programme> cycle = data.programmes.get(c.epg_map_id);
        long cycleMs = c.cycleMinutes * 60_000L;
        long t = Math.floorDiv(fromMs, cycleMs) * cycleMs;
        int i = 0;
        while (t < toMs) {
            Programme p = cycle.get(i);
            long airEnd = t + p.duration_minutes * 60_000L;
            if (airEnd > fromMs) {
                airing.accept(p, t, airEnd);
            }
            t = airEnd;
            i = (i + 1) % cycle.size();
        }
    }

    private JsonObject event(Channel c, Programme p, long airStart, long start, long end, ZoneId zone, String base) {
        long minute = Math.floorMod(Math.floorDiv(airStart - EVENT_ID_EPOCH_MS, 60_000L), EVENT_ID_MINUTES);
        JsonObject o = new JsonObject();
        o.addProperty("event_id", (int) (minute * 100 + c.index + 1));
        o.addProperty("id", c.epg_map_id + "-" + EVENT_ID_TIME.format(Instant.ofEpochMilli(airStart)));
        o.addProperty("title", p.title);
        o.addProperty("description", str(p.description));
        o.addProperty("shortname", c.epg_map_id);
        o.addProperty("scheduled", true);
        o.addProperty("programstart", PROGRAM_TIME.format(Instant.ofEpochMilli(start).atZone(zone)));
        o.addProperty("programend", PROGRAM_TIME.format(Instant.ofEpochMilli(end).atZone(zone)));
        o.addProperty("duration", (int) ((end - start) / 60_000L));
        String poster = nonEmpty(p.poster) != null ? p.poster : "/images/poster_" + c.epg_map_id + "_" + slug(p.title) + ".png";
        o.addProperty("poster", absolute(base, poster));
        o.addProperty("event_rating", str(p.rating));
        o.addProperty("year", str(p.year));
        categoriesAndCredits(o, p);
        o.addProperty("start", start);
        o.addProperty("end", end);
        return o;
    }

    /** The programme's event_category list and its event_credits (one entry naming every credit). */
    static void categoriesAndCredits(JsonObject o, Programme p) {
        JsonArray categories = new JsonArray();
        for (String cat : p.category) categories.add(cat);
        o.add("event_category", categories);
        JsonArray credits = new JsonArray();
        if (!p.credits.isEmpty()) {
            JsonArray names = new JsonArray();
            for (String n : p.credits) names.add(n);
            JsonObject credit = new JsonObject();
            credit.add("name", names);
            credits.add(credit);
        }
        o.add("event_credits", credits);
    }

    /** Lower-case letters and digits of the text, runs of anything else as one "_". */
    static String slug(String text) {
        String s = str(text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.isEmpty() ? "programme" : s;
    }

    /** "+05:30", "+0530", "Z", "UTC", "Asia/Kolkata"...; UTC when missing; null when not understood. */
    static ZoneId parseZone(String text) {
        if (text == null) {
            return ZoneOffset.UTC;
        }
        try {
            return ZoneOffset.of(text);
        } catch (DateTimeException notAnOffset) {
            try {
                return ZoneId.of(text);
            } catch (DateTimeException notAZone) {
                return null;
            }
        }
    }

    /** A member's text (a string or a number), trimmed; null when missing, null or blank. */
    static String textOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        return nonEmpty(e.getAsString());
    }

    // ------------------------------------------------------------------------------------------
    // GET /streams/<epg_map_id>/index.m3u8

    /**
     * A live HLS media playlist naming the last 3 segments of a clock-driven sequence (one segment
     * every 6 seconds), so the playlist slides like a live one. The segments are not served.
     */
    private void stream(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String mapId = slash < 0 ? rest : rest.substring(0, slash);
        String file = slash < 0 ? "" : rest.substring(slash + 1);
        Channel c = MAP_ID.matcher(mapId).matches() ? data.channelsByMapId.get(mapId) : null;
        if (c == null || !file.equals("index.m3u8")) {
            sendError(ex, 404, "no such stream: " + rest);
            return;
        }
        long last = System.currentTimeMillis() / (HLS_SEGMENT_SECONDS * 1000L);
        long first = last - HLS_SEGMENTS + 1;
        StringBuilder sb = new StringBuilder();
        sb.append("#EXTM3U\n");
        sb.append("#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append(HLS_SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n <= last; n++) {
            sb.append("#EXTINF:").append(HLS_SEGMENT_SECONDS).append(".000,").append(c.channel_name).append('\n');
            sb.append(c.epg_map_id).append('_').append(n).append(".ts\n");
        }
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ------------------------------------------------------------------------------------------
    // GET /images/<name>.png, GET /cdn/channel_logos/<name>.png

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
    String requestBase(HttpExchange ex) {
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

    static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The form body's fields, then the query's for keys the body lacks. */
    static Map<String, String> formParams(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>(parseParams(readBody(ex)));
        parseParams(ex.getRequestURI().getRawQuery()).forEach(f::putIfAbsent);
        return f;
    }

    /** Parses "a=1&b=2" (query or form body); the first value of a repeated key wins. */
    static Map<String, String> parseParams(String raw) {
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

    static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("error", message);
        sendJson(ex, status, o);
    }

    static String nonEmpty(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    static String str(String s) {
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

    /** One stream of a channel; stream_url and encryption_url are paths on this server (or absolute URLs). */
    static final class Stream {
        String stream_format;
        String stream_mode;
        String stream_url;
        String encryption_url;
        String drm_platform;
        String encryption;
        int stream_source_id = 1;
    }

    static final class Channel {
        int channel_id;
        int channel_number;
        String channel_name;
        String epg_map_id;
        String icon_url;
        /** The subscription package the channel belongs to ("basic", "sports"). */
        @SerializedName("package")
        String pkg;
        String pin_protected;
        String favorite;
        String catchup_mode;
        List<Stream> streams = new ArrayList<>();

        /** Position in the data, part of each event_id. */
        transient int index;
        /** Length of the channel's programme cycle. */
        transient int cycleMinutes;

        /** The first LIVE HLS stream, else the first stream; null when there is none. */
        Stream playbackStream() {
            for (Stream st : streams) {
                if ("LIVE".equalsIgnoreCase(st.stream_mode.trim()) && "HLS".equalsIgnoreCase(st.stream_format.trim())) return st;
            }
            return streams.isEmpty() ? null : streams.get(0);
        }
    }

    /** One programme of a channel's daily cycle. */
    static final class Programme {
        String title;
        String description;
        int duration_minutes;
        List<String> category = new ArrayList<>();
        List<String> credits = new ArrayList<>();
        String rating;
        String year;
        /** Optional image path; by default a generated /images/poster_<epg_map_id>_<title>.png. */
        String poster;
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
        String epg_version;
        String channel_version;
        List<Channel> channels = new ArrayList<>();
        /** epg_map_id -> the programmes of one cycle, repeated from 00:00 UTC; their minutes divide a day */
        Map<String, List<Programme>> programmes = new LinkedHashMap<>();

        transient Map<String, Location> locationsById;
        transient Map<String, Franchise> franchiseOf;
        /** lower-cased username -> user */
        transient Map<String, User> usersByName;
        transient Map<Integer, Channel> channelsById;
        transient Map<String, Channel> channelsByMapId;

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
            d.loadGuide(file);
            return d;
        }

        /** Checks the channels and their programmes, and indexes them. */
        private void loadGuide(Path file) throws IOException {
            if (nonEmpty(epg_version) == null) epg_version = "1.0.0";
            if (nonEmpty(channel_version) == null) channel_version = "1.0.0";
            epg_version = epg_version.trim();
            channel_version = channel_version.trim();
            if (channels == null) channels = new ArrayList<>();
            if (programmes == null) programmes = new LinkedHashMap<>();
            if (channels.size() > MAX_CHANNELS) {
                throw new IOException("at most " + MAX_CHANNELS + " channels in " + file);
            }
            channelsById = new LinkedHashMap<>();
            channelsByMapId = new LinkedHashMap<>();
            Set<Integer> numbers = new HashSet<>();
            for (int i = 0; i < channels.size(); i++) {
                Channel c = channels.get(i);
                if (c == null || c.epg_map_id == null || !MAP_ID.matcher(c.epg_map_id).matches()) {
                    throw new IOException("channel " + i + " has no usable epg_map_id in " + file);
                }
                String where = "channel " + c.epg_map_id + " in " + file;
                if (channelsById.putIfAbsent(c.channel_id, c) != null || channelsByMapId.putIfAbsent(c.epg_map_id, c) != null
                        || !numbers.add(c.channel_number)) {
                    throw new IOException("duplicate channel_id, channel_number or epg_map_id: " + where);
                }
                if (nonEmpty(c.channel_name) == null || nonEmpty(c.pkg) == null) {
                    throw new IOException("channel_name and package are required: " + where);
                }
                if (c.streams == null) c.streams = new ArrayList<>();
                for (Stream st : c.streams) {
                    // the app upper-cases mode and format and fails on a missing one
                    if (st == null || nonEmpty(st.stream_format) == null || nonEmpty(st.stream_mode) == null
                            || nonEmpty(st.stream_url) == null) {
                        throw new IOException("a stream needs stream_format, stream_mode and stream_url: " + where);
                    }
                }
                List<Programme> cycle = programmes.get(c.epg_map_id);
                if (cycle == null || cycle.isEmpty()) {
                    throw new IOException("no programmes for " + where);
                }
                int minutes = 0;
                for (Programme p : cycle) {
                    if (p == null || nonEmpty(p.title) == null || p.duration_minutes <= 0) {
                        throw new IOException("a programme needs a title and duration_minutes > 0: " + where);
                    }
                    if (p.category == null) p.category = new ArrayList<>();
                    if (p.credits == null) p.credits = new ArrayList<>();
                    minutes += p.duration_minutes;
                }
                if (minutes > 24 * 60 || (24 * 60) % minutes != 0) {
                    throw new IOException("the programmes' minutes (" + minutes + ") must divide a day: " + where);
                }
                c.index = i;
                c.cycleMinutes = minutes;
            }
            for (String mapId : programmes.keySet()) {
                if (!channelsByMapId.containsKey(mapId)) {
                    throw new IOException("programmes for unknown epg_map_id " + mapId + " in " + file);
                }
            }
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
