/*
 * Runs the LAN control endpoint of a display device. start keeps the application context, serves
 * HTTP on port 8080 through handle, and runs a UDP thread on 8081 that answers discovery probes
 * with the device name. Apart from /info and peer file fetches, every request must send the device
 * PIN in an x-pin header. handle then reads or changes the shared preferences, the playlist JSON
 * file and the media folder, and posts player or app changes to the main thread. The properties
 * all read through app, so start must run before any of them, or before apps, appLabel or
 * launchIntent, or the lateinit access throws.
 */
package org.wellalix.adscreens

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.concurrent.thread

// خادم LAN للتحكم بالشاشة
object ScreenServer {
    /**
     * Holds the application context rather than the caller's context, so the singleton does not
     * keep an Activity alive.
     */
    private lateinit var app: Context
    private var started = false

    /**
     * Recomputed on each access, and mkdirs recreates a deleted folder, so callers can list or
     * write into it directly.
     */
    val media: File get() = File(app.filesDir, "media").apply { mkdirs() }
    val plist: File get() = File(app.filesDir, "playlist.json")
    val prefs get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    val name: String get() = prefs.getString("name", null) ?: Build.MODEL
    /**
     * The first read stores the generated code, so every later read returns that same PIN.
     */
    val pin: String get() = prefs.getString("pin", null) ?: code6().also {
        prefs.edit().putString("pin", it).apply()
    }
    /**
     * Set by POST /app and removed by /play and /reset, so it reads null after either of those.
     */
    val appPkg: String? get() = prefs.getString("app", null)

