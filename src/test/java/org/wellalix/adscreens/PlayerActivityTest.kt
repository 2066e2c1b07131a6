package org.wellalix.adscreens

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Before fun setUp() {
        ScreenServer.start(RuntimeEnvironment.getApplication())
        ScreenServer.prefs.edit().clear().apply()
        ScreenServer.plist.delete()
    }

    // ScreenServer and Guard outlive a test: neither the chosen app nor its launch time may reach the next one.
    @After fun tearDown() {
        ScreenServer.prefs.edit().clear().apply()
        Guard::class.java.getDeclaredField("lastLaunch").apply { isAccessible = true }.setLong(null, 0L)
    }

    @Test fun playsImagesInTurnAndCountsPlays() {
        for (n in listOf("a.png", "b.png")) File(ScreenServer.media, n).outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        ScreenServer.plist.writeText("""{"items":["a.png","b.png"],"sec":5}""")
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals("a.png", PlayerActivity.coverNow)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("b.png", PlayerActivity.coverNow)
        assertEquals(1, ScreenServer.prefs.getInt("idx", 0))
        val plays = JSONObject(ScreenServer.prefs.getString("plays", "{}")!!)
        assertEquals(1, plays.getInt("a.png")); assertEquals(1, plays.getInt("b.png"))
    }

    @Test fun leavesOnlyWithTheExitPin() {
        val act = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals("", PlayerActivity.coverNow) // لا شيء للعرض
        fun tryPin(p: String) {
            act.onBackPressed()
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(d).view as EditText).setText(p)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tryPin("999")
        assertFalse(act.isFinishing)
        tryPin(DEFAULT_EXIT_PIN)
        assertTrue(act.isFinishing)
    }

    @Test fun runsTheAppChosenThroughTheScreenServer() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.example.menu"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.menu" } })
        val main = ComponentName("com.example.menu", "com.example.menu.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val act = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val pin = "X-Pin" to ScreenServer.pin
        assertEquals(404, http(8080, "POST", "/app", """{"pkg":"com.example.none"}""".toByteArray(), pin).first)
        assertEquals(200, http(8080, "POST", "/app", """{"pkg":"com.example.menu"}""".toByteArray(), pin).first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.example.menu", PlayerActivity.coverNow)
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
        val content = act.findViewById<FrameLayout>(android.R.id.content)!!
        val stage = ((content.getChildAt(0) as FrameLayout).getChildAt(0) as FrameLayout).getChildAt(0) as FrameLayout
        assertTrue((stage.getChildAt(0) as TextView).text.startsWith("يعمل التطبيق: "))
    }
}
