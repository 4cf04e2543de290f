package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the conference backend (the real one is not part of this project): a small HTTP
 * server on 127.0.0.1 answering the Retrofit services of com.cymevo.retrofit.apiServices. It
 * loads conferences, users, badges and banners from a JSON data file (conferences.json beside
 * this file), keeps what clients post (sessions and sign-ins, registrations, timelines, notes,
 * votes, chat rooms, tracked actions) in memory, and computes every answer from that state. A
 * client is known by its session cookie; signing in ties the session to a user. Conference data
 * has a version: publish, change and remove change the data and raise it, and the updates
 * endpoint sends the changes since a version (a changed conference whole, with its settings). Banners are added and removed under admin/banners;
 * a banner image named by a path is served by this server.
 * Start: java backend.ConferenceBackend [port, default 8089] [data file]; the app's setting
 * R.string.base_url points at it.
 */
public class ConferenceBackend {
    public static final String DATA_FILE = "stubs/backend/conferences.json";
    public static final int PORT = 8089;
    // the lists of a conference's data, as ConferenceData names them
    static final String[] KINDS = {"categories", "blocks", "locations", "presentations", "speakers",
            "materials", "sponsors", "news", "delegates"};

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    // the data version each conference was loaded at: older clients must download again
    private final Map<Integer, Integer> baseVersions = new HashMap<>();
    // session id -> signed-in user id, 0 for none
    private final Map<String, Integer> sessions = new HashMap<>();
    // owner + "/" + conference id -> presentation ids
    private final Map<String, Set<Integer>> timelines = new HashMap<>();
    // login -> the access code last sent to it (by e-mail, in the real backend)
    private final Map<String, String> accessCodes = new HashMap<>();
    private final List<JsonObject> notes = new ArrayList<>();
    // question id -> owner -> chosen answers
    private final Map<Integer, Map<String, JsonArray>> votes = new HashMap<>();
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    // room id + "/" + user id -> id of the last message the user has read
    private final Map<String, Integer> lastRead = new HashMap<>();
    private final Map<String, Integer> bannerTurns = new HashMap<>();
    private final JsonArray tracked = new JsonArray();
    private int nextId = 10000;

