/*
 * Runs a minimal HTTP server on raw sockets: serve accepts connections on a background thread and
 * gives each one its own thread. In that thread, one parses the request line, query string and
 * headers into a Req, wraps the socket output in a Res and calls the handler once. The handler
 * reads the body itself from the same buffered stream, starting where the headers ended, and the
 * socket closes when the handler returns.
 */
package org.wellalix.adscreens

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** خادم HTTP بسيط بلا مكتبات خارجية. */
object Http {

    fun serve(port: Int, handler: (Req, Res) -> Unit): Thread {
        return thread {
            while (true) {
                try {
                    // A bind or accept failure closes the socket, and the outer loop retries after
                    // three seconds.
                    ServerSocket().use { ss ->
                        ss.reuseAddress = true
                        ss.bind(InetSocketAddress(port))
                        while (true) {
                            val s = ss.accept() // كل اتصال في خيط مستقل حتى لا يعلّق اتصال واحد الباقين
                            thread { try { one(s, handler) } catch (_: Throwable) {} }
                        }
                    }
                } catch (_: Exception) {
                    Thread.sleep(3000)
                }
            }
        }
    }

    private fun one(s: Socket, handler: (Req, Res) -> Unit) {
        s.use { sock ->
            sock.soTimeout = 30_000 // اتصال خامل لا يعلّق الخيط إلى الأبد
            val input = BufferedInputStream(sock.getInputStream())
            val requestLine = readHeaderLine(input).split(" ")
            val target = if (requestLine.size > 1) requestLine[1] else "/"
            val qIdx = target.indexOf('?')
            val query = if (qIdx >= 0) target.substring(qIdx + 1) else ""
            // Splits on & and then on the first =, and URL-decodes both sides; "a=1&b&a=2" yields
            // a→"2" and b→"" because a later duplicate replaces the earlier key.
            val q = query.split('&').filter { it.isNotEmpty() }.associate {
                val eq = it.indexOf('=')
                if (eq < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, eq), "UTF-8") to
                     URLDecoder.decode(it.substring(eq + 1), "UTF-8")
            }
            val headers = HashMap<String, String>()
            while (true) {
                val line = readHeaderLine(input)
                if (line.isEmpty()) break
                // Names are lowercased and repeats overwrite, so the limit counts distinct names;
                // once 101 are stored, any further header line throws.
                if (headers.size > 100) throw IOException("too many headers")
                headers[line.substringBefore(':').lowercase(Locale.ROOT)] = line.substringAfter(':').trim()
            }
            val res = Res(sock.getOutputStream())
            val req = Req(
                method = requestLine[0],
                path = target.substringBefore('?'),
                q = q,
                h = headers,
                len = headers["content-length"]?.toLongOrNull() ?: 0L,
                body = input,
            )
            try {
                handler(req, res)
            } catch (e: Exception) {
                try { res.send(500) } catch (_: Throwable) {}
            }
        }
    }

    /** يقرأ سطراً بحد أقصى 8KB؛ تجاوز الحد يقطع الاتصال. */
    private fun readHeaderLine(input: BufferedInputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            // Reading stops at LF or at end of stream, and trim then drops the CR, so an exhausted
            // stream yields an empty line that ends the header loop.
            if (c < 0 || c == '\n'.code) break
            b.write(c)
            if (b.size() > 8192) throw IOException("line too long")
        }
        return b.toString().trim()
    }
}

/** طلب HTTP: السطر الأول والاستعلام والترويسات بأسماء صغيرة، والجسم يُقرأ من body بطول len. */
class Req(
    val method: String,
    val path: String,
    val q: Map<String, String>,
    val h: Map<String, String>,
    val len: Long,
    val body: InputStream,
) {
    /** The body as a JSON object; an empty body gives an empty object. */
    fun json(): JSONObject {
        val b = ByteArray(len.toInt())
        var n = 0
        while (n < b.size) { val r = body.read(b, n, b.size - n); if (r < 0) break; n += r }
        val t = String(b, 0, n, Charsets.UTF_8)
        return if (t.isBlank()) JSONObject() else JSONObject(t)
    }

    /** Copies exactly len bytes into tmp, then renames it to f; a short body leaves f untouched. */
    fun saveTo(f: File, tmp: File): Boolean {
        var left = len
        try {
            tmp.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (left > 0) {
                    val r = body.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (r < 0) break
                    out.write(buf, 0, r); left -= r
                }
            }
            return left == 0L && tmp.renameTo(f)
        } catch (_: IOException) {
            return false
        } finally { tmp.delete() }
    }
}

/** الرد: يكتب سطر الحالة والترويسات ثم الجسم، مرة واحدة لكل اتصال. */
class Res(private val out: OutputStream) {
    fun json(code: Int, body: JSONObject) = json(code, body.toString())
    fun json(code: Int, body: JSONArray) = json(code, body.toString())
    fun json(code: Int, body: String) = send(code, body.toByteArray(), "application/json; charset=utf-8")

    fun send(code: Int) = send(code, ByteArray(0))

    /** cookie is a whole header line ending in CRLF, as HubServer builds it. */
    fun send(code: Int, bytes: ByteArray, mime: String = "application/json", cookie: String = "") {
        head(code, mime, bytes.size.toLong(), cookie)
        out.write(bytes); out.flush()
    }

    fun file(f: File, mime: String) {
        head(200, mime, f.length(), "")
        f.inputStream().use { it.copyTo(out) }
        out.flush()
    }

    private fun head(code: Int, mime: String, length: Long, extra: String) {
        val reason = when (code) {
            200 -> "OK"; 206 -> "Partial Content"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"
            404 -> "Not Found"; 500 -> "Internal Server Error"; 502 -> "Bad Gateway"; else -> "Status"
        }
        out.write(("HTTP/1.1 $code $reason\r\nContent-Type: $mime\r\nContent-Length: $length\r\n" +
            "Connection: close\r\n$extra\r\n").toByteArray())
    }
}
