/*
 * Part of the backend stand-in (see BackendStub): the apps area's routes on the control base
 * (the provisioning answer's "control" is <base>control), all but the videos for a logged-in
 * token ("Cookie: auth=<token>", else 401):
 *   GET  /control/api/apps/favorites  the token user's favourite apps, in the user's order, that
 *                                     the landing offers (?region_id, ?device_type as below):
 *                                     {"favorites":[{"app_id"}]}
 *   POST /control/api/apps            the apps landing (form: region_id, device_type): defaults[0]
 *                                     the landing's title, defaults[1] the categories, defaults[2]
 *                                     the apps of that region that have a package for that device
 *                                     type ("amazon": amazon_package, else google_package)
 *   POST /control/api/marketplace     the marketplace (same form): defaults[0] its categories,
 *                                     defaults[1] its items of that region and device type
 *   GET  /control/api/tutorials       the tutorials of ?region_id: {"tutorials":[...]}
 *   GET  /control/api/videos/<name>.m3u8  a trailer or tutorial video: a short VOD HLS playlist
 *                                     (its segments are not served); no token needed
 *   GET  /control/api/search          ?query=...: {"results":[...]}, the on-demand titles whose
 *                                     title holds every word of the query (any case), in data
 *                                     order; an empty query finds nothing. The titles are those
 *                                     of stubs/data/ondemand.json (every object with a "title" in
 *                                     a "results" array, once per id) when that file exists, else
 *                                     the "titles" of apps.json; each as the on-demand rows give
 *                                     it (poster_cdn = the image server, no cast).
 * Data: apps.json in the data folder (the system property "stub.data", default "stubs/data"),
 * read at the first request. An entry without "regions" is offered in every region. Paths that
 * start with /images/ become URLs of the image server, other paths URLs of this server.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class AppStoreRoutes implements BackendStub.Routes {

    private static final String CONTROL = "/control/api/";

    private volatile JsonObject apps;

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        if (!path.startsWith(CONTROL)) {
            return false;
        }
        String route = path.substring(CONTROL.length());
        switch (route) {
            case "apps/favorites":
                if (stub.allow(ex, method, "GET")) favorites(stub, ex);
                return true;
            case "apps":
                if (stub.allow(ex, method, "POST")) landing(stub, ex);
                return true;
            case "marketplace":
                if (stub.allow(ex, method, "POST")) marketplace(stub, ex);
                return true;
            case "tutorials":
                if (stub.allow(ex, method, "GET")) tutorials(stub, ex);
                return true;
            case "search":
                if (stub.allow(ex, method, "GET")) search(stub, ex);
                return true;
            default:
                if (route.startsWith("videos/") && stub.allow(ex, method, "GET")) video(ex, route.substring("videos/".length()));
                return route.startsWith("videos/");
        }
    }

    /** A short VOD HLS playlist named after the video (its segments are not served). */
    private static void video(HttpExchange ex, String file) throws IOException {
        if (!file.matches("[A-Za-z0-9_\\-]+\\.m3u8")) {
            BackendStub.sendError(ex, 404, "no such video: " + file);
            return;
        }
        String name = file.substring(0, file.length() - ".m3u8".length());
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:6.000,\n" + name + "_0.ts\n#EXTINF:6.000,\n" + name + "_1.ts\n#EXT-X-ENDLIST\n";
        byte[] bytes = playlist.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stub.data", "stubs/data"));
    }

    private JsonObject data() throws IOException {
        JsonObject d = apps;
        if (d == null) {
            d = read(dataDir().resolve("apps.json"));
            if (d == null) {
                throw new IOException("apps.json not found in " + dataDir().toAbsolutePath());
            }
            apps = d;
        }
        return d;
    }

    private static JsonObject read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ------------------------------------------------------------------------------------------

    private void favorites(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> q = BackendStub.parseParams(ex.getRequestURI().getRawQuery());
        JsonArray offered = offeredApps(stub, ex, data().getAsJsonArray("apps"), q);
        JsonArray ids = null;
        JsonObject all = data().getAsJsonObject("favorites");
        for (Map.Entry<String, JsonElement> e : all == null ? java.util.Set.<Map.Entry<String, JsonElement>>of() : all.entrySet()) {
            if (e.getKey().equalsIgnoreCase(s.username)) ids = e.getValue().getAsJsonArray();
        }
        JsonArray favorites = new JsonArray();
        if (ids != null) {
            for (JsonElement id : ids) {
                for (JsonElement app : offered) {
                    if (id.getAsString().equals(text(app.getAsJsonObject(), "app_id"))) {
                        JsonObject f = new JsonObject();
                        f.addProperty("app_id", id.getAsString());
                        favorites.add(f);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("favorites", favorites);
        BackendStub.sendJson(ex, 200, out);
    }

    private void landing(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> form = BackendStub.formParams(ex);
        JsonObject title = new JsonObject();
        title.addProperty("title", text(data(), "landing_title"));
        JsonArray defaults = new JsonArray();
        defaults.add(title);
        defaults.add(categories(data().getAsJsonArray("categories")));
        defaults.add(appsElement(offeredApps(stub, ex, data().getAsJsonArray("apps"), form)));
        sendDefaults(ex, defaults);
    }

    private void marketplace(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> form = BackendStub.formParams(ex);
        JsonObject market = data().getAsJsonObject("marketplace");
        JsonArray defaults = new JsonArray();
        defaults.add(categories(market.getAsJsonArray("categories")));
        defaults.add(appsElement(offeredApps(stub, ex, market.getAsJsonArray("items"), form)));
        sendDefaults(ex, defaults);
    }

    private void tutorials(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> q = BackendStub.parseParams(ex.getRequestURI().getRawQuery());
        JsonArray list = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("tutorials")) {
            JsonObject t = e.getAsJsonObject();
            if (inRegion(t, q.get("region_id"))) {
                list.add(absolute(stub, ex, t));
            }
        }
        JsonObject out = new JsonObject();
        out.add("tutorials", list);
        BackendStub.sendJson(ex, 200, out);
    }

    private void search(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        String query = BackendStub.parseParams(ex.getRequestURI().getRawQuery()).getOrDefault("query", "");
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JsonArray results = new JsonArray();
        if (!query.trim().isEmpty()) {
            for (JsonObject title : titles().values()) {
                String name = text(title, "title").toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) all &= name.contains(w);
                if (all) results.add(titleOut(stub, title));
            }
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        BackendStub.sendJson(ex, 200, out);
    }

    /** The on-demand titles (ondemand.json, read each time as the on-demand data may change), else apps.json's. */
    private Map<String, JsonObject> titles() throws IOException {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        JsonObject onDemand = read(dataDir().resolve("ondemand.json"));
        if (onDemand != null) {
            collect(onDemand, false, out);
        } else {
            for (JsonElement e : data().getAsJsonArray("titles")) collect(e, true, out);
        }
        return out;
    }

    /** Walks the tree; objects with a title inside a "results" array are titles, kept once per id. */
    private static void collect(JsonElement e, boolean isTitle, Map<String, JsonObject> out) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (isTitle && o.has("title") && o.get("title").isJsonPrimitive()) {
                String key = o.has("id") ? text(o, "id") : text(o, "title");
                out.putIfAbsent(key, o);
            }
            for (Map.Entry<String, JsonElement> child : o.entrySet()) {
                if (child.getValue().isJsonArray()) {
                    for (JsonElement item : child.getValue().getAsJsonArray()) collect(item, "results".equals(child.getKey()), out);
                } else if (child.getValue().isJsonObject()) {
                    collect(child.getValue(), false, out);
                }
            }
        }
    }

    /** A title as the on-demand rows give it: images on poster_cdn (the image server), no cast. */
    private static JsonObject titleOut(BackendStub stub, JsonObject title) {
        JsonObject t = title.deepCopy();
        t.remove("cast");
        t.addProperty("poster_cdn", stub.imageBaseUrl().substring(0, stub.imageBaseUrl().length() - 1));
        return t;
    }

    // ------------------------------------------------------------------------------------------

    /** The entries of the request's region (region_id) with a package for its device type. */
    private static JsonArray offeredApps(BackendStub stub, HttpExchange ex, JsonArray entries, Map<String, String> params) {
        String packageKey = "amazon".equalsIgnoreCase(params.get("device_type")) ? "amazon_package" : "google_package";
        JsonArray out = new JsonArray();
        for (JsonElement e : entries) {
            JsonObject app = e.getAsJsonObject();
            if (inRegion(app, params.get("region_id")) && !text(app, packageKey).isEmpty()) {
                JsonObject copy = absolute(stub, ex, app);
                copy.remove("regions");
                out.add(copy);
            }
        }
        return out;
    }

    private static boolean inRegion(JsonObject entry, String regionId) {
        if (!entry.has("regions")) return true;
        for (JsonElement r : entry.getAsJsonArray("regions")) {
            if (r.getAsString().equals(regionId)) return true;
        }
        return false;
    }

    private static JsonObject categories(JsonArray categories) {
        JsonObject o = new JsonObject();
        o.add("categories", categories == null ? new JsonArray() : categories);
        return o;
    }

    private static JsonObject appsElement(JsonArray apps) {
        JsonObject o = new JsonObject();
        o.add("apps", apps);
        return o;
    }

    private static void sendDefaults(HttpExchange ex, JsonArray defaults) throws IOException {
        JsonObject out = new JsonObject();
        out.add("defaults", defaults);
        BackendStub.sendJson(ex, 200, out);
    }

    /** A copy whose path values ("/...") are URLs: /images/ on the image server, others here. */
    private static JsonObject absolute(BackendStub stub, HttpExchange ex, JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("/")) {
                String p = v.getAsString().substring(1);
                copy.addProperty(e.getKey(), (p.startsWith("images/") ? stub.imageBaseUrl() : stub.requestBase(ex)) + p);
            }
        }
        return copy;
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }
}
