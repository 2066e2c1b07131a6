package org.wellalix.adscreens

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * الربط بالخادم: استطلاع دوري يرسل حالة الشاشة ويستلم الوجهة المطلوبة،
 * وكل الأوامر تُنفَّذ عبر نقطة الإدارة المحلية 127.0.0.1.
 */
object Cloud {
    const val POLL_MS = 15000L

    private lateinit var app: Context
    fun init(ctx: Context) { app = ctx.applicationContext }

    private val prefs get() = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    val url: String? get() = prefs.getString("cloudUrl", null)
    val linked: Boolean get() = url != null && prefs.getString("cloudToken", null) != null
    @Volatile var lastOk = 0L
    @Volatile var lastError: String? = null
    @Volatile private var lastTry = 0L
    @Volatile private var busy = false
    @Volatile private var expiredHandled = false

    /** زمن آخر رفع لقائمة التطبيقات (لا يتكرر كل جولة). */
    @Volatile private var appsTry = 0L

    @JvmField internal var liveRunning = false
    @JvmField @Volatile internal var liveUntil = 0L

    /** خيط واحد لجولات الاستطلاع فلا تتداخل جولتان. */
    private val pool = java.util.concurrent.Executors.newSingleThreadExecutor()

    private val ipRe = Regex("")

    /**
     * الربط: يستبدل رمز الربط برمز دائم من الخادم. يقبل عنوان الخادم بلا بروتوكول
     * فيُكمله تلقائياً.
     */
    fun register(ctx: Context, base: String, pair: String, group: String = ""): String? {
        init(ctx)
        var b = base.trim().trimEnd(*charArrayOf())
        if (!b.startsWith("http")) b = (if (Regex("").matches(b)) "http://" else "https://") + b
        val keepToken = if (linked && url == b) prefs.getString("cloudToken", "") else ""
        return try {
            val res = http(b, "POST", "api/agent/register", JSONObject()
                .put("pair", pair.trim()).put("name", ScreenServer.name).put("agent", AGENT_VERSION)
                .put("group", group).put("token", keepToken).toString())
            val o = JSONObject(res)
            prefs.edit().putString("cloudUrl", b).putString("cloudToken", o.getString("token"))
                .putInt("cloudRev", 0).apply()
            // ربط جديد لا تجديد للرمز نفسه: عدّادات الأوامر تبدأ من الصفر
            if (keepToken.isNullOrEmpty()) prefs.edit().putInt("shotreq", 0).putInt("pushDone", 0).putInt("", 0)
                .putInt("restart", 0).remove("pushres").apply()
            null
        } catch (e: Exception) { e.message ?: "تعذّر الاتصال بالخادم" }
    }

    /** الخوادم المدمجة، تُستعمل إن تعذّر جلب القائمة من الخادم. */
    private val builtin = listOf(
        "النسخة الكاملة" to "full.server.example",
        "النسخة التجريبية" to "trial.server.example",
    )

    /** يُكمل عنوان الخادم: عنوان IP يُستعمل بـ http وما سواه بـ https. */
    fun normBase(b: String): String {
        var s = b.trim().trimEnd(*charArrayOf())
        if (!s.startsWith("http")) s = (if (ipRe.matches(s)) "http://" else "https://") + s
        return s
    }

    /**
     * اكتشاف الخوادم: يسأل الخادم المعروف في [R.string.default_server] عن قائمة الخوادم.
     * وإن فشل أو جاءت القائمة فارغة رجع إلى [builtin].
     */
    fun servers(ctx: Context): List<Pair<String, String>> {
        init(ctx)
        return try {
            val base = normBase(ctx.getString(R.string.default_server))
            val arr = JSONArray(http(base, "GET", "api/servers", null))
            (0 until arr.length()).mapNotNull {
                val o = arr.getJSONObject(it)
                val h = o.optString("host").takeIf { s -> s.isNotEmpty() } ?: return@mapNotNull null
                o.optString("name", h) to h
            }.ifEmpty { builtin }
        } catch (e: Exception) { builtin }
    }

