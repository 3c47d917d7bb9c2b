/*
 * Runs an HTTPS server on port 443 of each address given to listen, where one handler logs the
 * request, reads the query and bearer token and calls route under the object's lock, turning a
 * Failure into its status and code and other exceptions into 500. Every route needs a 43-character
 * token; enroll ties a pairing code to it, and routes past enroll status answer only after approve
 * takes that code. Tree, file and file_ actions stay inside the folder given to serve; prepare
 * stores an offer that execute or cancel then marks used, and execute changes files only for file_
 * kinds.
 */
package com.selnovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SELNOVIK server, which commands the real VPS A and VPS B: an HTTPS server on port
 * 443 of the loopback addresses it is told to listen on, speaking the JSON API the app calls. It
 * serves state.json, agent-map.json, inventory.json, update-options.json and cleanup-options.json
 * from its data folder (the input), serves and really changes one real folder per server for the
 * tree, file and file actions, and records executed actions as history. Nothing approves a phone by
 * itself: the owner's part is the {@link #approve} call.
 */
public final class SelnovikServer {
    final File data;
    final Map<String, Path> roots = new HashMap<>();
    /** Kept apart from the server's lock: stopping waits for a running handler, which takes that lock. */
    final Map<String, HttpsServer> listeners = new java.util.concurrent.ConcurrentHashMap<>();
    public final SSLContext tls;
    /** Pairing code → token, and the codes approved or expired by the owner. */
    final Map<String, String> codes = new HashMap<>();
    final List<String> approved = new ArrayList<>(), expired = new ArrayList<>();
    final Map<String, JSONObject> offers = new HashMap<>();
    final List<String> used = new ArrayList<>();
    final JSONArray history = new JSONArray();
    /** Every request as "METHOD /path?query body", for tests to read. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public int pageSize = 200, chunkSize = 4096;
    int nextId = 1;

    /** keyStore holds the certificate for selnovik.example that the build makes with keytool. */
    public SelnovikServer(File data, File keyStore, String password) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
    }

    /** The real folder served as server's "system" root. */
    public SelnovikServer serve(String server, File folder) throws IOException { roots.put(server, folder.toPath().toRealPath()); return this; }

    public void listen(String address) throws IOException {
        HttpsServer http = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.start();
        listeners.put(address, http);
    }

    public void stop(String address) { HttpsServer http = listeners.remove(address); if (http != null) http.stop(0); }

    public void stop() { for (String address : new ArrayList<>(listeners.keySet())) stop(address); }

    public synchronized void approve(String code) { approved.add(code); }

    public synchronized void expire(String code) { expired.add(code); }

    /** The newest pairing code handed out. */
    public synchronized String lastCode() { String last = null; for (String code : codes.keySet()) if (last == null || code.compareTo(last) > 0) last = code; return last; }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200; String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getRawPath(), raw = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (raw == null ? "" : "?" + raw) + (body.isEmpty() ? "" : " " + body));
            Map<String, String> query = new HashMap<>();
            if (raw != null) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8")); }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (this) { reply = route(exchange.getRequestMethod(), path, query, body.isEmpty() ? new JSONObject() : new JSONObject(body), token).toString(); }
        } catch (Failure failure) {
            status = failure.status; reply = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception error) {
            status = 500; reply = "{\"error\":\"ACTION_FAILED\",\"summary\":" + JSONObject.quote(String.valueOf(error)) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String token) throws Exception {
        if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Failure(401, "UNAUTHORIZED");
        if (method.equals("POST") && path.equals("/v1/enroll")) {
            byte[] raw = new byte[15]; new SecureRandom().nextBytes(raw);
            StringBuilder code = new StringBuilder(String.format(Locale.ROOT, "%04d", nextId++));
            for (byte b : raw) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((b & 0xff) % 32));
            codes.put(code.toString(), token);
            return new JSONObject().put("code", code.toString());
        }
        String code = null;
        for (Map.Entry<String, String> entry : codes.entrySet()) if (entry.getValue().equals(token)) code = entry.getKey();
        if (path.equals("/v1/enroll/status")) {
            if (code == null) throw new Failure(401, "UNAUTHORIZED");
            if (approved.contains(code)) return new JSONObject().put("approved", true);
            if (expired.contains(code)) return new JSONObject().put("expired", true);
            return new JSONObject().put("code", code);
        }
        if (code == null || !approved.contains(code)) throw new Failure(401, "UNAUTHORIZED");
        switch (path) {
            case "/v1/state": return file("state.json");
            case "/v1/agent-map": return file("agent-map.json");
            case "/v1/inventory": return inventory(query);
            case "/v1/tree": return tree(query);
            case "/v1/file": return read(query);
            case "/v1/history": return new JSONObject().put("events", history);
            case "/v1/guardians/run": return new JSONObject();
            case "/v1/action/prepare": return prepare(body);
            case "/v1/action/execute": return execute(body);
            case "/v1/action/cancel": { String id = body.optString("id"); if (!offers.containsKey(id)) throw new Failure(404, "ACTION_EXPIRED_OR_NOT_FOUND"); used.add(id); return new JSONObject(); }
            case "/v1/agent": return agent(body);
            default: throw new Failure(404, "NOT_FOUND");
        }
    }

    JSONObject file(String name) throws Exception {
        File file = new File(data, name);
        if (!file.isFile()) throw new Failure(404, "ENOENT");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    JSONArray options(String name, JSONArray servers) throws Exception {
        File file = new File(data, name);
        JSONArray all = file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray(), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject option = all.getJSONObject(i);
            if (!option.has("server") || servers.toString().contains("\"" + option.getString("server") + "\"")) out.put(option);
        }
        return out;
    }

    /**
     * Pages by the index after which the page starts; q keeps the entries whose name or path holds it, server, owner,
     * scope and classification the entries with the asked value where both give one, issues=1 those with an error and
     * shared=1 those that more than one agent names.
     */
    JSONObject inventory(Map<String, String> query) throws Exception {
        JSONObject source = file("inventory.json");
        JSONArray all = source.optJSONArray("entries"), hits = new JSONArray(), page = new JSONArray();
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            boolean keep = (entry.optString("name") + "\n" + entry.optString("path")).toLowerCase(Locale.ROOT).contains(q);
            for (String field : new String[]{"server", "owner", "scope", "classification"}) {
                String asked = query.getOrDefault(field, ""), given = entry.optString(field);
                if (!asked.isEmpty() && !given.isEmpty() && !asked.equals(given)) keep = false;
            }
            if ("1".equals(query.get("issues")) && !entry.has("error")) keep = false;
            if ("1".equals(query.get("shared")) && (entry.optJSONArray("agents") == null || entry.getJSONArray("agents").length() < 2)) keep = false;
            if (keep) hits.put(entry);
        }
        int after = Integer.parseInt(query.getOrDefault("after", "0"));
        for (int i = after; i < Math.min(hits.length(), after + pageSize); i++) page.put(hits.get(i));
        return new JSONObject().put("status", source.optString("status", "complete")).put("total", hits.length()).put("entries", page)
            .put("next_cursor", after + pageSize < hits.length() ? (Object) (after + pageSize) : JSONObject.NULL);
    }

    /** Maps an app path ("/etc/x" or "etc/x") into the served folder of that server, never outside it. */
    Path local(String server, String path) throws Failure {
        Path root = roots.get(server);
        if (root == null) throw new Failure(404, "ENOENT");
        Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!resolved.startsWith(root)) throw new Failure(400, "INVALID_FILE_PATH");
        return resolved;
    }

    /** Like {@link #local}, for an item that must still be there. */
    Path existing(String server, String path) throws Failure {
        Path item = local(server, path);
        if (!Files.exists(item, LinkOption.NOFOLLOW_LINKS)) throw new Failure(404, "ENOENT");
        return item;
    }

    String relative(String server, Path path) { return roots.get(server).relativize(path).toString(); }

    JSONObject tree(Map<String, String> query) throws Exception {
        String server = query.getOrDefault("server", "");
        Path folder = local(server, query.getOrDefault("path", ""));
        if (!Files.isDirectory(folder)) throw new Failure(404, "ENOENT");
        List<Path> children = new ArrayList<>();
        try (Stream<Path> list = Files.list(folder)) { list.sorted().forEach(children::add); }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray entries = new JSONArray();
        for (int i = offset; i < Math.min(children.size(), offset + pageSize); i++) {
            Path child = children.get(i);
            boolean link = Files.isSymbolicLink(child);
            entries.put(new JSONObject().put("name", child.getFileName().toString()).put("path", relative(server, child))
                .put("kind", Files.isDirectory(child) ? "directory" : "file")
                .put("bytes", Files.size(child)).put("permissions", PosixFilePermissions.toString(Files.getPosixFilePermissions(child, LinkOption.NOFOLLOW_LINKS)))
                .put("link", link ? Files.readSymbolicLink(child).toString() : JSONObject.NULL)
                .put("modified_at", stamp(new Date(Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS).toMillis()))));
        }
        boolean more = offset + pageSize < children.size();
        return new JSONObject().put("entries", entries).put("next_offset", more ? (Object) (offset + pageSize) : JSONObject.NULL)
            .put("next_cursor", more ? children.get(offset + pageSize - 1).getFileName().toString() : "");
    }

    /** One chunk of a file; a chunk with a NUL byte is sent as HEX, a text chunk ends at a UTF-8 character's edge. */
    JSONObject read(Map<String, String> query) throws Exception {
        String server = query.getOrDefault("server", "");
        Path file = local(server, query.getOrDefault("path", ""));
        if (!Files.isRegularFile(file)) throw new Failure(404, "ENOENT");
        long offset = Long.parseLong(query.getOrDefault("offset", "0")), size = Files.size(file);
        byte[] chunk = new byte[(int) Math.max(0, Math.min(chunkSize, size - offset))];
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) { in.seek(offset); in.readFully(chunk); }
        boolean binary = false;
        for (byte b : chunk) binary |= b == 0;
        StringBuilder hex = new StringBuilder();
        if (binary) for (int i = 0; i < chunk.length; i++) hex.append(String.format(Locale.ROOT, "%02x", chunk[i])).append(i % 16 == 15 ? "\n" : " ");
        int length = chunk.length;
        if (!binary && offset + length < size) {
            int start = length - 1;
            while (start > 0 && (chunk[start] & 0xc0) == 0x80) start--;
            int lead = chunk[start] & 0xff, width = lead >= 0xf0 ? 4 : lead >= 0xe0 ? 3 : lead >= 0xc0 ? 2 : 1;
            if (start > 0 && start + width > length) length = start;
        }
        long next = offset + length;
        return new JSONObject().put("path", relative(server, file)).put("absolute_path", "/" + relative(server, file)).put("bytes", size)
            .put("encoding", binary ? "hex" : "text").put("content", binary ? hex.toString().trim() : new String(chunk, 0, length, StandardCharsets.UTF_8))
            .put("next_offset", next < size ? (Object) next : JSONObject.NULL);
    }

    JSONObject prepare(JSONObject request) throws Exception {
        String kind = request.optString("kind");
        JSONArray servers = request.optJSONArray("servers") == null ? new JSONArray().put("a").put("b") : request.getJSONArray("servers");
        JSONObject selections = request.optJSONObject("selections");
        String id = "act-" + nextId++;
        JSONObject offer = new JSONObject().put("id", id).put("kind", kind).put("servers", servers).put("can_execute", true)
            .put("risk", "niskie");
        if (request.has("service")) offer.put("service", request.getString("service"));
        if (kind.startsWith("file_")) {
            String server = servers.getString(0);
            Path source = existing(server, request.optString("source"));
            offer.put("item_name", source.getFileName().toString()).put("source_path", request.optString("source"));
            if (request.has("destination")) {
                Path destination = local(server, request.getString("destination"));
                if (destination.startsWith(source)) throw new Failure(400, "INVALID_FILE_PATH");
                if (!Files.isDirectory(destination)) throw new Failure(400, "DESTINATION_NOT_DIRECTORY");
                if (Files.exists(destination.resolve(source.getFileName()))) throw new Failure(409, "DESTINATION_EXISTS");
                offer.put("destination_path", request.getString("destination"));
            }
            if (request.has("new_name")) {
                String name = request.getString("new_name");
                if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) throw new Failure(400, "INVALID_FILE_NAME");
                if (Files.exists(source.resolveSibling(name))) throw new Failure(409, "DESTINATION_EXISTS");
                offer.put("new_name", name);
            }
            offer.put("summary", kind + " " + request.optString("source")).put("scope", "1 element");
            offer.put("steps", new JSONArray().put(offer.getString("summary") + (offer.has("destination_path") ? " → " + offer.getString("destination_path") : "") + (offer.has("new_name") ? " → " + offer.getString("new_name") : "")));
        } else if (kind.equals("updates") || kind.equals("disk_cleanup")) {
            boolean updates = kind.equals("updates");
            if (selections == null) {
                JSONArray options = options(updates ? "update-options.json" : "cleanup-options.json", servers);
                offer.put(updates ? "update_options" : "cleanup_options", options).put("can_execute", false)
                    .put("summary", "Raport: " + options.length() + " pozycji do wyboru").put("scope", "do wyboru");
            } else {
                JSONArray chosen = new JSONArray(), steps = new JSONArray();
                for (java.util.Iterator<String> server = selections.keys(); server.hasNext();) {
                    String name = server.next();
                    JSONArray values = selections.getJSONObject(name).optJSONArray(updates ? "packages" : "categories");
                    if (values != null) for (int i = 0; i < values.length(); i++) { chosen.put(values.get(i)); steps.put(name + ": " + values.get(i)); }
                }
                offer.put(updates ? "selected_updates" : "cleanup_categories", chosen).put("steps", steps).put("summary", (updates ? "Aktualizacja: " : "Czyszczenie: ") + chosen.join(", ").replace("\"", ""))
                    .put("scope", chosen.length() + " pozycji").put("can_execute", chosen.length() > 0);
            }
        } else {
            offer.put("summary", kind + " " + servers.join("+").replace("\"", "") + (request.has("service") ? " " + request.getString("service") : "")).put("scope", servers.join(", ").replace("\"", ""));
            offer.put("steps", new JSONArray().put(offer.getString("summary")));
        }
        offers.put(id, offer);
        return offer;
    }

    JSONObject execute(JSONObject request) throws Exception {
        String id = request.optString("id");
        JSONObject offer = offers.get(id);
        if (offer == null) throw new Failure(404, "ACTION_EXPIRED_OR_NOT_FOUND");
        if (used.contains(id)) throw new Failure(409, "ACTION_ALREADY_USED");
        if (!"yes".equals(request.optString("confirmation"))) throw new Failure(400, "CONFIRMATION_REQUIRED");
        if (!offer.optBoolean("can_execute")) throw new Failure(400, "ACTION_NOT_ALLOWED");
        used.add(id);
        String kind = offer.getString("kind");
        if (kind.startsWith("file_")) {
            String server = offer.getJSONArray("servers").getString(0);
            Path source = existing(server, offer.getString("source_path"));
            if (kind.equals("file_delete")) delete(source);
            else if (kind.equals("file_rename")) Files.move(source, source.resolveSibling(offer.getString("new_name")));
            else {
                Path target = local(server, offer.getString("destination_path")).resolve(source.getFileName());
                if (kind.equals("file_move")) Files.move(source, target); else copy(source, target);
            }
        }
        history.put(new JSONObject().put("title", "Wykonano: " + offer.getString("summary")).put("at", stamp(new Date())));
        return new JSONObject().put("summary", offer.getString("summary")).put("status", "completed");
    }

    static void copy(Path source, Path target) throws IOException {
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(target);
            try (Stream<Path> list = Files.list(source)) { for (Path child : (Iterable<Path>) list::iterator) copy(child, target.resolve(child.getFileName())); }
        } else Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
    }

    static void delete(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
            try (Stream<Path> list = Files.list(path)) { for (Path child : (Iterable<Path>) list::iterator) delete(child); }
        Files.delete(path);
    }

    /** A plain reply naming the question and target; updates, cleaning or a restart also get a pending offer. */
    JSONObject agent(JSONObject request) throws Exception {
        String text = request.optString("text"), target = request.optString("target", "both"), lower = text.toLowerCase(Locale.ROOT);
        JSONObject reply = new JSONObject().put("text", "Enzo (" + target + "): " + text);
        String kind = lower.contains("aktualiz") || lower.contains("update") ? "updates" : lower.contains("wyczy") || lower.contains("clean") ? "disk_cleanup" : lower.contains("restart") ? "service_restart" : null;
        if (kind != null) {
            JSONArray servers = "a".equals(target) || "b".equals(target) ? new JSONArray().put(target) : new JSONArray().put("a").put("b");
            reply.put("action_offer", prepare(new JSONObject().put("kind", kind).put("servers", servers)).put("status", "pending"));
        }
        return reply;
    }

    static String stamp(Date date) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date); }
}
