/*
 * Hub control screen. On creation it starts the hub server and its foreground service, then shows
 * the LAN URL and the current login code. It offers buttons to issue a new code or to leave hub
 * mode. The text is rebuilt by show on every resume and after a new code is issued.
 */
package org.wellalix.adscreens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class HubActivity : Activity() {
    private lateinit var info: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // The notification permission is requested only on API 33 and later, where posting the
        // service's notification needs it.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)

        // تشغيل خادم الجهاز المركزي وخدمته الأمامية.
        HubServer.start(this)
        startFg(this, Intent(this, HubService::class.java))

        info = TextView(this).apply {
            textSize = 19f
            gravity = Gravity.CENTER
            setTextColor(Ui.CREAM)
            setPadding(32, 32, 32, 32)
            background = Ui.bg(this@HubActivity, Ui.CARD, Ui.LINE)
        }

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Ui.INK)
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val pad = Ui.dp(this@HubActivity, 28f)
            setPadding(pad, pad, pad, pad)
        }
        content.addView(Ui.header(this, true))
        content.addView(info, Ui.lp(this, 24f))
        content.addView(
            Ui.button(this, "رمز دخول جديد", primary = true) { HubServer.start(this); HubServer.resetPassword(); show() },
            Ui.lp(this, 20f)
        )
        // Stopping the service and removing the saved "mode" leaves hub mode before MainActivity
        // opens; finish removes this screen from the back stack.
        content.addView(Ui.button(this, "تغيير الوضع") {
            stopService(Intent(this, HubService::class.java))
            getSharedPreferences("app", MODE_PRIVATE).edit().remove("mode").apply()
            startActivity(Intent(this, MainActivity::class.java)); finish()
        }, Ui.lp(this))

        scroll.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        setContentView(scroll)
    }

    override fun onResume() {
        super.onResume()
        show()
    }

    private fun show() {
        // يُعرض الرمز الأولي ما دام لم يُغيَّر من الصفحة.
        val pw = HubServer.prefs.getString("hubpw_init", null)
        // The URL comes from localIp, so it shows "؟" when no IPv4 address is found.
        info.text = "الجهاز المركزي يعمل.\n" +
            "افتح من أي متصفح على نفس الشبكة:\nhttp://${localIp()}:$HUB_PORT\n\n" +
            if (pw != null) "رمز الدخول: $pw\n(غيّره من الصفحة)"
            else "رمز الدخول تم تغييره من الصفحة.\nإن نسيته اضغط «رمز دخول جديد»."
    }
}
