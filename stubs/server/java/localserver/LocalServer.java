/*
 * Stand-in for the festival's back end and for the fundraising (Artez) service: a small HTTP
 * server on the loopback interface only, answering from its own data files (stubs/server/data and
 * the bundled store src/main/assets/app<appId>.json), with what it is sent kept in memory.
 *
 *   GET  /festival/<appId>/api/vNN[?since=<seconds>]   the store, or only the objects changed since
 *                                                      (a child festival's store: data/app<appId>.json)
 *   PUT  /festival/<appId>/api/vNN/<type>/<id>         edits one object (as the content editor would)
 *   GET|PUT .../client/android                         the Android update info
 *   GET|POST .../stats                                 usage counters (form keyN=..&valueN=..) added up
 *   GET|PUT .../user/<uid>/page-data                   a user's page values
 *   GET|POST .../checkins[?fbid=]                      check-ins; the others checked in with Facebook
 *   POST /artez/mobileParticipantWithSource            the participant's data, or a failure
 *   GET  .../<id>/picture?width=N&height=N             a Facebook profile picture: a square of one colour
 *   GET  any other path                                a file of stubs/server/data/files or a bundled image,
 *                                                      or <name>-<W>x<H>.<ext>: that picture scaled (_ = free)
 *
 * Start by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=localserver.LocalServer -Dmea.server.port=8595
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves every path through the single root context: handle picks a branch by path and method, and
 * the helpers below read the data files and keep what clients send in memory for this object's
 * lifetime. Edits, stats, page data and check-ins are never written back to disk. Several executor
 * threads run exchanges at once, so the methods that touch the maps and the store are synchronized
 * on this instance.
 */
public class LocalServer implements HttpHandler
{
    /**
     * Group 1 is the app id and group 2 whatever follows the version segment, or null when the
     * path ends there; e.g. "/festival/12/api/v3/news/7" gives "12" and "/news/7". matches() needs
     * the whole path to fit.
     */
    private static final Pattern API = Pattern.compile("/festival/(\\d+)/api/v\\d+(/.*)?");
    /**
     * Must match the whole remainder: "/news/7" gives type "news" and id "7", while "/news/7/x"
     * does not match.
     */
    private static final Pattern ITEM = Pattern.compile("/(\\w+)/(\\d+)");
    private static final Pattern PAGE_DATA = Pattern.compile("/user/([^/]+)/page-data");
    /**
     * Group 1 is the path segment just before "/picture"; handle hashes it to pick the square's
     * colour.
     */
    private static final Pattern PICTURE = Pattern.compile(".*/([^/]+)/picture");
    /**
     * Group 1 is the base name and groups 2 and 3 the width and height, "_" meaning free; the
     * greedy first group makes the last "-WxH" the one split off, so "a-b-10x_.png" gives "a-b",
     * "10" and "_".
     */
    private static final Pattern RESIZED = Pattern.compile("(.+)-(\\d+|_)x(\\d+|_)\\.\\w+");
    /**
     * A new SimpleDateFormat is made at each use, since one instance must not be shared between
     * the handler threads.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Set once by ensureStarted and returned by every later call within this class loader.
     */
    private static LocalServer instance;

    private final int port;
    private final String self;
    /**
     * Relative paths are resolved against the working directory, so files are found only when the
     * JVM runs from the directory holding stubs and src.
     */
    private final File data = new File("stubs/server/data");
    private final File assets = new File("src/main/assets");

    /**
     * Loaded lazily per app id; a null value records that no store file exists, so the disk is not
     * searched again.
     */
    private final Map<String, JsonObject> stores = new HashMap<String, JsonObject>();
    /**
     * Per app, each key's running total, kept in the order keys first arrived.
     */
    private final Map<String, Map<String, Long>> stats = new HashMap<String, Map<String, Long>>();
    /**
     * Keyed "appId/uid"; each value is the last array PUT for that user.
     */
    private final Map<String, JsonElement> pageData = new HashMap<String, JsonElement>();
    /**
     * Per app, check-ins keyed "identitySource:identityId", so one person has at most one entry.
     */
    private final Map<String, Map<String, JsonObject>> checkins = new HashMap<String, Map<String, JsonObject>>();
    /**
     * Caches each URL's result, including URLs left unchanged.
     */
    private final Map<String, String> rewritten = new HashMap<String, String>();
    /**
     * Null until first read from client-android.json or replaced by a PUT.
     */
    private JsonObject updateInfo;
    /**
     * Shared by all apps, so check-in ids are unique across the server, not per app.
     */
    private int nextCheckinId = 1;

