/*
 * Runs an in-app self-update as a single shared state machine, and the state string picks the
 * banner text that PlayerService.syncBanner shows. offer and restore save or clear the advertised
 * update JSON under "upd" in shared preferences. start checks the install permission, then
 * downloads the APK on a background thread while updating pct. It verifies the hash, package name
 * and version code before handing the file to PackageInstaller. Results come back through done and
 * fail, and busy stops a second run from overlapping the first.
 */
package org.wellalix.adscreens

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object Updater {
    /**
     * The values used here are "", offer, downloading, install, error and need_perm.
     */
    @Volatile var state = ""
    @Volatile var pct = 0
    @Volatile var msg = ""
    @Volatile var hiddenUntil = 0L
    @Volatile private var busy = false
    /**
     * Records when a session was committed, so start can ignore repeat presses for 60 seconds.
     */
    @Volatile private var installAt = 0L

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("app", Context.MODE_PRIVATE)

    private fun info(c: Context): JSONObject? =
        runCatching { JSONObject(prefs(c).getString("upd", "") ?: "") }.getOrNull()

    fun version(c: Context): Int = info(c)?.optInt("version", 0) ?: 0

    // ── العرض ─────────────────────────────────────────────────
    fun restore(c: Context) {
        // This branch also covers a missing record, because version falls back to 0.
        if (version(c) <= AGENT_VERSION) {
            prefs(c).edit().remove("upd").apply(); state = ""; return
        }
        // Keeps any state that is already set, such as error or install, instead of resetting it
        // to offer.
        if (state == "") state = "offer"
        PlayerService.instance?.syncBanner()
    }

    fun offer(c: Context, u: JSONObject?) {
        if (u != null && u.optInt("version", 0) > AGENT_VERSION) {
            prefs(c).edit().putString("upd", u.toString()).apply()
            // While a download or install is under way, the stored JSON is refreshed but the
            // visible state is left alone.
            if (!busy && state != "install") { state = "offer"; hiddenUntil = 0 }
        } else if (!busy) {                       // لا تحديث متوفر: نظّف العرض
            prefs(c).edit().remove("upd").apply(); state = ""
        }
        PlayerService.instance?.syncBanner()
    }

    /**
     * Pressed at time T, the banner stays hidden until T plus 7,200,000 ms.
     */
    fun later() { hiddenUntil = System.currentTimeMillis() + 2 * 3600_000L }  // «لاحقاً»: تبريد ساعتين

    fun text(c: Context): String {
        val u = info(c)
        return when (state) {
            "offer" -> "⬆ تحديث متوفر (نسخة ${u?.optInt("version")}) — اضغط مطوّلاً للتحديث"
            "downloading" -> "⬇ تنزيل التحديث… $pct%"
            "install" -> "🔧 تثبيت التحديث — أكّد في النافذة (اضغط مطوّلاً لإعادة المحاولة)"
            "error" -> "⚠ تعذّر التحديث: ${msg.take(50)} — اضغط مطوّلاً للمحاولة"
            "need_perm" -> "اسمح بالتثبيت من الإعدادات ثم اضغط مطوّلاً مجدداً"
            else -> ""
        }
    }

    fun status(): JSONObject = JSONObject().put("state", state).put("pct", pct).put("msg", msg)

    private fun set(s: String, m: String = "") { state = s; msg = m; PlayerService.instance?.syncBanner() }

    // ── التنفيذ ───────────────────────────────────────────────
    fun start(c: Context) {
        if (busy || state == "downloading") return
        if (state == "install" && System.currentTimeMillis() - installAt < 60_000) return  // حماية النقر المزدوج
        val u = info(c) ?: run { set(""); return }
        // On API 26 and above, the app needs the per-app unknown-sources permission. Without it,
        // start opens that settings screen and returns, so the user must press again.
        if (Build.VERSION.SDK_INT >= 26 && !c.packageManager.canRequestPackageInstalls()) {
            set("need_perm"); PlayerService.pausedUntil = System.currentTimeMillis() + 180_000   // مهلة كافية لتفعيل الإعداد
            runCatching { c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        busy = true; pct = 0; set("downloading")
        thread {
            try {
                // Deletes any leftover file so the download starts from an empty file.
                val f = File(c.cacheDir, "update.apk").apply { delete() }
                var lastPct = -1
                Cloud.downloadUpdate(f) { done, total ->
                    pct = if (total > 0) (100 * done / total).toInt().coerceIn(0, 100) else 0
                    if (pct != lastPct) { lastPct = pct; PlayerService.instance?.syncBanner() }  // عند التغيّر فقط
                }
                // تحقق SHA-256
                val sum = u.optString("sha"); if (sum.isNotEmpty() && sha(f) != sum) throw IOException("الملف تالف (فشل التحقق)")
                val ai = c.packageManager.getPackageArchiveInfo(f.path, 0)
                // If the archive cannot be parsed, ai is null, which never equals the package
                // name, so this check throws.
                if (ai?.packageName != c.packageName) throw IOException("الملف ليس لهذا التطبيق")
                // تحقّق رقم الإصدار داخل الـ APK؛ يُتجاوز إن كان الرقم 1 أو أقل.
                val code = if (Build.VERSION.SDK_INT >= 28) ai!!.longVersionCode.toInt() else ai!!.versionCode
                if (code > 1 && code != u.optInt("version")) throw IOException("رقم النسخة داخل الملف ($code) لا يطابق المنشور (${u.optInt("version")})")
                install(c, f)
            } catch (e: Exception) { fail(e.message ?: e.javaClass.simpleName) }
            finally { busy = false }
        }
    }

    private fun sha(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n < 0) break; d.update(b, 0, n) } }
        // Produces lowercase hex, so a published hash must be lowercase to match.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(c: Context, f: File) {
        val ins = c.packageManager.packageInstaller
        // Abandons sessions this app still owns, so stale ones do not pile up.
        ins.mySessions.forEach { runCatching { ins.abandonSession(it.sessionId) } }   // نظافة جلسات عالقة
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(c.packageName)
                // On API 31 and above, asks to install without a confirmation prompt.
                if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED) }
        val id = ins.createSession(params)
        ins.openSession(id).use { s ->
            f.inputStream().use { input ->
                s.openWrite("base.apk", 0, f.length()).use { out -> input.copyTo(out); s.fsync(out) }
            }
            PlayerService.pausedUntil = System.currentTimeMillis() + 4 * 60_000L   // مهلة واسعة لشاشة التأكيد
            installAt = System.currentTimeMillis()
            set("install")
            // The session id doubles as the request code, giving each session its own
            // PendingIntent.
            val pi = PendingIntent.getBroadcast(c, id, Intent(c, InstallReceiver::class.java)
                .setAction("org.wellalix.adscreens.INSTALL_DONE"),
                PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // commit returns at once, and the outcome arrives later as a broadcast to
            // InstallReceiver.
            s.commit(pi.intentSender)
        }
    }

    /**
     * Clears the pause and keeps 120 characters of the message, of which text shows the first 50.
     */
    fun fail(m: String) { PlayerService.pausedUntil = 0; set("error", m.take(120)) }   // أظهر السبب على البانر
    /**
     * Clears the state so that text returns an empty string and the banner can drop its notice.
     */
    fun done() { state = ""; PlayerService.instance?.syncBanner() }

}
