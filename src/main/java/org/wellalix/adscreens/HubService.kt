/*
 * Foreground service for the hub. Each start command posts a minimal notification with the hub
 * URL, declares special use on API 34 and later, and starts HubServer. It returns START_STICKY so
 * the system recreates the service after killing it.
 */
package org.wellalix.adscreens

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** يبقي خادم الجهاز المركزي حياً كخدمة أمامية بإشعار مستمر. */
class HubService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        val n = fgNotification(this, "hub", "الجهاز المركزي", "الجهاز المركزي يعمل",
            "http://${localIp()}:$HUB_PORT", android.R.drawable.stat_sys_upload)
        if (Build.VERSION.SDK_INT >= 34) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, n)
        HubServer.start(this)
        return START_STICKY
    }
}