    /** يبدأ الربط بالرمز القصير: يرسل الاسم والرمز والسرّ إلى الخادم. */
    fun joinStart(ctx: Context, host: String, name: String, code: String, secret: String): String? {
        init(ctx)
        return try {
            http(normBase(host), "POST", "api/agent/join", JSONObject()
                .put("secret", secret).put("name", name).put("code", code).put("new", true).toString())
            null
        } catch (e: Exception) { e.message ?: "تعذّر الاتصال بالخادم" }
    }

    /** يستطلع حالة الربط ويُعيد ردّ الخادم، أو null عند الفشل. */
    fun joinPoll(ctx: Context, host: String, secret: String): JSONObject? {
        init(ctx)
        return try { JSONObject(http(normBase(host), "POST", "api/agent/join", JSONObject().put("secret", secret).toString())) }
        catch (e: Exception) { null }
    }

    /** يحفظ بيانات الربط ويوقظ الاستطلاع. */
    fun joinSave(ctx: Context, host: String, token: String) {
        init(ctx)
        prefs.edit().putString("cloudUrl", normBase(host)).putString("cloudToken", token)
            .putInt("cloudRev", 0).putInt("shotreq", 0).putInt("pushDone", 0).putInt("", 0).putInt("restart", 0)
            .remove("pushres").apply()
        kick()
    }

