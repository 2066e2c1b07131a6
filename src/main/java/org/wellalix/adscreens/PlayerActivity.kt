/*
 * The player display. It plays ScreenServer's playlist (images for `sec` seconds, videos until they
 * end, or this screen's cell of a video wall), or keeps the chosen external app in front, or shows
 * the screen's name, address and PIN when there is nothing to play. A ticker bar slides the text
 * the cloud stores. Everything is rebuilt by show, on resume and on ScreenServer.onChange. Leaving
 * needs the exit PIN.
 */
package org.wellalix.adscreens

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

class PlayerActivity : Activity() {
    companion object {
        /** True from onResume until onPause/onStop. */
        @Volatile var visible = false
        /** When the display last stopped being visible (System.currentTimeMillis). */
        @Volatile var hiddenAt = 0L
        /** What is shown now: the item name, the app package, or "" (ScreenServer /status "cover"). */
        @Volatile var coverNow = ""
    }

    val h = Handler(Looper.getMainLooper())
    private val prefs get() = ScreenServer.prefs
    private lateinit var root: FrameLayout
    private lateinit var stage: FrameLayout
    private lateinit var bar: TickerBar
    private var mp: MediaPlayer? = null
    private var count = 0
    private val next = Runnable { advance() }
    private val change: () -> Unit = { if (visible) show() }
    private val shot: () -> Unit = { h.post { takeShot() } }

