/*
 * Lets the user pick what this device does: a display screen, a cloud-linked screen or a local
 * hub. The chosen mode is saved in the "app" preferences, and later launches read it to skip this
 * chooser. Cloud linking runs as a chain of dialogs. It first loads a server list, then either
 * sends a join request and polls until a manager approves it, or registers with a typed host and
 * code. Network work runs on background threads, and each result is posted back with
 * runOnUiThread.
 */
package org.wellalix.adscreens

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.security.SecureRandom

class MainActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val p = getSharedPreferences("app", MODE_PRIVATE)
        // A saved mode starts its activity straight away. A null or unknown value falls through
        // and builds the chooser. Starting as "player" also clears "suspended", as every path into
        // the player here does.
        when (p.getString("mode", null)) {
            "player" -> { p.edit().remove("suspended").apply(); go(PlayerActivity::class.java); return }
            "hub" -> { go(HubActivity::class.java); return }
        }
        // Cloud.init runs before Cloud.linked and Cloud.url are read for the cloud card's text.
        Cloud.init(this)
        val linked = Cloud.linked
        // Kept in a variable so it can take focus once the view is set up.
        val focus = Ui.card(this, "📺", "هذا الجهاز شاشة عرض", "يعرض الإعلانات والمحتوى ويعود له تلقائياً", true) {
            pick(p, "player", PlayerActivity::class.java)
        }
        val root = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Ui.INK)
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            val dp = Ui.dp(this@MainActivity, 28f)
            setPadding(dp, dp, dp, dp)
        }
        col.addView(Ui.header(this), Ui.lp(this, 0f))
        col.addView(TextView(this).apply {
            text = "اختر وضع هذا الجهاز"; textSize = 16f; setTextColor(Ui.CREAM); gravity = Gravity.CENTER
        }, Ui.lp(this, 28f))
        col.addView(focus, Ui.lp(this, 16f))
        col.addView(Ui.card(this, "☁", if (linked) "فصل الشاشة عن الخادم" else "ربط الشاشة بخادم سحابي",
            if (linked) "مرتبطة الآن بـ " + Cloud.url?.removePrefix("https://") else "تحكم بها من لوحة AdPanel على الإنترنت", false) { linkCloud() }, Ui.lp(this))
        col.addView(Ui.card(this, "🖥", "جهاز مركزي", "مستودع وصفحة تحكم على الشبكة المحلية", false) {
            pick(p, "hub", HubActivity::class.java)
        }, Ui.lp(this))
        col.addView(TextView(this).apply {
            text = "v69  ·  ads.screens.example"
            textSize = 13f; setTextColor(Ui.MUTE); gravity = Gravity.CENTER
        }, Ui.lp(this, 28f))
        root.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        focus.requestFocus()
    }

    /**
     * Saving the mode first means the next launch skips the chooser through the check in onCreate.
     */
    private fun pick(p: android.content.SharedPreferences, mode: String, cls: Class<*>) {
        p.edit().putString("mode", mode).remove("suspended").apply()
        // Open the Home settings so the player can be chosen as launcher (best-effort).
        if (mode == "player") runCatching {
            startActivity(Intent(android.provider.Settings.ACTION_HOME_SETTINGS))
        }
        go(cls)
    }

    private fun go(c: Class<*>) {
        startActivity(Intent(this, c).putExtra("askperms", true))
        // Finishing removes the chooser, so Back does not return to it.
        finish()
    }

    private fun linkCloud() {
        if (Cloud.linked) {
            AlertDialog.Builder(this).setMessage("فصل الشاشة عن الخادم ${Cloud.url}؟")
                .setPositiveButton("فصل") { _, _ ->
                    Cloud.unlink(); recreate() }
                .setNegativeButton("إلغاء", null).show()
            return
        }
    // Not linked yet: load the known servers and let the installer choose one.
    val prog = AlertDialog.Builder(this).setMessage("جارٍ تحميل قائمة الخوادم…").show()
    // ScreenServer.start and Cloud.servers run off the main thread. Only the dialog updates go
    // back through runOnUiThread.
    Thread {
        ScreenServer.start(this)
        val servers = Cloud.servers(this)
        runOnUiThread { prog.dismiss(); chooseServer(servers) }
    }.start()
  }

  // Step 1: choose a server (or enter one by code).
  private fun chooseServer(servers: List<Pair<String, String>>) {
    // Each pair shows its first value above its second. The first is passed on as the label and
    // the second as the host.
    val rows = servers.map { "${it.first}\n${it.second}" }
    val items = (rows + "عنوان آخر…").toTypedArray<CharSequence>()
    AlertDialog.Builder(this).setTitle("اختر الخادم")
      .setItems(items) { _, i ->
        if (i < servers.size) askMethod(servers[i].second, servers[i].first)
        else manualLink("")
      }
      .setNegativeButton("إلغاء", null).show()
  }

  // Step 2: chosen server — ask to join (manager approves) or enter a pair code.
  private fun askMethod(host: String, label: String) {
    AlertDialog.Builder(this)
      .setTitle(label)
      .setMessage("سيصل طلب الإضافة إلى لوحة التحكم ويوافق عليه المدير خلال 30 ثانية. يمكنك إعادة الإرسال إن لم يتم.")
      .setPositiveButton("إرسال طلب للمدير") { _, _ -> sendJoin(host, label) }
      .setNeutralButton("لدي رمز ربط") { _, _ -> manualLink(host) }
      .setNegativeButton("رجوع") { _, _ -> linkCloud() }.show()
  }

  // Join request: the manager identifies the screen by its code; the screen
  // polls until the request is approved, rejected or expired.
  private fun sendJoin(host: String, label: String) {
    // nextInt(9000) gives 0..8999, so the code is always four digits from 1000 to 9999.
    val code = (1000 + SecureRandom().nextInt(9000)).toString()
    val secret = java.util.UUID.randomUUID().toString().replace("-", "")
    // Set by the dialog's cancel button on the UI thread and read by the polling thread at the top
    // of each loop. Polling stops at the next check, up to one 2-second sleep later.
    var cancelled = false
    val dlg = AlertDialog.Builder(this)
      .setTitle("بانتظار موافقة المدير")
      .setMessage("جارٍ إرسال الطلب…")
      .setCancelable(false)
      .setNegativeButton("إلغاء") { _, _ -> cancelled = true }
      .show()
    Thread {
      val err = Cloud.joinStart(this, host, ScreenServer.name, code, secret)
      if (err != null) { runOnUiThread { dlg.dismiss(); joinResult("تعذّر إرسال الطلب: $err", host, label) }; return@Thread }
      val t0 = System.currentTimeMillis()
      outer@while (!cancelled) {
        // Whole seconds left of 30, found by integer division. For example, 12.7 s elapsed gives
        // 30 - 12 = 18.
        val left = 30 - ((System.currentTimeMillis() - t0) / 1000)
        val r = Cloud.joinPoll(this, host, secret)
        // A null response or any other state matches nothing, so polling simply continues.
        when (r?.optString("state")) {
          "approved" -> {
            // r cannot be null here because a non-null state matched.
            Cloud.joinSave(this, host, r!!.getString("token"))
            runOnUiThread {
              dlg.dismiss()
              Toast.makeText(this, "تمت الموافقة. بدء وضع شاشة العرض…", Toast.LENGTH_LONG).show()
              val p = getSharedPreferences("app", MODE_PRIVATE)
              p.edit().putString("mode", "player").remove("suspended").apply()
              go(PlayerActivity::class.java)
            }
            break@outer
          }
          "rejected" -> { runOnUiThread { dlg.dismiss(); joinResult("رفض المدير الطلب.", host, label) }; break@outer }
          "expired"  -> { runOnUiThread { dlg.dismiss(); joinResult("انتهت مهلة الطلب (30 ثانية) دون موافقة.", host, label) }; break@outer }
        }
        // The local timeout fires only when left is -4 or less, meaning 34 seconds have elapsed.
        // This gives the server's own "expired" state a few seconds of grace.
        if (left < -3) { runOnUiThread { dlg.dismiss(); joinResult("انتهت مهلة الطلب (30 ثانية) دون موافقة.", host, label) }; break@outer }
        // Negative remaining time is shown as 0 during the grace period.
        sendJoinMsg(dlg, "الخادم: $label\n\nرمز التحقق:  $code\n\nيوافق المدير في لوحة التحكم على الطلب الذي يحمل هذا الرمز.\nمتبقٍ ${if (left > 0) left else 0} ثانية")
        Thread.sleep(2000)
      }
    }.start()
  }

  private fun sendJoinMsg(dlg: AlertDialog, m: String) { runOnUiThread { dlg.setMessage(m) } }
  /**
   * Retrying calls sendJoin again, which makes a new code and secret.
   */
  private fun joinResult(m: String, host: String, label: String) {
    AlertDialog.Builder(this).setMessage(m)
      .setPositiveButton("إعادة الطلب") { _, _ -> sendJoin(host, label) }
      .setNeutralButton("خادم آخر") { _, _ -> linkCloud() }
      .setNegativeButton("إغلاق", null).show()
  }

  // Manual: enter server host + link code (+ optional group).
  private fun manualLink(prefill: String) {
    // The prefill is the chosen server's host, or empty when "another address" was picked.
    val urlIn = EditText(this).apply { hint = "عنوان الخادم، مثل ads.screens.example"; setText(prefill); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI }
    val codeIn = EditText(this).apply { hint = "رمز الربط (من صفحة التحكم)"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
    val grpIn = EditText(this).apply { hint = "الفرع (اختياري)، مثل: فرع الرياض" }
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // These padding values are raw pixels, unlike the dp-scaled padding of the main column.
      setPadding(48, 16, 48, 0)
      addView(urlIn); addView(codeIn); addView(grpIn)
    }
    AlertDialog.Builder(this).setTitle("ربط برمز").setView(row)
      .setPositiveButton("ربط") { _, _ ->
        val prog = AlertDialog.Builder(this).setMessage("جارٍ الربط…").setCancelable(false).show()
        Thread {
          ScreenServer.start(this)
          // Only the group is trimmed; the host and code go as typed. A null result means success,
          // and anything else is an error text.
          val err = Cloud.register(this, urlIn.text.toString(), codeIn.text.toString(), grpIn.text.toString().trim())
          runOnUiThread {
            prog.dismiss()
            // On failure the error text itself is shown, and the form is not reopened.
            Toast.makeText(this, if (err == null) "تم الربط بالخادم. بدء وضع شاشة العرض…" else err, Toast.LENGTH_LONG).show()
            if (err == null) {
              val p2 = getSharedPreferences("app", MODE_PRIVATE)
              p2.edit().putString("mode", "player").remove("suspended").apply()
              go(PlayerActivity::class.java)
            }
          }
        }.start()
      }
      .setNegativeButton("إلغاء", null).show()
  }
}

/*
 * Recognises image files by extension and decodes them downsampled towards a target size. The
 * decoded bitmap is then rotated to match its EXIF orientation tag.
 */
fun isImage(f: File): Boolean =
    f.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

fun decode(f: File, w: Int, h: Int): Bitmap? {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, opts)
    var s = 1
    // Doubles the sample size while halving still keeps both sides at or above the target;
    // 4000x3000 for 1000x700 gives 4, so the result is 1000x750.
    while (opts.outWidth / (s * 2) >= w && opts.outHeight / (s * 2) >= h) s *= 2
    return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })?.let { b ->
        val ori = try { ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) } catch (_: Throwable) { 1 }
        // Only EXIF values 6, 3 and 8 rotate the bitmap; any other value, or an unreadable EXIF,
        // leaves it as decoded.
        val deg = when (ori) { 6 -> 90f; 3 -> 180f; 8 -> 270f; else -> 0f }
        if (deg == 0f) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg) }, true)
    }
}

const val UDP_PORT = 8081
const val HTTP_PORT = 8080
const val AGENT_VERSION = 69
const val DEFAULT_EXIT_PIN = "123456"
