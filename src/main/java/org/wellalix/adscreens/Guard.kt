/*
 * Decides whether the player display should be brought back to the front by tracking which package
 * is in the foreground and since when. foreground reads the current package from usage events, or
 * from ShotService when usage access is missing, and keeps it in the shared singleton fields fg,
 * fgSince and lastAllowedAt. needRelaunch checks screen state, allow lists, grace periods and the
 * last launch time in a fixed order, and stores a reason text in why. launched should be called
 * after each launch so the gap checks and the periodic counter stay current. outSec separately
 * reports how long the display has been continuously out of view.
 */
package org.wellalix.adscreens

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import org.json.JSONArray

/**
 * يضمن عودة العرض عند الانتقال إلى تطبيق آخر غير مسموح.
 *
 * البيئات:
 *  - تطبيق خارجي: إعادة فتح محكومة مع فترة سماح وحد أدنى بين المحاولات.
 *  - لا تطبيق: إعادة فتح المشغّل الداخلي.
 */
object Guard {
    // تطبيقات الدفع: مسموحة دائماً.
    private val PAY_ALLOW = listOf("io.nearpay")

    /**
     * Packages that never cause a relaunch; matches also accepts any package beginning with one of
     * these names followed by a dot.
     */
    private val DEFAULT_ALLOW =
        PAY_ALLOW + listOf(
            "com.android.nfc",
            "com.google.android.gms",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
        "com.samsung.android.packageinstaller",
        "com.miui.packageinstaller",
    )

    /**
     * Last known foreground package and the time it came to the front, or the time it left when fg
     * is null; only foreground changes them.
     */
    private var fg: String? = null
    private var fgSince = 0L
    /**
     * Start of the current continuous out-of-view stretch, zero while in view; only outSec reads
     * or writes it.
     */
    private var outSince = 0L
    /**
     * Once set, foreground stops using the 12-hour first scan and queries only from lastEventTs,
     * the newest event time seen so far.
     */
    private var inited = false
    private var lastEventTs = 0L

    // مهلة الخروج: ثوانٍ من الإعداد watchdog، بحد أدنى 4 ثوانٍ.
    private fun dwell(c: Context): Long =
        kotlin
            .math
            .max(
                c.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("watchdog", 2) * 1000L,
                4000L,
            )

    // هل مرّت مهلة watchdog منذ اختفاء العرض؟
    private fun leftLongEnough(c: Context): Boolean =
        System.currentTimeMillis() - PlayerActivity.hiddenAt >=
            c.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("watchdog", 2) * 1000L

    /**
     * Packages with these prefixes get SYSTEM_DWELL_MS in needRelaunch instead of dwell.
     */
    private fun isSystemHelper(p: String) =
        p == "android" || p.startsWith("com.android.") || p.startsWith("com.samsung.") || p.startsWith("com.sec.")

    // هل يوجد تطبيق دفع أو تطبيق مسموح مثبّت؟ يُعاد فحصه كل دقيقة فقط.
    private var payInstalled = false
    /**
     * Zero forces a scan on the first call.
     */
    private var payChecked = 0L

    /**
     * Scans installed packages against PAY_ALLOW plus the user allow list at most once every 60 s
     * and caches the result. If the scan throws, the result is true, which blocks periodic
     * relaunches in needRelaunch's branch without usage or accessibility access.
     */
    private fun paymentInstalled(c: Context): Boolean {
        val now = System.currentTimeMillis()
        if (now - payChecked > 60_000L) {
            payChecked = now
            payInstalled =
                try {
                    c.packageManager.getInstalledPackages(0).any {
                        matches(PAY_ALLOW + userAllow(), it.packageName)
                    }
                } catch (_: Throwable) {
                    true
                }
        }
        return payInstalled
    }