    public ConferenceBackend(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement conference : data.getAsJsonArray("conferences")) {
            JsonObject c = conference.getAsJsonObject();
            baseVersions.put(id(c.getAsJsonObject("conference")), c.get("version").getAsInt());
            c.add("deleted", new JsonArray());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        addRoutes();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new ConferenceBackend(port, args.length > 1 ? args[1] : DATA_FILE).start();
        System.out.println("Conference backend on http://127.0.0.1:" + port + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The access code last sent to a login's e-mail address, or null.
     */
    public synchronized String sentAccessCode(String login) {
        return accessCodes.get(login);
    }

    /**
     * Adds or replaces (by id) an item of a conference's list kind at a new data version.
     */
    public synchronized int publish(int conferenceId, String kind, JsonObject item) {
        JsonObject conference = conference(conferenceId);
        JsonArray items = list(conference, kind);
        int version = conference.get("version").getAsInt() + 1;
        conference.addProperty("version", version);
        item.addProperty("version", version);
        JsonObject old = find(items, id(item));
        if (old != null) items.remove(old);
        items.add(item);
        return version;
    }

    /**
     * Sets the fields given under "conference" and "settings" on the conference at a new data version.
     */
    public synchronized int change(int conferenceId, JsonObject changes) {
        JsonObject conference = conference(conferenceId);
        for (String part : new String[]{"conference", "settings"}) {
            if (!changes.has(part)) continue;
            for (Map.Entry<String, JsonElement> field : changes.getAsJsonObject(part).entrySet()) {
                conference.getAsJsonObject(part).add(field.getKey(), field.getValue());
            }
        }
        int version = conference.get("version").getAsInt() + 1;
        conference.addProperty("version", version);
        conference.addProperty("changedVersion", version);
        return version;
    }

    /**
     * The actions clients have tracked so far.
     */
    public synchronized JsonArray tracked() {
        return tracked.deepCopy();
    }

    /**
     * Removes an item of a conference's list kind at a new data version.
     */
    public synchronized int remove(int conferenceId, String kind, int id) {
        JsonObject conference = conference(conferenceId);
        JsonObject item = find(list(conference, kind), id);
        if (item == null) throw new Failure(404, "No such " + kind);
        list(conference, kind).remove(item);
        int version = conference.get("version").getAsInt() + 1;
        conference.addProperty("version", version);
        JsonObject deleted = new JsonObject();
        deleted.addProperty("kind", kind);
        deleted.addProperty("id", id);
        deleted.addProperty("version", version);
        conference.getAsJsonArray("deleted").add(deleted);
        return version;
    }

    private void addRoutes() {
        route("GET", "banners/next", this::nextBanner);
        route("GET", "conferences/(\\d+)", c -> conference(c.id(1)).get("conference"));
        route("GET", "conferences/(\\d+)/data", c -> download(conference(c.id(1))));
        route("GET", "conferences/(\\d+)/updates", c -> updates(conference(c.id(1)), c.intQuery("version")));
        route("GET", "conferences/(\\d+)/timeline", c -> {
            JsonArray ids = new JsonArray();
            for (int id : timeline(c)) ids.add(object("presentationId", id));
            return wrap(ids);
        });
        route("POST", "conferences/(\\d+)/timeline", c -> {
            timeline(c).addAll(timelineIds(c));
            return null;
        });
        route("POST", "conferences/(\\d+)/timeline/remove", c -> {
            timeline(c).removeAll(timelineIds(c));
            return null;
        });
        route("GET", "conferences/(\\d+)/notifications", c -> wrap(sorted(
                conference(c.id(1)).getAsJsonArray("notifications"), "createdAt", true)));
        route("GET", "conferences/(\\d+)/recommendations", this::recommendations);
        route("GET", "conferences/(\\d+)/votings", c -> wrap(conference(c.id(1)).getAsJsonArray("votings")));
        route("GET", "events", this::events);
        route("GET", "events/(\\d+)", c -> wrap(conference(c.id(1)).get("conference")));
        route("POST", "events/(\\d+)/join", c -> {
            JsonObject user = signedIn(c);
            addId(user, "eventIds", id(conference(c.id(1)).getAsJsonObject("conference")));
            return wrap(publicUser(user));
        });
        route("POST", "sponsors/(\\d+)/check-in", this::checkIn);
        route("POST", "track", c -> {
            tracked.addAll(c.body().getAsJsonArray());
            return null;
        });
        addUserRoutes();
        addChatRoutes();
        route("GET", "notes", c -> {
            JsonArray result = new JsonArray();
            for (JsonObject note : notes) {
                if (note.get("owner").getAsString().equals(c.owner())) result.add(publicNote(note));
            }
            return wrap(result);
        });
        route("GET", "presentations/(\\d+)/notes", c -> {
            JsonArray result = new JsonArray();
            for (JsonObject note : notes) {
                if (note.get("owner").getAsString().equals(c.owner())
                        && note.get("presentationId").getAsInt() == c.id(1)) result.add(publicNote(note));
            }
            return wrap(result);
        });
        route("POST", "presentations/(\\d+)/notes", c -> {
            presentation(c.id(1));
            String text = c.string("text");
            if (text == null || text.trim().isEmpty()) throw new Failure(422, "The note is empty");
            JsonObject note = object("id", nextId++);
            note.addProperty("presentationId", c.id(1));
            note.addProperty("text", text);
            note.addProperty("createdAt", now());
            note.addProperty("owner", c.owner());
            notes.add(note);
            return wrap(publicNote(note));
        });
        route("DELETE", "notes/(\\d+)", c -> {
            for (JsonObject note : notes) {
                if (id(note) == c.id(1) && note.get("owner").getAsString().equals(c.owner())) {
                    notes.remove(note);
                    return null;
                }
            }
            throw new Failure(404, "No such note");
        });
        route("GET", "presentations/(\\d+)/voting", c -> wrap(voting(c.id(1))));
        route("POST", "voting/questions/(\\d+)/vote", this::vote);
        route("GET", "voting/questions/(\\d+)/results", c -> {
            JsonObject question = question(c.id(1)).deepCopy();
            int[] counts = new int[question.getAsJsonArray("answers").size()];
            for (JsonArray answers : votes.getOrDefault(c.id(1), new HashMap<>()).values()) {
                for (JsonElement answer : answers) counts[answer.getAsInt()]++;
            }
            question.add("votes", gson.toJsonTree(counts));
            return wrap(question);
        });
        route("GET", "files/materials/(\\d+)\\.zip", c -> materialZip(c.id(1)));
        route("GET", "images/(\\w+)\\.png", c -> image());
        route("POST", "admin/banners", c -> {
            data.getAsJsonArray("banners").add(c.body());
            return null;
        });
        route("DELETE", "admin/banners/(\\d+)", c -> {
            JsonObject banner = find(data.getAsJsonArray("banners"), c.id(1));
            if (banner == null) throw new Failure(404, "No such banner");
            data.getAsJsonArray("banners").remove(banner);
            return null;
        });
    }

    private void addUserRoutes() {
        route("GET", "users/status", c -> wrap(object("exists", user(c.query("login")) != null)));
        route("POST", "users/login", c -> {
            JsonObject user = user(c.string("login"));
            if (user != null && c.string("code") != null) {
                // an access code sent for a password reset signs in and sets the new password
                if (!c.string("code").equals(accessCodes.get(user.get("login").getAsString()))) {
                    throw new Failure(422, "Invalid access code");
                }
                if (c.string("password") == null) throw new Failure(422, "The new password is empty");
                accessCodes.remove(user.get("login").getAsString());
                user.addProperty("password", c.string("password"));
            }
            if (user == null || !user.get("password").getAsString().equals(c.string("password"))) {
                throw new Failure(401, "Wrong login or password");
            }
            sessions.put(c.session, id(user));
            return wrap(publicUser(user));
        });
        route("POST", "users/register", c -> {
            String login = c.string("login");
            if (login == null || c.string("password") == null || c.string("name") == null) {
                throw new Failure(422, "Login, password and name are required");
            }
            if (user(login) != null) throw new Failure(409, "This login is taken");
            JsonObject user = object("id", nextId++);
            for (String field : new String[]{"login", "password", "name", "city", "speciality", "country", "referralCode"}) {
                if (c.string(field) != null) user.addProperty(field, c.string(field));
            }
            user.addProperty("email", c.string("email") != null ? c.string("email") : login);
            user.addProperty("hcp", c.string("speciality") != null);
            user.add("eventIds", new JsonArray());
            data.getAsJsonArray("users").add(user);
            sessions.put(c.session, id(user));
            return wrap(publicUser(user));
        });
        route("POST", "users/password/reset", c -> {
            JsonObject user = user(c.string("login"));
            if (user == null) throw new Failure(404, "No account with this login");
            accessCodes.put(user.get("login").getAsString(), String.format("%06d", new Random().nextInt(1000000)));
            return null;
        });
        route("POST", "users/logout", c -> {
            sessions.put(c.session, 0);
            return null;
        });
        route("GET", "users/me", c -> wrap(publicUser(signedIn(c))));
        route("PUT", "users/me", c -> {
            JsonObject user = signedIn(c);
            for (String field : new String[]{"name", "email", "city", "speciality", "country"}) {
                if (c.string(field) != null) user.addProperty(field, c.string(field));
            }
            return wrap(publicUser(user));
        });
        route("DELETE", "users/me/accounts/(\\w+)", c -> {
            JsonObject user = signedIn(c);
            JsonArray linked = user.getAsJsonArray("linkedAccounts");
            if (linked == null || !linked.remove(new JsonPrimitive(c.group(1)))) {
                throw new Failure(404, "This account is not linked with " + c.group(1));
            }
            return wrap(publicUser(user));
        });
        route("POST", "users/password", c -> {
            JsonObject user = signedIn(c);
            if (!user.get("password").getAsString().equals(c.string("password"))) {
                throw new Failure(422, "The current password is wrong");
            }
            if (c.string("newPassword") == null || c.string("newPassword").isEmpty()) {
                throw new Failure(422, "The new password is empty");
            }
            user.addProperty("password", c.string("newPassword"));
            return null;
        });
        route("POST", "users/badge", c -> {
            JsonObject user = signedIn(c);
            JsonObject badge = null;
            for (JsonElement b : data.getAsJsonArray("badges")) {
                if (b.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(String.valueOf(c.string("code")))) {
                    badge = b.getAsJsonObject();
                }
            }
            if (badge == null) throw new Failure(404, "Unknown badge");
            for (JsonElement other : data.getAsJsonArray("users")) {
                if (other != user && badge.get("code").equals(other.getAsJsonObject().get("badge"))) {
                    throw new Failure(409, "This badge belongs to someone else");
                }
            }
            user.add("badge", badge.get("code"));
            addId(user, "eventIds", badge.get("eventId").getAsInt());
            return wrap(publicUser(user));
        });
        route("GET", "users/orders", c -> {
            JsonObject user = signedIn(c);
            if (c.query("user_id") != null && Integer.parseInt(c.query("user_id")) != id(user)) {
                throw new Failure(403, "Not your orders");
            }
            JsonElement orders = user.get("orders");
            return wrap(object("presentationIds", orders == null ? new JsonArray() : orders));
        });
        route("GET", "cities", c -> wrap(data.get("cities")));
        route("GET", "specialities", c -> wrap(data.get("specialities")));
    }

    private void addChatRoutes() {
        route("POST", "chat/activate", c -> {
            JsonObject user = signedIn(c);
            if (!bool(user, "chatAccess")) throw new Failure(403, "No chat access");
            if (!bool(user, "chatActive")) user.addProperty("chatVisible", true);
            user.addProperty("chatActive", true);
            return wrap(chatUser(user));
        });
        route("GET", "chat/profile", c -> wrap(chatUser(chatter(c))));
        route("POST", "chat/profile/visible", c -> {
            JsonObject user = chatter(c);
            user.addProperty("chatVisible", Boolean.parseBoolean(c.query("visible")));
            return wrap(chatUser(user));
        });
        route("GET", "chat/contacts", c -> {
            JsonObject me = chatter(c);
            JsonArray contacts = new JsonArray();
            for (JsonElement u : data.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (user != me && bool(user, "chatActive") && bool(user, "chatVisible")) contacts.add(chatUser(user));
            }
            return wrap(sorted(contacts, "name", false));
        });
        route("GET", "chat/rooms", c -> {
            int me = id(chatter(c));
            JsonArray result = new JsonArray();
            for (JsonObject room : rooms.values()) {
                if (room.getAsJsonArray("members").contains(gson.toJsonTree(me))) result.add(publicRoom(room, me));
            }
            return wrap(result);
        });
        route("DELETE", "chat/rooms/([\\w-]+)", c -> {
            JsonObject room = room(c.group(1), id(chatter(c)), false);
            if (room == null) throw new Failure(404, "No such room");
            room.getAsJsonArray("members").remove(gson.toJsonTree(id(chatter(c))));
            if (room.getAsJsonArray("members").size() == 0) rooms.remove(c.group(1));
            return null;
        });
        route("GET", "chat/rooms/([\\w-]+)/messages", c -> {
            int me = id(chatter(c));
            JsonObject room = room(c.group(1), me, false);
            if (room == null) return wrap(new JsonArray());
            JsonArray messages = room.getAsJsonArray("messages");
            if (messages.size() > 0) {
                lastRead.put(c.group(1) + "/" + me, id(messages.get(messages.size() - 1).getAsJsonObject()));
            }
            return wrap(messages);
        });
        route("POST", "chat/rooms/([\\w-]+)/messages", c -> {
            JsonObject me = chatter(c);
            String text = c.string("text");
            if (text == null || text.trim().isEmpty()) throw new Failure(422, "The message is empty");
            JsonObject room = room(c.group(1), id(me), true);
            JsonObject message = object("id", nextId++);
            message.add("userName", me.get("name"));
            message.addProperty("text", text);
            message.addProperty("createdAt", now());
            room.getAsJsonArray("messages").add(message);
            lastRead.put(c.group(1) + "/" + id(me), id(message));
            return wrap(message);
        });
    }

    private Object nextBanner(Call c) {
        String name = c.query("name");
        String conferenceId = c.query("conference_id");
        boolean hcp = "1".equals(c.query("hcp"));
        List<JsonElement> candidates = new ArrayList<>();
        for (JsonElement b : data.getAsJsonArray("banners")) {
            JsonObject banner = b.getAsJsonObject();
            JsonElement conference = banner.get("conferenceId");
            boolean sameConference = conferenceId == null ? conference == null || conference.isJsonNull()
                    : conference != null && !conference.isJsonNull() && conference.getAsString().equals(conferenceId);
            if (banner.get("name").getAsString().equals(name) && sameConference && (hcp || !bool(banner, "hcp"))) {
                candidates.add(banner);
            }
        }
        if (candidates.isEmpty()) throw new Failure(404, "No banner");
        String key = c.session + "/" + name + "/" + conferenceId;
        int turn = bannerTurns.getOrDefault(key, 0);
        bannerTurns.put(key, turn + 1);
        JsonObject banner = candidates.get(turn % candidates.size()).getAsJsonObject().deepCopy();
        banner.addProperty("url", absolute(banner.get("url").getAsString()));
        return wrap(banner);
    }

    /**
     * An image of this server is named by its path.
     */
    private String absolute(String url) {
        return url.startsWith("http") ? url : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + url;
    }

    /**
     * A picture (PNG) for the images this server names.
     */
    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject download(JsonObject conference) {
        JsonObject result = object("version", conference.get("version"));
        addConference(result, conference);
        for (String kind : KINDS) result.add(kind, list(conference, kind));
        result.add("countries", data.get("countries"));
        return result;
    }

    /**
     * The conference and its settings, their map images named by this server.
     */
    private void addConference(JsonObject result, JsonObject conference) {
        result.add("conference", conference.get("conference"));
        JsonObject settings = conference.getAsJsonObject("settings").deepCopy();
        if (settings.has("maps")) {
            for (JsonElement map : settings.getAsJsonArray("maps")) {
                map.getAsJsonObject().addProperty("mapUrl", absolute(map.getAsJsonObject().get("mapUrl").getAsString()));
            }
        }
        result.add("settings", settings);
    }

    /**
     * The items published and removed after version since, and the conference with its settings
     * when they were changed after it. A version older than the one the
     * conference was loaded at, or newer than its current one, asks for a full download.
     */
    private JsonObject updates(JsonObject conference, int since) {
        int version = conference.get("version").getAsInt();
        JsonObject result = object("version", version);
        if (since < baseVersions.get(id(conference.getAsJsonObject("conference"))) || since > version) {
            result.addProperty("forceUpdate", true);
            return result;
        }
        JsonElement changedVersion = conference.get("changedVersion");
        if (changedVersion != null && changedVersion.getAsInt() > since) addConference(result, conference);
        JsonObject deleted = new JsonObject();
        for (String kind : KINDS) {
            JsonArray changed = new JsonArray();
            for (JsonElement item : list(conference, kind)) {
                JsonElement itemVersion = item.getAsJsonObject().get("version");
                if (itemVersion != null && itemVersion.getAsInt() > since) changed.add(item);
            }
            result.add(kind, changed);
            deleted.add(kind, new JsonArray());
        }
        for (JsonElement d : conference.getAsJsonArray("deleted")) {
            JsonObject removal = d.getAsJsonObject();
            if (removal.get("version").getAsInt() > since) {
                deleted.getAsJsonArray(removal.get("kind").getAsString()).add(object("id", removal.get("id")));
            }
        }
        result.add("deleted", deleted);
        return result;
    }

    /**
     * Presentations in the categories of the timeline's presentations, not on the timeline yet;
     * with an empty timeline, the first ones of the programme.
     */
    private Object recommendations(Call c) {
        JsonObject conference = conference(c.id(1));
        Set<Integer> timeline = timeline(c);
        Set<Integer> categories = new HashSet<>();
        for (JsonElement p : list(conference, "presentations")) {
            if (timeline.contains(id(p.getAsJsonObject()))) categories.add(blockCategory(conference, p));
        }
        JsonArray result = new JsonArray();
        for (JsonElement p : sorted(list(conference, "presentations"), "startsAt", false)) {
            int id = id(p.getAsJsonObject());
            if (result.size() < 5 && !timeline.contains(id)
                    && (timeline.isEmpty() || categories.contains(blockCategory(conference, p)))) {
                result.add(object("presentationId", id));
            }
        }
        return wrap(result);
    }

    private Object events(Call c) {
        String type = c.query("type");
        JsonObject user = type == null ? null : signedIn(c);
        JsonArray result = new JsonArray();
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            JsonObject event = entry.getAsJsonObject().getAsJsonObject("conference");
            if (type == null
                    || "user".equals(type) && user.getAsJsonArray("eventIds").contains(event.get("id"))
                    || "organization".equals(type) && event.get("organizationId").equals(user.get("organizationId"))) {
                result.add(event);
            }
        }
        return wrap(result);
    }

    /**
     * A visitor checks in at a booth by scanning its code.
     */
    private Object checkIn(Call c) {
        signedIn(c);
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            JsonObject conference = entry.getAsJsonObject();
            JsonObject sponsor = find(list(conference, "sponsors"), c.id(1));
            if (sponsor == null) continue;
            if (!bool(sponsor, "allowCheckIn")) throw new Failure(403, "This exhibitor takes no check-ins");
            JsonElement code = conference.getAsJsonObject("checkInCodes").get(String.valueOf(c.id(1)));
            if (code == null || !code.getAsString().equals(c.string("code"))) throw new Failure(422, "Invalid code");
            return null;
        }
        throw new Failure(404, "No such exhibitor");
    }

