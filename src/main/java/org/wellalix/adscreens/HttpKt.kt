/*
 * Shared helpers used by the services and the hub. They start foreground services and build their
 * notifications across Android versions, and they validate file names. They also compare strings,
 * generate six-digit codes, delay failed authentication attempts and find the device's LAN
 * address.
 */
@file:JvmName("HttpKt")

package org.wellalix.adscreens

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections

private val authLock = Any() // يجعل تأخير المحاولات الفاشلة متسلسلاً

/** يبدأ خدمة أمامية على أندرويد 8+ وخدمة عادية قبله. */
fun startFg(c: Context, i: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i) else c.startService(i)
}

/** يبني إشعار خدمة أمامية، وينشئ قناته على أندرويد 8+. */
fun fgNotification(c: Context, channel: String, channelName: String, title: String, text: String?, icon: Int): Notification {
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val ch = NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_MIN)
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        Notification.Builder(c, channel)
    } else @Suppress("DEPRECATION") Notification.Builder(c).setPriority(Notification.PRIORITY_MIN)
    b.setContentTitle(title).setSmallIcon(icon)
    if (text != null) b.setContentText(text)
    return b.build()
}

/**
 * Rejects empty names, any slash or backslash, and the . and .. entries, so the name is always a
 * single path component.
 */
fun safeName(n: String): Boolean =
    n.isNotEmpty() && !n.contains('/') && !n.contains('\\') && n != "." && n != ".."

/**
 * MessageDigest.isEqual compares the UTF-8 bytes without returning early at the first mismatch.
 */
fun same(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

/**
 * nextInt(900000) returns 0..899999, so the result is always between 100000 and 999999, which is
 * six digits.
 */
fun code6(): String = (100000 + SecureRandom().nextInt(900000)).toString()

/** يؤخّر كل محاولة فاشلة ثانيةً، والمحاولات المتزامنة تنتظر بعضها عبر authLock. */
fun failDelay() {
    // The sleep runs while the lock is held, so three simultaneous failures return after about
    // one, two and three seconds.
    synchronized(authLock) { Thread.sleep(1_000) }
}

/**
 * Returns the first non-loopback IPv4 address on any interface; if none is found or any error
 * occurs, the result is "؟".
 */
fun localIp(): String = runCatching {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .flatMap { Collections.list(it.inetAddresses) }
        .first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress
}.getOrNull() ?: "؟"
