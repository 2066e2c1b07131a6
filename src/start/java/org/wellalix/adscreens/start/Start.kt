/*
 * The start runner: Robolectric stands in for the Android host, as no device or emulator exists.
 * It boots SDK 35 with the app's manifest and resources, opens MainActivity by its launcher
 * intent and then does what Android would: creates each activity the app starts, runs
 * onStartCommand for each service, and lets broadcasts reach InstallReceiver. App data lives in
 * the folder given first on the command line, so a second start sees what the first one saved.
 *
 * Steps: tap TEXT | type HINT TEXT | back | wait N | shot FILE.png | hold N
 * After each step the texts of the top window (activity, dialog, toast) are printed.
 */
package org.wellalix.adscreens.start

import android.app.Activity
import android.app.Dialog
import android.app.QueuedWork
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

object Start {
    const val ARGS = "adscreens.start.args"

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            System.err.println("usage: DATA_DIR [tap TEXT | type HINT TEXT | back | wait N | shot FILE.png | hold N]...")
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
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toasts = 0

    @Test
    fun run() {
        val args = System.getProperty(Start.ARGS).split("\u001f")
        val data = File(args[0]).absoluteFile.apply { mkdirs() }
        data.copyRecursively(app.dataDir, overwrite = true)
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
                ?: app.packageManager.resolveActivity(i, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }
            if (info == null) { println("(host) nothing here opens ${i.action ?: i.component}"); continue }
            val old = activities.lastOrNull { it.get().javaClass.name == info.name }
            if (old != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                while (activities.last() !== old) activities.removeAt(activities.size - 1).get().finish()
                old.pause().newIntent(i).resume()
            } else {
                activities.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
                @Suppress("UNCHECKED_CAST")
                activities += Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, i).setup()
            }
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
        if (gone.isEmpty()) return
        val top = activities.last()
        gone.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        activities.removeAll(gone)
        // The activity below a finished top comes back to the front.
        if (top in gone) activities.lastOrNull()?.restart()?.resume()
    }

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
