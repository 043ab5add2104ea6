/*
 * BackendStub: a plain stand-in for the signage backend, the server that pairs and commands the
 * devices, which cannot be had here. It is not that backend: it answers only from the files in
 * the data folder named on its command line and from the lines typed on its standard input, and
 * it prints every request the device makes (method, path, the headers that matter, body).
 *
 *   BackendStub <folder> [port]     listens on 127.0.0.1 only and prints its base URL
 *
 * The folder (see stubs/backend/example): pairing-codes.txt (one code a line), manifest.json
 * (the active manifest), assets/ (served under /assets/), templates/<id>.html, feeds/<name>
 * (RSS files, looked up by the last path segment of ?url=), weather.json, heartbeat.json,
 * cert-pins.json, commands.json (a JSON array queued for the command poll); without heartbeat.json
 * a device's heartbeat is answered with the orientationLock last pushed to it; the stand-in writes
 * devices.txt (the devices it paired: id and key). In every text file it serves, ${BASE} becomes
 * its base URL and ${DEVICE_ID} the asking device's id.
 *
 * Standard input: a JSON object is pushed as a WebSocket message to the connected device(s);
 * "poll <JSON object>" queues a command for GET /api/devices/{id}/commands until it is acked.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class BackendStub extends Dispatcher {
    private static final String JSON = "application/json";

    private final Path dir;
    private final MockWebServer server = new MockWebServer();
    /** Paired devices: id to key, kept in devices.txt. */
    private final Map<String, String> devices = new LinkedHashMap<>();
    /** Commands waiting for the HTTP poll, until the device acks them. */
    private final List<JsonObject> commands = new ArrayList<>();
    private final Set<String> idempotencyKeys = new HashSet<>();
    /** Ids of the commands pushed on the WebSocket, which the device acks by HTTP too. */
    private final Set<String> pushed = new HashSet<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /** The device of each open WebSocket, and the orientation lock last pushed to each device. */
    private final Map<WebSocket, String> socketDevices = new ConcurrentHashMap<>();
    private final Map<String, String> locks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCommand = 1;
    private String base = "";

    public BackendStub(Path dir) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        Path known = this.dir.resolve("devices.txt");
        if (Files.exists(known)) {
            for (String line : Files.readAllLines(known)) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2) devices.put(f[0], f[1]);
            }
        }
        Path queued = this.dir.resolve("commands.json");
        if (Files.exists(queued)) {
            for (JsonElement c : JsonParser.parseString(Files.readString(queued)).getAsJsonArray()) queue(c.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackendStub <folder> [port]");
            System.exit(2);
        }
        BackendStub stub = new BackendStub(Paths.get(args[0]));
        stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) stub.typed(line.trim());
        new CountDownLatch(1).await(); // standard input closed: keep serving
    }

    /** Starts serving on 127.0.0.1 and returns the base URL. */
    public String start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        say("Backend stand-in serving " + dir + " at " + base + " (WebSocket " + base.replace("http", "ws") + "/ws)");
        checkManifestAssets();
        return base;
    }

    /** A line typed on standard input. */
    public void typed(String line) {
        if (line.isEmpty()) return;
        try {
            if (line.startsWith("poll ")) {
                queue(JsonParser.parseString(line.substring(5)).getAsJsonObject());
                return;
            }
            JsonObject message = JsonParser.parseString(line).getAsJsonObject();
            if (sockets.isEmpty()) say("no device on the WebSocket: not sent");
            else if (!idOf(message).isEmpty()) synchronized (this) { pushed.add(idOf(message)); }
            for (WebSocket ws : sockets) ws.send(line);
            if (message.has("orientationLock")) {
                for (WebSocket ws : sockets) locks.put(socketDevices.get(ws), message.get("orientationLock").getAsString());
            }
            if (!sockets.isEmpty()) say("WS -> device: " + line);
        } catch (RuntimeException e) {
            say("not a JSON object: type one to push it on the WebSocket, or: poll <JSON object>");
        }
    }

    private synchronized void queue(JsonObject command) {
        if (!command.has("id") && !command.has("commandId")) command.addProperty("id", "cmd-" + nextCommand++);
        commands.add(command);
        say("queued for the poll: " + command);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) throws InterruptedException {
        server.takeRequest(0, TimeUnit.MILLISECONDS); // the server's own record is not needed
        MockResponse res;
        try {
            res = route(r);
        } catch (Exception e) {
            res = json(500, error(e.toString()));
        }
        print(r, res);
        return res;
    }

    private MockResponse route(RecordedRequest r) throws Exception {
        String m = r.getMethod();
        HttpUrl url = r.getRequestUrl();
        List<String> s = url.pathSegments();
        String p = url.encodedPath();
        if (p.equals("/ws")) return webSocket(r);
        if (s.size() == 2 && s.get(0).equals("assets")) return asset(r, s.get(1));
        if (p.equals("/api/devices/activate") && m.equals("POST")) return activate(r);
        if (s.size() == 4 && p.startsWith("/api/templates/") && s.get(3).equals("render")) {
            return file(inside("templates", s.get(2) + ".html"), "text/html; charset=utf-8", "");
        }
        if (p.equals("/api/rss-enrich")) return rss(url.queryParameter("url"));
        if (p.equals("/api/proxy/weather")) return file(dir.resolve("weather.json"), JSON, "");
        if (s.size() >= 3 && s.get(0).equals("api") && (s.get(1).equals("device") || s.get(1).equals("devices"))) {
            String id = s.get(2);
            if (!authorized(id, r)) return json(401, error("unknown device or key"));
            return device(m, s.get(1), id, String.join("/", s.subList(3, s.size())), r);
        }
        return json(404, error("no such route"));
    }

    /** Routes under /api/device/{id}/ and /api/devices/{id}/; rest is the path after the id. */
    private MockResponse device(String m, String kind, String id, String rest, RecordedRequest r) throws Exception {
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (kind.equals("device")) {
            if (get && rest.equals("manifest/active")) return manifest(id, r);
            if (get && rest.equals("manifest")) return manifest(id, r);
            if (get && rest.equals("cert-pins")) return file(dir.resolve("cert-pins.json"), JSON, id);
            if (post && rest.matches("manifest/[^/]+/(ready|active)|telemetry/(playback|error)")) return json(200, "{\"ok\":true}");
        } else {
            if (get && rest.equals("commands")) return pendingCommands();
            if (post && rest.matches("commands/[^/]+/ack")) return ack(rest.split("/")[1]);
            if (post && rest.equals("heartbeat")) {
                Path answer = dir.resolve("heartbeat.json");
                if (Files.exists(answer)) return file(answer, JSON, id);
                JsonObject ok = new JsonObject();
                ok.addProperty("ok", true);
                if (locks.containsKey(id)) ok.addProperty("orientationLock", locks.get(id));
                return json(200, ok.toString());
            }
            if (post && rest.equals("proof-of-play/batch")) {
                JsonArray events = JsonParser.parseString(body(r)).getAsJsonObject().getAsJsonArray("events");
                return json(200, "{\"accepted\":" + (events == null ? 0 : events.size()) + "}");
            }
            if (post && (rest.equals("proof-of-play") || rest.equals("logs") || rest.equals("screenshot"))) return json(200, "{\"ok\":true}");
            if (post && rest.equals("data-usage/v2")) {
                String key = r.getHeader("X-Idempotency-Key");
                if (key != null && !idempotencyKeys.add(key)) return json(409, error("duplicate report " + key));
                return json(200, "{\"ok\":true}");
            }
            if ((post && rest.equals("unpair")) || (m.equals("DELETE") && rest.isEmpty())) {
                devices.remove(id);
                saveDevices();
                return json(200, "{\"ok\":true}");
            }
        }
        return json(404, error("no such route"));
    }

    private MockResponse activate(RecordedRequest r) throws IOException {
        String code = "";
        try {
            code = JsonParser.parseString(body(r)).getAsJsonObject().get("pairing_code").getAsString().trim();
        } catch (RuntimeException ignored) {
            // no code: refused below
        }
        if (code.isEmpty()) return json(400, error("pairing_code missing"));
        Path list = dir.resolve("pairing-codes.txt");
        List<String> codes = Files.exists(list) ? Files.readAllLines(list) : List.of();
        if (codes.stream().map(String::trim).noneMatch(code::equals)) return json(404, error("invalid pairing code"));
        String id = java.util.UUID.randomUUID().toString();
        byte[] k = new byte[24];
        random.nextBytes(k);
        String key = hex(k);
        devices.put(id, key);
        saveDevices();
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", id);
        answer.addProperty("deviceKey", key);
        return json(200, answer.toString());
    }

    /** The active manifest (V2 and V1): ETag is its hash; 304 when If-None-Match names it; 204 with none. */
    private MockResponse manifest(String id, RecordedRequest r) throws Exception {
        Path f = dir.resolve("manifest.json");
        if (!Files.exists(f)) return new MockResponse().setResponseCode(204);
        String text = text(f, id);
        JsonObject man = JsonParser.parseString(text).getAsJsonObject();
        if (!man.has("hash") || man.get("hash").getAsString().isBlank()) {
            man.addProperty("hash", hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        }
        String hash = man.get("hash").getAsString();
        String seen = r.getHeader("If-None-Match");
        if (seen != null && seen.replaceFirst("^W/", "").replace("\"", "").equals(hash)) {
            return new MockResponse().setResponseCode(304).setHeader("ETag", "\"" + hash + "\"");
        }
        MockResponse res = json(200, man.toString()).setHeader("ETag", "\"" + hash + "\"");
        if (man.has("manifestVersion")) res.setHeader("X-Manifest-Version", man.get("manifestVersion").getAsString());
        return res;
    }

    private MockResponse pendingCommands() {
        JsonArray out = new JsonArray();
        commands.forEach(out::add);
        return json(200, out.toString());
    }

    private MockResponse ack(String commandId) {
        boolean found = commands.removeIf(c -> commandId.equals(idOf(c))) | pushed.remove(commandId);
        return found ? json(200, "{\"ok\":true}") : json(404, error("no queued command " + commandId));
    }

    private static String idOf(JsonObject c) {
        JsonElement id = c.has("id") ? c.get("id") : c.get("commandId");
        return id == null ? "" : id.getAsString();
    }

    private MockResponse asset(RecordedRequest r, String name) throws IOException {
        Path f = inside("assets", name);
        if (f == null || !Files.isRegularFile(f)) return json(404, error("no asset " + name));
        byte[] all = Files.readAllBytes(f);
        int from = 0;
        String range = r.getHeader("Range");
        if (range != null && range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from > 0 && from >= all.length) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + all.length);
        }
        String type = URLConnection.guessContentTypeFromName(name);
        MockResponse res = new MockResponse()
            .setHeader("Content-Type", type == null ? "application/octet-stream" : type)
            .setHeader("Accept-Ranges", "bytes")
            .setBody(new Buffer().write(all, from, all.length - from));
        if (from > 0) res.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        return res;
    }

    /** RSS enrich: the feed file named by the url's last path segment, as {"items":[{title,link,image}]}. */
    private MockResponse rss(String feedUrl) throws Exception {
        if (feedUrl == null || feedUrl.isBlank()) return json(400, error("url missing"));
        String name = feedUrl.replaceFirst("[?#].*", "").replaceFirst(".*/", "");
        Path f = inside("feeds", name);
        if (f == null || !Files.isRegularFile(f)) return json(404, error("no feed " + name + " in feeds/"));
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(text(f, "")))).getElementsByTagName("item");
        JsonArray out = new JsonArray();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            JsonObject o = new JsonObject();
            o.addProperty("title", childText(item, "title"));
            o.addProperty("link", childText(item, "link"));
            for (String tag : new String[] {"enclosure", "media:content", "media:thumbnail"}) {
                NodeList n = item.getElementsByTagName(tag);
                if (n.getLength() > 0 && !o.has("image")) o.addProperty("image", ((Element) n.item(0)).getAttribute("url"));
            }
            out.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", out);
        return json(200, answer.toString());
    }

    private static String childText(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    private MockResponse webSocket(RecordedRequest r) {
        String device = r.getHeader("x-device-id");
        if (!authorized(device, r)) return json(401, error("unknown device or key"));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                socketDevices.put(ws, device);
                sockets.add(ws);
                say("WebSocket open (" + sockets.size() + " connected)");
                ws.send("{\"type\":\"connected\"}");
            }
            @Override public void onMessage(WebSocket ws, String text) {
                say("WS <- device: " + text);
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                sockets.remove(ws);
                socketDevices.remove(ws);
                say("WebSocket closed " + code + " " + reason);
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                sockets.remove(ws);
                socketDevices.remove(ws);
                say("WebSocket failed: " + t);
            }
        });
    }

    private boolean authorized(String id, RecordedRequest r) {
        String key = id == null ? null : devices.get(id);
        return key != null && ("Bearer " + key).equals(r.getHeader("Authorization"));
    }

    /** Checks the manifest's asset sizes and hashes against the files in assets/. */
    private void checkManifestAssets() {
        try {
            Path f = dir.resolve("manifest.json");
            if (!Files.exists(f)) {
                say("no manifest.json: the manifest calls answer 204");
                return;
            }
            JsonArray assets = JsonParser.parseString(text(f, "")).getAsJsonObject().getAsJsonArray("assets");
            for (JsonElement e : assets == null ? new JsonArray() : assets) {
                JsonObject a = e.getAsJsonObject();
                String uri = a.get("uri").getAsString();
                if (!uri.contains("/assets/")) continue;
                Path file = inside("assets", uri.substring(uri.lastIndexOf('/') + 1));
                if (file == null || !Files.isRegularFile(file)) {
                    say("manifest asset " + uri + ": no such file in assets/");
                    continue;
                }
                byte[] bytes = Files.readAllBytes(file);
                String sha = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
                boolean same = a.has("sizeBytes") && a.get("sizeBytes").getAsLong() == bytes.length
                    && a.has("checksumSha256") && a.get("checksumSha256").getAsString().equalsIgnoreCase(sha);
                say("manifest asset " + file.getFileName() + ": " + bytes.length + " bytes, sha256 " + sha
                    + (same ? " (as the manifest states)" : " (NOT as the manifest states: fix sizeBytes/checksumSha256)"));
            }
        } catch (Exception e) {
            say("manifest.json unreadable: " + e);
        }
    }

    private MockResponse file(Path f, String type, String deviceId) throws IOException {
        if (f == null || !Files.isRegularFile(f)) return json(404, error("no such file: " + (f == null ? "" : dir.relativize(f))));
        return new MockResponse().setHeader("Content-Type", type).setBody(text(f, deviceId));
    }

    private String text(Path f, String deviceId) throws IOException {
        return Files.readString(f).replace("${BASE}", base).replace("${DEVICE_ID}", deviceId);
    }

    private Path inside(String sub, String name) {
        Path folder = dir.resolve(sub).normalize();
        Path f = folder.resolve(name).normalize();
        return f.startsWith(folder) && !f.equals(folder) ? f : null;
    }

    private void saveDevices() throws IOException {
        StringBuilder sb = new StringBuilder();
        devices.forEach((id, key) -> sb.append(id).append(' ').append(key).append('\n'));
        Files.writeString(dir.resolve("devices.txt"), sb.toString());
    }

    private static String body(RecordedRequest r) {
        return r.getBody().clone().readUtf8();
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", JSON).setBody(body);
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static final Set<String> QUIET = Set.of("host", "connection", "accept", "accept-encoding", "user-agent", "content-length",
        "sec-websocket-key", "sec-websocket-version", "sec-websocket-extensions", "upgrade");

    /** Prints one request and the status it got. */
    private static void print(RecordedRequest r, MockResponse res) {
        StringBuilder sb = new StringBuilder(r.getMethod()).append(' ').append(r.getPath())
            .append("  -> ").append(res.getStatus().replaceFirst("^HTTP/1.1 ", ""));
        r.getHeaders().forEach(h -> {
            if (!QUIET.contains(h.getFirst().toLowerCase())) sb.append("\n    ").append(h.getFirst()).append(": ").append(h.getSecond());
        });
        long size = r.getBodySize();
        if (size > 0) {
            String type = String.valueOf(r.getHeader("Content-Type"));
            boolean text = type.contains("json") || type.startsWith("text") || type.contains("x-www-form");
            String body = text ? body(r) : "<" + size + " bytes of " + type + ">";
            sb.append("\n    body: ").append(body.length() > 4000 ? body.substring(0, 4000) + "... (" + size + " bytes)" : body);
        }
        say(sb.toString());
    }

    private static void say(String line) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss ")) + line);
    }
}
