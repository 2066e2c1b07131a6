/*
 * Foreground service for the player. It starts ScreenServer, polls the cloud every Cloud.POLL_MS
 * while linked, asks for a screenshot every `shotmin` minutes, and every `watchdog` seconds asks
 * Guard whether the player (or the external app) must be brought back. It also shows the update
 * banner over other apps. Suspending stops the player and these checks until resumed.
 */
package org.wellalix.adscreens

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/** يبقي المشغل حياً: خادم الشاشة، استطلاع السحابة، اللقطات، والحارس. */
class PlayerService : Service() {
    companion object {
        @Volatile var instance: PlayerService? = null
        /** Watching stops while true (suspended). */
        @Volatile var paused = false
        /** Watching waits until this time (System.currentTimeMillis), e.g. during an install. */
        @Volatile var pausedUntil = 0L
    }

    private val h = Handler(Looper.getMainLooper())
    private val prefs get() = getSharedPreferences("app", MODE_PRIVATE)
    private var banner: LinearLayout? = null
    private var bannerText: TextView? = null
    private var started = false

    private val pollLoop = object : Runnable {
        override fun run() {
            if (Cloud.linked) Cloud.poll()
            h.postDelayed(this, Cloud.POLL_MS)
        }
    }
    private val shotLoop = object : Runnable {
        override fun run() {
            if (Cloud.linked) ShotService.request()
            h.postDelayed(this, prefs.getInt("shotmin", 10).coerceAtLeast(1) * 60_000L)
        }
    }
    private val watch = object : Runnable {
        override fun run() {
            if (Guard.active(this@PlayerService) && Guard.needRelaunch(this@PlayerService, periodic = true)) {
                val i = ScreenServer.appPkg?.let { ScreenServer.launchIntent(it) }
                    ?: Intent(this@PlayerService, PlayerActivity::class.java)
                runCatching { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
                Guard.launched(true)
            }
            h.postDelayed(this, prefs.getInt("watchdog", 2).coerceAtLeast(1) * 1000L)
        }
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        val n = fgNotification(this, "player", "المشغل", "المشغل يعمل",
            "http://${localIp()}:$HTTP_PORT", android.R.drawable.ic_media_play)
        if (Build.VERSION.SDK_INT >= 34) startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(2, n)
        instance = this
        Cloud.init(this)
        ScreenServer.start(this)
        Updater.restore(this)
        if (!started) { started = true; applySuspend(prefs.getBoolean("suspended", false), false) }
        return START_STICKY
    }

    /** يعيد قراءة ثواني الحارس ويبدأ العدّ من جديد. */
    fun reschedule() {
        h.removeCallbacks(watch)
        if (!paused) h.postDelayed(watch, prefs.getInt("watchdog", 2).coerceAtLeast(1) * 1000L)
    }

    /** التعليق يوقف فحوص المشغل (ويعود ScreenServer للشاشة الرئيسية)؛ الاستئناف يعيدها ويعيد المشغل. */
    fun applySuspend(on: Boolean) = applySuspend(on, true)

    private fun applySuspend(on: Boolean, player: Boolean) {
        paused = on
        h.removeCallbacks(pollLoop); h.removeCallbacks(shotLoop); h.removeCallbacks(watch)
        if (!on) {
            h.post(pollLoop)
            h.postDelayed(shotLoop, prefs.getInt("shotmin", 10).coerceAtLeast(1) * 60_000L)
            reschedule()
            if (player) runCatching {
                startActivity(Intent(this, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Guard.launched()
            }
        }
        syncBanner()
    }

    /** شريط التحديث فوق التطبيقات: يظهر مع نص Updater ويختفي حين لا نص أو بعد «لاحقاً». */
    fun syncBanner() {
        if (Looper.myLooper() != Looper.getMainLooper()) { h.post { syncBanner() }; return }
        val msg = Updater.text(this)
        val show = msg.isNotEmpty() && !paused && System.currentTimeMillis() >= Updater.hiddenUntil &&
            !Guard.allowedOnTop(this) && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this))
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        if (!show) {
            banner?.let { b -> runCatching { wm.removeView(b) } }
            banner = null; bannerText = null
            return
        }
        if (banner == null) {
            val t = TextView(this).apply {
                textSize = 18f; setTextColor(Color.WHITE); setPadding(Ui.dp(context, 12f), 0, Ui.dp(context, 12f), 0)
                setOnLongClickListener { Updater.start(this@PlayerService); true }
            }
            val later = TextView(this).apply {
                text = "لاحقاً"; textSize = 18f; setTextColor(Ui.CREAM); setPadding(Ui.dp(context, 12f), 0, Ui.dp(context, 12f), 0)
                setOnClickListener { Updater.later(); syncBanner() }
            }
            val b = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xE0000000.toInt())
                setPadding(0, Ui.dp(context, 8f), 0, Ui.dp(context, 8f))
                addView(t, LinearLayout.LayoutParams(0, -2, 1f)); addView(later)
            }
            @Suppress("DEPRECATION")
            val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                       else WindowManager.LayoutParams.TYPE_PHONE
            val lp = WindowManager.LayoutParams(-1, -2, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP }
            if (runCatching { wm.addView(b, lp) }.isFailure) return
            banner = b; bannerText = t
        }
        bannerText?.text = msg
    }

    override fun onDestroy() {
        h.removeCallbacksAndMessages(null)
        banner?.let { b -> runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(b) } }
        banner = null
        if (instance === this) instance = null
        super.onDestroy()
    }
}