    /**
     * Counts as granted when the app-op is allowed, or when it is at default and
     * PACKAGE_USAGE_STATS is granted; any exception means not granted.
     */
    fun hasUsage(c: Context): Boolean =
        try {
            val ops = c.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode =
                if (Build.VERSION.SDK_INT >= 29) {
                    // unsafeCheckOpNoThrow is used from API 29; older versions use the deprecated
                    // checkOpNoThrow.
                    ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName)
                } else {
                    @Suppress("DEPRECATION")
                    ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), c.packageName)
                }
            mode == AppOpsManager.MODE_ALLOWED ||
                (mode == AppOpsManager.MODE_DEFAULT && c.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED)
        } catch (_: Throwable) {
            false
        }

    /**
     * Volatile so writes from launched are visible to threads calling needRelaunch.
     */
    @Volatile private var lastLaunch = 0L
    /**
     * Copy of the foreground package last seen by needRelaunch, for readers outside this object.
     */
    @Volatile var lastFg: String? = null

    /**
     * Set by foreground whenever it sees an allowed package; needRelaunch stays quiet for
     * QUIET_AFTER_ALLOWED_MS after it.
     */
    private var lastAllowedAt = 0L
    private const val MIN_GAP_MS = 5000L // أقل فاصل بعد آخر إطلاق
    private const val UNKNOWN_GAP_MS = 10000L // فاصل الإطلاق حين يكون الأمامي مجهولاً
    private const val SYSTEM_DWELL_MS = 20000L // مهلة تطبيقات النظام
    private const val QUIET_AFTER_ALLOWED_MS = 15000L // بعد تطبيق مسموح: لا إعادة

    /**
     * Sets lastLaunch for the MIN_GAP_MS, UNKNOWN_GAP_MS and 60 s checks. Periodic launches are
     * also appended to pulls, which keeps only the newest 50, so pulls10 never exceeds 50.
     */
    fun launched(periodic: Boolean = false) {
        lastLaunch = System.currentTimeMillis()
        // نُسجّل محاولات المراقبة فقط — الإطلاقات اليدوية/الاستئناف لا تدخل العدّاد.
        if (periodic) {
            synchronized(pulls) {
                pulls.addLast(lastLaunch)
                while (pulls.size > 50) pulls.removeFirst()
            }
        }
    }

    /**
     * Watching applies only in player mode, when not suspended, not paused, and once any
     * pausedUntil time has passed.
     */
    fun active(c: Context): Boolean {
        val p = c.getSharedPreferences("app", Context.MODE_PRIVATE)
        return p.getString("mode", null) == "player" && !p.getBoolean("suspended", false) &&
            !PlayerService.paused && System.currentTimeMillis() >= PlayerService.pausedUntil
    }

    /**
     * Periodic launch times, oldest first; guarded by its own monitor, not by the object lock that
     * outSec and foreground use.
     */
    private val pulls = ArrayDeque<Long>()

    // عدد الإطلاقات الدورية خلال آخر 10 دقائق.
    fun pulls10(): Int {
        synchronized(pulls) {
            val cutoff = System.currentTimeMillis() - 10 * 60_000L
            // Entries older than ten minutes are removed while counting, so this call also trims
            // the deque.
            while (pulls.isNotEmpty() && pulls.first() < cutoff) pulls.removeFirst()
            return pulls.size
        }
    }

    /**
     * ثوانٍ متواصلة خارج العرض (تطبيق غير مسموح في الأمام) مع استيفاء
     * الحالة الأساسية. صفر يعني ضمن المهلة (أو ليست حالة مراقبة).
     */
    @Synchronized
    fun outSec(c: Context): Int {
        val now = System.currentTimeMillis()
        val app = ScreenServer.appPkg
        val underWatch =
            active(c) &&
                (c.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        val out =
            when {
                !underWatch -> false
                // بلا تطبيق خارجي: خارج ما دام العرض مختفياً ومرّت مهلة العودة.
                app == null -> !(PlayerActivity.visible || !leftLongEnough(c))
                !canSee(c) -> false
                else -> {
                    val cur = foreground(c)
                    // Out only when a known, non-allowed package other than the external app has
                    // been in front for at least dwell; an unknown foreground counts as in view.
                    cur != null && cur != app && !isAllowed(cur) && now - fgSince >= dwell(c)
                }
            }
        if (!out) {
            outSince = 0L
            return 0
        }
        // The first out call starts the clock and returns 0; if out began 3500 ms earlier, the
        // result is 3.
        if (outSince == 0L) outSince = now
        return ((now - outSince) / 1000).toInt()
    }

    /**
     * Reads the allow list fresh on each call as a JSON array of package names; malformed JSON
     * gives an empty list.
     */
    private fun userAllow(): List<String> {
        val arr =
            try {
                JSONArray(ScreenServer.prefs.getString("allow", "[]"))
            } catch (_: Throwable) {
                JSONArray()
            }
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Exact name or dotted prefix: the entry io.nearpay matches io.nearpay.pos but not
     * io.nearpayx.
     */
    private fun matches(
        list: List<String>,
        pkg: String,
    ): Boolean = list.any { pkg == it || pkg.startsWith("$it.") }

    fun isAllowed(pkg: String): Boolean = matches(DEFAULT_ALLOW + userAllow(), pkg)

    @Volatile var why: String = ""

    /**
     * True when pkg provides an activity for the HOME category.
     */
    private fun isHome(c: Context, pkg: String): Boolean {
        val intent =
            Intent(Intent.ACTION_MAIN).addCategory(
                Intent.CATEGORY_HOME,
            )
        return c
            .packageManager
            .queryIntentActivities(intent, 0)
            .any { it.activityInfo.packageName == pkg }
    }

    /**
     * التطبيق الأمامي الحالي: من خدمة إمكانية الوصول إن لم يتوفر إذن الاستخدام،
     * وإلا من أحداث الاستخدام منذ آخر استعلام.
     */
    @Synchronized
    fun foreground(c: Context): String? {
        // Without usage access, the package last reported by the accessibility service is used;
        // fgSince takes its timestamp only when the package changes.
        if (!hasUsage(c) && ShotService.instance != null) {
            val p = ShotService.lastPkg
            if (p != fg) {
                fg = p
                fgSince = ShotService.lastPkgAt
            }
            fg?.let { if (isAllowed(it)) lastAllowedAt = System.currentTimeMillis() }
            return fg
        }
        val usm = c.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return fg
        val now = System.currentTimeMillis()
        try {
            // أول مرة: آخر 12 ساعة، بعدها من آخر حدث فقط.
            val events = usm.queryEvents(if (inited) lastEventTs else now - 43_200_000L, now + 1000)
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                @Suppress("DEPRECATION")
                when (event.eventType) {
                    // Only a change of package resets fgSince, so repeated foreground events for
                    // the same app keep its original start time.
                    UsageEvents.Event.MOVE_TO_FOREGROUND ->
                        if (event.packageName != fg) {
                            fg = event.packageName
                            fgSince = event.timeStamp
                        }
                    // When the current app moves to the background, fg becomes unknown and fgSince
                    // restarts; background events from other packages are ignored.
                    UsageEvents.Event.MOVE_TO_BACKGROUND ->
                        if (event.packageName == fg) {
                            fg = null
                            fgSince = event.timeStamp
                        }
                }
                // The next query starts from this newest timestamp instead of rescanning the whole
                // window.
                if (event.timeStamp > lastEventTs) lastEventTs = event.timeStamp
            }
            // بلا أحداث في البداية: آخر تطبيق استُخدم خلال يوم.
            if (!inited && fg == null) {
                // Picks the package with the latest lastTimeUsed in the past day, skipping entries
                // that were never used.
                usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 86_400_000L, now)
                    ?.filter { it.lastTimeUsed > 0L }
                    ?.maxByOrNull { it.lastTimeUsed }
                    ?.let {
                        fg = it.packageName
                        fgSince = it.lastTimeUsed
                    }
            }
            // Reached only without an exception, so a failed first query repeats the 12-hour scan
            // on the next call.
            inited = true
        } catch (_: Throwable) {
        }
        fg?.let { if (isAllowed(it)) lastAllowedAt = now }
        return fg
    }

    /** هل يمكن معرفة التطبيق الأمامي؟ عبر إذن الاستخدام أو خدمة إمكانية الوصول. */
    fun canSee(c: Context): Boolean = hasUsage(c) || ShotService.instance != null

    /** هل التطبيق الأمامي مسموح؟ */
    fun allowedOnTop(c: Context): Boolean {
        // An unknown foreground, or no way to see it, counts as not allowed.
        if (!canSee(c)) return false
        val cur = foreground(c)
        return cur != null && isAllowed(cur)
    }

    /**
     * هل نُعيد عرضنا الآن؟ إعادة فتح محكومة بفترة سماح، والسبب يُحفظ في why.
     */
    fun needRelaunch(
        c: Context,
        periodic: Boolean,
    ): Boolean {
        // Checks run in order and the first match decides, so allowed apps, the quiet period and
        // the launch gap take priority over every relaunch rule below them.
        val app = ScreenServer.appPkg
        val now = System.currentTimeMillis()

        // الشاشة مطفأة: لا إعادة فتح.
        if (!(c.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) {
            why = "الشاشة مطفأة"
            return false
        }

        if (!canSee(c)) {
            why = "بلا إذن الاستخدام ولا إمكانية الوصول"
            return if (app == null) {
                // No external app: relaunch when the display is hidden; periodic checks also wait
                // for the watchdog seconds.
                !PlayerActivity.visible && (!periodic || leftLongEnough(c))
            } else {
                // With an external app but no visibility, a non-periodic call always relaunches;
                // periodic ones do so only when no payment or allowed app is installed and at
                // least 60 s have passed since the last launch.
                !periodic || (!paymentInstalled(c) && now - lastLaunch >= 60_000L)
            }
        }

        val cur = foreground(c)
        lastFg = cur

        if (cur != null && isAllowed(cur)) {
            why = "تطبيق مسموح ظاهر"
            return false
        }
        if (now - lastAllowedAt < QUIET_AFTER_ALLOWED_MS) {
            why = "بعد تطبيق مسموح"
            return false
        }
        if (now - lastLaunch < MIN_GAP_MS) {
            why = "سُحب للتو"
            return false
        }

        if (app == null) {
            if (PlayerActivity.visible) {
                why = "العرض ظاهر"
                return false
            }
            if (periodic && !leftLongEnough(c)) {
                why = "ينتظر ثواني العودة"
                return false
            }
            why = "يعيد العرض"
            return true
        }

        val relaunch =
            if (cur == null) {
                // الأمامي مجهول: ننتظر المهلة وفاصلاً أطول منذ آخر إطلاق.
                val keyguardCycle = hasUsage(c) && now - fgSince >= dwell(c)
                keyguardCycle && now - lastLaunch >= UNKNOWN_GAP_MS
            } else if (cur == app) {
                false
            } else if (cur == c.packageName || isHome(c, cur)) {
                // تطبيقنا نفسه أو الشاشة الرئيسية: العودة فوراً.
                true
            } else {
                // تطبيقات النظام تُمنح مهلة أطول، وغيرها مهلة watchdog.
                val limit = if (isSystemHelper(cur)) SYSTEM_DWELL_MS else dwell(c)
                // Example: watchdog 2 gives a dwell of 4000 ms, so a user app in front for 5 s
                // triggers a relaunch, while a com.android. package needs 20 s.
                now - fgSince >= limit
            }

        // The reason shows the foreground package, or ? when it is unknown, and the dwell in
        // seconds while waiting.
        why =
            if (cur == app) {
                "التطبيق ظاهر"
            } else {
                (if (relaunch) "يعيد التطبيق (كان $cur" else "ينتظر ${dwell(c) / 1000} ث (ظاهر: ${cur ?: "؟"}") + ")"
            }
        return relaunch
    }
}
