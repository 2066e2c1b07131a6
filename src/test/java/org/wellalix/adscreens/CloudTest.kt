package org.wellalix.adscreens

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A panel on this machine for Cloud to talk to: pair code "good" gives token "tk"; requests are queued. */
object TestPanel {
    const val URL = "http://127.0.0.1:18093"
    val seen = LinkedBlockingQueue<Pair<String, ByteArray>>()
    init {
        Http.serve(18093) { r, res ->
            val body = ByteArray(r.len.toInt()).also { java.io.DataInputStream(r.body).readFully(it) }
            seen.add(r.path + "?" + (r.q["token"] ?: "") to body)
            when {
                r.path == "/api/agent/register" && JSONObject(String(body)).getString("pair") != "good" ->
                    res.json(400, JSONObject().put("error", "رمز غير صالح"))
                r.path == "/api/agent/register" -> res.json(200, JSONObject().put("token", "tk"))
                else -> res.json(200, JSONObject().put("now", System.currentTimeMillis()))
            }
        }
        Thread.sleep(300)
    }
    fun next(path: String): Pair<String, ByteArray> {
        repeat(100) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            val r = seen.poll(100, TimeUnit.MILLISECONDS); if (r != null && r.first.startsWith(path)) return r
        }
        error("no $path")
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @Before fun setUp() {
        ScreenServer.start(RuntimeEnvironment.getApplication())
        Cloud.init(RuntimeEnvironment.getApplication()); Cloud.unlink(); TestPanel.seen.clear()
    }

    private fun link(pair: String) = http(8080, "POST", "/cloudlink",
        JSONObject().put("url", TestPanel.URL).put("pair", pair).toString().toByteArray(), "X-Pin" to ScreenServer.pin)

    @Test fun linksByPairCodeAndPollsWithItsStatus() {
        val bad = link("nope")
        assertEquals(400, bad.first); assertEquals("رمز غير صالح", JSONObject(bad.second).getString("error"))
        assertFalse(Cloud.linked)
        assertEquals(200, link("good").first)
        assertTrue(Cloud.linked); assertEquals(TestPanel.URL, Cloud.url)
        val poll = JSONObject(String(TestPanel.next("/api/agent/poll").second))
        assertEquals("tk", poll.getString("token"))
        assertEquals(ScreenServer.name, poll.getJSONObject("status").getString("name"))
    }

    @Test fun shotServiceFollowsTheFrontAppAndUploadsShots() {
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals(200, link("good").first)
        val svc = Robolectric.buildService(ShotService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        assertTrue(ShotService.ready())
        svc.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.other" })
        assertEquals("com.other", ShotService.lastPkg)
        ShotService.request()
        val (path, jpeg) = TestPanel.next("/api/agent/shot")
        assertEquals("/api/agent/shot?tk", path)
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
    }
}
