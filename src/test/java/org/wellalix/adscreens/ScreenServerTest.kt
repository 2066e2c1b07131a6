package org.wellalix.adscreens

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** One request; returns the status and the body (or error body). */
fun http(port: Int, method: String, path: String, body: ByteArray? = null, vararg head: Pair<String, String>): Pair<Int, String> {
    val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    head.forEach { c.setRequestProperty(it.first, it.second) }
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
    val s = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
    return c.responseCode to s
}

@RunWith(RobolectricTestRunner::class)
class ScreenServerTest {
    private fun pin() = "X-Pin" to ScreenServer.pin

    @Before fun setUp() { ScreenServer.start(RuntimeEnvironment.getApplication()) }

    @Test fun parsesRequestLineQueryHeadersAndBody() {
        var seen: Req? = null; var j: JSONObject? = null
        Http.serve(18081) { r, res -> seen = r; if (r.path == "/boom") error("x"); j = r.json(); res.json(200, JSONArray().put(1)) }
        Thread.sleep(300)
        val raw = Socket("127.0.0.1", 18081).use { s ->
            s.getOutputStream().write("POST /p?a=1&b&a=%202 HTTP/1.1\r\nX-Pin: 7\r\nContent-Length: 9\r\n\r\n{\"k\":\"v\"}".toByteArray())
            s.getInputStream().readBytes().decodeToString()
        }
        val r = seen!!
        assertEquals("POST" to "/p", r.method to r.path)
        assertEquals(mapOf("a" to " 2", "b" to ""), r.q)
        assertEquals("7", r.h["x-pin"]); assertEquals(9L, r.len); assertEquals("v", j!!.getString("k"))
        assertEquals(true, raw.startsWith("HTTP/1.1 200 OK") && raw.endsWith("\r\n\r\n[1]"))
        assertEquals(500, http(18081, "GET", "/boom").first)
    }

    @Test fun shortBodyLeavesTheFileUntouched() {
        var ok = true
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "short")
        Http.serve(18082) { r, res -> ok = r.saveTo(f, File(f.path + ".part")); res.send(200) }
        Thread.sleep(300)
        Socket("127.0.0.1", 18082).use { s ->
            s.getOutputStream().write("PUT / HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc".toByteArray())
            s.shutdownOutput(); s.getInputStream().readBytes()
        }
        assertFalse(ok); assertFalse(f.exists())
    }

    @Test fun pinGuardsEveryRouteButInfo() {
        val (code, info) = http(8080, "GET", "/info")
        assertEquals(200, code); assertEquals(ScreenServer.name, JSONObject(info).getString("name"))
        assertEquals(401, http(8080, "GET", "/status").first)
        assertEquals(401, http(8080, "GET", "/status", null, "X-Pin" to "000000").first)
        assertEquals(401, http(8080, "GET", "/peer/a.png", null, "X-Peer" to "").first)
        val st = http(8080, "GET", "/status", null, pin())
        assertEquals(200, st.first); assertEquals(ScreenServer.name, JSONObject(st.second).getString("name"))
    }

    @Test fun playsUploadedMediaAndDropsBrokenItems() {
        File(ScreenServer.media, "old.png").writeText("o")
        assertEquals(200, http(8080, "PUT", "/media/a%20b.png", "img".toByteArray(), pin()).first)
        val play = """{"items":["a b.png","../x","gone.png"],"sec":5000}"""
        assertEquals(200, http(8080, "POST", "/play", play.toByteArray(), pin()).first)
        val pl = JSONObject(http(8080, "GET", "/playlist", null, pin()).second)
        assertEquals("[\"a b.png\"]", pl.getJSONArray("items").toString())
        assertEquals(3600, pl.getInt("sec"))
        assertEquals(listOf("a b.png"), ScreenServer.media.list()!!.toList())
    }

    @Test fun refusesBadValues() {
        assertEquals(400, http(8080, "POST", "/exitpin", """{"pin":"12a4"}""".toByteArray(), pin()).first)
        assertEquals(400, http(8080, "POST", "/watchdog", """{"sec":0}""".toByteArray(), pin()).first)
        assertEquals(400, http(8080, "POST", "/name", """{"name":"  "}""".toByteArray(), pin()).first)
        assertEquals(400, http(8080, "PUT", "/media/..%2Fx", "x".toByteArray(), pin()).first)
        assertEquals(404, http(8080, "POST", "/app", """{"pkg":"no.such.app"}""".toByteArray(), pin()).first)
        assertEquals(200, http(8080, "POST", "/exitpin", """{"pin":" 1234 "}""".toByteArray(), pin()).first)
        assertEquals("1234", ScreenServer.prefs.getString("exitpin", null))
    }
}
