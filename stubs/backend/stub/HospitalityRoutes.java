/*
 * Part of the backend stand-in (see BackendStub): the routes of the hospitality home,
 * on the control base (the provisioning answer's "control" is <base>control):
 *   GET /control/api/podcasts  ?region_id=...: for a logged-in token ("Cookie: auth=<token>",
 *                              else 401) the podcast sections offered in that region (a section
 *                              without "regions" is offered everywhere), each
 *                              {"title", "podcasts":[...]}, and {"sections":[]} when none.
 *                              A podcast answers with title, overview, service_title (its
 *                              section's), provider1 / provider2 ("spotify" / "youtube", for the
 *                              links it has, in that order), spotify_url, youtube_url, poster_cdn
 *                              (the data's poster_cdn as a URL) and backdrop_path (its poster).
 * Data: podcasts.json in the data folder (the system property "stub.data", default "stubs/data"),
 * read at the first request. Paths that start with /images/ become URLs of the image server.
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

final class HospitalityRoutes implements BackendStub.Routes {

    private static final String PODCASTS = "/control/api/podcasts";

    private volatile JsonObject podcasts;

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        if (!path.equals(PODCASTS)) {
            return false;
        }
        if (stub.allow(ex, method, "GET")) {
            podcasts(stub, ex);
        }
        return true;
    }

    private JsonObject data() throws IOException {
        JsonObject d = podcasts;
        if (d == null) {
            Path file = Paths.get(System.getProperty("stub.data", "stubs/data")).resolve("podcasts.json");
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                d = JsonParser.parseReader(r).getAsJsonObject();
            }
            podcasts = d;
        }
        return d;
    }

    private void podcasts(BackendStub stub, HttpExchange ex) throws IOException {
        if (stub.session(ex) == null) {
            return;
        }
        Map<String, String> q = BackendStub.parseParams(ex.getRequestURI().getRawQuery());
        String region = BackendStub.str(q.get("region_id"));
        JsonObject d = data();
        String posterCdn = url(stub, ex, text(d, "poster_cdn"));
        JsonArray sections = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("sections")) {
            JsonObject section = e.getAsJsonObject();
            if (!inRegion(section, region)) {
                continue;
            }
            String serviceTitle = text(section, "service_title");
            JsonArray list = new JsonArray();
            for (JsonElement p : section.getAsJsonArray("podcasts")) {
                list.add(podcast(p.getAsJsonObject(), serviceTitle, posterCdn));
            }
            JsonObject out = new JsonObject();
            out.addProperty("title", text(section, "title"));
            out.add("podcasts", list);
            sections.add(out);
        }
        JsonObject answer = new JsonObject();
        answer.add("sections", sections);
        BackendStub.sendJson(ex, 200, answer);
    }

    private static JsonObject podcast(JsonObject p, String serviceTitle, String posterCdn) {
        String spotify = text(p, "spotify");
        String youtube = text(p, "youtube");
        JsonObject o = new JsonObject();
        o.addProperty("id", text(p, "id"));
        o.addProperty("title", text(p, "title"));
        o.addProperty("overview", text(p, "overview"));
        o.addProperty("service_title", serviceTitle);
        // The two buttons name the services the podcast has links for, Spotify first.
        String first = !spotify.isEmpty() ? "spotify" : (!youtube.isEmpty() ? "youtube" : "");
        String second = !spotify.isEmpty() && !youtube.isEmpty() ? "youtube" : "";
        o.addProperty("provider1", first);
        o.addProperty("provider2", second);
        o.addProperty("spotify_url", spotify);
        o.addProperty("youtube_url", youtube);
        o.addProperty("poster_cdn", posterCdn);
        o.addProperty("backdrop_path", text(p, "poster"));
        return o;
    }

    private static String text(JsonObject o, String key) {
        return BackendStub.str(BackendStub.textOf(o, key));
    }

    private static boolean inRegion(JsonObject entry, String regionId) {
        if (!entry.has("regions")) {
            return true;
        }
        for (JsonElement r : entry.getAsJsonArray("regions")) {
            if (r.getAsString().equals(regionId)) {
                return true;
            }
        }
        return false;
    }

    /** "/images/..." on the image server, other paths on this server; full URLs stay. */
    private static String url(BackendStub stub, HttpExchange ex, String path) {
        if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String p = path.startsWith("/") ? path.substring(1) : path;
        return (p.startsWith("images/") ? stub.imageBaseUrl() : stub.requestBase(ex)) + p;
    }
}
