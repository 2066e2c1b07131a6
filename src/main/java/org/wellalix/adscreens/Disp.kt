/*
 * Device figures for ScreenServer's /status: free and total space where the media lives, and the
 * battery, memory and uptime of the device.
 */
package org.wellalix.adscreens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import org.json.JSONObject

object Disp {
    /** مساحة مجلد الوسائط بالبايت. */
    fun storage(c: Context): JSONObject {
        val d = c.filesDir
        return JSONObject().put("free", d.usableSpace).put("total", d.totalSpace)
    }

    /** البطارية والذاكرة ومدة التشغيل. */
    fun health(c: Context): JSONObject {
        val o = JSONObject().put("uptime", SystemClock.elapsedRealtime() / 1000)
        c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { b ->
            o.put("battery", b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                .put("plugged", b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
                .put("temp", b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0)
        }
        val m = ActivityManager.MemoryInfo()
        (c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(m)
        return o.put("memFree", m.availMem).put("memTotal", m.totalMem)
    }
}
