package com.valtenor.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the ValteNor SDK backend: one HTTPS server on loopback answering the REST endpoints
 * the SDK calls. It keeps apps, sites, beacons, regions, teams and the rest in memory, loaded from
 * a JSON data file (sdk-backend.json beside this class) and changed by what clients post; every
 * answer is computed from that state. Its certificate is the self-signed one in backend.p12, which
 * trustStore() hands to clients. An app's user is signed in (account/verifycredentials) only when
 * the Authorization header carries its user name and password. Requests are recorded for inspection.
 */
public class SdkBackend {
    private static final char[] PASSWORD = "backend".toCharArray();
    private final JsonObject state;
    private final HttpsServer server;
    private final Gson gson = new Gson();
    public final JsonArray requests = new JsonArray();

    public SdkBackend(Path dataFile, Path keyStoreFile) throws Exception {
        state = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(keyStoreFile), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static KeyStore keyStore(Path keyStoreFile) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** An SSL context that trusts the backend's certificate, for clients. */
    public static SSLContext clientContext(Path keyStoreFile) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore(keyStoreFile));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonArray list(String name) {
        if (!state.has(name)) {
            state.add(name, new JsonArray());
        }
        return state.getAsJsonArray(name);
    }

    public synchronized JsonObject find(String list, String field, String value) {
        for (JsonElement item : list(list)) {
            JsonElement v = item.getAsJsonObject().get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equalsIgnoreCase(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray filter(String list, Predicate<JsonObject> keep) {
        JsonArray result = new JsonArray();
        for (JsonElement item : list(list)) {
            if (keep.test(item.getAsJsonObject())) {
                result.add(item);
            }
        }
        return result;
    }

    private static String str(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** What a beacon and its backend share to log in: the milk for a water is derived from the beacon secret. */
    public static byte[] milkFor(String beaconSecret, String waterBase64) throws Exception {
        byte[] milk = new byte[8];
        System.arraycopy(sha256(beaconSecret + waterBase64), 0, milk, 0, 8);
        return milk;
    }

    /** The MAC over a settings payload, which the beacon checks with its secret before applying the settings. */
    public static byte[] settingsMac(byte[] iv, String settings, String beaconSecret) throws Exception {
        return java.util.Arrays.copyOf(sha256(Base64.getEncoder().encodeToString(iv) + settings + beaconSecret), 16);
    }

    /** The 16-byte status a beacon reports after applying settings, which the backend checks on confirmation. */
    public static byte[] appliedStatus(String settings, String beaconSecret) throws Exception {
        return java.util.Arrays.copyOf(sha256("applied" + settings + beaconSecret), 16);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/", "");
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
            JsonObject body = bodyBytes.length > 0 ? JsonParser.parseString(new String(bodyBytes, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            synchronized (this) {
                JsonObject request = new JsonObject();
                request.addProperty("method", method);
                request.addProperty("path", path);
                request.addProperty("query", rawQuery);
                request.add("body", body);
                requests.add(request);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject app = appFor(authorization);
            if (app == null) {
                send(exchange, 401, error("unknown app token"));
                return;
            }
            if (path.startsWith("account/verifycredentials") && !signsIn(app.getAsJsonObject("user"), authorization)) {
                send(exchange, 401, error("wrong user name or password"));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route(method, path.split("/"), query, body, app);
            }
            if (answer instanceof byte[]) {
                byte[] bytes = (byte[]) answer;
                exchange.getResponseHeaders().add("Firmware-Header-Length", "16");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (answer == null) {
                send(exchange, 404, error("not found: " + method + " " + path));
            } else {
                send(exchange, 200, (JsonObject) answer);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, error(e.getMessage()));
        } catch (Exception e) {
            send(exchange, 500, error(e.toString()));
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "ValteNor " + Base64 of the app token, alone or followed by ":clientId:secret". */
    private synchronized JsonObject appFor(String authorization) {
        if (authorization == null || !authorization.startsWith("ValteNor ")) {
            return null;
        }
        return find("apps", "token", credentials(authorization)[0]);
    }

    /** Whether the header's ":userName:password" after the app token are the user's. */
    private static boolean signsIn(JsonObject user, String authorization) {
        String[] credentials = credentials(authorization);
        return credentials.length == 3 && credentials[1].equals(str(user, "userName")) && credentials[2].equals(str(user, "password"));
    }

    /** The parts of the header's Base64 after "ValteNor ": the app token, then any user name and password. */
    private static String[] credentials(String authorization) {
        return new String(Base64.getDecoder().decode(authorization.substring(9)), StandardCharsets.UTF_8).split(":", 3);
    }

    private JsonObject one(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer;
    }

    /** One page of a list; page counts from 1 and perPage 0 means 25. */
    private JsonObject page(String key, JsonArray all, Map<String, String> query) {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int perPage = Integer.parseInt(query.getOrDefault("perPage", "0"));
        perPage = perPage > 0 ? perPage : 25;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            items.add(all.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("perPage", perPage);
        pagination.addProperty("pageCount", Math.max(1, (all.size() + perPage - 1) / perPage));
        JsonObject answer = one(key, items);
        answer.add("pagination", pagination);
        return answer;
    }

    private JsonArray beaconsOfApp(JsonObject app, Map<String, String> query) {
        String teamID = str(app, "teamID");
        String modifiedAfter = query.get("modifiedAfter");
        return filter("beacons", b -> teamID.equals(str(b, "teamID"))
                && (modifiedAfter == null || str(b, "modifiedAt") == null || str(b, "modifiedAt").compareTo(modifiedAfter) > 0));
    }

    /** The beacons of the site of the beacon found, or none. */
    private JsonArray nearby(JsonObject app, JsonObject beacon) {
        if (beacon == null || !str(app, "teamID").equals(str(beacon, "teamID"))) {
            return new JsonArray();
        }
        return filter("beacons", b -> str(beacon, "siteID").equals(str(b, "siteID")));
    }

    private JsonObject beaconWithEddystoneUid(String uid) {
        for (JsonElement item : list("beacons")) {
            JsonObject eddystone = item.getAsJsonObject().getAsJsonObject("eddystone");
            if (eddystone != null && uid.equalsIgnoreCase(str(eddystone, "uid"))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject created(String list, String idField, JsonObject item) {
        item.addProperty(idField, UUID.randomUUID().toString());
        item.addProperty("createdAt", now());
        item.addProperty("modifiedAt", now());
        list(list).add(item);
        return item;
    }

    private boolean remove(String list, String field, String value) {
        JsonObject item = find(list, field, value);
        return item != null && list(list).remove(item);
    }

    /** Visit totals of the visits posted for the given field value. */
    private JsonObject insights(String field, String value, Map<String, String> query) {
        JsonArray visits = filter("beaconVisits", v -> value == null || value.equals(str(v, field)));
        JsonObject insights = new JsonObject();
        insights.addProperty("totalNumOfVisits", visits.size());
        java.util.Set<String> visitors = new java.util.HashSet<>();
        for (JsonElement v : visits) {
            visitors.add(str(v.getAsJsonObject(), "deviceUUID"));
        }
        insights.addProperty("totalNumOfVisitors", visitors.size());
        insights.addProperty("duration", Long.parseLong(query.getOrDefault("duration", "0")));
        return insights;
    }

    private Object route(String method, String[] p, Map<String, String> query, JsonObject body, JsonObject app) throws Exception {
        String teamID = str(app, "teamID");
        switch (method + " " + p[0]) {
            case "GET apps":
                if (p.length == 2) {
                    JsonObject answer = app.getAsJsonObject("app").deepCopy();
                    return str(app, "token").equals(p[1]) ? one("app", answer) : null;
                }
                return page("beaconRegions", filter("beaconRegions", r -> p[1].equals(str(app, "token")) && teamID.equals(str(r, "teamID"))), query);
            case "GET account": {
                JsonObject user = app.getAsJsonObject("user").deepCopy();
                user.remove("password");
                return one("user", user);
            }
            case "GET beaconloudnesses": case "GET beaconmodes": case "GET platformtypes": case "GET siteaccesstypes": case "GET targetspeeds": {
                String key = p[0].equals("beaconloudnesses") ? "beaconLoudnesses" : p[0].equals("beaconmodes") ? "beaconModes"
                        : p[0].equals("platformtypes") ? "platformTypes" : p[0].equals("siteaccesstypes") ? "siteAccessTypes" : "targetSpeeds";
                return one(key, list(key));
            }
            case "GET sites":
                if (p.length == 1) {
                    String modifiedAfter = query.get("modifiedAfter");
                    return page("sites", filter("sites", s -> teamID.equals(str(s, "teamID"))
                            && (modifiedAfter == null || str(s, "modifiedAt").compareTo(modifiedAfter) > 0)), query);
                }
                if (p[1].equals("nearby")) {
                    double lat = Double.parseDouble(query.get("latitude")), lon = Double.parseDouble(query.get("longitude"));
                    double distance = Double.parseDouble(query.get("distance"));
                    return page("sites", filter("sites", s -> teamID.equals(str(s, "teamID")) && s.has("address")
                            && distanceMeters(lat, lon, s.getAsJsonObject("address").get("latitude").getAsDouble(),
                            s.getAsJsonObject("address").get("longitude").getAsDouble()) <= distance), query);
                }
                if (p.length == 2) {
                    JsonObject site = find("sites", "siteID", p[1]);
                    return site == null || !teamID.equals(str(site, "teamID")) ? null : one("site", site);
                }
                return page("beacons", filter("beacons", b -> p[1].equals(str(b, "siteID")) && teamID.equals(str(b, "teamID"))), query);
            case "GET beacons": {
                if (p.length == 1) {
                    return page("beacons", beaconsOfApp(app, query), query);
                }
                if (p[1].equals("nearby")) {
                    JsonObject beacon = null;
                    for (JsonElement b : list("beacons")) {
                        JsonObject o = b.getAsJsonObject();
                        if (query.get("proximityUUID").equalsIgnoreCase(str(o, "proximityUUID"))
                                && query.get("major").equals(str(o, "major")) && query.get("minor").equals(str(o, "minor"))) {
                            beacon = o;
                        }
                    }
                    return page("beacons", nearby(app, beacon), query);
                }
                if (p.length == 3 && p[2].equals("nearby")) {
                    JsonObject beacon = find("beacons", "bluetoothAddress", p[1]);
                    return page("beacons", nearby(app, beacon != null ? beacon : beaconWithEddystoneUid(p[1])), query);
                }
                JsonObject beacon = find("beacons", "id", p[1]);
                if (beacon == null || !teamID.equals(str(beacon, "teamID"))) {
                    return null;
                }
                if (p.length == 2) {
                    if (query.containsKey("beacon")) {
                        // the legacy firmware confirmation: {"firmwareVersion": ..., ...} as parameter "beacon"
                        beacon.add("firmwareVersion", JsonParser.parseString(query.get("beacon")).getAsJsonObject().get("firmwareVersion"));
                    }
                    return one("beacon", beacon);
                }
                switch (p[2]) {
                    case "insights":
                        return one("beaconInsights", insights("serialNumber", str(beacon, "serialNumber"), query));
                    case "beaconModes":
                        return one("beaconModes", list("beaconModes"));
                    case "beaconLoudnesses":
                        return one("beaconLoudnesses", list("beaconLoudnesses"));
                    case "targetspeeds":
                        return one("targetSpeeds", list("targetSpeeds"));
                    case "milk":
                        return one("milk", gson.toJsonTree(Base64.getEncoder().encodeToString(milkFor(str(beacon, "secret"), query.get("water")))));
                    case "firmware": {
                        JsonObject firmware = find("firmware", "version", p[3].equals("latest") ? str(beacon, "latestFirmwareVersion") : p[3]);
                        if (p.length == 5) {
                            return Base64.getDecoder().decode(str(firmware, "data"));
                        }
                        return one("firmware", firmware);
                    }
                    case "versions":
                        return versions(beacon, p, query);
                    default:
                        return null;
                }
            }
            case "GET beaconModels": {
                JsonArray firmware = filter("firmware", f -> p[1].equals(str(f, "model")) && (p[3].equals("latest") || p[3].equals(str(f, "version"))));
                return firmware.size() == 0 ? null : one("firmware", firmware.get(firmware.size() - 1));
            }
            case "GET teams": case "GET categories": case "GET teaminvites": {
                String team = p.length > 1 ? p[1] : query.get("teamID");
                if (!teamID.equals(team)) {
                    return null;
                }
                String what = p.length > 2 ? p[2] : p[0];
                switch (what) {
                    case "insights":
                        return one("teamInsights", insights("teamID", null, query));
                    case "teaminvites":
                        return one("teamInvites", filter("teamInvites", i -> team.equals(str(i, "mTeamID"))));
                    case "beacons":
                        return page("beacons", filter("beacons", b -> team.equals(str(b, "teamID"))), query);
                    case "beaconRegions":
                        return one("beaconRegions", filter("beaconRegions", r -> team.equals(str(r, "teamID"))));
                    case "alerts": {
                        String from = query.get("fromUtcDate"), to = query.get("toUtcDate");
                        return page("alerts", filter("alerts", a -> team.equals(str(a, "teamID"))
                                && (from == null || str(a, "occurredAt").compareTo(from) >= 0)
                                && (to == null || str(a, "occurredAt").compareTo(to) <= 0)), query);
                    }
                    default: {
                        String key = what.equals("apps") ? "apps" : what;
                        JsonArray items = what.equals("apps") ? new JsonArray() : filter(key, o -> team.equals(str(o, "teamID")));
                        if (what.equals("apps")) {
                            for (JsonElement a : filter("apps", o -> team.equals(str(o, "teamID")))) {
                                items.add(a.getAsJsonObject().get("app"));
                            }
                        }
                        return page(key, items, query);
                    }
                }
            }
            case "PUT beacons": {
                JsonObject beacon = find("beacons", "id", p[1]);
                if (beacon == null) {
                    return null;
                }
                if (p.length == 2) {
                    for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                        if (!field.getValue().isJsonObject() || field.getKey().equals("eddystone")) {
                            beacon.add(field.getKey(), field.getValue());
                        }
                    }
                } else {
                    confirm(beacon, query.get("status"));
                }
                beacon.addProperty("modifiedAt", now());
                return one("beacon", beacon);
            }
            case "PUT teams": {
                JsonObject team = find("teams", "id", p[1]);
                if (team == null || !teamID.equals(p[1])) {
                    return null;
                }
                for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                    if (field.getValue().isJsonPrimitive()) {
                        team.add(field.getKey(), field.getValue());
                    }
                }
                return one("team", team);
            }
            case "POST beaconvisits": case "POST events": {
                String key = p[0].equals("beaconvisits") ? "beaconVisits" : "events";
                list(key).addAll(body.getAsJsonArray(key));
                return new JsonObject();
            }
            case "POST apps": {
                JsonObject created = new JsonObject();
                created.addProperty("token", UUID.randomUUID().toString());
                created.addProperty("teamID", str(body, "teamID"));
                body.addProperty("id", UUID.randomUUID().toString());
                created.add("app", body);
                list("apps").add(created);
                return one("app", body);
            }
            case "POST sites":
                return one("site", created("sites", "siteID", body));
            case "POST categories":
                return one("category", created("categories", "categoryID", body));
            case "POST teaminvites":
                return one("teamInvite", created("teamInvites", "id", body));
            case "POST beacontransfer": {
                JsonObject moved = null;
                for (JsonElement id : body.getAsJsonArray("beaconIDs")) {
                    moved = find("beacons", "id", id.getAsString());
                    moved.addProperty("teamID", str(body, "teamID"));
                    moved.addProperty("siteID", str(body, "siteID"));
                    if (body.get("keepCategories").getAsInt() == 0) {
                        moved.add("categories", new JsonArray());
                    }
                }
                return one("beacon", moved);
            }
            case "DELETE apps": {
                for (JsonElement a : list("apps")) {
                    if (p[1].equals(str(a.getAsJsonObject().getAsJsonObject("app"), "id"))) {
                        list("apps").remove(a);
                        return new JsonObject();
                    }
                }
                return null;
            }
            case "DELETE sites":
                return remove("sites", "siteID", p[1]) ? new JsonObject() : null;
            case "DELETE categories":
                return remove("categories", "categoryID", p[1]) ? new JsonObject() : null;
            default:
                return null;
        }
    }

    /**
     * beacons/{id}/versions...: the beacon's pending settings as its next version. The settings
     * payload is an IV, the settings as JSON and a MAC over both; the future settings and firmware
     * use the same payload.
     */
    private Object versions(JsonObject beacon, String[] p, Map<String, String> query) throws Exception {
        JsonObject pending = beacon.has("pendingSettings") ? beacon.getAsJsonObject("pendingSettings") : new JsonObject();
        if (p.length == 4) {
            return one("version", version(beacon, pending));
        }
        byte[] settings = gson.toJson(pending).getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[16];
        System.arraycopy(sha256(query.getOrDefault("status", "") + str(beacon, "id")), 0, iv, 0, 16);
        byte[] payload = new byte[32 + settings.length];
        System.arraycopy(iv, 0, payload, 0, 16);
        System.arraycopy(settings, 0, payload, 16, settings.length);
        System.arraycopy(settingsMac(iv, new String(settings, StandardCharsets.UTF_8), str(beacon, "secret")), 0, payload, 16 + settings.length, 16);
        return one("settings", gson.toJsonTree(Base64.getEncoder().encodeToString(payload)));
    }

    private JsonObject version(JsonObject beacon, JsonObject pending) {
        JsonObject version = pending.deepCopy();
        version.addProperty("beaconID", str(beacon, "id"));
        version.addProperty("version", beacon.has("pendingVersion") ? beacon.get("pendingVersion").getAsInt() : 0);
        return version;
    }

    /** The beacon reports the version it now has (its status proves the settings it applied); its pending settings become its settings. */
    private void confirm(JsonObject beacon, String status) throws Exception {
        if (status != null && beacon.has("pendingSettings") && !status.equals(Base64.getEncoder().encodeToString(
                appliedStatus(gson.toJson(beacon.get("pendingSettings")), str(beacon, "secret"))))) {
            throw new IllegalArgumentException("status does not match the pending settings");
        }
        if (beacon.has("pendingSettings")) {
            for (Map.Entry<String, JsonElement> field : beacon.getAsJsonObject("pendingSettings").entrySet()) {
                beacon.add(field.getKey(), field.getValue());
            }
            beacon.remove("pendingSettings");
        }
        if (beacon.has("pendingVersion")) {
            beacon.add("version", beacon.remove("pendingVersion"));
        }
    }
}
