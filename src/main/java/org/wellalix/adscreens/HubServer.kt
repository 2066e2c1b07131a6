/*
 * Runs an HTTP server on port 8090 that serves a web page and a JSON API to browsers, and relays
 * commands over HTTP to tablets on port 8080. start must run first: it stores the context and
 * creates a password if none is stored. After that, every request passes through route, which maps
 * SecurityException to 403 and IOException to 502, and then through handle, which dispatches on
 * method and path. Known tablets are kept in shared preferences as a JSON object keyed by IPv4
 * address, filled by UDP discovery or by manual adds. Browser sessions are an in-memory token set
 * guarded by the object's monitor.
 */
package org.wellalix.adscreens

import android.content.Context
import android.content.SharedPreferences
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections

/** Hub: serves the web UI to computers on the LAN and drives the other tablets. */
object HubServer {
    private lateinit var app: Context
    /**
     * Looked up again on each access, so it needs start to have set app first; before that the
     * lateinit property throws.
     */
    val prefs: SharedPreferences get() = app.getSharedPreferences("app", Context.MODE_PRIVATE) // hub's private store
    /**
     * The getter builds a new File and calls mkdirs on every access, so the folder exists before
     * any listing, write or lookup.
     */
    private val repo: File get() = File(app.filesDir, "repo").apply { mkdirs() } // master media store
    private var started = false
    private val ip4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    /**
     * The started flag under the lock makes later calls no-ops, so only the first context's
     * application context is kept.
     */
    @Synchronized fun start(ctx: Context) {
        if (started) return
        started = true
        app = ctx.applicationContext
        if (!prefs.contains("hubpw")) resetPassword()               // first run ⇒ generate one
        Http.serve(HUB_PORT) { r, res -> route(r, res) }
    }

    /**
     * Salts with the "ads:" prefix and hex-encodes each byte with %02x, so byte -1 becomes "ff"
     * and the digest becomes 64 characters.
     */
    private fun hash(pw: String) = MessageDigest.getInstance("SHA-256")
        .digest("ads:$pw".toByteArray()).joinToString("") { "%02x".format(it) }

    /** Store a brand-new Hub password and return it. */
    @Synchronized fun resetPassword(): String {
        val pw = code6()
        // The plain password is also kept as hubpw_init until /api/password replaces it.
        prefs.edit().putString("hubpw", hash(pw)).putString("hubpw_init", pw).apply()
        tokens.clear() // existing sessions die with the old password
        return pw
    }

    // screens map: { "192.168.1.5": {"name":"…","pin":"123456"}, … }  — lives on the hub only
    private fun screens(): JSONObject = JSONObject(prefs.getString("hscreens", "{}")!!)
    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously.
     */
    @Synchronized private fun saveScreens(j: JSONObject) = prefs.edit().putString("hscreens", j.toString()).apply()

