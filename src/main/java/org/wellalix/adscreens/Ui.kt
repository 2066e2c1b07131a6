/*
 * Builds the app's views in code: a colour palette, a dp converter, and factories for a header,
 * navigation cards, buttons and layout params. Cards and buttons take their background from bg,
 * which puts two shape variants in a state list so a focused view shows a thicker CREAM stroke,
 * then wraps that in a ripple for presses. Sizes go through dp, so callers pass
 * density-independent values and get whole pixels back.
 */
package org.wellalix.adscreens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object Ui {
    const val INK  = 0xFF0E0E10.toInt()
    const val CARD = 0xFF19191D.toInt()
    const val LINE = 0xFF2A2A30.toInt()
    const val OR   = 0xFFFF5A1F.toInt()
    const val OK   = 0xFF3FCF95.toInt()
    const val CREAM= 0xFFF3EFE6.toInt()
    const val MUTE = 0xFF9A958C.toInt()

    /**
     * Multiplies by the screen density and truncates toward zero, so at density 1.5 a value of
     * 12.5 gives 18 px (18.75 cut down).
     */
    fun dp(c: Context, v: Float) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * The stroke is applied only when sw is positive, so a zero width leaves the shape without a
     * border whatever stroke colour is passed.
     */
    private fun shape(c: Context, fill: Int, stroke: Int = 0, sw: Float = 0f, r: Float = 20f) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(c, r).toFloat()
            if (sw > 0) setStroke(dp(c, sw), stroke)
        }

    /** خلفية بإطار كريمي عند التركيز وتأثير تموّج عند الضغط */
    fun bg(c: Context, fill: Int, stroke: Int = 0, r: Float = 20f): Drawable {
        val sel = StateListDrawable()
        // The focused state must be added before the empty state set, because StateListDrawable
        // uses the first match and an empty set matches every state.
        sel.addState(intArrayOf(android.R.attr.state_focused), shape(c, fill, stroke = CREAM, sw = 3f, r = r))
        // A 1.5 dp border is drawn only when a non-zero stroke colour is given, so callers passing
        // 0 get a borderless shape.
        sel.addState(intArrayOf(), shape(c, fill, stroke, if (stroke != 0)1.5f else 0f, r))
        // The white rounded shape is the ripple mask, which keeps the ripple inside the same
        // corners as the background.
        return RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), sel, shape(c, Color.WHITE, r = r))
    }

    fun header(c: Context, small: Boolean = false): View {
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        // When small is true, the logo shrinks from 96 to 64 dp and both text sizes shrink as
        // well.
        val logoPx = if (small) 64f else 96f
        val logo = ImageView(c).apply {
            setImageDrawable(c.getDrawable(R.mipmap.ic_launcher_round))
        }
        box.addView(logo, LinearLayout.LayoutParams(dp(c, logoPx), dp(c, logoPx)))
        val title = SpannableString("TecScreens").apply {
            // Only the first three characters, "Tec", get OR; the rest of the title stays white
            // from setTextColor.
            setSpan(ForegroundColorSpan(OR), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        box.addView(TextView(c).apply {
            text = title; setTextColor(Color.WHITE); textSize = if (small) 28f else 40f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER;
            setPadding(0, dp(c, 6f), 0, 0)
        })
        box.addView(TextView(c).apply {
            text = "منصة الشاشات الرقمية"; setTextColor(MUTE); textSize = if (small) 14f else 16f
            gravity = Gravity.CENTER
        })
        return box
    }

    /** بطاقة بأيقونة وعنوان ونص فرعي — للتنقل بالجهاز */
    fun card(c: Context, icon: String, title: String, sub: String,
             primary: Boolean, onClick: () -> Unit): View {
        val row = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Focusability lets key navigation land on the row, which is what activates the
            // focused background from bg.
            isFocusable = true; isClickable = true
            setOnClickListener { onClick() }
            background = bg(c, if (primary) OR else CARD, if (primary) 0 else LINE)
            setPadding(dp(c, 18f), dp(c, 18f), dp(c, 18f), dp(c, 18f))
            // With right-to-left direction, the icon, added first, sits at the right edge and the
            // text column sits to its left.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        row.addView(TextView(c).apply {
            text = icon; textSize = 28f; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(c, 52f), ViewGroup.LayoutParams.WRAP_CONTENT))
        val col = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(c, 12f), 0, 0, 0)
        }
        col.addView(TextView(c).apply {
            text = title; textSize = 20f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        })
        col.addView(TextView(c).apply {
            text = sub; textSize = 14f
            setTextColor(if (primary) 0xE6FFFFFF.toInt() else MUTE)
            setPadding(0, dp(c, 2f), 0, 0)
        })
        // A zero width with weight 1 gives the text column all the space left after the 52 dp
        // icon.
        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /**
     * Primary buttons get an OR fill with no border, larger text and 16 dp vertical padding; other
     * buttons get a CARD fill, a LINE border and 12 dp padding, with 16 dp corners in both cases.
     */
    fun button(c: Context, text: String, primary: Boolean = false, onClick: () -> Unit): TextView =
        TextView(c).apply {
            this.text = text; gravity = Gravity.CENTER; textSize = if (primary)20f else 16f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
            isFocusable = true; isClickable = true
            setOnClickListener { onClick() }
            background = bg(c, if (primary) OR else CARD, if (primary) 0 else LINE, 16f)
            setPadding(dp(c, 18f), dp(c, if(primary)16f else 12f), dp(c, 18f), dp(c, if(primary)16f else 12f))
        }

    /**
     * Returns full-width, content-high params with a top margin of 12 dp unless another value is
     * given, for stacking views in a vertical LinearLayout.
     */
    fun lp(c: Context, top: Float = 12f) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { it.topMargin = dp(c, top) }
}
