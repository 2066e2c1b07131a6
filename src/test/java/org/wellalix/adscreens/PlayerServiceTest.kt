package org.wellalix.adscreens

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @Test fun bringsThePlayerBackAfterTheWatchdogUnlessSuspended() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app", 0).edit().putString("mode", "player").putInt("watchdog", 1).commit()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val svc = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1).get()
        assertEquals(svc, PlayerService.instance)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        player.pause().stop()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(app).nextStartedActivity)
        Thread.sleep(1100) // Guard counts the watchdog seconds on the wall clock
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        svc.applySuspend(true)
        looper.idleFor(Duration.ofSeconds(30))
        assertNull(shadowOf(app).nextStartedActivity)
        svc.applySuspend(false)
        assertEquals(PlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