    private LocalServer(int port)
    {
        this.port = port;
        this.self = "http://127.0.0.1:" + port + "/";
    }

    /** Starts the server once per JVM; an address already in use means it is running already. */
    public static synchronized LocalServer ensureStarted() throws IOException
    {
        if (instance == null) {
            // The port comes from the system property mea.server.port, 8595 when unset.
            LocalServer server = new LocalServer(Integer.getInteger("mea.server.port", 8595));
            try {
                // Bound to the loopback address only, with a backlog of 50 pending connections.
                HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), 50);
                http.createContext("/", server);
                // Daemon threads let a test JVM exit without stopping the server.
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "local-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                http.start();
            } catch (BindException alreadyRunning) {
                // Started by another class loader of this JVM (or by hand): use that one.
            }
            // Kept even when binding failed: that object then serves nothing itself, but
            // getAddress still points at the server already listening on the port.
            instance = server;
        }
        return instance;
    }

    /** The address the server answers at, ending with a slash. */
    public String getAddress()
    {
        return self;
    }

    public static void main(String[] args) throws Exception
    {
        LocalServer server = ensureStarted();
        System.out.println("Local server at " + server.self + "  (API prefix " + server.self + "festival/, Artez "
            + server.self + "artez/mobileParticipantWithSource)");
        // Joining its own thread blocks forever, keeping the JVM alive since the handler threads
        // are daemons.
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try {
            // Branches are tried in order: the fundraising POST, the festival API, profile
            // pictures, and finally any GET as a file.
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // An absent query gives an empty map.
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Matcher api = API.matcher(path);
            Matcher picture = PICTURE.matcher(path);
            if (path.equals("/artez/mobileParticipantWithSource") && method.equals("POST")) {
                artez(exchange, form(body(exchange)));
            } else if (api.matches()) {
                String appId = api.group(1);
                // A path ending at the version segment gives "", handled below like "/".
                String rest = api.group(2) == null ? "" : api.group(2);
                Matcher item = ITEM.matcher(rest);
                Matcher user = PAGE_DATA.matcher(rest);
                if ((rest.isEmpty() || rest.equals("/")) && method.equals("GET")) {
                    JsonObject store = store(appId);
                    if (store == null) {
                        send(exchange, 404, "text/plain", "No app " + appId);
                    } else {
                        // since is in seconds and compared in milliseconds; e.g. since=60 becomes
                        // 60000. Absent or 0 sends the full store; a non-number throws and ends as
                        // a 400.
                        long since = query.containsKey("since") ? Long.parseLong(query.get("since")) * 1000 : 0;
                        // rewrite builds a copy, so the stored JSON keeps its original URLs.
                        sendJson(exchange, 200, rewrite(since > 0 ? changedSince(store, since) : store));
                    }
                } else if (rest.equals("/client/android")) {
                    // Any other method only reads; a PUT replaces the whole info and the answer
                    // echoes it.
                    if (method.equals("PUT")) {
                        synchronized (this) {
                            updateInfo = JsonParser.parseString(body(exchange)).getAsJsonObject();
                        }
                    }
                    sendJson(exchange, 200, updateInfo());
                } else if (rest.equals("/stats")) {
                    // As above, methods other than POST only read the totals.
                    if (method.equals("POST")) {
                        addStats(appId, form(body(exchange)));
                    }
                    sendJson(exchange, 200, statsOf(appId));
                } else if (user.matches()) {
                    // Joining app and uid keeps the same user's values apart in two apps.
                    String key = appId + "/" + user.group(1);
                    synchronized (this) {
                        if (method.equals("PUT")) {
                            JsonElement values = JsonParser.parseString(body(exchange));
                            // A non-array body is refused with 400 and the previous values stay;
                            // returning here still closes the exchange in finally.
                            if (!values.isJsonArray()) {
                                send(exchange, 400, "text/plain", "Expected an array of page values");
                                return;
                            }
                            pageData.put(key, values);
                        }
                        // Nothing stored yet gives 404 with an empty array as body.
                        sendJson(exchange, pageData.containsKey(key) ? 200 : 404,
                            pageData.containsKey(key) ? pageData.get(key) : new JsonArray());
                    }
                } else if (rest.equals("/checkins")) {
                    if (method.equals("POST")) {
                        checkin(appId, form(body(exchange)));
                        send(exchange, 200, "text/plain", "OK");
                    } else {
                        // Without fbid the asker is null, so the listing leaves no one out on that
                        // ground.
                        sendJson(exchange, 200, checkedIn(appId, query.get("fbid")));
                    }
                } else if (item.matches() && method.equals("PUT")) {
                    // A body that is not a JSON object or an id that is not a number throws, which
                    // the catch turns into a 400.
                    JsonObject edited = edit(appId, item.group(1), Long.parseLong(item.group(2)),
                        JsonParser.parseString(body(exchange)).getAsJsonObject());
                    if (edited == null) {
                        send(exchange, 404, "text/plain", "No " + item.group(1) + " in app " + appId);
                    } else {
                        sendJson(exchange, 200, edited);
                    }
                } else {
                    send(exchange, 404, "text/plain", "Unknown request " + method + " " + path);
                }
            } else if (picture.matches() && method.equals("GET")) {
                // width and height are required: a missing one makes parseInt throw, giving a 400.
                BufferedImage square = new BufferedImage(Integer.parseInt(query.get("width")),
                    Integer.parseInt(query.get("height")), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = square.createGraphics();
                // The hash masked to 24 bits is an RGB value, so one id always gets the same
                // colour.
                g.setColor(new Color(picture.group(1).hashCode() & 0xffffff));
                g.fillRect(0, 0, square.getWidth(), square.getHeight());
                g.dispose();
                sendImage(exchange, square, "png");
            } else if (method.equals("GET")) {
                // Only the last path segment is used, so "/a/b/logo.png" looks up "logo.png".
                file(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(exchange, 404, "text/plain", "Unknown request " + method + " " + path);
            }
        } catch (RuntimeException e) {
            // Bad numbers, wrong JSON shapes and missing fields surface as runtime exceptions and
            // end here as a 400.
            send(exchange, 400, "text/plain", "Bad request: " + e);
        } finally {
            // Runs on every branch, ending the exchange.
            exchange.close();
        }
    }

    // --- the festival store

    private synchronized JsonObject store(String appId) throws IOException
    {
        // The bundled asset is tried first, so it wins over a data file with the same app id.
        if (!stores.containsKey(appId)) {
            File file = new File(assets, "app" + appId + ".json");
            if (!file.isFile()) {
                file = new File(data, "app" + appId + ".json");
            }
            // Stores null when neither file exists; handle answers 404 for that app.
            stores.put(appId, file.isFile() ? JsonParser.parseString(read(file)).getAsJsonObject() : null);
        }
        return stores.get(appId);
    }

    /** Only the objects whose lastUpdated is later than since (milliseconds); {} when none. */
    private synchronized JsonObject changedSince(JsonObject store, long since)
    {
        // Arrays are filtered element by element and left out when nothing in them changed; any
        // other value is kept whole only when its own lastUpdated is later.
        JsonObject changes = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : store.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                JsonArray changed = new JsonArray();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    if (lastUpdated(element) > since) {
                        changed.add(element);
                    }
                }
                if (changed.size() > 0) {
                    changes.add(entry.getKey(), changed);
                }
            } else if (lastUpdated(entry.getValue()) > since) {
                changes.add(entry.getKey(), entry.getValue());
            }
        }
        return changes;
    }

    private static long lastUpdated(JsonElement element)
    {
        // A missing or unparsable lastUpdated counts as 0, so such values never pass a since
        // greater than 0.
        if (element.isJsonObject() && element.getAsJsonObject().has("lastUpdated")) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(
                    element.getAsJsonObject().get("lastUpdated").getAsString()).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Merges the fields into the object of that type and id (a new one is added), stamped now. */
    private synchronized JsonObject edit(String appId, String type, long id, JsonObject fields) throws IOException
    {
        JsonObject store = store(appId);
        // A type the store lacks gives null, answered 404; edits never create new top-level types.
        if (store == null || !store.has(type)) {
            return null;
        }
        JsonObject target = null;
        if (store.get(type).isJsonArray()) {
            for (JsonElement element : store.getAsJsonArray(type)) {
                // Every element of the array must be an object with an id; with duplicate ids the
                // last one is edited.
                if (element.getAsJsonObject().get("id").getAsLong() == id) {
                    target = element.getAsJsonObject();
                }
            }
            // An id not in the array appends a new object carrying just that id, then filled by
            // the merge.
            if (target == null) {
                target = new JsonObject();
                target.addProperty("id", id);
                store.getAsJsonArray(type).add(target);
            }
        } else if (store.getAsJsonObject(type).get("id").getAsLong() == id) {
            target = store.getAsJsonObject(type);
        } else {
            return null;
        }
        merge(target, fields);
        // Stamped with the current time so a later since request reports the edit.
        target.addProperty("lastUpdated", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        return target;
    }

    /**
     * Nested objects are merged key by key; arrays and primitives replace the old value. E.g.
     * target {"a":{"x":1,"y":2}} with fields {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
     */
    private static void merge(JsonObject target, JsonObject fields)
    {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (field.getValue().isJsonObject() && target.has(field.getKey()) && target.get(field.getKey()).isJsonObject()) {
                merge(target.getAsJsonObject(field.getKey()), field.getValue().getAsJsonObject());
            } else {
                target.add(field.getKey(), field.getValue());
            }
        }
    }

    /** A copy in which every URL the server can serve points at the server itself. */
    private JsonElement rewrite(JsonElement element)
    {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), rewrite(entry.getValue()));
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement each : element.getAsJsonArray()) {
                copy.add(rewrite(each));
            }
            return copy;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value.startsWith("http://") || value.startsWith("https://")) {
                return new JsonPrimitive(rewrite(value));
            }
        }
        return element;
    }

    private synchronized String rewrite(String url)
    {
        if (!rewritten.containsKey(url)) {
            String result = url;
            try {
                // The extension is taken from the file part, which includes any query, while name
                // is the last segment of the path alone.
                String file = new URL(url).getFile();
                String name = new URL(url).getPath();
                name = name.substring(name.lastIndexOf('/') + 1);
                int dot = file.lastIndexOf('.');
                // Bundled images are named as the app's image cache names them: MD5(URL).extension.
                String image = dot < 0 ? "" : md5(url) + "." + file.substring(dot + 1).toLowerCase();
                // The cache-style image name is tried before the plain file name; when neither is
                // found the URL is kept.
                if (findFile(image) != null) {
                    result = self + "files/" + image;
                } else if (findFile(name) != null) {
                    result = self + "files/" + name;
                }
            } catch (MalformedURLException e) {
                // not a URL after all: kept as it is
            }
            // Cached whatever the outcome, malformed URLs included, so each URL is hashed and
            // searched for once.
            rewritten.put(url, result);
        }
        return rewritten.get(url);
    }

    // --- update info, stats, check-ins

    private synchronized JsonObject updateInfo() throws IOException
    {
        if (updateInfo == null) {
            // A missing client-android.json throws IOException here rather than giving a 404.
            updateInfo = JsonParser.parseString(read(new File(data, "client-android.json"))).getAsJsonObject();
        }
        return updateInfo;
    }

    private synchronized void addStats(String appId, Map<String, String> form)
    {
        Map<String, Long> counts = statsOfApp(appId);
        // Pairs are read from key1 upward and stop at the first missing keyN, so key1, key2 and
        // key4 add only the first two; a missing valueN throws after earlier pairs were already
        // added.
        for (int i = 1; form.containsKey("key" + i); i++) {
            String key = form.get("key" + i);
            long value = Long.parseLong(form.get("value" + i));
            // A new key starts from 0; e.g. a total of 3 plus a posted value of 2 becomes 5.
            counts.put(key, (counts.containsKey(key) ? counts.get(key) : 0) + value);
        }
    }

    private synchronized JsonObject statsOf(String appId)
    {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Long> count : statsOfApp(appId).entrySet()) {
            result.addProperty(count.getKey(), count.getValue());
        }
        return result;
    }

    private Map<String, Long> statsOfApp(String appId)
    {
        // Created on first use, even by a read, so asking for stats leaves an empty entry behind.
        if (!stats.containsKey(appId)) {
            stats.put(appId, new LinkedHashMap<String, Long>());
        }
        return stats.get(appId);
    }

    /** CHECKIN and moves put the person at the place given, CHECKOUT takes them off. */
    private synchronized void checkin(String appId, Map<String, String> form) throws IOException
    {
        Map<String, JsonObject> present = checkinsOf(appId);
        // The same key scheme as checkinsOf uses, so seeded and posted check-ins of one person
        // share an entry.
        String key = form.get("identitySource") + ":" + form.get("identityId");
        if ("CHECKOUT".equals(form.get("message"))) {
            // Removing someone not present changes nothing.
            present.remove(key);
            return;
        }
        JsonObject checkin = present.get(key);
        // A newcomer gets a fresh id and a label from the labels in checkins.json keyed by
        // identityId, or the identityId itself when none is listed.
        if (checkin == null) {
            checkin = new JsonObject();
            checkin.addProperty("id", String.valueOf(nextCheckinId++));
            checkin.addProperty("identityId", form.get("identityId"));
            JsonObject labels = checkinData().getAsJsonObject("labels");
            checkin.addProperty("label", labels.has(form.get("identityId"))
                ? labels.get(form.get("identityId")).getAsString() : form.get("identityId"));
            present.put(key, checkin);
        }
        // Set on every post other than CHECKOUT, so a move updates source, share and position but
        // keeps id and label.
        checkin.addProperty("identitySource", form.get("identitySource"));
        checkin.addProperty("share", form.get("share"));
        checkin.addProperty("latitude", form.get("latitude"));
        checkin.addProperty("longitude", form.get("longitude"));
    }

    /** Those checked in who share it (Facebook), other than the asker. */
    private synchronized JsonArray checkedIn(String appId, String fbid) throws IOException
    {
        JsonArray result = new JsonArray();
        for (JsonObject checkin : checkinsOf(appId).values()) {
            // Only entries whose share is "1" and whose identityId differs from the asker's are
            // listed; the identity source is not compared.
            if ("1".equals(checkin.get("share").getAsString())
                    && !checkin.get("identityId").getAsString().equals(fbid)) {
                result.add(checkin);
            }
        }
        return result;
    }

    private Map<String, JsonObject> checkinsOf(String appId) throws IOException
    {
        // Each app is seeded on first use from checkins.json, parsed afresh, and every seeded
        // entry gets a new id from the shared counter.
        if (!checkins.containsKey(appId)) {
            Map<String, JsonObject> present = new LinkedHashMap<String, JsonObject>();
            for (JsonElement element : checkinData().getAsJsonArray("checkins")) {
                JsonObject checkin = element.getAsJsonObject();
                checkin.addProperty("id", String.valueOf(nextCheckinId++));
                present.put(checkin.get("identitySource").getAsString() + ":"
                    + checkin.get("identityId").getAsString(), checkin);
            }
            checkins.put(appId, present);
        }
        return checkins.get(appId);
    }

    private JsonObject checkinData() throws IOException
    {
        // Read and parsed at each call, so label changes in the file reach new check-ins without a
        // restart.
        return JsonParser.parseString(read(new File(data, "checkins.json"))).getAsJsonObject();
    }

    // --- the fundraising service

    private void artez(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        // artez.json is read at each request.
        JsonObject artez = JsonParser.parseString(read(new File(data, "artez.json"))).getAsJsonObject();
        String eventId = form.get("eventId");
        JsonObject events = artez.getAsJsonObject("events");
        // A missing or unknown event gives 404 before any credentials are checked.
        if (eventId != null && events.has(eventId)) {
            for (JsonElement element : artez.getAsJsonArray("participants")) {
                JsonObject participant = element.getAsJsonObject();
                // The user name is compared ignoring case and the password exactly; the first
                // matching participant answers.
                if (eventId.equals(participant.get("eventId").getAsString())
                        && participant.get("userName").getAsString().equalsIgnoreCase(form.get("userName"))
                        && participant.get("password").getAsString().equals(form.get("password"))) {
                    JsonObject answer = new JsonObject();
                    answer.add("event", events.get(eventId));
                    // Only the event and these four members go into the answer, each only when the
                    // participant has it.
                    for (String part : new String[] {"location", "participant", "team", "personalization"}) {
                        if (participant.has(part)) {
                            answer.add(part, participant.get(part));
                        }
                    }
                    // URLs are rewritten just as in the store.
                    sendJson(exchange, 200, rewrite(answer));
                    return;
                }
            }
            // No participant matched the event, user name and password.
            send(exchange, 401, "text/plain", "Invalid user name or password.");
        } else {
            send(exchange, 404, "text/plain", "Unknown event.");
        }
    }

    // --- files

    private File findFile(String name)
    {
        // The data files folder is searched before the bundled images; empty names and names
        // starting with a dot are never found.
        for (File file : new File[] {new File(data, "files/" + name), new File(assets, "images/" + name)}) {
            if (!name.isEmpty() && !name.startsWith(".") && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private void file(HttpExchange exchange, String name) throws IOException
    {
        File file = findFile(name);
        Matcher resized = RESIZED.matcher(name);
        // A name without a dot gives the whole name as its extension.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // A scaled copy is made only when no file has the exact name, so an existing
        // "logo-10x10.png" is served as it is.
        File original = file == null && resized.matches() ? findFile(resized.group(1)) : null;
        if (original != null) {
            sendImage(exchange, scaled(ImageIO.read(original), resized.group(2), resized.group(3),
                ext.startsWith("jp")), ext);
            return;
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "No file " + name);
            return;
        }
        // Types go by extension; any other extension, gif included, is sent as
        // application/octet-stream.
        String type = ext.equals("kml") ? "application/vnd.google-earth.kml+xml"
            : ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
            : ext.equals("json") ? "application/json" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The picture scaled to width x height, a free axis ("_") keeping its aspect. */
    private static BufferedImage scaled(BufferedImage original, String width, String height, boolean opaque)
    {
        // "_" becomes -1, marking that axis free.
        int w = width.equals("_") ? -1 : Integer.parseInt(width);
        int h = height.equals("_") ? -1 : Integer.parseInt(height);
        if (w < 0) {
            // E.g. a 400x300 original asked for "_x150" gets w = round(150 * 400 / 300) = 200;
            // with both axes free it keeps its own size.
            w = h < 0 ? original.getWidth() : Math.round((float) h * original.getWidth() / original.getHeight());
        }
        if (h < 0) {
            // E.g. "200x_" on a 400x300 original gives h = round(200 * 300 / 400) = 150.
            h = Math.round((float) w * original.getHeight() / original.getWidth());
        }
        BufferedImage image = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(original, 0, 0, w, h, null);
        g.dispose();
        return image;
    }

    /** The image in its format: png, gif, jpg or jpeg. */
    private static void sendImage(HttpExchange exchange, BufferedImage image, String format) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        // "jpg" and "jpeg" are sent as image/jpeg, any other format as image/ plus its name.
        exchange.getResponseHeaders().set("Content-Type", "image/" + (format.startsWith("jp") ? "jpeg" : format));
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
    }

    // --- plumbing

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) throws IOException
    {
        Map<String, String> result = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without "=" maps its key to ""; a repeated key keeps its last value.
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static String md5(String text)
    {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, 32 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 is one of the digests every Java platform must provide, so this is not expected
            // to happen.
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException
    {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length sets Content-Length; an empty text passes 0, which HttpServer takes as a
        // chunked body, still ended by the close in handle.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
