/*
 * The start runner: Robolectric stands in for the Android host, as no device or emulator exists.
 * It boots SDK 35 with the app's manifest and resources, opens MainActivity by its launcher
 * intent and then does what Android would: creates each activity the app starts, runs
 * onStartCommand for each service, and lets broadcasts reach InstallReceiver. App data lives in
 * the folder given first on the command line, so a second start sees what the first one saved.
 * Other apps are stand-ins: a home app from the start and each `install PKG`, one activity each.
 * Starting one brings it to the front, recorded as usage events and window changes, as Android
 * does. Shown video views get their surfaces, and the media player learns each file's length from
 * its MP4 header, as a decoder would; a file without one is refused.
 *
 * Steps: tap TEXT | type HINT TEXT | back | wait N | shot FILE.png | hold N
 *        | install PKG | open PKG (open home) | accessibility
 * After each step the texts of the top window (activity, dialog, toast) are printed.
 */
package org.wellalix.adscreens.start

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Dialog
import android.app.QueuedWork
import android.app.Service
import android.content.ComponentName
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.wellalix.adscreens.ShotService

object Start {
    const val ARGS = "adscreens.start.args"

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            System.err.println("usage: DATA_DIR [tap TEXT | type HINT TEXT | back | wait N | shot FILE.png | hold N | install PKG | open PKG | accessibility]...")
            exitProcess(2)
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // The host runs in Robolectric's sandbox class loader, so the arguments pass as a property.
        System.setProperty(ARGS, args.joinToString("\u001f"))
        val r = JUnitCore().run(Host::class.java)
        r.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceVideoView::class])
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toasts = 0
    private val home = "com.android.launcher3"
    /** The package in front; the home app until the launcher intent opens this one. */
    private var front = home
    private val surfaced = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    @Test
    fun run() {
        val args = System.getProperty(Start.ARGS).split("\u001f")
        val data = File(args[0]).absoluteFile.apply { mkdirs() }
        data.copyRecursively(app.dataDir, overwrite = true)
        install(home, Intent.CATEGORY_HOME, ApplicationInfo.FLAG_SYSTEM)
        ShadowMediaPlayer.setMediaInfoProvider { ds -> mp4Millis(ds)?.let { ShadowMediaPlayer.MediaInfo(it, 0) } }
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        var i = 1
        step("start", data)
        while (i < args.size) {
            val at = i
            val cmd = args[i++]
            when (cmd) {
                "tap" -> tap(args[i++])
                "type" -> { val hint = args[i++]; type(hint, args[i++]) }
                "back" -> back()
                "wait", "hold" -> run(args[i++].toDouble())
                "shot" -> shot(File(args[i++]))
                "install" -> install(args[i++], Intent.CATEGORY_LAUNCHER, 0)
                "open" -> args[i++].let { toFront(if (it == "home") home else it.also { p -> app.packageManager.getPackageInfo(p, 0) }) }
                "accessibility" -> Robolectric.buildService(ShotService::class.java).create().get().let {
                    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                }
                else -> error("unknown step: $cmd")
            }
            step(args.subList(at, i).joinToString(" "), data)
        }
    }

    /** Runs the main looper in real time for s seconds, handing on what the app starts. */
    private fun run(s: Double) {
        val end = System.currentTimeMillis() + (s * 1000).toLong()
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            host()
        } while (System.currentTimeMillis() < end)
    }

    private fun step(what: String, data: File) {
        run(0.3)
        QueuedWork.waitToFinish()
        app.dataDir.listFiles()!!.filter { it.name != "cache" && it.name != "code_cache" }
            .forEach { it.copyRecursively(File(data, it.name), overwrite = true) }
        println("== $what")
        top()?.let { print(it.rootView) } ?: println("(no window)")
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: " + ShadowToast.getTextOfLatestToast())
        }
    }

    /** What Android would do with the intents the app has sent since the last call. */
    private fun host() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedActivity ?: break
            val info = i.component?.let { runCatching { app.packageManager.getActivityInfo(it, 0) }.getOrNull() }
                ?: app.packageManager.resolveActivity(i, 0)?.activityInfo
            if (info == null) { println("(host) nothing here opens ${i.action ?: i.component}"); continue }
            if (info.packageName != app.packageName) { toFront(info.packageName); continue }
            val inFront = front == app.packageName
            val old = activities.lastOrNull { it.get().javaClass.name == info.name }
            if (old != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                while (activities.last() !== old) activities.removeAt(activities.size - 1).get().finish()
                // A stopped activity gets the intent, then starts and resumes again.
                if (inFront) old.pause().newIntent(i).resume() else old.newIntent(i).restart().resume()
            } else {
                if (inFront) activities.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                activities += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, i).setup()
            }
            if (!inFront) moved(app.packageName)
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            val cn = i.component ?: continue
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(cn.className) {
                Robolectric.buildService(Class.forName(cn.className) as Class<Service>, i).create()
            }.withIntent(i).startCommand(0, ++startId)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        val gone = activities.filter { it.get().isFinishing }
        if (gone.isNotEmpty()) {
            val top = activities.last()
            gone.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            activities.removeAll(gone)
            // The activity below a finished top comes back to the front, or the home app with none.
            if (top in gone && front == app.packageName) activities.lastOrNull()?.restart()?.resume() ?: moved(home)
        }
        if (front == app.packageName) surfaces()
    }

    /** Puts a stand-in app on the host: one exported activity in [category], labelled with its package. */
    private fun install(pkg: String, category: String, flags: Int) {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg; this.flags = flags }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main).exported = true
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(category); addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** Brings pkg to the front as a user opening it would; this app's top activity stops or comes back. */
    private fun toFront(pkg: String) {
        if (pkg == front) return
        if (front == app.packageName) activities.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        else if (pkg == app.packageName) activities.lastOrNull()?.restart()?.resume()
        moved(pkg)
    }

    /** Records a change of the front app as Android does, in usage events and a window change. */
    private fun moved(pkg: String) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        @Suppress("DEPRECATION")
        usage.addEvent(front, now, UsageEvents.Event.MOVE_TO_BACKGROUND)
        @Suppress("DEPRECATION")
        usage.addEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND)
        front = pkg
        println("(host) $pkg in front")
        ShotService.instance?.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
    }

    /** Gives each newly shown video view its surface, as a device's compositor does. */
    private fun surfaces() {
        views(activities.lastOrNull()?.get()?.window?.decorView ?: return).forEach { v ->
            if (!v.isAttachedToWindow || !surfaced.add(v)) return@forEach
            when (v) {
                is SurfaceView -> shadowOf(v).fakeSurfaceHolder.let { h -> h.callbacks.toList().forEach { it.surfaceCreated(h) } }
                is TextureView -> v.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(false), v.width, v.height)
            }
        }
    }

    /** The length in ms that an MP4's mvhd box gives (time scale, duration), or null for a file without one. */
    private fun mp4Millis(ds: DataSource): Int? = runCatching {
        val src = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
        RandomAccessFile(File(src.removePrefix("file://")), "r").use { f ->
            var at = 0L
            var end = f.length()
            while (at + 8 <= end) {
                f.seek(at)
                var size = f.readInt().toLong() and 0xffffffffL
                val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.US_ASCII)
                var head = 8L
                if (size == 1L) { size = f.readLong(); head = 16L } else if (size == 0L) size = end - at
                if (size < head) return@use null
                when (type) {
                    "moov" -> { end = at + size; at += head; continue }
                    "mvhd" -> {
                        val v1 = f.readUnsignedByte() == 1
                        f.skipBytes(if (v1) 19 else 11)
                        val scale = f.readInt().toLong() and 0xffffffffL
                        val d = if (v1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                        return@use if (scale > 0) (d * 1000 / scale).toInt() else null
                    }
                }
                at += size
            }
            null
        }
    }.getOrNull()

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun top(): View? = dialog()?.window?.decorView ?: activities.lastOrNull()?.get()?.window?.decorView

    private fun print(root: View) = views(root).forEach { v ->
        when (v) {
            is AdapterView<*> -> v.adapter?.let { a -> (0 until a.count).forEach { println("  - " + line(a.getItem(it))) } }
            is EditText -> println("  [${line(v.hint)}] ${line(v.text)}")
            is TextView -> if (v.text.isNotBlank()) println("  " + line(v.text))
        }
    }

    private fun line(t: Any?) = t.toString().replace("\n", " | ")

    /** The shown views under v in drawing order; a list's rows are read from its adapter instead. */
    private fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
        listOf(v) + if (v is ViewGroup && v !is AdapterView<*>) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun tap(text: String) {
        val all = views(top() ?: error("no window"))
        for (exact in listOf(true, false)) {
            fun hit(t: Any?) = t != null && if (exact) t.toString() == text else t.toString().contains(text)
            all.filterIsInstance<AdapterView<*>>().forEach { lv ->
                val a = lv.adapter ?: return@forEach
                (0 until a.count).firstOrNull { hit(a.getItem(it)) }?.let { p ->
                    lv.performItemClick(lv.getChildAt(p - lv.firstVisiblePosition) ?: a.getView(p, null, lv), p, a.getItemId(p))
                    return
                }
            }
            all.firstOrNull { it is TextView && hit(it.text) }?.let { t ->
                var v: View? = t
                while (v != null && !(v.isClickable && v.hasOnClickListeners())) v = v.parent as? View
                (v ?: t).performClick()
                return
            }
        }
        error("nothing shows \"$text\"")
    }

    private fun type(hint: String, text: String) {
        val e = views(top() ?: error("no window")).filterIsInstance<EditText>().firstOrNull { it.hint?.toString()?.contains(hint) == true }
            ?: error("no field with hint \"$hint\"")
        e.setText(text)
    }

    private fun back() {
        dialog()?.let { it.onBackPressed(); return }
        @Suppress("DEPRECATION")
        activities.lastOrNull()?.get()?.onBackPressed()
    }

    private fun shot(f: File) {
        val screen = activities.lastOrNull()?.get()?.window?.decorView ?: error("no window")
        val b = Bitmap.createBitmap(maxOf(screen.width, 1), maxOf(screen.height, 1), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        screen.draw(c)
        dialog()?.window?.decorView?.let { d ->
            c.drawColor(0x99000000.toInt())
            c.translate((b.width - d.width) / 2f, (b.height - d.height) / 2f)
            d.draw(c)
        }
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${f.absolutePath})")
    }
}

/** The real VideoView in place of Robolectric's recording one, so it plays through a MediaPlayer on its surface. */
@Implements(VideoView::class)
class DeviceVideoView : ShadowSurfaceView()
