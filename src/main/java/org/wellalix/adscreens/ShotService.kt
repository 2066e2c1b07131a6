/*
 * Accessibility service (res/xml/shot_service). It follows which app is in front from window state
 * changes, for Guard when usage access is missing, and takes screenshots on API 30 and later,
 * which go to Cloud.uploadShot as JPEG. Without it, a request falls back to ScreenServer.onShot,
 * where the player draws its own window.
 */
package org.wellalix.adscreens

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import java.io.ByteArrayOutputStream

/** خدمة إمكانية الوصول: التطبيق الأمامي ولقطات الشاشة. */
class ShotService : AccessibilityService() {
    companion object {
        @Volatile var instance: ShotService? = null
        /** The package of the last window in front, and when it came (System.currentTimeMillis). */
        @Volatile var lastPkg: String? = null
        @Volatile var lastPkgAt = 0L

        /** هل يمكن أخذ لقطة الآن؟ */
        fun ready(): Boolean = instance != null && Build.VERSION.SDK_INT >= 30

        /** يأخذ لقطة ويرفعها؛ بلا الخدمة يطلبها من المشغل. */
        fun request() {
            val s = instance
            if (s == null || Build.VERSION.SDK_INT < 30) { ScreenServer.onShot?.invoke(); return }
            s.takeScreenshot(Display.DEFAULT_DISPLAY, s.mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(r: ScreenshotResult) {
                    // A buffer that can't be wrapped falls back to the player's own shot too.
                    val bm = runCatching { Bitmap.wrapHardwareBuffer(r.hardwareBuffer, r.colorSpace)
                        ?.copy(Bitmap.Config.ARGB_8888, false) }.getOrNull()
                    r.hardwareBuffer.close()
                    if (bm == null) { ScreenServer.onShot?.invoke(); return }
                    val out = ByteArrayOutputStream()
                    bm.compress(Bitmap.CompressFormat.JPEG, 70, out)
                    Cloud.uploadShot(out.toByteArray())
                }

                override fun onFailure(code: Int) { ScreenServer.onShot?.invoke() }
            })
        }
    }

    override fun onServiceConnected() { instance = this }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        if (e?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val p = e.packageName?.toString() ?: return
        if (p != lastPkg) { lastPkg = p; lastPkgAt = System.currentTimeMillis() }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