    /** شريط الأخبار: ينزلق النص من الجانب ثم يبقى ثم يخرج، ويعيد TickerStep الدورة. */
    inner class TickerBar(c: Context) : FrameLayout(c) {
        var tkGen = 0
        val tkText = TextView(c).apply {
            textSize = 26f; setTextColor(Color.WHITE); setSingleLine(); gravity = Gravity.CENTER
            setPadding(Ui.dp(c, 16f), Ui.dp(c, 8f), Ui.dp(c, 16f), Ui.dp(c, 8f))
        }
        private var last: String? = null

        init {
            setBackgroundColor(0xCC000000.toInt())
            addView(tkText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

        fun refresh(force: Boolean = false) {
            // The cloud keeps the text under this key; an Int may sit there too, hence runCatching.
            val raw = runCatching { prefs.getString("", null) }.getOrNull().orEmpty()
            if (!force && raw == last) return
            last = raw
            tkGen++ // stops the running animation
            if (raw.isBlank()) { visibility = View.GONE; return }
            visibility = View.VISIBLE
            tkText.text = tkSpan(raw).second
            val w = (if (width > 0) width else resources.displayMetrics.widthPixels).toFloat()
            tkText.translationX = w
            TickerStep(tkGen, this, SystemClock.uptimeMillis(), 1500, { tkText.translationX = it },
                w, 0f, 6000L + raw.length * 100L, 1500, -w, this@PlayerActivity).run()
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        ScreenServer.start(this)
        Cloud.init(this)
        startFg(this, Intent(this, PlayerService::class.java))
        if (intent.getBooleanExtra("askperms", false) && Build.VERSION.SDK_INT >= 33)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        stage = FrameLayout(this)
        bar = TickerBar(this).apply { visibility = View.GONE }
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            setOnLongClickListener { askExit(); true }
            addView(stage, FrameLayout.LayoutParams(-1, -1))
            addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(root) })
        ScreenServer.onShot = shot
    }

    override fun onResume() {
        super.onResume()
        visible = true
        ScreenServer.onChange = change
        ScreenServer.onShot = shot
        bar.refresh(force = true)
        show()
    }

    override fun onPause() { hide(); super.onPause() }
    override fun onStop() { hide(); super.onStop() }

    override fun onDestroy() {
        if (ScreenServer.onChange === change) ScreenServer.onChange = null
        if (ScreenServer.onShot === shot) ScreenServer.onShot = null
        super.onDestroy()
    }

    private fun hide() {
        if (visible) hiddenAt = System.currentTimeMillis()
        visible = false
        stop()
        bar.tkGen++
    }

    private fun stop() {
        h.removeCallbacks(next)
        (stage.getChildAt(0) as? VideoView)?.stopPlayback()
        runCatching { mp?.release() }
        mp = null
        stage.removeAllViews()
    }

    /** حجم المحتوى بعد التدوير. */
    private fun dims(): Pair<Int, Int> {
        val m = resources.displayMetrics
        val rot = prefs.getInt("rot", 0)
        return if (rot == 90 || rot == 270) m.heightPixels to m.widthPixels else m.widthPixels to m.heightPixels
    }

    // يعيد بناء العرض من الإعدادات والتشغيلة الحالية
    private fun show() {
        stop()
        val (w, hh) = dims()
        root.rotation = prefs.getInt("rot", 0).toFloat()
        root.layoutParams = FrameLayout.LayoutParams(w, hh, Gravity.CENTER)
        val bright = runCatching { JSONObject(prefs.getString("disp", "{}")!!).optInt("bright", -1) }.getOrDefault(-1)
        window.attributes = window.attributes.apply {
            screenBrightness = if (bright in 0..100) bright / 100f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        bar.refresh()

        ScreenServer.appPkg?.let { pkg ->
            coverNow = pkg; count = 0
            info("يعمل التطبيق: ${ScreenServer.appLabel(pkg)}")
            runCatching { startActivity(ScreenServer.launchIntent(pkg)); Guard.launched() }
            return
        }
        val pl = runCatching { JSONObject(ScreenServer.plist.readText()) }.getOrNull()
        val a = pl?.optJSONArray("items")
        val items = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }.filter { File(ScreenServer.media, it).isFile }
        count = items.size
        if (items.isEmpty()) {
            coverNow = ""
            info("لا يوجد محتوى للعرض")
            // يحدّث سطر حالة السحابة
            h.postDelayed(next, Cloud.POLL_MS)
            return
        }
        val i = prefs.getInt("idx", 0).let { if (it in items.indices) it else 0 }
        val name = items[i]
        val f = File(ScreenServer.media, name)
        coverNow = name
        val plays = runCatching { JSONObject(prefs.getString("plays", "{}")!!) }.getOrDefault(JSONObject())
        prefs.edit().putInt("idx", i).putString("plays", plays.put(name, plays.optInt(name) + 1).toString()).apply()
        val tile = pl!!.optJSONObject("tile")
        when {
            isImage(f) -> {
                val bm = runCatching { decode(f, w, hh) }.getOrNull()
                stage.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bm)
                }, FrameLayout.LayoutParams(-1, -1))
                h.postDelayed(next, if (bm == null) 1000L else pl.optInt("sec", 10).coerceAtLeast(1) * 1000L)
            }
            tile != null -> showTile(f, tile, pl.optLong("t0"), w, hh)
            else -> stage.addView(VideoView(this).apply {
                setOnCompletionListener { advance() }
                // ملف معطوب: ننتقل إلى التالي بعد ثانية
                setOnErrorListener { _, _, _ -> h.postDelayed(next, 1000); true }
                setVideoPath(f.path); start()
            }, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        }
    }

    // جزء هذه الشاشة من جدار الفيديو: الفيديو مكبّر cols×rows ومُزاح حتى تملأ الخلية الشاشة
    private fun showTile(f: File, t: JSONObject, t0: Long, w: Int, hh: Int) {
        val cols = t.optInt("cols", 1).coerceAtLeast(1); val rows = t.optInt("rows", 1).coerceAtLeast(1)
        val tv = TextureView(this).apply {
            pivotX = 0f; pivotY = 0f; scaleX = cols.toFloat(); scaleY = rows.toFloat()
            translationX = -t.optInt("col").toFloat() * w; translationY = -t.optInt("row").toFloat() * hh
        }
        tv.surfaceTextureListener = TileVideoSurfaceListener { st ->
            runCatching {
                val m = MediaPlayer().also { mp = it }
                m.setSurface(Surface(st)); m.setDataSource(f.path); m.isLooping = true; m.prepare()
                val d = m.duration.toLong()
                if (d > 0) m.seekTo(Math.floorMod(System.currentTimeMillis() + prefs.getLong("cloudOffset", 0L) - t0, d).toInt())
                m.start()
            }
        }
        stage.addView(tv, FrameLayout.LayoutParams(w, hh))
    }

    private fun advance() {
        if (count > 0) prefs.edit().putInt("idx", (prefs.getInt("idx", 0) + 1) % count).apply()
        show()
    }

    private fun info(title: String) {
        val cloud = Cloud.statusLine()?.let { "\n\n$it" } ?: ""
        stage.addView(TextView(this).apply {
            text = "$title\n\n${ScreenServer.name}\nhttp://${localIp()}:$HTTP_PORT\nالرمز: ${ScreenServer.pin}$cloud"
            textSize = 24f; setTextColor(Ui.CREAM); gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(-1, -1))
    }

    private fun takeShot() = runCatching {
        val v = window.decorView
        if (v.width <= 0 || v.height <= 0) return@runCatching
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bm))
        val out = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 70, out)
        Cloud.uploadShot(out.toByteArray())
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = askExit()

    // الخروج برمز فقط؛ وضع العارض يبقى فيعيده الحارس بعد ثواني العودة
    private fun askExit() {
        val pin = EditText(this).apply {
            hint = "رمز الخروج"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle("الخروج من العرض").setView(pin)
            .setPositiveButton("خروج") { _, _ ->
                if (same(pin.text.toString().trim(), prefs.getString("exitpin", DEFAULT_EXIT_PIN)!!)) finish()
                else Toast.makeText(this, "رمز خاطئ", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
