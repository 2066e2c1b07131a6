/*
 * CloudPanel: a small stand-in for the cloud panel server that the app links to (Cloud.kt and
 * MainActivity.linkCloud), which can't be had here. It does the real work with no canned answers:
 * server list, join requests (approved/rejected by the operator, expired after 30 s), pair codes,
 * polls with the desired state from DIR/desired.json, files with Range resume, update, shots,
 * progress and unlink. Tokens persist in DIR/tokens.txt, pair codes in DIR/pairs.txt.
 * Run: java stubs/CloudPanel.java PORT DIR   (listens on 127.0.0.1 only)
 * Operator: curl -X POST '127.0.0.1:PORT/op/approve?code=1234' | /op/reject?code= | /op/pair | GET /op/pending
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class CloudPanel {
    static Path dir; static int port;
    static final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> screen name
    static final Map<String, Join> joins = new LinkedHashMap<>();         // secret -> request
    static final SecureRandom rnd = new SecureRandom();
    static class Join { String code, name, token; long at = System.currentTimeMillis(); String state = "pending"; }

    public static void main(String[] a) throws Exception {
        port = Integer.parseInt(a[0]); dir = Paths.get(a[1]);
        Files.createDirectories(dir.resolve("files")); Files.createDirectories(dir.resolve("shots"));
        Path tf = dir.resolve("tokens.txt");
        if (Files.exists(tf)) for (String l : Files.readAllLines(tf)) {
            String[] p = l.split("\t", 2);
            if (!p[0].isBlank()) tokens.put(p[0], p.length > 1 ? p[1] : "");
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { try { send(ex, 500, err(String.valueOf(e))); } catch (Exception ignored) { } }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getResponseCode());
            ex.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("CloudPanel on http://127.0.0.1:" + port + " dir " + dir.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        switch (p) {
            case "/api/servers": send(ex, 200, "[{\"name\":\"الخادم المحلي\",\"host\":\"http://127.0.0.1:" + port + "\"}]"); return;
            case "/api/agent/join": join(ex, body); return;
            case "/api/agent/register": register(ex, body); return;
            case "/op/pending": pending(ex); return;
            case "/op/pair": {
                String c = String.format("%06d", rnd.nextInt(1_000_000));
                synchronized (CloudPanel.class) { Files.writeString(dir.resolve("pairs.txt"), c + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
                send(ex, 200, c + "\n"); return;
            }
            case "/op/approve": case "/op/reject": decide(ex, q.get("code"), p.endsWith("approve")); return;
        }
        if (!p.startsWith("/api/agent/")) { send(ex, 404, err("not found")); return; }
        String tok = q.containsKey("token") ? q.get("token") : str(body, "token");
        if (tok == null || !tokens.containsKey(tok)) { send(ex, 401, err("token")); return; }
        String name = q.get("name");
        switch (p) {
            case "/api/agent/poll": {
                String st = rawValue(body, "status"), who = tokens.get(tok);
                who = (who.isEmpty() ? tok.substring(0, 8) : who).replaceAll("[/\\\\:*?\"<>|\\s]", "_");
                if (st != null) Files.writeString(dir.resolve("status-" + who + ".json"), st, StandardCharsets.UTF_8);
                Path d = dir.resolve("desired.json");
                String des = Files.exists(d) ? Files.readString(d, StandardCharsets.UTF_8).trim() : "";
                send(ex, 200, "{\"now\":" + System.currentTimeMillis() + ",\"desired\":" + (des.isEmpty() ? "{}" : des) + "}"); return;
            }
            case "/api/agent/file": case "/api/agent/peers":
                if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) { send(ex, 400, err("name")); return; }
                Path f = dir.resolve("files").resolve(name);
                if (p.endsWith("peers")) send(ex, 200, "{\"size\":" + (Files.isRegularFile(f) ? Files.size(f) : -1) + ",\"peers\":[],\"wait\":false}");
                else file(ex, f);
                return;
            case "/api/agent/update": file(ex, dir.resolve("update.apk")); return;
            case "/api/agent/shot":
                Files.write(dir.resolve("shots").resolve("shot-" + System.currentTimeMillis() + ".jpg"), raw);
                send(ex, 200, "{}"); return;
            case "/api/agent/progress":
                synchronized (CloudPanel.class) { Files.writeString(dir.resolve("progress.log"), body.replace("\n", " ") + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
                send(ex, 200, "{}"); return;
            case "/api/agent/unlinked": tokens.remove(tok); saveTokens(); send(ex, 200, "{}"); return;
        }
        send(ex, 404, err("not found"));
    }

    static synchronized void join(HttpExchange ex, String body) throws IOException {
        String secret = str(body, "secret"), code = str(body, "code");
        if (secret == null || secret.isEmpty()) { send(ex, 400, err("secret")); return; }
        if (code != null) {   // a new request
            Join j = new Join(); j.code = code; j.name = Objects.toString(str(body, "name"), "");
            joins.put(secret, j); send(ex, 200, "{\"state\":\"pending\"}"); return;
        }
        Join j = joins.get(secret);
        if (j == null) { send(ex, 200, "{\"state\":\"expired\"}"); return; }
        expire(j);
        send(ex, 200, "{\"state\":\"" + j.state + "\"" + (j.token != null ? ",\"token\":\"" + j.token + "\"" : "") + "}");
    }

    static void expire(Join j) { if (j.state.equals("pending") && System.currentTimeMillis() - j.at > 30_000) j.state = "expired"; }

    static synchronized void decide(HttpExchange ex, String code, boolean ok) throws IOException {
        Join hit = null;
        for (Join j : joins.values()) { expire(j); if (j.state.equals("pending") && j.code.equals(code)) hit = j; }
        if (hit == null) { send(ex, 404, "no pending request with code " + code + "\n"); return; }
        hit.state = ok ? "approved" : "rejected";
        if (ok) { hit.token = newToken(); tokens.put(hit.token, hit.name); saveTokens(); }
        send(ex, 200, hit.state + " " + code + " " + hit.name + "\n");
    }

    static synchronized void pending(HttpExchange ex) throws IOException {
        StringJoiner sj = new StringJoiner(",", "[", "]");
        for (Join j : joins.values()) {
            expire(j);
            if (j.state.equals("pending")) sj.add("{\"code\":\"" + esc(j.code) + "\",\"name\":\"" + esc(j.name) + "\",\"left\":" + (30 - (System.currentTimeMillis() - j.at) / 1000) + "}");
        }
        send(ex, 200, sj + "\n");
    }

    static synchronized void register(HttpExchange ex, String body) throws IOException {
        String pair = Objects.toString(str(body, "pair"), "").trim(), old = str(body, "token");
        Path pf = dir.resolve("pairs.txt");
        List<String> codes = Files.exists(pf) ? new ArrayList<>(Files.readAllLines(pf)) : new ArrayList<>();
        if (pair.isEmpty() || !codes.removeIf(c -> c.trim().equalsIgnoreCase(pair))) { send(ex, 400, err("رمز الربط غير صحيح")); return; }
        Files.write(pf, codes);   // a pair code is used once
        String t = old != null && tokens.containsKey(old) ? old : newToken();
        tokens.put(t, Objects.toString(str(body, "name"), "")); saveTokens();
        send(ex, 200, "{\"token\":\"" + t + "\"}");
    }

    static void file(HttpExchange ex, Path f) throws IOException {
        if (!Files.isRegularFile(f)) { send(ex, 404, err("missing")); return; }
        long size = Files.size(f), from = 0;
        Matcher m = Pattern.compile("bytes=(\\d+)-\\s*").matcher(Objects.toString(ex.getRequestHeaders().getFirst("Range"), ""));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= size) { ex.getResponseHeaders().set("Content-Range", "bytes */" + size); send(ex, 416, err("range")); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ex.sendResponseHeaders(m.matches() ? 206 : 200, size - from == 0 ? -1 : size - from);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) { in.skipNBytes(from); in.transferTo(out); }
    }

    static synchronized void saveTokens() throws IOException {
        StringBuilder b = new StringBuilder();
        tokens.forEach((t, n) -> b.append(t).append('\t').append(n.replaceAll("[\\t\\r\\n]", " ")).append('\n'));
        Files.writeString(dir.resolve("tokens.txt"), b, StandardCharsets.UTF_8);
    }

    static String newToken() { byte[] b = new byte[16]; rnd.nextBytes(b); return HexFormat.of().formatHex(b); }

    static void send(HttpExchange ex, int code, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", s.startsWith("{") || s.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static String err(String m) { return "{\"error\":\"" + esc(m) + "\"}"; }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The first string value of "key" in a small JSON body, unescaped; null when absent. */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1); StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break; case 't': b.append('\t'); break; case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break; case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    /** The raw JSON text of the object/array value of "key" (braces matched, strings skipped). */
    static String rawValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*([\\[{])").matcher(json);
        if (!m.find()) return null;
        int depth = 0; boolean inStr = false;
        for (int i = m.start(1); i < json.length(); i++) {
            char c = json.charAt(i);
            if (inStr) { if (c == '\\') i++; else if (c == '"') inStr = false; }
            else if (c == '"') inStr = true;
            else if (c == '{' || c == '[') depth++;
            else if ((c == '}' || c == ']') && --depth == 0) return json.substring(m.start(1), i + 1);
        }
        return null;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
