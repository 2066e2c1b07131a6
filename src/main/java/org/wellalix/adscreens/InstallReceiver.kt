/*
 * Handles PackageInstaller session results. Success calls Updater.done, and any other status,
 * including a missing one read as -1, calls Updater.fail with the installer's message or a
 * default. When user confirmation is needed, it opens the system's confirmation intent.
 */
package org.wellalix.adscreens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val conf = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // إيقاف التشغيل أربع دقائق ريثما يؤكّد المستخدم التثبيت.
                PlayerService.pausedUntil = System.currentTimeMillis() + 240_000
                // NEW_TASK is needed to start an activity from a receiver context, and any launch
                // failure is reported through Updater.fail.
                runCatching { c.startActivity(conf?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { Updater.fail("تعذّر فتح نافذة التثبيت") }
            }
            PackageInstaller.STATUS_SUCCESS -> Updater.done()
            else -> Updater.fail(
                i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "فشل التثبيت"
            )
        }
    }
}
