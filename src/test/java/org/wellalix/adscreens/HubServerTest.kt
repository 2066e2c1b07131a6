package org.wellalix.adscreens

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HubServerTest {
    private fun login(pw: String): Pair<Int, String?> {
        val c = URL("http://127.0.0.1:8090/api/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("password", pw).toString().toByteArray()) }
        return c.responseCode to c.getHeaderField("Set-Cookie")?.substringBefore(";")
    }

    @Test fun hubSendsRepositoryMediaToAScreenAndPlaysIt() {
        val app = RuntimeEnvironment.getApplication()
        ScreenServer.start(app); HubServer.start(app)
        Thread.sleep(300)
        assertTrue(http(8090, "GET", "/").second.contains("/api/play"))
        assertEquals(401, login("wrong").first)
        val (code, cookie) = login(HubServer.prefs.getString("hubpw_init", "")!!)
        assertEquals(200, code)
        val ck = "Cookie" to cookie!!
        assertEquals(401, http(8090, "GET", "/api/state").first)
        val name = JSONObject(http(8090, "PUT", "/api/media?name=a.png", "img".toByteArray(), ck).second).getString("name")
        fun screen(pin: String) = http(8090, "POST", "/api/screen",
            JSONObject().put("ip", "127.0.0.1").put("pin", pin).toString().toByteArray(), ck)
        fun play(item: String) = http(8090, "POST", "/api/play",
            """{"ips":["127.0.0.1"],"items":["$item"],"sec":7}""".toByteArray(), ck)
        screen("000000")
        assertEquals("pin", JSONObject(play(name).second).getString("127.0.0.1"))
        assertEquals(400, play("missing.png").first)
        screen(ScreenServer.pin)
        assertEquals("ok", JSONObject(play(name).second).getString("127.0.0.1"))
        val pl = JSONObject(ScreenServer.plist.readText())
        assertEquals(name, pl.getJSONArray("items").getString(0)); assertEquals(7, pl.getInt("sec"))
        assertEquals("img", java.io.File(ScreenServer.media, name).readText())
        val state = JSONObject(http(8090, "GET", "/api/state", null, ck).second)
        assertEquals(ScreenServer.name, state.getJSONArray("screens").getJSONObject(0).getString("name"))
    }
}
