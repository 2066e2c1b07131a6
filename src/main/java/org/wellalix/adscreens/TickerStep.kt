/*
 * Animates a ticker value frame by frame in three phases, timed from uptime t0: from→mid over d1
 * ms, a hold at mid for hold ms, then mid→to over d2 ms. Each run reschedules itself until the
 * end, or stops as soon as the bar's generation changes.
 */
package org.wellalix.adscreens

import android.os.SystemClock

internal class TickerStep(
    private val gen: Int,
    private val bar: PlayerActivity.TickerBar,
    private val t0: Long,
    private val d1: Long,
    private val set: (Float) -> Unit,
    private val from: Float,
    private val mid: Float,
    private val hold: Long,
    private val d2: Long,
    private val to: Float,
    private val activity: PlayerActivity,
) : Runnable {
    override fun run() {
        // Устарел (перезапуск или новый цикл): тихо выходим.
        if (gen != bar.tkGen) return
        val e = SystemClock.uptimeMillis() - t0
        when {
            // Linear interpolation; with from=0, mid=1 and d1=200, at e=50 this gives 0.25.
            e < d1 -> set(from + (mid - from) * e / d1)
            e < d1 + hold -> set(mid)
            e < d1 + hold + d2 -> set(mid + (to - mid) * (e - d1 - hold) / d2)
            else -> {
                set(to)
                // Через 300 мс обновляем бегущую строку, если поколение не сменилось.
                activity.h.postDelayed({ if (gen == bar.tkGen) bar.refresh(force = true) }, 300)
                return  // обрывает цикл: следующий шаг не планируется
            }
        }
        // Следующий шаг — на следующем кадре анимации.
        bar.tkText.postOnAnimation(this)
    }
}
