/*
 * Part of the backend stand-in (see BackendStub): the routes of the programme guide.
 *
 *   POST /control/api/subscription/channel  Cookie auth=<token>; form channel_id, playback_url,
 *        player_id, channel_name, channel_number (+ the device extras): the channel now shown in
 *        that player of the user's screen. Answers the user's player lineup as the subscription
 *        landing does: {"status_code":200, "header_logo", "players", "defaults":[{"channels":[
 *        {"channel_id","uri","channel_num","title"}...]}]} — "players" is 2, or 5 once a player
 *        above 2 is used; each player shows the channel last posted for it, else the user's next
 *        subscribed channel by number. An unknown channel answers status_code 404, a channel
 *        outside the user's packages 403, a missing or bad player_id 400 (lineup unchanged).
 *
 * The lineups live in memory per user; lineup(username) shows the posted players to tests.
 * The guide log has no backend call (the app records it in its crash reports).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class GuideRoutes implements BackendStub.Routes {

    private static final String SUBSCRIPTION_CHANNEL = "/control/api/subscription/channel";

    /** username (lower case) -> player number -> the channel posted for it. */
    private static final Map<String, TreeMap<Integer, JsonObject>> LINEUPS = new ConcurrentHashMap<>();

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        if (!path.equals(SUBSCRIPTION_CHANNEL)) {
            return false;
        }
        if (stub.allow(ex, method, "POST")) {
            subscriptionChannel(stub, ex);
        }
        return true;
    }

    /** The players posted by this user so far: player number -> the posted channel's fields. */
    public static Map<Integer, JsonObject> lineup(String username) {
        TreeMap<Integer, JsonObject> lineup = LINEUPS.get(username.toLowerCase());
        if (lineup == null) {
            return new TreeMap<>();
        }
        synchronized (lineup) {
            return new TreeMap<>(lineup);
        }
    }

    private static void subscriptionChannel(BackendStub stub, HttpExchange ex) throws IOException {
        BackendStub.Session s = stub.session(ex);
        if (s == null) return;
        BackendStub.User u = stub.data.user(s.username);
        Map<String, String> f = BackendStub.formParams(ex);
        BackendStub.Channel c = null;
        try {
            c = stub.data.channelsById.get(Integer.parseInt(BackendStub.str(f.get("channel_id")).trim()));
        } catch (NumberFormatException notANumber) {
            c = null;
        }
        if (c == null) {
            BackendStub.sendJson(ex, 200, status(404, "Channel not found: " + f.get("channel_id")));
            return;
        }
        if (!BackendStub.subscribed(u, c)) {
            BackendStub.sendJson(ex, 200, status(403, "Channel " + c.channel_number + " is not in the user's packages"));
            return;
        }
        int player;
        try {
            player = Integer.parseInt(BackendStub.str(f.get("player_id")).trim());
        } catch (NumberFormatException notANumber) {
            player = 0;
        }
        if (player < 1 || player > 5) {
            BackendStub.sendJson(ex, 200, status(400, "player_id must be 1 to 5"));
            return;
        }
        JsonObject posted = new JsonObject();
        posted.addProperty("channel_id", String.valueOf(c.channel_id));
        posted.addProperty("uri", BackendStub.str(f.get("playback_url")));
        posted.addProperty("channel_num", String.valueOf(c.channel_number));
        posted.addProperty("title", c.channel_name);
        TreeMap<Integer, JsonObject> lineup = LINEUPS.computeIfAbsent(s.username.toLowerCase(), k -> new TreeMap<>());
        JsonObject out;
        synchronized (lineup) {
            lineup.put(player, posted);
            out = lineupJson(stub, u, lineup);
        }
        BackendStub.sendJson(ex, 200, out);
    }

    private static JsonObject lineupJson(BackendStub stub, BackendStub.User u, TreeMap<Integer, JsonObject> lineup) {
        int players = lineup.lastKey() > 2 ? 5 : 2;
        List<BackendStub.Channel> spare = new ArrayList<>();
        for (BackendStub.Channel c : stub.data.channels) {
            if (BackendStub.subscribed(u, c)) spare.add(c);
        }
        spare.sort(Comparator.comparingInt(c -> c.channel_number));
        for (JsonObject posted : lineup.values()) {
            spare.removeIf(c -> String.valueOf(c.channel_id).equals(posted.get("channel_id").getAsString()));
        }
        JsonArray channels = new JsonArray();
        for (int p = 1; p <= players; p++) {
            JsonObject slot = lineup.get(p);
            if (slot == null && !spare.isEmpty()) {
                BackendStub.Channel c = spare.remove(0);
                BackendStub.Stream playback = c.playbackStream();
                slot = new JsonObject();
                slot.addProperty("channel_id", String.valueOf(c.channel_id));
                slot.addProperty("uri", playback == null ? "" : playback.stream_url.startsWith("http") ? playback.stream_url
                        : stub.baseUrl() + playback.stream_url.replaceFirst("^/", ""));
                slot.addProperty("channel_num", String.valueOf(c.channel_number));
                slot.addProperty("title", c.channel_name);
            }
            if (slot != null) channels.add(slot);
        }
        JsonObject defaults = new JsonObject();
        defaults.add("channels", channels);
        JsonArray defaultsList = new JsonArray();
        defaultsList.add(defaults);
        JsonObject out = status(200, "");
        out.addProperty("header_logo", stub.imageBaseUrl() + "images/logo.png");
        out.addProperty("players", players);
        out.add("defaults", defaultsList);
        return out;
    }

    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("extra_data", message);
        return o;
    }
}
