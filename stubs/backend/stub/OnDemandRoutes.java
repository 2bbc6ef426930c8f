/*
 * Part of the backend stand-in (see BackendStub): the on-demand routes on the control
 * base (the provisioning answer's "control" is <base>control). The apps area's routes are in
 * AppStoreRoutes.
 *   GET /control/ondemand/rows     ?region_id: the free-access sections offered in
 *                                  that region (a section without "regions" everywhere), each with
 *                                  "favorites" = how many of its titles are favourites, every title
 *                                  with poster_cdn (the image server) and no cast:
 *                                  {"status_code":200,"response_object":[sections]}
 *   GET /control/ondemand/details  ?id, ?provider (optional; must match): the title with its cast
 *                                  (id, name, character, profile_path), 404 when unknown
 *   GET /control/ondemand/cast     ?id: the person with "known_for", the titles listing them in
 *                                  their cast, 404 when unknown
 *   GET /control/ondemand/genres   the genre names by id
 *   GET /control/ondemand/trailers/<id>.m3u8  the title's trailer, a short VOD HLS playlist (the
 *                                  segments are not served); 404 for a title without trailer_url
 * All but the trailers need a logged-in token ("Cookie: auth=<token>", else 401).
 * Data: ondemand.json in the data folder (the system property "stub.data", default "stubs/data"),
 * read at each request so a test may change it. Paths starting with /images/ become URLs of the
 * image server.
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
import java.util.Map;

final class OnDemandRoutes implements BackendStub.Routes {

    private static final String BASE = "/control/ondemand/";
    private static final int TRAILER_SEGMENTS = 5;
    private static final int TRAILER_SEGMENT_SECONDS = 6;

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        if (!path.startsWith(BASE)) {
            return false;
        }
        String route = path.substring(BASE.length());
        if (!stub.allow(ex, method, "GET")) {
            return true;
        }
        Map<String, String> q = BackendStub.parseParams(ex.getRequestURI().getRawQuery());
        if (route.startsWith("trailers/")) {
            trailer(ex, route.substring("trailers/".length()));
            return true;
        }
        if (stub.session(ex) == null) {
            return true;
        }
        switch (route) {
            case "rows":
                rows(stub, ex, q.get("region_id"));
                break;
            case "details":
                details(stub, ex, BackendStub.nonEmpty(q.get("id")), BackendStub.nonEmpty(q.get("provider")));
                break;
            case "cast":
                cast(stub, ex, BackendStub.nonEmpty(q.get("id")));
                break;
            case "genres":
                answer(ex, data().getAsJsonArray("genres"));
                break;
            default:
                BackendStub.sendError(ex, 404, "not found: " + path);
        }
        return true;
    }

    private static JsonObject data() throws IOException {
        Path file = Paths.get(System.getProperty("stub.data", "stubs/data")).resolve("ondemand.json");
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static void answer(HttpExchange ex, JsonElement response) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.add("response_object", response);
        BackendStub.sendJson(ex, 200, out);
    }

    private static void notFound(HttpExchange ex, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 404);
        out.addProperty("message", message);
        BackendStub.sendJson(ex, 404, out);
    }

    private static boolean offeredIn(JsonObject section, String regionId) {
        if (!section.has("regions")) {
            return true;
        }
        for (JsonElement r : section.getAsJsonArray("regions")) {
            if (r.getAsString().equals(regionId)) {
                return true;
            }
        }
        return false;
    }

    private static Iterable<JsonElement> results(JsonObject section) {
        JsonArray all = new JsonArray();
        if (section.has("content")) {
            for (JsonElement content : section.getAsJsonArray("content")) {
                JsonObject c = content.getAsJsonObject();
                if (c.has("results")) all.addAll(c.getAsJsonArray("results"));
            }
        }
        return all;
    }

    /** A title as the app reads it: images on the image server, without the cast. */
    private static JsonObject titleOut(BackendStub stub, JsonObject title) {
        JsonObject t = title.deepCopy();
        t.remove("cast");
        t.addProperty("poster_cdn", stub.imageBaseUrl().substring(0, stub.imageBaseUrl().length() - 1));
        return t;
    }

    private static String image(BackendStub stub, String path) {
        if (path == null || !path.startsWith("/images/")) return path == null ? "" : path;
        return stub.imageBaseUrl() + path.substring(1);
    }

    private void rows(BackendStub stub, HttpExchange ex, String regionId) throws IOException {
        JsonArray sections = new JsonArray();
        for (JsonElement e : data().getAsJsonArray("sections")) {
            JsonObject section = e.getAsJsonObject();
            if (!offeredIn(section, regionId)) continue;
            JsonObject s = new JsonObject();
            s.addProperty("title", BackendStub.textOf(section, "title"));
            s.addProperty("provider", BackendStub.textOf(section, "provider"));
            s.addProperty("shortcut_url", BackendStub.str(BackendStub.textOf(section, "shortcut_url")));
            int favorites = 0;
            JsonArray results = new JsonArray();
            for (JsonElement r : results(section)) {
                JsonObject title = r.getAsJsonObject();
                if (title.has("has_favorite") && title.get("has_favorite").getAsBoolean()) favorites++;
                results.add(titleOut(stub, title));
            }
            s.addProperty("favorites", String.valueOf(favorites));
            JsonObject content = new JsonObject();
            content.add("results", results);
            JsonArray contents = new JsonArray();
            contents.add(content);
            s.add("content", contents);
            sections.add(s);
        }
        answer(ex, sections);
    }

    private static JsonObject findTitle(JsonObject data, String id) {
        for (JsonElement e : data.getAsJsonArray("sections")) {
            for (JsonElement r : results(e.getAsJsonObject())) {
                if (id != null && id.equals(BackendStub.textOf(r.getAsJsonObject(), "id"))) return r.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findPerson(JsonObject data, String id) {
        for (JsonElement p : data.getAsJsonArray("people")) {
            if (id != null && id.equals(BackendStub.textOf(p.getAsJsonObject(), "id"))) return p.getAsJsonObject();
        }
        return null;
    }

    private void details(BackendStub stub, HttpExchange ex, String id, String provider) throws IOException {
        JsonObject data = data();
        JsonObject title = findTitle(data, id);
        if (title == null || provider != null && !provider.equals(BackendStub.textOf(title, "provider"))) {
            notFound(ex, "no such title: " + id + (provider == null ? "" : " of " + provider));
            return;
        }
        JsonObject out = titleOut(stub, title);
        JsonArray cast = new JsonArray();
        if (title.has("cast")) {
            for (JsonElement c : title.getAsJsonArray("cast")) {
                JsonObject role = c.getAsJsonObject();
                JsonObject person = findPerson(data, BackendStub.textOf(role, "id"));
                if (person == null) continue;
                JsonObject member = new JsonObject();
                member.addProperty("id", BackendStub.textOf(person, "id"));
                member.addProperty("name", BackendStub.textOf(person, "name"));
                member.addProperty("character", BackendStub.str(BackendStub.textOf(role, "character")));
                member.addProperty("profile_path", image(stub, BackendStub.textOf(person, "profile_path")));
                cast.add(member);
            }
        }
        out.add("cast", cast);
        answer(ex, out);
    }

    private void cast(BackendStub stub, HttpExchange ex, String id) throws IOException {
        JsonObject data = data();
        JsonObject person = findPerson(data, id);
        if (person == null) {
            notFound(ex, "no such person: " + id);
            return;
        }
        JsonObject out = person.deepCopy();
        out.addProperty("profile_path", image(stub, BackendStub.textOf(person, "profile_path")));
        JsonArray knownFor = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("sections")) {
            for (JsonElement r : results(e.getAsJsonObject())) {
                JsonObject title = r.getAsJsonObject();
                if (!title.has("cast")) continue;
                for (JsonElement c : title.getAsJsonArray("cast")) {
                    if (id.equals(BackendStub.textOf(c.getAsJsonObject(), "id"))) {
                        knownFor.add(titleOut(stub, title));
                        break;
                    }
                }
            }
        }
        out.add("known_for", knownFor);
        answer(ex, out);
    }

    /** A VOD playlist of a few segments named after the title; 404 when it has no trailer. */
    private void trailer(HttpExchange ex, String file) throws IOException {
        String id = file.endsWith(".m3u8") ? file.substring(0, file.length() - ".m3u8".length()) : null;
        JsonObject title = id == null ? null : findTitle(data(), id);
        if (title == null || BackendStub.str(BackendStub.textOf(title, "trailer_url")).isEmpty()) {
            BackendStub.sendError(ex, 404, "no trailer: " + file);
            return;
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        sb.append("#EXT-X-TARGETDURATION:").append(TRAILER_SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int n = 0; n < TRAILER_SEGMENTS; n++) {
            sb.append("#EXTINF:").append(TRAILER_SEGMENT_SECONDS).append(".000,\n");
            sb.append(id).append('_').append(n).append(".ts\n");
        }
        sb.append("#EXT-X-ENDLIST\n");
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
