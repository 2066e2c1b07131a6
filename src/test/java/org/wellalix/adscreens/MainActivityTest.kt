package org.wellalix.adscreens

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun tap(v: View, text: String): Boolean {
        if (v is TextView && v.text == text) { var p: View? = v; while (p != null && !p.isClickable) p = p.parent as? View; return p!!.performClick() }
        return v is ViewGroup && (0 until v.childCount).any { tap(v.getChildAt(it), text) }
    }

    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun chosenModeIsSavedAndOpensStraightAway() {
        val a = start()
        assertTrue(tap(a.window.decorView, "هذا الجهاز شاشة عرض"))
        assertEquals("player", a.getSharedPreferences("app", 0).getString("mode", null))
        val player: Intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        assertTrue(player.getBooleanExtra("askperms", false)); assertTrue(a.isFinishing)

        a.getSharedPreferences("app", 0).edit().putString("mode", "hub").putBoolean("suspended", true).commit()
        val b = start()
        assertEquals(HubActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        a.getSharedPreferences("app", 0).edit().putString("mode", "player").commit()
        val c = start()
        assertEquals(PlayerActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
        assertEquals(false, c.getSharedPreferences("app", 0).getBoolean("suspended", false))
    }

    @Test fun manualLinkFieldsTakeText() {
        val a = start()
        assertTrue(tap(a.window.decorView, "ربط الشاشة بخادم سحابي"))
        var list = ShadowAlertDialog.getLatestAlertDialog()
        for (i in 0 until 100) { shadowOf(android.os.Looper.getMainLooper()).idle(); list = ShadowAlertDialog.getLatestAlertDialog(); if (list.listView != null) break; Thread.sleep(50) }
        shadowOf(list).clickOnItem(list.listView.adapter.count - 1)
        val form = ShadowAlertDialog.getLatestAlertDialog().findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as ViewGroup
        val fields = (0 until 2).map { form.getChildAt(it) as EditText }
        fields.forEach { assertEquals(InputType.TYPE_CLASS_TEXT, it.inputType and InputType.TYPE_MASK_CLASS) }
    }
}