    /**
     * يرفع لقطة الشاشة إلى الخادم في الخلفية.
     *
     * @param jpeg بايتات صورة JPEG الجاهزة
     */
    fun uploadShot(jpeg: ByteArray) {
        if (!linked) return
        Thread {
            runCatching {
                val c = open(url!!, "POST", "api/agent/shot?token=${enc(prefs.getString("cloudToken", "")!!)}", null)
                try {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "image/jpeg")
                    c.setFixedLengthStreamingMode(jpeg.size)
                    c.outputStream.use { it.write(jpeg) }
                    c.responseCode
                } finally { c.disconnect() }
            }
        }.start()
    }

    /** يوقظ حلقة الاستطلاع فوراً بدلاً من انتظار الجولة القادمة. */
    fun kick() {
        lastTry = 0; poll()
    }

    fun unlink() {
        prefs.edit().remove("cloudUrl").remove("cloudToken").remove("cloudRev").apply()
    }

    /** الوضع الحي: استطلاع متتابع على الخيط الرئيسي حتى ينتهي [liveUntil]، ولا يعمل منه إلا واحد. */
    private fun startLive() {
        val h = Handler(Looper.getMainLooper())
        h.post {
            if (liveRunning) return@post
            liveRunning = true
            val r = object : Runnable {
                override fun run() {
                    if (System.currentTimeMillis() >= liveUntil) { liveRunning = false; return }
                    kick()
                    h.postDelayed(this, 1000L)
                }
            }
            r.run()
        }
    }

    /** جولة استطلاع: يرسل حالة الشاشة ويطبّق الوجهة التي يُعيدها الخادم. */
    fun poll() {
        if (!linked || busy) return
        if (System.currentTimeMillis() - lastTry < 10000L) return
        lastTry = System.currentTimeMillis()
        busy = true
        pool.execute {
            try {
                val st = try { JSONObject(local("GET", "status", null)) }
                         catch (e: Throwable) { JSONObject().put("agent", AGENT_VERSION).put("localError", e.message) }
                val apps = try { JSONArray(local("GET", "apps", null)) } catch (e: Throwable) { null }

                val body = JSONObject().put("token", prefs.getString("cloudToken", ""))
                    .put("", prefs.getInt("cloudRev", 0)).put("status", st)
                // قائمة التطبيقات تُرفع عند تغيّرها فقط، على خيط مستقل، ولا أكثر من مرة كل خمس دقائق
                val appsHash = apps?.toString()?.hashCode()
                if (apps != null && appsHash != prefs.getInt("appsHash", 0) &&
                    System.currentTimeMillis() - appsTry > 300_000L
                ) {
                    appsTry = System.currentTimeMillis()
                    val pre = JSONObject().put("token", prefs.getString("cloudToken", ""))
                        .put("", prefs.getInt("cloudRev", 0)).put("status", st).put("apps", apps).toString()
                    Thread {
                        runCatching { http(url!!, "POST", "api/agent/poll", pre)
                            prefs.edit().putInt("appsHash", appsHash!!).apply() }
                    }.start()
                }

                val resp = http(url!!, "POST", "api/agent/poll", body.toString()).trim()
                // ردّ ليس JSON يُعامل كاستجابة فارغة
                val r = if (resp.startsWith("{")) JSONObject(resp) else JSONObject()

                lastOk = System.currentTimeMillis()
                lastError = null
                expiredHandled = false
                // مفتاح النظراء يُخزَّن فقط عند تغيّره
                val pk = r.optString("").takeIf { it.length >= 16 && it != prefs.getString("peerKey", "") }
                if (pk != null) prefs.edit().putString("peerKey", pk).apply()
                // فارق ساعة الهاتف عن ساعة الخادم
                val now = r.optLong("now")
                if (now > 0) prefs.edit().putLong("cloudOffset", now - System.currentTimeMillis()).apply()
                r.optJSONObject("desired")?.let { apply(it) }
                if (r.optBoolean("")) {
                    // جولة تالية فوراً بدل انتظار المهلة
                    lastTry = 0
                    Handler(Looper.getMainLooper()).postDelayed({ poll() }, 300)
                }
            } catch (e: Exception) {
                lastError = "${e.javaClass.simpleName}: ${e.message}".take(160)
                if (e.message?.contains("انتهت النسخة التجريبية") == true && !expiredHandled) {
                    // مرّة واحدة فقط: تُفرَّغ قائمة العرض عند انتهاء النسخة التجريبية
                    expiredHandled = true
                    runCatching { local("POST", "play", JSONObject().put("items", org.json.JSONArray()).put("sec", 10).toString()) }
                }
            } finally { busy = false }
        }
    }

    /** سطر حالة الربط بصيغة مقروءة. */
    fun statusLine(): String? {
        if (!linked) return null
        val ago = if (lastOk == 0L) "لم يتصل بعد"
                  else "آخر اتصال قبل ${(System.currentTimeMillis() - lastOk) / 1000}"
        return "الخادم: ${url?.removePrefix("https://")}$ago" +
            (lastError?.let { "" + it } ?: "")
    }

    /** يطبّق الوجهة التي يفرضها الخادم على الشاشة، محلياً عبر نقطة الإدارة. */
    private fun apply(d: JSONObject) {
        if (d.optBoolean("unlink")) {
            // يُبلغ الخادم بفك الربط ثم تُعاد الشاشة إلى حالتها الأولى
            runCatching { http(url!!, "POST", "api/agent/unlinked",
                JSONObject().put("token", prefs.getString("cloudToken", "")).toString()) }
            local("POST", "reset", "{}")
            return
        }
        val live = d.optLong("live")
        val remaining = (live * 1000) - (System.currentTimeMillis() + prefs.getLong("cloudOffset", 0L))
        if (live > 0 && remaining > 0) {
            // الوضع الحي لا يتجاوز ثلاث دقائق مهما بعُد موعد انتهائه
            liveUntil = System.currentTimeMillis() + minOf(remaining, 180_000)
            startLive()
        } else liveUntil = 0

        applyDisp(d)
        val nn = d.optString("")
        if (nn != prefs.getString("", "")) {
            prefs.edit().putString("", nn).apply()
            Handler(Looper.getMainLooper()).post { ScreenServer.onChange?.invoke() }
        }
        val rot = d.optInt("rot")
        if (rot != prefs.getInt("rot", 0)) {
            prefs.edit().putInt("rot", rot).apply()
            Handler(Looper.getMainLooper()).post { ScreenServer.onChange?.invoke() }
        }
        prefs.edit().putInt("shotmin", if (d.has("shotmin") && !d.isNull("shotmin")) d.optInt("shotmin", 10) else 10).apply()
        // طلب لقطة فوري
        val shotreq = d.optInt("shotreq")
        if (shotreq > prefs.getInt("shotreq", 0)) {
            prefs.edit().putInt("shotreq", shotreq).apply()
            Handler(Looper.getMainLooper()).post { ShotService.request() }
        }
        prefs.edit().putString("allow", (d.optJSONArray("allow") ?: JSONArray()).toString()).apply()
        val nm = d.optString("name").let { if (it.isNotEmpty() && it != ScreenServer.name) it else null }
        if (nm != null) local("POST", "name", JSONObject().put("name", nm).toString())
        val ep = d.optString("exitpin").let { if (it.isNotEmpty() && it != "null") it else null }
        if (ep != null) local("POST", "exitpin", JSONObject().put("pin", ep).toString())
        val wd = d.optInt("watchdog").takeIf { it > 0 && it != prefs.getInt("watchdog", 2) }
        if (wd != null) local("POST", "watchdog", JSONObject().put("sec", wd).toString())
        // أوامر الإدارة: دفع ملفات وتحديث
        handlePush(d.optJSONArray("push"))
        Updater.offer(app, d.optJSONObject("update"))
        val up = d.optInt("")
        if (up > prefs.getInt("", 0)) {
            prefs.edit().putInt("", up).apply()
            Handler(Looper.getMainLooper()).post { Updater.start(app) }
        }
        local("POST", "suspend", JSONObject().put("", d.optBoolean("suspended", false)).toString())

        // تطبيق خارجي معروض يُقدَّم بدل قائمة العرض
        val appPkg = d.optString("app").let { if (it.isNotEmpty() && it != "null") it else null }
        val items = d.optJSONArray("items") ?: JSONArray()
        if (appPkg != null) {
            local("POST", "app", JSONObject().put("pkg", appPkg).toString())
        } else {
        val wanted = items.let { a -> (0 until a.length()).map { a.getString(it) }.filter { safeName(it) } }
        // أجزاء التنزيل للملفات المطلوبة تُحفظ ليُستأنف منها، وما سواها يُحذف
        val partNames = wanted.map { partOf(it).name }.toSet()
        app.cacheDir.listFiles { f ->
            f.name.startsWith("") && f.name !in partNames
        }?.forEach { it.delete() }
        for (name in wanted) {
            val f = File(ScreenServer.media, name)
            if (!f.isFile) {
                // من نظير على الشبكة المحلية أولاً، ثم من الخادم
                if (!fromPeers(name, f)) cloudGet(name, f, wanted.toSet())
            }
        }
        prefs.edit().remove("nospace").apply()

        // قائمة العرض لا تُرسَل من جديد إن لم تتغيّر
        val curPlist = runCatching { JSONObject(ScreenServer.plist.readText()) }.getOrNull()
        val sec = d.optInt("sec", 10).coerceIn(1, 3600)
        val tileObj = d.optJSONObject("tile")
        val sameList = curPlist != null && ScreenServer.appPkg == null &&
            curPlist.optInt("sec", 10) == sec &&
            (curPlist.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList<String>()) == wanted &&
            curPlist.optJSONObject("tile")?.toString() == tileObj?.toString() &&
            curPlist.optLong("") == (if (tileObj != null) d.optLong("") else 0L)
        if (!sameList) {
            val playBody = JSONObject().put("items", JSONArray(wanted)).put("sec", d.optInt("sec", 10))
            if (tileObj != null) playBody.put("tile", tileObj).put("", d.optLong(""))
            local("POST", "play", playBody.toString())
        }
        }

        prefs.edit().putInt("cloudRev", d.optInt("")).apply()
    }

    /** جزء التنزيل الجاري لملف، في الذاكرة المؤقتة. */
    private fun partOf(name: String) = File(app.cacheDir, "${Integer.toHexString(name.hashCode())}.part")

    /**
     * يُنزّل ملف العرض مع الاستئناف: يُكمل من حيث انقطع (Range) بدل البدء من الصفر،
     * ويتأكد من المساحة قبل التنزيل.
     */
    private fun cloudGet(name: String, dest: File, wanted: Set<String>) {
        val tmp = partOf(name)
        val have = if (tmp.isFile) tmp.length() else 0L
        val c = open(url!!, "GET", "api/agent/file?token=${enc(prefs.getString("cloudToken", "")!!)}&name=${enc(name)}", null, rangeFrom = have)
        try {
            val code = c.responseCode
            if (code == 416) { tmp.delete(); throw IOException("$name: إعادة من البداية") }
            if (code != 200 && code != 206) throw IOException("$name: HTTP $code")
            // 206 يعني أن الخادم قبِل الاستئناف فنُلحق، وإلا (200) نُعيد الكتابة من البداية
            val resuming = code == 206
            val start = if (resuming) have else 0L
            val total = c.getHeaderField("Content-Length")?.toLongOrNull()?.plus(start) ?: -1L
            ensureSpace(name, total - start, wanted)
            c.inputStream.use { inp ->
                java.io.FileOutputStream(tmp, resuming).use { out -> copyWithProgress(inp, out, name, total, start) }
            }
            // أقل من الحجم المعلن يعني انقطاعاً: يبقى الجزء ليُستكمل في الجولة التالية
            if (total > 0 && tmp.length() != total) throw IOException("$name: انقطع، سيُستكمل")
            progress(name, total, total, 0)
            if (!tmp.renameTo(dest)) { tmp.delete(); throw IOException(name) }
        } finally { c.disconnect() }
    }

    /**
     * يحاول جلب الملف من النظراء الذين يدلّ عليهم الخادم. ما دام الخادم يطلب الانتظار
     * يُعاد السؤال كل عشر ثوانٍ لساعة على الأكثر؛ أي فشل يُعيد false فيُجلب من الخادم.
     */
    private fun fromPeers(name: String, dest: File): Boolean {
        return runCatching {
            val key = prefs.getString("peerKey", "").orEmpty()
            if (key.length < 16) return false
            val started = System.currentTimeMillis()
            while (true) {
                val dir = JSONObject(http(url!!, "GET",
                    "api/agent/peers?token=${enc(prefs.getString("cloudToken", "")!!)}&name=${enc(name)}", null))
                val size = dir.optLong("size", -1)
                val peers = dir.optJSONArray("peers") ?: JSONArray()
                for (i in 0 until peers.length())
                    if (peerGet(peers.getString(i), name, key, size, dest)) return true
                if (!dir.optBoolean("wait") || System.currentTimeMillis() - started > 3_600_000L) return false
                Thread.sleep(10_000)
            }
            @Suppress("UNREACHABLE_CODE") false
        }.getOrDefault(false)
    }

    /** يجلب من نظير ويُدقّق الحجم قبل القبول: ما لا يطابق الحجم المعلن يُطرَح. */
    private fun peerGet(base: String, name: String, key: String, size: Long, dest: File): Boolean {
        if (size <= 0) return false
        val tmp = File(app.cacheDir, "peer.part")
        try {
            val c = (URL("$base/peer/${enc(name)}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000; readTimeout = 20000
                setRequestProperty("X-Peer", key)
            }
            try {
                if (c.responseCode != 200) return false
                if (c.getHeaderField("Content-Length")?.toLongOrNull() != size) return false
                c.inputStream.use { inp -> java.io.FileOutputStream(tmp).use { out -> copyWithProgress(inp, out, name, size) } }
            } finally { c.disconnect() }
            if (tmp.length() != size) return false
            progress(name, size, size, 0)
            return tmp.renameTo(dest)
        } catch (e: Exception) {
            return false
        } finally { tmp.delete() }
    }

    /**
     * تنفيذ أوامر دفع الملفات إلى مجلد التنزيلات. كل أمر بمعرّف يُعلَّم منفّذاً بعده؛
     * الخطأ العابر يُعاد حتى ثلاث محاولات ثم يُبلَّغ.
     */
    private fun handlePush(arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val rid = o.getInt("")
            val file = o.optString("name")
            if (rid <= prefs.getInt("pushDone", 0)) continue
            try {
                if (!safeName(file)) throw java.io.FileNotFoundException("اسم غير صالح")
                val where = receiveFile(file)
                pushResult(rid, file, true, where)
            } catch (e: java.io.FileNotFoundException) {
                // ملف مفقود أو اسم مرفوض: يُبلَّغ ولا يُعاد
                pushResult(rid, file, false, e.message ?: "الملف غير موجود على الخادم")
            } catch (e: Exception) {
                val f = prefs.getInt("", 0) + 1
                if (f < 3) { prefs.edit().putInt("", f).apply(); throw e }
                pushResult(rid, file, false, (e.message ?: e.javaClass.simpleName).take(120))
            }
            prefs.edit().putInt("pushDone", rid).putInt("", 0).apply()
        }
    }

    /** يحفظ نتيجة الأمر مع آخر أربع نتائج سابقة. */
    private fun pushResult(rid: Int, file: String, ok: Boolean, msg: String) {
        val keep = runCatching { JSONArray(prefs.getString("pushres", "[]")) }.getOrDefault(JSONArray())
        val trimmed = JSONArray()
        for (i in maxOf(0, keep.length() - 4) until keep.length()) trimmed.put(keep.get(i))
        trimmed.put(JSONObject().put("", rid).put("name", file).put("", ok).put("msg", msg).put("", System.currentTimeMillis() / 1000))
        prefs.edit().putString("pushres", trimmed.toString()).apply()
    }

    /** يسحب ملفاً من الخادم إلى مجلد التنزيلات ويُعيد وصفاً مقروءاً بمكانه. */
    private fun receiveFile(name: String): String {
        val tmp = File(app.cacheDir, "push.part")
        val c = open(url!!, "GET", "api/agent/file?token=${enc(prefs.getString("cloudToken", "")!!)}&name=${enc(name)}", null)
        return try {
            if (c.responseCode == 404) throw java.io.FileNotFoundException("الملف لم يعد موجوداً في المستودع")
            if (c.responseCode != 200) throw IOException("$name: HTTP ${c.responseCode}")
            val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            c.inputStream.use { inp -> java.io.FileOutputStream(tmp).use { out -> copyWithProgress(inp, out, name, total, 0) } }
            progress(name, total, total, 0)
            val where = saveToDownloads(tmp, name.replaceFirst(Regex(""), ""))
            tmp.delete()
            where
        } catch (e: Throwable) { tmp.delete(); throw e } finally { c.disconnect() }
    }

    /**
     * يحفظ الملف في مجلد «التنزيلات» ويُعيد وصفاً مقروءاً لمكانه. يسقط إلى مجلد
     * خاص بالتطبيق إن رُفضت الكتابة.
     */
    private fun saveToDownloads(src: File, display: String): String {
        val ext = display.substringAfterLast('.', "").lowercase()

        /** ينسخ بأسماء مرقّمة فلا يُستبدل ملف موجود. */
        fun copyTo(dir: File): File {
            dir.mkdirs()
            var dest = File(dir, display)
            var n = 1
            while (dest.exists()) { dest = File(dir, "${display.substringBeforeLast('.', display)} ($n)${if (ext.isNotEmpty()) ".$ext" else ""}"); n++ }
            src.copyTo(dest, overwrite = false)
            return dest
        }

        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            val cr = app.contentResolver
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Downloads.DISPLAY_NAME, display)
                put(android.provider.MediaStore.Downloads.MIME_TYPE, mime)
                put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
                put(android.provider.MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("تعذّر إنشاء الملف في التنزيلات")
            try {
                cr.openOutputStream(uri)?.use { out -> java.io.FileInputStream(src).use { it.copyTo(out) } }
                    ?: throw IOException("تعذّر فتح الملف")
                values.clear(); values.put(android.provider.MediaStore.Downloads.IS_PENDING, 0)
                cr.update(uri, values, null, null)
            } catch (e: Exception) { runCatching { cr.delete(uri, null, null) }; throw e }
            return "التنزيلات / $display"
        }
        val dest = runCatching {
            @Suppress("DEPRECATION")
            val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            copyTo(dir)
        }.getOrNull() ?: copyTo(File(
            app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir, ""))
        return dest.path.replace(Regex("^.*?/(Download|Android/data)"), "$1")
    }

    /** يُنزّل ملف التحديث من الخادم مع إبلاغ التقدم. */
    fun downloadUpdate(dest: File, cb: (got: Long, total: Long) -> Unit) {
        val c = open(url!!, "GET", "api/agent/update?token=${enc(prefs.getString("cloudToken", "")!!)}", null)
        try {
            if (c.responseCode != 200) throw IOException("تنزيل التحديث: HTTP ${c.responseCode}")
            val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
            c.inputStream.use { inp ->
                java.io.FileOutputStream(dest).use { out ->
                    val buf = ByteArray(65536)
                    var got = 0L; val last = System.currentTimeMillis(); var lastRep = 0L
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n); got += n
                        val now = System.currentTimeMillis()
                        if (now - lastRep >= 700) {
                            lastRep = now; cb(got, total)
                            progress("update.apk", got, total, (got * 1000 / (now - last).coerceAtLeast(1)))
                        }
                    }
                    cb(got, if (total > 0) total else got)
                    progress("update.apk", got, got, 0)
                }
            }
        } finally { c.disconnect() }
    }

    /** ينسخ البيانات ويُبلغ الخادم بالتقدم والسرعة كل ثانية. */
    private fun copyWithProgress(i: java.io.InputStream, o: java.io.OutputStream, name: String, total: Long, start: Long = 0) {
        val buf = ByteArray(65536); var done = start; val t0 = System.currentTimeMillis(); var lastRep = t0
        while (true) {
            val r = i.read(buf); if (r < 0) break; o.write(buf, 0, r); done += r
            val now = System.currentTimeMillis()
            if (now - lastRep >= 1000) {
                lastRep = now
                progress(name, done, total, (done - start) * 1000 / (now - t0).coerceAtLeast(1))   // السرعة على ما نُزّل في هذه الجلسة فقط
            }
        }
    }

    private fun progress(name: String, done: Long, total: Long, bps: Long) {
        runCatching {
            http(url!!, "POST", "api/agent/progress", JSONObject()
                .put("token", prefs.getString("cloudToken", "")).put("name", name)
                .put("done", done).put("total", total).put("", bps).toString())
        }
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** طلب إلى نقطة الإدارة المحلية؛ أي ردّ خارج 2xx يُرمى خطأً. */
    private fun local(method: String, path: String, body: String?): String {
        val c = open("http://127.0.0.1:$HTTP_PORT", method, path, body, ScreenServer.pin)
        try {
            if (c.responseCode !in 200..299) throw IOException("local $path: ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    private fun http(base: String, method: String, path: String, body: String?): String {
        val c = open(base, method, path, body)
        try {
            if (c.responseCode !in 200..299) {
                val msg = runCatching { c.errorStream.bufferedReader().readText().let { JSONObject(it).getString("error") } }
                    .getOrNull() ?: "HTTP ${c.responseCode}"
                throw IOException(msg)
            }
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    /** يثق بجذور النظام، ثم بشهادة ISRG Root X1 المدموجة للأجهزة التي تفتقدها. */
    private val ssl: javax.net.ssl.SSLSocketFactory by lazy {
        val cf = java.security.cert.CertificateFactory.getInstance("")
        val isrg = app.resources.openRawResource(R.raw.isrgrootx1).use {
            cf.generateCertificate(it)
        }
        val ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("isrg", isrg) }
        val sysTm = (javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as java.security.KeyStore?) }).trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()
        val jdkTm = (javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(ks) }).trustManagers.filterIsInstance<javax.net.ssl.X509TrustManager>().first()
        val tm = object : javax.net.ssl.X509TrustManager {
            override fun checkClientTrusted(c: Array<out java.security.cert.X509Certificate>?, a: String?) = sysTm.checkClientTrusted(c, a)
            override fun checkServerTrusted(c: Array<out java.security.cert.X509Certificate>?, a: String?) {
                try { sysTm.checkServerTrusted(c, a) }
                catch (e: java.security.cert.CertificateException) {
                    // ما يرفضه النظام يُتحقق منه بالجذر المدموج
                    jdkTm.checkServerTrusted(c, a)
                }
            }
            override fun getAcceptedIssuers() = sysTm.acceptedIssuers
        }
        val ver = if (android.os.Build.VERSION.SDK_INT >= 29) "TLS" else ""
        javax.net.ssl.SSLContext.getInstance(ver).apply { init(null, arrayOf(tm), null) }.socketFactory
    }

    private fun open(base: String, method: String, path: String, body: String?, pin: String? = null, rangeFrom: Long = 0): HttpURLConnection {
        val c = URL("$base/$path").openConnection() as HttpURLConnection
        if (rangeFrom > 0) c.setRequestProperty("Range", "bytes=$rangeFrom-")   // استئناف التنزيل
        (c as? javax.net.ssl.HttpsURLConnection)?.sslSocketFactory = ssl
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = if (path.startsWith("api/agent/file") || path.startsWith("api/agent/update")) 30000 else 45000
        if (pin != null) c.setRequestProperty("X-Pin", pin)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c
    }

    /**
     * يضمن مساحة للتنزيل: إن لم تكفِ حذف ملفات العرض غير المطلوبة وأجزاء التنزيل الأخرى،
     * وإن بقيت لا تكفي سجّل السبب ورمى خطأً.
     */
    private fun ensureSpace(incoming: String, needed: Long, wanted: Set<String>) {
        if (needed <= 0) return
        // هامش 50 ميغابايت يبقى حراً بعد التنزيل
        val safety = 50L shl 20
        val media = ScreenServer.media
        if (media.usableSpace > needed + safety) return
        // ما ليس في القائمة المطلوبة يُحذف
        media.listFiles()?.forEach { if (it.name !in wanted) it.delete() }
        // وأجزاء التنزيل الأخرى، ما عدا جزء هذا الملف
        app.cacheDir.listFiles { f -> f.name.startsWith("") && f.name != partOf(incoming).name }
            ?.forEach { it.delete() }
        if (media.usableSpace <= needed + safety) {
            prefs.edit().putString("nospace", JSONObject()
                .put("", incoming).put("need", needed).put("free", media.usableSpace).toString()).apply()
            throw IOException("مساحة الشاشة لا تكفي: ${incoming}")
        }
    }

    /** إعدادات العرض والصوت وطلب إعادة التشغيل القادمة من الخادم. */
    private fun applyDisp(d: JSONObject) {
        val disp = d.optJSONObject("disp")?.toString() ?: "{}"
        if (disp != prefs.getString("disp", "{}")) {
            prefs.edit().putString("disp", disp).apply()
            Handler(Looper.getMainLooper()).post { ScreenServer.onChange?.invoke() }
        }
        d.optJSONObject("disp")?.takeIf { it.has("") }?.let { o ->
            o.optInt("", -1).takeIf { it in 0..100 && it != prefs.getInt("", -1) }?.let { vol ->
                // مستوى الصوت نسبة مئوية من أقصى صوت الوسائط
                runCatching {
                    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (vol * max + 50) / 100, 0)
                    prefs.edit().putInt("", vol).apply()
                }
            }
        }
        val rs = d.optInt("restart", 0)
        if (rs > prefs.getInt("restart", 0)) {
            prefs.edit().putInt("restart", rs).apply()
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    app.startActivity(Intent(app, PlayerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
            }
        }
    }
}
