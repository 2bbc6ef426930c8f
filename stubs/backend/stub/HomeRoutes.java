/*
 * Part of the backend stand-in (see BackendStub): the routes of the home screens:
 *   GET  /control/api/livetv                      Cookie auth=<token>: the Live TV landing: defaults[0] the
 *                                                 preview stream (live_tv_url, volume), defaults[1] the
 *                                                 buttons (Yondoo, Pluto, Crackle, Xumo) from homes.json
 *   GET  /control/api/subscription/tv_landing     Cookie auth=<token>: the subscription TV landing: header_logo,
 *                                                 players (5 when the user has at least "five_previews_from"
 *                                                 subscribed channels, else 2) and defaults[0].channels: the
 *                                                 user's subscribed channels first, then the others, one per
 *                                                 preview (channel_id, channel_num, title, uri = the live stream)
 *   POST /middleware/apiv2/channels/epg_selected  Cookie auth=<token>, form channel_number, device_timezone,
 *                                                 timeshift (hours): that channel's programmes airing in the
 *                                                 4 hours from the start of the current hour shifted by
 *                                                 timeshift, with "subscribed" for the token's user; status_code
 *                                                 404 and an empty list for an unknown channel
 * Answers are computed from homes.json, the guide data of franchises.json and the request.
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
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HomeRoutes implements BackendStub.Routes {

    private static final DateTimeFormatter PROGRAM_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    private static final int WINDOW_HOURS = 4;

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        switch (path) {
            case "/control/api/livetv":
                if (stub.allow(ex, method, "GET")) liveTV(stub, ex);
                return true;
            case "/control/api/subscription/tv_landing":
                if (stub.allow(ex, method, "GET")) tvLanding(stub, ex);
                return true;
            case "/middleware/apiv2/channels/epg_selected":
                if (stub.allow(ex, method, "POST")) epgSelected(stub, ex);
                return true;
            default:
                return false;
        }
    }

    /** homes.json of the folder this stand-in was started with, read at each request. */
    private static JsonObject homes(BackendStub stub) throws IOException {
        Path file = stub.dataDir.resolve("homes.json");
        if (!Files.isRegularFile(file)) {
            throw new IOException("homes.json not found: " + file.toAbsolutePath());
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** An image path of the data as the stand-in serves it (https image server); URLs as given. */
    private static String image(BackendStub stub, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) return path == null ? "" : path;
        return stub.imageBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The channel's live stream on this server, "" when it has none. */
    private static String streamUrl(BackendStub stub, HttpExchange ex, BackendStub.Channel c) {
        BackendStub.Stream s = c.playbackStream();
        if (s == null) return "";
        String url = s.stream_url;
        return url.startsWith("http") ? url : stub.requestBase(ex) + (url.startsWith("/") ? url.substring(1) : url);
    }

    private void liveTV(BackendStub stub, HttpExchange ex) throws IOException {
        if (stub.session(ex) == null) return;
        JsonObject live = homes(stub).getAsJsonObject("live_tv");
        BackendStub.Channel c = stub.data.channelsByMapId.get(live.get("stream_channel").getAsString());
        JsonObject stream = new JsonObject();
        stream.addProperty("live_tv_url", c == null ? "" : streamUrl(stub, ex, c));
        stream.addProperty("volume", live.get("volume").getAsString());
        JsonArray buttons = new JsonArray();
        for (JsonElement e : live.getAsJsonArray("buttons")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("name", in.get("name").getAsString());
            b.addProperty("img", image(stub, BackendStub.textOf(in, "img")));
            for (String key : new String[]{"google_package", "amazon_package", "deep_link", "deep_link_amazon"}) {
                b.addProperty(key, BackendStub.str(BackendStub.textOf(in, key)));
            }
            buttons.add(b);
        }
        JsonObject buttonSet = new JsonObject();
        buttonSet.add("buttons", buttons);
        JsonArray defaults = new JsonArray();
        defaults.add(stream);
        defaults.add(buttonSet);
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.add("defaults", defaults);
        BackendStub.sendJson(ex, 200, out);
    }

    private void tvLanding(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        BackendStub.User u = stub.data.user(s.username);
        JsonObject landing = homes(stub).getAsJsonObject("subscription_landing");
        List<BackendStub.Channel> subscribed = new ArrayList<>();
        List<BackendStub.Channel> others = new ArrayList<>();
        for (BackendStub.Channel c : stub.data.channels) {
            if (c.playbackStream() == null) continue;
            (BackendStub.subscribed(u, c) ? subscribed : others).add(c);
        }
        int players = subscribed.size() >= landing.get("five_previews_from").getAsInt() ? 5 : 2;
        List<BackendStub.Channel> ordered = new ArrayList<>(subscribed);
        ordered.addAll(others);
        JsonArray channels = new JsonArray();
        for (int i = 0; i < Math.min(players, ordered.size()); i++) {
            BackendStub.Channel c = ordered.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", String.valueOf(c.channel_id));
            o.addProperty("channel_num", String.valueOf(c.channel_number));
            o.addProperty("title", c.channel_name);
            o.addProperty("uri", streamUrl(stub, ex, c));
            channels.add(o);
        }
        JsonObject def = new JsonObject();
        def.add("channels", channels);
        JsonArray defaults = new JsonArray();
        if (channels.size() == players) defaults.add(def);
        JsonObject out = new JsonObject();
        out.addProperty("status_code", 200);
        out.addProperty("header_logo", image(stub, BackendStub.textOf(landing, "header_logo")));
        out.addProperty("players", channels.size() == players ? players : 0);
        out.add("defaults", defaults);
        BackendStub.sendJson(ex, 200, out);
    }

    private void epgSelected(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        BackendStub.User u = stub.data.user(s.username);
        Map<String, String> f = BackendStub.formParams(ex);
        ZoneId zone = zone(BackendStub.nonEmpty(f.get("device_timezone")));
        BackendStub.Channel channel = null;
        String number = BackendStub.nonEmpty(f.get("channel_number"));
        int shift = 0;
        try {
            for (BackendStub.Channel c : stub.data.channels) {
                if (number != null && c.channel_number == Integer.parseInt(number)) channel = c;
            }
            String timeshift = BackendStub.nonEmpty(f.get("timeshift"));
            shift = timeshift == null ? 0 : Integer.parseInt(timeshift);
        } catch (NumberFormatException notANumber) {
            BackendStub.sendError(ex, 400, "channel_number and timeshift must be whole numbers");
            return;
        }
        JsonArray response = new JsonArray();
        JsonObject out = new JsonObject();
        if (channel == null) {
            out.addProperty("status_code", 404);
            out.addProperty("extra_data", "Channel not found: " + number);
            out.add("response_object", response);
            BackendStub.sendJson(ex, 200, out);
            return;
        }
        ZonedDateTime from = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS).plusHours(shift);
        long fromMs = from.toInstant().toEpochMilli();
        long toMs = from.plusHours(WINDOW_HOURS).toInstant().toEpochMilli();
        BackendStub.Channel shown = channel;
        boolean subscribed = BackendStub.subscribed(u, shown);
        stub.airings(shown, fromMs, toMs, (p, start, end) -> response.add(programme(stub, shown, p, start, end, zone, subscribed)));
        out.addProperty("status_code", 200);
        out.addProperty("extra_data", "");
        out.add("response_object", response);
        BackendStub.sendJson(ex, 200, out);
    }

    private static JsonObject programme(BackendStub stub, BackendStub.Channel c, BackendStub.Programme p, long start, long end,
                                        ZoneId zone, boolean subscribed) {
        JsonObject o = new JsonObject();
        o.addProperty("channel_id", c.channel_id);
        o.addProperty("channel_number", c.channel_number);
        o.addProperty("programstart", PROGRAM_TIME.format(Instant.ofEpochMilli(start).atZone(zone)));
        o.addProperty("programend", PROGRAM_TIME.format(Instant.ofEpochMilli(end).atZone(zone)));
        o.addProperty("title", p.title);
        o.addProperty("description", BackendStub.str(p.description));
        o.addProperty("shortname", c.epg_map_id);
        o.addProperty("subscribed", String.valueOf(subscribed));
        o.addProperty("icon_url", image(stub, c.icon_url));
        BackendStub.categoriesAndCredits(o, p);
        return o;
    }

    /** "+05:30", "+0530", "Z", a zone id; UTC when missing or not understood. */
    private static ZoneId zone(String text) {
        ZoneId zone = BackendStub.parseZone(text);
        return zone == null ? ZoneOffset.UTC : zone;
    }
}
