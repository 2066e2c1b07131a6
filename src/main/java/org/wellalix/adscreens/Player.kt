/*
 * Provides ticker and launcher helpers. tkSpan turns [#rrggbb]text[/] markup into coloured spans
 * plus the matching plain text, and goRealHome opens a home app other than this one.
 */
package org.wellalix.adscreens

private val tkColorRe = Regex("""\[(#[0-9a-fA-F]{6})](.*?)\[/]""", RegexOption.DOT_MATCHES_ALL)

fun tkSpan(raw: String): Pair<String, CharSequence> {
    val sp = android.text.SpannableStringBuilder()
    var last = 0
    tkColorRe.findAll(raw).forEach { m ->
        sp.append(raw.substring(last, m.range.first))
        val st = sp.length
        sp.append(m.groupValues[2])
        sp.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(m.groupValues[1])),
            st, sp.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        last = m.range.last + 1
    }
    sp.append(raw.substring(last))
    // For example, "a[#ff0000]b[/]c" yields "abc" with b red.
    return sp.toString() to sp
}

/** Уход «домой» К НАСТОЯЩЕМУ лаунчеру, минуя свой CATEGORY_HOME. */
fun goRealHome(c: android.content.Context) {
    val h = android.content.Intent(android.content.Intent.ACTION_MAIN)
        .addCategory(android.content.Intent.CATEGORY_HOME)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    val real = c.packageManager.queryIntentActivities(h, 0)
        .map { it.activityInfo }.firstOrNull { it.packageName != c.packageName }
    try {
        c.startActivity(if (real != null)
            h.setClassName(real.packageName, real.name) else h)
    } catch (_: Throwable) {}
}
