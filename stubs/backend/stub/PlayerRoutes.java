/*
 * Part of the backend stand-in (see BackendStub): the routes of the players: catch-up streams and events.
 *
 *   POST /middleware/apiv2/catchup/stream  Cookie auth=<token>, form channel_number, catchup_seconds:
 *                                          the channel's stream that many seconds behind live (0 to 4
 *                                          hours), for a subscribed channel with catch-up
 *   GET  /middleware/apiv2/catchup/events  Cookie auth=<token>, ?channel_number, device_timezone, time
 *                                          (ms): the channel's events from 4 hours before that time to
 *                                          1 hour after it, in the device's time zone
 *
 * Both answer HTTP 200 with "status_code" 200, or 400 (bad request), 403 (not subscribed, no
 * catch-up) and 404 (unknown channel) with a "message" and an empty "response_object".
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlayerRoutes implements BackendStub.Routes {

    private static final String STREAM = "/middleware/apiv2/catchup/stream";
    private static final String EVENTS = "/middleware/apiv2/catchup/events";
    /** How far behind live a catch-up stream may start. */
    static final int MAX_CATCHUP_SECONDS = 4 * 60 * 60;
    private static final long EVENTS_BEFORE_MS = 4 * 60 * 60 * 1000L;
    private static final long EVENTS_AFTER_MS = 60 * 60 * 1000L;
    private static final DateTimeFormatter PROGRAM_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        if (path.equals(STREAM)) {
            if (stub.allow(ex, method, "POST")) stream(stub, ex);
            return true;
        }
        if (path.equals(EVENTS)) {
            if (stub.allow(ex, method, "GET")) events(stub, ex);
            return true;
        }
        return false;
    }

    /** The catch-up stream: the channel's playlist on /streams/, named with the asked offset. */
    private void stream(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> f = BackendStub.formParams(ex);
        BackendStub.Channel c = channel(stub, ex, s, f.get("channel_number"));
        if (c == null) return;
        if (!"true".equalsIgnoreCase(BackendStub.str(c.catchup_mode).trim())) {
            BackendStub.sendJson(ex, 200, status(403, "channel " + c.channel_number + " has no catch-up"));
            return;
        }
        int seconds;
        try {
            seconds = Integer.parseInt(BackendStub.str(f.get("catchup_seconds")).trim());
        } catch (NumberFormatException notANumber) {
            BackendStub.sendJson(ex, 200, status(400, "catchup_seconds must be a whole number"));
            return;
        }
        if (seconds < 0 || seconds > MAX_CATCHUP_SECONDS) {
            BackendStub.sendJson(ex, 200, status(400, "catchup_seconds must be 0 to " + MAX_CATCHUP_SECONDS));
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("channel_number", c.channel_number);
        item.addProperty("catchup_seconds", seconds);
        item.addProperty("start", System.currentTimeMillis() - seconds * 1000L);
        item.addProperty("streamurl", stub.requestBase(ex) + "streams/" + c.epg_map_id + "/index.m3u8?catchup=" + seconds);
        JsonObject out = status(200, "");
        out.getAsJsonArray("response_object").add(item);
        BackendStub.sendJson(ex, 200, out);
    }

    /** The channel's events around the asked time, computed from its programme cycle. */
    private void events(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        Map<String, String> q = BackendStub.parseParams(ex.getRequestURI().getRawQuery());
        BackendStub.Channel c = channel(stub, ex, s, q.get("channel_number"));
        if (c == null) return;
        ZoneId zone = zone(q.get("device_timezone"));
        if (zone == null) {
            BackendStub.sendJson(ex, 200, status(400, "device_timezone not understood: " + q.get("device_timezone")));
            return;
        }
        long time;
        try {
            time = Long.parseLong(BackendStub.str(q.get("time")).trim());
        } catch (NumberFormatException notANumber) {
            BackendStub.sendJson(ex, 200, status(400, "time must be milliseconds"));
            return;
        }
        JsonObject out = status(200, "");
        JsonArray list = out.getAsJsonArray("response_object");
        List<BackendStub.Programme> cycle = stub.data.programmes.get(c.epg_map_id);
        if (cycle != null && !cycle.isEmpty() && c.cycleMinutes > 0) {
            stub.airings(c, time - EVENTS_BEFORE_MS, time + EVENTS_AFTER_MS, (p, start, end) -> {
                JsonObject o = new JsonObject();
                o.addProperty("channel_number", c.channel_number);
                o.addProperty("title", p.title);
                o.addProperty("description", BackendStub.str(p.description));
                o.addProperty("programstart", PROGRAM_TIME.format(Instant.ofEpochMilli(start).atZone(zone)));
                o.addProperty("programend", PROGRAM_TIME.format(Instant.ofEpochMilli(end).atZone(zone)));
                list.add(o);
            });
        }
        BackendStub.sendJson(ex, 200, out);
    }

    /** The channel with that number when the token's user may watch it; else answers and returns null. */
    private static BackendStub.Channel channel(BackendStub stub, HttpExchange ex, BackendStub.Session s, String number) throws IOException {
        int n;
        try {
            n = Integer.parseInt(BackendStub.str(number).trim());
        } catch (NumberFormatException notANumber) {
            BackendStub.sendJson(ex, 200, status(400, "channel_number is required"));
            return null;
        }
        for (BackendStub.Channel c : stub.data.channels) {
            if (c.channel_number == n) {
                BackendStub.User u = stub.data.user(s.username);
                if (u == null || !BackendStub.subscribed(u, c)) {
                    BackendStub.sendJson(ex, 200, status(403, "channel " + n + " is not subscribed"));
                    return null;
                }
                return c;
            }
        }
        BackendStub.sendJson(ex, 200, status(404, "no channel " + n));
        return null;
    }

    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("message", message);
        o.add("response_object", new JsonArray());
        return o;
    }

    /** "+05:30", "Z", a zone id; UTC when missing; null when not understood. */
    private static ZoneId zone(String text) {
        if (text == null || text.trim().isEmpty()) {
            return ZoneOffset.UTC;
        }
        try {
            return ZoneOffset.of(text.trim());
        } catch (DateTimeException notAnOffset) {
            try {
                return ZoneId.of(text.trim());
            } catch (DateTimeException notAZone) {
                return null;
            }
        }
    }
}