    /**
     * Any lookup failure, such as an uninstalled package, returns the package name itself, so
     * /status always has a string to show.
     */
    fun appLabel(pkg: String): String = runCatching {
        app.packageManager.getApplicationLabel(app.packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    // نية التشغيل العادية، ثم leanback، ثم أول نشاط مُصدَّر
    fun launchIntent(pkg: String): Intent? {
        val pm = app.packageManager
        // NEW_TASK is required because the intent is started from the application context, not
        // from an Activity.
        pm.getLaunchIntentForPackage(pkg)?.let { return it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        pm.getLeanbackLaunchIntentForPackage(pkg)?.let { return it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Reached only when the package has neither a launcher nor a leanback entry. runCatching
        // turns a lookup failure into null, so an unknown package returns null and /app answers
        // 404.
        val act = runCatching { pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities?.firstOrNull { it.exported } }.getOrNull()
        return act?.let { Intent().setClassName(pkg, it.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    // التطبيقات المثبتة مع تطبيقات LAUNCHER، دون تطبيقات النظام التي لا تُشغَّل
    fun apps(): JSONArray {
        val pm = app.packageManager
        // Packages that provide a home screen are kept by the filter below even when they are
        // system apps.
        val homes = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .map { it.activityInfo.packageName }.toSet()
        val launch = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .mapNotNull { it.activityInfo?.applicationInfo }
        // distinctBy keeps the first entry per package, so the installed-list copy wins over the
        // launcher copy. An app survives if it is non-system, a home app, or has a launcher or
        // leanback intent, and the agent's own package is always dropped.
        val list = (pm.getInstalledApplications(0) + launch).distinctBy { it.packageName }
            .filterNot { it.packageName == app.packageName }
            .filter { a -> (a.flags and ApplicationInfo.FLAG_SYSTEM) == 0 || a.packageName in homes
                    || pm.getLaunchIntentForPackage(a.packageName) != null
                    || pm.getLeanbackLaunchIntentForPackage(a.packageName) != null }
        // مستخدم أولاً ثم نظام، ثم بالاسم
        return JSONArray(list.map { Triple(it.packageName, pm.getApplicationLabel(it).toString(), (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0) }
            .sortedWith(compareBy({ it.third }, { it.second.lowercase() }))
            .map { JSONObject().put("pkg", it.first).put("name", it.second).put("system", it.third) })
    }

    // onChange: يُنادى بعد تغيير التشغيلة أو التطبيق
    var onChange: (() -> Unit)? = null
    var onShot: (() -> Unit)? = null

    @Synchronized
    fun start(ctx: Context) {
        if (started) return
        started = true
        app = ctx.applicationContext
        (app.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("ads")?.acquire() // لاستقبال بث UDP لكشف المضيف
        // Every HTTP request on port 8080 is handed to handle together with its response object.
        Http.serve(HTTP_PORT) { r, res -> handle(r, res) }
        // كشف المضيف: يرد على ADS? على المنفذ 8081 بـ ADS!<الاسم>
        thread {
            while (true) {
                try {
                    // reuseAddress is set before bind so the port can be rebound at once after a
                    // failed socket. use closes the socket on any exception before the outer loop
                    // waits.
                    DatagramSocket(null).use { s ->
                        s.reuseAddress = true; s.bind(InetSocketAddress(UDP_PORT))
                        // Probes longer than 64 bytes are cut by receive, so they no longer equal
                        // "ADS?" and get no reply.
                        val buf = ByteArray(64)
                        while (true) {
                            val p = DatagramPacket(buf, buf.size); s.receive(p)
                            if (String(p.data, 0, p.length) == "ADS?") {
                                val b = ("ADS!" + name).toByteArray()
                                // The reply goes back to the sender's own address and port, not to
                                // a fixed client port.
                                s.send(DatagramPacket(b, b.size, p.address, p.port))
                            }
                        }
                    }
                } catch (e: Exception) {} // يعيد المحاولة بعد 3 ثوانٍ
                Thread.sleep(3000)
            }
        }
    }

    private fun handle(r: Req, res: Res) {
        // Answered before any PIN check, so discovery clients can read the name and cloud URL
        // without credentials. The cloud field is an empty string when not linked.
        if (r.path == "/info")
            return res.json(200, JSONObject().put("name", name).put("agent", AGENT_VERSION)
                .put("cloud", Cloud.init(app).let { if (Cloud.linked) Cloud.url else "" }))


        // قناة الأقران: رمز المجموعة يكفي هنا. نقدّم الملفات فقط وبلا أي أمر عليها
        if (r.method == "GET" && r.path.startsWith("/peer/")) {
            // A missing key becomes an empty string and fails the 16-character minimum below, so
            // peer access stays closed until a long enough key is stored.
            val key = prefs.getString("peerKey", "") ?: ""
            // '+' is escaped first so URLDecoder keeps a literal plus. For example, "a+b.mp4"
            // stays "a+b.mp4" while "a%20b.mp4" becomes "a b.mp4".
            val n = URLDecoder.decode(r.path.removePrefix("/peer/").replace("+", "%2B"), "UTF-8")
            val f = File(media, n)
            // A wrong key gets a delay and 401. A right key with an unsafe name or missing file
            // gets 404.
            if (key.length >= 16 && same(r.h["x-peer"] ?: "", key)) {
                if (safeName(n) && f.isFile) return res.file(f, "application/octet-stream")
                return res.send(404)
            }
            // The same delay precedes every 401, here and at the PIN check below.
            failDelay()
            return res.send(401)
        }

        // Every route after this line requires the PIN.
        if (!same(r.h["x-pin"] ?: "", pin)) { failDelay(); return res.send(401) }

        when (r.method) {
            "GET" -> when (r.path) {
                "/playlist" -> res.json(200, if (plist.exists()) plist.readText() else """{"items":[],"sec":10}""")
                "/files" -> res.json(200, JSONArray(media.list()?.toList() ?: emptyList<String>()))
                "/apps" -> res.json(200, apps())
                "/status" -> res.json(200, JSONObject().apply {
                    put("name", name)
                    // A missing or malformed playlist gives null, so items falls back to 0 and sec
                    // to 10.
                    val pl = runCatching { JSONObject(plist.readText()) }.getOrNull()
                    put("items", pl?.optJSONArray("items")?.length() ?: 0)
                    put("sec", pl?.optInt("sec", 10) ?: 10)
                    put("idx", prefs.getInt("idx", 0))
                    put("playing", PlayerActivity.visible)
                    appPkg?.let { put("app", it).put("appName", appLabel(it)) }
                    pl?.optJSONObject("tile")?.let { put("wall", it.optString("wall")) }
                    // Display size is best-effort: any failure only leaves out "res".
                    runCatching {
                        val m = DisplayMetrics()
                        @Suppress("DEPRECATION")
                        (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(m)
                        put("res", JSONArray().put(m.widthPixels).put(m.heightPixels))
                    }
                    put("watchdog", prefs.getInt("watchdog", 2))
                    put("agent", AGENT_VERSION)
                    put("lip", localIp())
                    put("sdk", Build.VERSION.SDK_INT)
                    put("shotsvc", ShotService.ready())
                    put("acc", ShotService.instance != null)
                    put("suspended", prefs.getBoolean("suspended", false))
                    // Before API 23, overlay permission is granted at install, so true is
                    // reported.
                    put("overlay", if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(app) else true)
                    put("pushres", runCatching { JSONArray(prefs.getString("pushres", "[]")) }.getOrDefault(JSONArray()))
                    put("upd", Updater.status())
                    put("gout", Guard.outSec(app)).put("gpull", Guard.pulls10())
                    put("usage", Guard.hasUsage(app)).put("gfg", Guard.lastFg ?: "").put("gwhy", Guard.why)
                    // التخزين والصحة وعدد مرات التشغيل
                    runCatching { put("disk", Disp.storage(app)); put("hw", Disp.health(app)); put("plays", JSONObject(prefs.getString("plays", "{}")!!)) }
                    // آخر حالة نفاد مساحة إن وُجدت
                    prefs.getString("nospace", null)?.let { runCatching { put("nospace", JSONObject(it)) } }
                    put("cover", PlayerActivity.coverNow)
                })
                else -> res.send(404)
            }
            "POST" -> when (r.path) {
                "/play" -> {
                    val j = r.json()
                    val a = j.optJSONArray("items") ?: JSONArray()
                    val want = (0 until a.length()).map { a.getString(it) }
                    // With only a.mp4 present, ["a.mp4","../x","gone.mp4"] stores ["a.mp4"].
                    val items = want.filter { safeName(it) && File(media, it).isFile } // ترفض أي إشارة مكسورة
                    // sec defaults to 10 and is clamped: 0 becomes 1 and 5000 becomes 3600.
                    val pl = JSONObject().put("items", JSONArray(items))
                        .put("sec", j.optInt("sec", 10).coerceIn(1, 3600))
                    // نمرّر tile كما جاء دون تفسيره
                    j.optJSONObject("tile")?.let { pl.put("tile", it).put("t0", j.optLong("t0", 0)) }
                    // Media must be uploaded with PUT before /play, because the cleanup after this
                    // write deletes every media file whose name is not in items.
                    plist.writeText(pl.toString())
                    // نحذف ما لم يعد في القائمة
                    media.listFiles()?.filter { it.name !in items }?.forEach { it.delete() }
                    // Restarts playback at the first item and clears the app selection, so appPkg
                    // reads null.
                    prefs.edit().putInt("idx", 0).remove("app").apply()
                    Handler(Looper.getMainLooper()).post {
                        // Runs on the main thread after the response may already be sent, since
                        // res.send below does not wait for it.
                        onChange?.invoke()
                        // يفتح العارض إن لم يكن ظاهراً والحارس مفعّل
                        if (!PlayerActivity.visible && Guard.active(app))
                            runCatching { app.startActivity(Intent(app, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }
                    }
                    res.send(200)
                }
                "/app" -> {
                    // A missing pkg becomes an empty string, which has no launch intent and gets
                    // 404.
                    val pkg = r.json().optString("pkg")
                    if (launchIntent(pkg) == null)
                        return res.json(404, JSONObject().put("error", "التطبيق غير مثبت على الشاشة"))
                    // Computed before the write, which would otherwise make it always false.
                    val changed = prefs.getString("app", null) != pkg
                    prefs.edit().putString("app", pkg).apply()
                    // يُطلق التطبيق إن تغيّر، أو إن احتاج الحارس إعادة إطلاقه
                    Handler(Looper.getMainLooper()).post {
                        onChange?.invoke()
                        // Resending the current package relaunches it only when Guard is active
                        // and asks for a relaunch.
                        if (changed || (Guard.active(app) && Guard.needRelaunch(app, false)))
                        // Guard.launched runs only if startActivity did not throw.
                        runCatching { app.startActivity(launchIntent(pkg)); Guard.launched() }
                    }
                    res.send(200)
                }
                "/exitpin" -> {
                    val p = r.json().optString("pin").trim()
                    // Trimmed first: " 1234 " is stored as "1234", while "12a4" or "123" gets 400.
                    if (!p.matches(Regex("\\d{4,8}")))
                        return res.json(400, JSONObject().put("error", "رمز الإلغاء: 4 إلى 8 أرقام"))
                    prefs.edit().putString("exitpin", p).apply()
                    res.send(200)
                }
                "/name" -> {
                    // Names are cut to 40 characters, and blank names are rejected.
                    val n = r.json().optString("name").trim().take(40)
                    if (n.isEmpty()) return res.send(400)
                    prefs.edit().putString("name", n).apply()
                    res.send(200)
                }
                "/suspend" -> { // تعليق: يوقف المشغل ويعود للشاشة الرئيسية حتى إعادة التفعيل
                    // A body without "on" means suspend.
                    val on = r.json().optBoolean("on", true)
                    val was = prefs.getBoolean("suspended", false)
                    prefs.edit().putBoolean("suspended", on).apply()
                    Handler(Looper.getMainLooper()).post {
                        val svc = PlayerService.instance
                        // A resend with the same state does nothing only while the service runs.
                        // For example, resuming with a dead service starts it and the player
                        // again.
                        if (on == was && svc != null) return@post // لا شيء تغيّر والخدمة تعمل
                        // Suspending still goes home even when no service is running.
                        if (on) { svc?.applySuspend(true); goRealHome(app) }
                        else if (svc != null) svc.applySuspend(false)
                        else {
                            startFg(app, Intent(app, PlayerService::class.java))
                            app.startActivity(Intent(app, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    res.send(200)
                }
                "/reset" -> { // يوقف المشغل، يمسح وضعه وربط السحابة، ويعود للبداية
                    // Only mode, app and the suspend flag are cleared. The PIN, name, playlist and
                    // media stay.
                    prefs.edit().remove("mode").remove("app").remove("suspended").apply()
                    Cloud.unlink()
                    Handler(Looper.getMainLooper()).post {
                        // Failures here are ignored, so the main screen still opens if stopping
                        // the service throws.
                        runCatching { app.stopService(Intent(app, PlayerService::class.java)) }
                        runCatching { app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                    res.send(200)
                }
                "/watchdog" -> {
                    // A missing or non-numeric sec becomes -1 and is rejected, as are 0 and 601.
                    val n = r.json().optInt("sec", -1)
                    if (n !in 1..600) return res.json(400, JSONObject().put("error", "ثواني العودة: 1 إلى 600"))
                    prefs.edit().putInt("watchdog", n).apply()
                    Handler(Looper.getMainLooper()).post { PlayerService.instance?.reschedule() }
                    res.send(200)
                }
                "/cloudlink" -> { // يربط الشاشة بالسحابة: العنوان ورمز الربط والمجموعة
                    val j = r.json()
                    // register returns an error message or null, and kick runs only after a
                    // successful registration.
                    val err = Cloud.register(app, j.optString("url"), j.optString("pair"), j.optString("group"))
                    if (err != null) res.json(400, JSONObject().put("error", err))
                    else { Cloud.kick(); res.json(200, JSONObject().put("server", Cloud.url)) }
                }
                else -> res.send(404)
            }
            "PUT" -> {
                if (!r.path.startsWith("/media/")) return res.send(404)
                val n = URLDecoder.decode(r.path.removePrefix("/media/").replace("+", "%2B"), "UTF-8")
                // يُحفظ عبر ملف مؤقت في مجلد الذاكرة المؤقتة
                if (!safeName(n) || r.len <= 0) return res.send(400)
                val tmp = File.createTempFile("upl", ".part", app.cacheDir)
                // saveTo receives both the final target and the cache temp file, and its boolean
                // picks 200 or 500.
                res.send(if (r.saveTo(File(media, n), tmp)) 200 else 500)
            }
            else -> res.send(404)
        }
    }
}