    private Object vote(Call c) {
        JsonObject question = question(c.id(1));
        JsonObject voting = null;
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            for (JsonElement v : entry.getAsJsonObject().getAsJsonArray("votings")) {
                if (v.getAsJsonObject().getAsJsonArray("questions").contains(question)) voting = v.getAsJsonObject();
            }
        }
        if (!bool(voting, "active")) throw new Failure(403, "This voting is closed");
        JsonArray answers = c.body().getAsJsonObject().getAsJsonArray("answers");
        if (answers == null || answers.size() == 0 || answers.size() > 1 && !bool(question, "multiple")) {
            throw new Failure(422, "Choose one answer");
        }
        for (JsonElement answer : answers) {
            if (answer.getAsInt() < 0 || answer.getAsInt() >= question.getAsJsonArray("answers").size()) {
                throw new Failure(422, "No such answer");
            }
        }
        votes.computeIfAbsent(c.id(1), q -> new HashMap<>()).put(c.owner(), answers);
        return null;
    }

    private byte[] materialZip(int materialId) throws IOException {
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            JsonObject material = find(list(entry.getAsJsonObject(), "materials"), materialId);
            if (material == null) continue;
            JsonObject presentation = find(list(entry.getAsJsonObject(), "presentations"),
                    material.get("presentationId").getAsInt());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(material.get("title").getAsString() + ".txt"));
                zip.write((material.get("title").getAsString() + "\n" + presentation.get("title").getAsString())
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        }
        throw new Failure(404, "No such material");
    }

    private Set<Integer> timeline(Call c) {
        conference(c.id(1));
        return timelines.computeIfAbsent(c.owner() + "/" + c.id(1), k -> new LinkedHashSet<>());
    }

    /**
     * The posted presentation ids, each of which must belong to the conference.
     */
    private List<Integer> timelineIds(Call c) {
        JsonArray presentations = list(conference(c.id(1)), "presentations");
        List<Integer> ids = new ArrayList<>();
        for (JsonElement id : c.body().getAsJsonObject().getAsJsonArray("presentationIds")) {
            if (find(presentations, id.getAsInt()) == null) throw new Failure(422, "No such presentation: " + id);
            ids.add(id.getAsInt());
        }
        return ids;
    }

    private int blockCategory(JsonObject conference, JsonElement presentation) {
        JsonObject block = find(list(conference, "blocks"), presentation.getAsJsonObject().get("blockId").getAsInt());
        JsonElement category = block == null ? null : block.get("categoryId");
        return category == null || category.isJsonNull() ? 0 : category.getAsInt();
    }

    private JsonObject voting(int presentationId) {
        presentation(presentationId);
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            for (JsonElement v : entry.getAsJsonObject().getAsJsonArray("votings")) {
                if (v.getAsJsonObject().get("presentationId").getAsInt() == presentationId) return v.getAsJsonObject();
            }
        }
        throw new Failure(404, "No voting for this presentation");
    }

    private JsonObject question(int questionId) {
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            for (JsonElement v : entry.getAsJsonObject().getAsJsonArray("votings")) {
                JsonObject question = find(v.getAsJsonObject().getAsJsonArray("questions"), questionId);
                if (question != null) return question;
            }
        }
        throw new Failure(404, "No such question");
    }

    private JsonObject presentation(int presentationId) {
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            JsonObject presentation = find(list(entry.getAsJsonObject(), "presentations"), presentationId);
            if (presentation != null) return presentation;
        }
        throw new Failure(404, "No such presentation");
    }

    private JsonObject conference(int conferenceId) {
        for (JsonElement entry : data.getAsJsonArray("conferences")) {
            if (id(entry.getAsJsonObject().getAsJsonObject("conference")) == conferenceId) return entry.getAsJsonObject();
        }
        throw new Failure(404, "No such conference");
    }

    /**
     * The room, or for a one-to-one room id ("u1_u2", smaller id first) of this user and another
     * chat user, a new room when create is set.
     */
    private JsonObject room(String roomId, int me, boolean create) {
        JsonObject room = rooms.get(roomId);
        if (room != null) {
            if (room.getAsJsonArray("members").contains(gson.toJsonTree(me))) return room;
            throw new Failure(403, "Not your room");
        }
        Matcher m = Pattern.compile("u(\\d+)_u(\\d+)").matcher(roomId);
        if (!m.matches() || Integer.parseInt(m.group(1)) >= Integer.parseInt(m.group(2))) {
            throw new Failure(404, "No such room");
        }
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
        JsonObject other = userById(a == me ? b : a);
        if (a != me && b != me || other == null || !bool(other, "chatActive")) throw new Failure(404, "No such room");
        if (!create) return null;
        room = object("id", roomId);
        room.addProperty("type", "one_to_one");
        room.add("members", gson.toJsonTree(new int[]{a, b}));
        room.add("messages", new JsonArray());
        rooms.put(roomId, room);
        return room;
    }

    private JsonObject publicRoom(JsonObject room, int me) {
        JsonObject result = object("id", room.get("id"));
        result.add("type", room.get("type"));
        for (JsonElement member : room.getAsJsonArray("members")) {
            if (member.getAsInt() != me) {
                result.add("name", userById(member.getAsInt()).get("name"));
                result.add("imageUrl", userById(member.getAsInt()).get("imageUrl"));
            }
        }
        JsonArray messages = room.getAsJsonArray("messages");
        int read = lastRead.getOrDefault(room.get("id").getAsString() + "/" + me, 0);
        int unread = 0;
        for (JsonElement message : messages) {
            if (id(message.getAsJsonObject()) > read) unread++;
        }
        if (messages.size() > 0) result.add("lastMessage", messages.get(messages.size() - 1));
        result.addProperty("unreadCount", unread);
        return result;
    }

    private JsonObject chatUser(JsonObject user) {
        JsonObject result = object("userId", user.get("id"));
        result.add("name", user.get("name"));
        result.addProperty("visible", bool(user, "chatVisible"));
        return result;
    }

    private JsonObject chatter(Call c) {
        JsonObject user = signedIn(c);
        if (!bool(user, "chatActive")) throw new Failure(404, "Chat is not activated");
        return user;
    }

    private JsonObject signedIn(Call c) {
        JsonObject user = userById(sessions.get(c.session));
        if (user == null) throw new Failure(401, "Please sign in");
        return user;
    }

    private JsonObject user(String login) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (login != null && (login.equalsIgnoreCase(user.get("login").getAsString())
                    || login.equalsIgnoreCase(user.get("email").getAsString()))) return user;
        }
        return null;
    }

    private JsonObject userById(Integer id) {
        return id == null ? null : find(data.getAsJsonArray("users"), id);
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject result = user.deepCopy();
        result.remove("password");
        result.remove("orders");
        return result;
    }

    private static JsonObject publicNote(JsonObject note) {
        JsonObject result = note.deepCopy();
        result.remove("owner");
        return result;
    }

    private static void addId(JsonObject object, String field, int id) {
        JsonArray ids = object.getAsJsonArray(field);
        if (!ids.contains(new JsonPrimitive(id))) ids.add(id);
    }

    private static JsonArray list(JsonObject conference, String kind) {
        JsonArray items = conference.getAsJsonArray(kind);
        if (items == null) throw new Failure(404, "No such kind: " + kind);
        return items;
    }

    private static JsonObject find(JsonArray items, int id) {
        for (JsonElement item : items) {
            if (id(item.getAsJsonObject()) == id) return item.getAsJsonObject();
        }
        return null;
    }

    private static int id(JsonObject object) {
        return object.get("id").getAsInt();
    }

    private static boolean bool(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsBoolean();
    }

    private JsonArray sorted(JsonArray items, String field, boolean descending) {
        List<JsonElement> list = new ArrayList<>();
        items.forEach(list::add);
        list.sort((a, b) -> a.getAsJsonObject().get(field).getAsString()
                .compareTo(b.getAsJsonObject().get(field).getAsString()) * (descending ? -1 : 1));
        JsonArray result = new JsonArray();
        list.forEach(result::add);
        return result;
    }

    private JsonObject object(String field, Object value) {
        JsonObject object = new JsonObject();
        object.add(field, value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        return object;
    }

    private JsonObject wrap(Object data) {
        return object("data", data);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Object result = dispatch(call);
            if (result == null) {
                status = 204;
                out = new byte[0];
            } else if (result instanceof byte[]) {
                type = "application/zip";
                out = (byte[]) result;
            } else {
                out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            out = gson.toJson(object("message", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = gson.toJson(object("message", "Bad request: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (call.newSession) exchange.getResponseHeaders().set("Set-Cookie", "session=" + call.session + "; Path=/");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private synchronized Object dispatch(Call call) throws IOException {
        if (!sessions.containsKey(call.session)) sessions.put(call.session, 0);
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(call.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            call.matcher = m;
            return route.handler.handle(call);
        }
        throw new Failure(pathKnown ? 405 : 404, "No such endpoint: " + call.method + " /" + call.path);
    }

    private interface Handler {
        Object handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One request: its path, query, JSON body and session.
     */
    private class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String bodyText;
        String session;
        boolean newSession;
        Matcher matcher;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(1);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                bodyText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher m = Pattern.compile("session=([\\w-]+)").matcher(cookies == null ? "" : cookies);
            synchronized (ConferenceBackend.this) {
                session = m.find() && sessions.containsKey(m.group(1)) ? m.group(1) : null;
            }
            if (session == null) {
                session = UUID.randomUUID().toString();
                newSession = true;
            }
        }

        String group(int i) {
            return matcher.group(i);
        }

        int id(int i) {
            return Integer.parseInt(matcher.group(i));
        }

        String query(String name) {
            return query.get(name);
        }

        int intQuery(String name) {
            if (query(name) == null) throw new Failure(422, name + " is required");
            return Integer.parseInt(query(name));
        }

        JsonElement body() {
            return bodyText.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(bodyText);
        }

        String string(String field) {
            JsonElement value = body().isJsonObject() ? body().getAsJsonObject().get(field) : null;
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /**
         * Whose timeline, notes and votes these are: the signed-in user's, else the session's.
         */
        String owner() {
            int user = sessions.getOrDefault(session, 0);
            return user != 0 ? "u" + user : "s" + session;
        }
    }
}