    private fun err(m: String) = JSONObject().put("error", m)
    /**
     * URLEncoder turns spaces into "+", which is not a space in a path segment, so "a b.mp4"
     * becomes "a%20b.mp4".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ---- login sessions (cookie) — invalidated on restart, that's fine
    private val tokens = HashSet<String>()
    /**
     * 24 random bytes give a 48-character hex token, which is registered before it is returned.
     */
    @Synchronized private fun newToken(): String {
        val b = ByteArray(24); SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }.also { tokens.add(it) }
    }
    /**
     * The default age is 31536000 seconds (365 days); logout passes an empty value and age 0 to
     * drop the cookie.
     */
    private fun cookie(t: String, age: Int = 31536000) =
        "Set-Cookie: t=$t; Path=/; HttpOnly; SameSite=Strict; Max-Age=$age\r\n"

    /**
     * Exceptions other than these two propagate to Http.serve unchanged.
     */
    private fun route(r: Req, res: Res) {
        try {
            handle(r, res)
        } catch (_: SecurityException) {
            res.json(403, err("pin")) // wrong or missing screen PIN
        } catch (e: IOException) {
            res.json(502, err(e.message ?: "تعذّر الاتصال بالشاشة"))
        }
    }

    private fun handle(r: Req, res: Res) {
        val p = r.path
        // The page and /api/mode answer without a session, as does login below.
        if (r.method == "GET" && p == "/") {
            res.send(200, app.assets.open("index.html").use { it.readBytes() }, "text/html; charset=utf-8")
            return
        }
        if (r.method == "GET" && p == "/api/mode") {
            res.send(200, """{"hub":false,"mode":"local"}""".toByteArray(), "application/json")
            return
        }
        if (p == "/api/login") {
            val pw = r.json().optString("password")
            // On a mismatch, failDelay runs before the 401. Each success adds one more token, and
            // earlier tokens stay valid.
            if (!same(hash(pw), prefs.getString("hubpw", "")!!)) { failDelay(); res.json(401, err("auth")); return }
            res.send(200, "{}".toByteArray(), cookie = cookie(newToken()))
            return
        }
        // everything below requires a valid session
        val tok = r.h["cookie"]?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("t=") }?.substring(2)
        // The token is the first Cookie part starting with "t=", so "a=1; t=abcd" yields "abcd";
        // the set is read under the lock.
        if (tok == null || synchronized(this) { tok !in tokens }) { res.json(401, err("auth")); return }

        when {
            r.method == "POST" && p == "/api/logout" -> {
                synchronized(this) { tokens.remove(tok) }
                res.send(200, "{}".toByteArray(), cookie = cookie("", 0))
            }
            r.method == "POST" && p == "/api/password" -> {
                val j = r.json()
                val np = j.optString("new")
                // The old password must match before the new one is checked, and the only rule for
                // the new one is at least 4 characters.
                if (!same(hash(j.optString("old")), prefs.getString("hubpw", "")!!)) {
                    failDelay(); res.json(403, err("الرمز الحالي خاطئ")); return
                }
                if (np.length < 4) { res.json(400, err("الرمز الجديد قصير (4 على الأقل)")); return }
                prefs.edit().putString("hubpw", hash(np)).remove("hubpw_init").apply()
                // This clears every session, including the caller's, so the next line issues a
                // fresh token to the caller.
                synchronized(this) { tokens.clear() }
                res.send(200, "{}".toByteArray(), cookie = cookie(newToken()))   // stay logged in on this browser
            }
            r.method == "GET" && p == "/api/state" -> {
                val s = screens()
                // Each screen reports whether a PIN is stored, never the PIN itself; media
                // excludes .part files and is sorted newest first.
                res.json(
                    200,
                    JSONObject()
                        .put("screens", JSONArray(s.keys().asSequence().map { ip ->
                            JSONObject().put("ip", ip).put("name", s.getJSONObject(ip).optString("name"))
                                .put("hasPin", s.getJSONObject(ip).has("pin"))
                        }.toList()))
                        .put("media", JSONArray((repo.listFiles() ?: emptyArray())
                            .filter { !it.name.endsWith(".part") }.sortedByDescending { it.lastModified() }
                            .map { JSONObject().put("name", it.name).put("size", it.length()).put("image", isImage(it)) }))
                )
            }
            // Blocks until discovery times out, at least 1.5 s.
            r.method == "POST" && p == "/api/scan" -> { scan(); res.json(200, JSONObject()) }
            r.method == "POST" && p == "/api/screen" -> {
                val j = r.json()
                val ip = j.getString("ip")
                if (!ip4.matches(ip)) { res.json(400, err("عنوان IP غير صحيح")); return }
                val s = screens()
                // Fields are merged into any existing entry. Because saving happens only at the
                // end, a throwing tablet call leaves the stored screens unchanged and route
                // answers 403 or 502.
                val o = s.optJSONObject(ip) ?: JSONObject()
                if (j.has("pin")) o.put("pin", j.getString("pin"))
                if (j.has("name")) {
                    val n = j.getString("name").trim().take(40)
                    if (n.isNotEmpty()) {
                        // The tablet is renamed with the PIN set just above, if one was given,
                        // before the name is recorded locally.
                        call(ip, "POST", "/name", o.optString("pin"), json = JSONObject().put("name", n).toString())
                        o.put("name", n)
                    }
                }
                if (j.has("exitpin"))
                    call(ip, "POST", "/exitpin", o.optString("pin"), json = JSONObject().put("pin", j.getString("exitpin")).toString())
                if (j.has("watchdog"))
                    call(ip, "POST", "/watchdog", o.optString("pin"), json = JSONObject().put("sec", j.getInt("watchdog")).toString())
                if (j.has("suspend"))
                    call(ip, "POST", "/suspend", o.optString("pin"), json = JSONObject().put("on", j.getBoolean("suspend")).toString())
                // A screen with no known name gets it from the tablet's /info, sent with an empty
                // PIN.
                if (!o.has("name")) o.put("name", JSONObject(call(ip, "GET", "/info", "")).getString("name"))
                s.put(ip, o)
                saveScreens(s)
                res.json(200, JSONObject())
            }
            r.method == "DELETE" && p == "/api/screen" -> {
                // A missing ip parameter removes key "", which changes nothing.
                val s = screens(); s.remove(r.q["ip"] ?: ""); saveScreens(s); res.json(200, JSONObject())
            }
            r.method == "GET" && p == "/api/status" -> {   // fan out to all screens in parallel (short timeout)
                val s = screens(); val out = JSONObject()
                // One thread per screen, each with a 2000 ms connect and read timeout, and all are
                // joined before replying. Results go into out under its own lock; a 401 records
                // "pin" and any other failure records "offline".
                s.keys().asSequence().toList().map { ip ->
                    Thread {
                        val v = runCatching { JSONObject(call(ip, "GET", "/status", s.getJSONObject(ip).optString("pin"), timeout = 2000)) }
                            .getOrElse { e -> JSONObject().put("error", if (e is SecurityException) "pin" else "offline") }
                        synchronized(out) { out.put(ip, v) }
                    }.also { it.start() }
                }.forEach { it.join() }
                res.json(200, out)
            }
            r.method == "GET" && p == "/api/apps" -> {                 // forward to that screen
                // An IP with no stored entry makes pinOf throw, which route answers with 403.
                val ip = r.q["ip"] ?: ""; res.json(200, call(ip, "GET", "/apps", pinOf(ip)))
            }
            r.method == "POST" && p == "/api/app" -> {
                // Duplicates are removed so each tablet gets exactly one thread; per-tablet
                // results are "ok", "pin" or the error message.
                val j = r.json(); val ips = j.getJSONArray("ips").let { a -> (0 until a.length()).map { a.getString(it) }.distinct() }
                val pkg = j.optString("pkg")
                if (ips.isEmpty() || pkg.isEmpty()) { res.json(400, err("لم تُحدَّد شاشة أو تطبيق")); return }
                val out = JSONObject()
                ips.map { ip -> Thread {
                    val v = runCatching { call(ip, "POST", "/app", pinOf(ip), json = JSONObject().put("pkg", pkg).toString()); "ok" }
                        .getOrElse { if (it is SecurityException) "pin" else (it.message ?: "خطأ") }
                    synchronized(out) { out.put(ip, v) }
                } }.onEach { it.start() }.forEach { it.join() }
                res.json(200, out)
            }
            r.method == "GET" && p == "/api/now" -> {                  // playlist snapshot from that screen
                val ip = r.q["ip"] ?: ""; res.json(200, call(ip, "GET", "/playlist", pinOf(ip)))
            }
            r.method == "POST" && p == "/api/play" -> {
                val j = r.json()
                val ips = j.getJSONArray("ips").let { a -> (0 until a.length()).map { a.getString(it) }.distinct() }
                val items = j.getJSONArray("items").let { a -> (0 until a.length()).map { a.getString(it) } }
                val sec = j.optInt("sec", 10)
                if (ips.isEmpty()) { res.json(400, err("لم تُحدَّد شاشة")); return }
                // forEach is inline, so this return leaves handle: one bad item rejects the whole
                // request before any tablet is contacted.
                items.forEach { if (!safeName(it) || !File(repo, it).isFile) { res.json(400, err("ملف غير موجود في المستودع")); return } }
                val out = JSONObject()
                ips.map { ip -> Thread {
                    val v = runCatching {
                        val pin = pinOf(ip)
                        // The tablet reports the files it already holds, only the missing ones are
                        // uploaded, and then the playlist is sent with sec (default 10).
                        val have = JSONArray(call(ip, "GET", "/files", pin)).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                        items.filter { it !in have }.forEach { call(ip, "PUT", "/media/" + enc(it), pin, body = File(repo, it)) }
                        call(ip, "POST", "/play", pin, json = JSONObject().put("items", JSONArray(items)).put("sec", sec).toString())
                        "ok"
                    }.getOrElse { if (it is SecurityException) "pin" else (it.message ?: "خطأ") }
                    synchronized(out) { out.put(ip, v) }
                } }.onEach { it.start() }.forEach { it.join() }
                res.json(200, out)
            }
            r.method == "PUT" && p == "/api/media" -> {                // upload to hub master store
                // Separators, reserved characters and control characters become "_", the last 100
                // characters are kept, and a millisecond prefix is added, so "a/b.mp4" becomes
                // "<millis>_a_b.mp4".
                val clean = (r.q["name"] ?: "file").replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").takeLast(100)
                val name = "${System.currentTimeMillis()}_$clean"
                // Empty bodies are refused. saveTo gets the final path and a .part path, and
                // /api/state hides .part files.
                if (r.len > 0 && r.saveTo(File(repo, name), File(repo, "$name.part")))
                    res.json(200, JSONObject().put("name", name))
                else res.json(500, err("فشل الحفظ"))
            }
            r.method == "DELETE" && p == "/api/media" -> {
                // Answers 200 whether or not a file was deleted.
                val n = r.q["name"] ?: ""; if (safeName(n)) File(repo, n).delete(); res.json(200, JSONObject())
            }
            r.method == "GET" && p.startsWith("/media/") -> {          // serve a file from the hub store
                // The segment is URL-decoded first, so safeName checks the name as it will be
                // opened.
                val n = URLDecoder.decode(p.removePrefix("/media/"), "UTF-8"); val f = File(repo, n)
                if (safeName(n) && f.isFile) {
                    // An extension with no known MIME type is served as application/octet-stream.
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
                    res.file(f, mime ?: "application/octet-stream")
                } else res.send(404)
            }
            else -> res.send(404)
        }
    }

    /**
     * optString gives "" for a stored screen without a PIN, so only an unknown IP throws.
     */
    private fun pinOf(ip: String): String =
        screens().optJSONObject(ip)?.optString("pin") ?: throw SecurityException()

    /** Broadcast discovery; tablets reply "ADS!<name>". Merge results into stored screens
        (scanning never deletes — you delete manually). */
    private fun scan() {
        val s = screens()
        try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                sock.soTimeout = 1500
                val q = "ADS?".toByteArray()
                val targets = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.interfaceAddresses }
                    .mapNotNull { it.broadcast }
                    .plus(InetAddress.getByName("255.255.255.255"))     // plus limited broadcast on any iface
                    .distinct()
                targets.forEach { runCatching { sock.send(DatagramPacket(q, q.size, it, UDP_PORT)) } }
                val buf = ByteArray(256)
                // The loop ends only when a receive waits 1500 ms with nothing arriving. A reply
                // updates just the name and keeps any stored PIN; other IO errors escape before
                // saveScreens runs.
                while (true) {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    // Replies are read into a 256-byte buffer, so longer replies are cut off, and
                    // they are decoded with the default charset.
                    val msg = String(pkt.data, 0, pkt.length)
                    if (msg.startsWith("ADS!")) {
                        val ip = pkt.address.hostAddress!!
                        s.put(ip, (s.optJSONObject(ip) ?: JSONObject()).put("name", msg.substring(4)))
                    }
                }
            }
        } catch (_: SocketTimeoutException) {
            // SocketTimeout ends the loop
        }
        saveScreens(s)
    }

    /** One HTTP call to a tablet. Maps tablet responses to SecurityException / IOException. */
    private fun call(
        ip: String, method: String, path: String, pin: String,
        body: File? = null, json: String? = null, timeout: Int = 5000
    ): String {
        if (!ip4.matches(ip)) throw IOException("عنوان IP غير صحيح")
        val c = URL("http://$ip:$HTTP_PORT$path").openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = timeout
            // Short timeouts also bound the read; otherwise reads may take 120 s, which leaves
            // room for large uploads.
            c.readTimeout = if (timeout < 5000) timeout else 120000
            c.setRequestProperty("X-Pin", pin)
            if (body != null) {
                c.doOutput = true
                // Fixed-length streaming sends the file without buffering it all in memory.
                c.setFixedLengthStreamingMode(body.length())
                body.inputStream().use { i -> c.outputStream.use { o -> i.copyTo(o) } }
            } else if (json != null) {
                c.doOutput = true
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            // Reading responseCode completes the request. 401 maps to the "pin" error; for 404 the
            // tablet's error field is used, with a default message if it is absent.
            when (c.responseCode) {
                401 -> throw SecurityException()
                404 -> throw IOException(
                    runCatching { JSONObject(c.errorStream.bufferedReader().readText()).getString("error") }
                        .getOrDefault("غير موجود")
                )
                in 200..299 -> return c.inputStream.bufferedReader().use { it.readText() }
                else -> throw IOException("الشاشة ردّت HTTP ${c.responseCode}")
            }
        } catch (e: ConnectException) {
            // Refused connections and timeouts become IOException, so route answers 502 and the
            // fan-out threads record the message.
            throw IOException("لا يمكن الوصول للشاشة")
        } catch (e: SocketTimeoutException) {
            throw IOException("انتهت مهلة الاتصال بالشاشة")
        } finally {
            // Runs for every outcome, including the early returns and rethrows above.
            c.disconnect()
        }
    }
}
