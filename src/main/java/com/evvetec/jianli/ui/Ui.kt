/*
 * Builds Android views and drawables in code, using dp sizes, colors from app resources, and
 * rounded or rippled backgrounds, so screens can be put together without layout XML. Most builders
 * return a configured view that the caller still has to attach. Several builders set
 * LinearLayout.LayoutParams themselves, which assumes a LinearLayout parent, and add() replaces
 * those params with full-width ones plus margins. Composite widgets such as toolbar, syncStrip,
 * statCell and bottomTabs reuse label, icon, rounded and rippled. The two private color helpers
 * derive a pale background and a darker foreground from one tint. The dialog helpers need an
 * Activity; everything else needs only a Context.
 */
package com.evvetec.jianli.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.evvetec.jianli.R

/** Small helpers for building views in code. */
object Ui {

    /**
     * Multiplies by the screen density and truncates toward zero, so fractional pixels are
     * dropped: at density 2.75, 16 gives 44 and 3 gives 8 (from 8.25). Every size in this object
     * passes through here.
     */
    fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    fun color(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    /** Rounded solid background. */
    fun rounded(context: Context, fill: Int, radiusDp: Int, stroke: Int = 0, strokeDp: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fill)
            // The stroke is added only when both a nonzero color and a positive width are given,
            // so the defaults give a borderless shape, and a color value of 0 also means no
            // stroke.
            if (stroke != 0 && strokeDp > 0) setStroke(dp(context, strokeDp), stroke)
        }

    /** Rounded background with a ripple; the mask matches the shape. */
    fun rippled(
        context: Context,
        fill: Int,
        radiusDp: Int,
        stroke: Int = 0,
        strokeDp: Int = 0,
        ripple: Int = Color.argb(38, 0, 0, 0)
    ): Drawable {
        val content = rounded(context, fill, radiusDp, stroke, strokeDp)
        // Only the mask's opaque area matters: it clips the ripple to the same rounded corners as
        // the content, so the ripple does not spill past them.
        val mask = rounded(context, Color.WHITE, radiusDp)
        // The default ripple is black at alpha 38 of 255. It is drawn over the content drawable,
        // which stays visible underneath.
        return RippleDrawable(ColorStateList.valueOf(ripple), content, mask)
    }

    /**
     * A vertical column with equal padding on all four sides. The elevation shadow follows the
     * outline of the rounded background.
     */
    fun card(context: Context, padDp: Int = 16): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(context, color(context, R.color.white), 14)
        setPadding(dp(context, padDp), dp(context, padDp), dp(context, padDp), dp(context, padDp))
        elevation = dp(context, 2).toFloat()
    }

    fun label(
        context: Context,
        text: String,
        sizeSp: Float = 13f,
        textColor: Int = color(context, R.color.text_secondary),
        bold: Boolean = false
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(textColor)
        // Passing the current typeface keeps the font family and changes only the style.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    fun input(context: Context, value: String, hint: String, multi: Boolean = false): EditText =
        EditText(context).apply {
            setText(value)
            this.hint = hint
            textSize = 15f
            setTextColor(color(context, R.color.text))
            setHintTextColor(color(context, R.color.text_secondary))
            background = rounded(context, color(context, R.color.white), 8, color(context, R.color.line), 1)
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            // The field fills the parent's width. This assumes a LinearLayout parent, and add()
            // would replace these params anyway.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Multi-line mode has no line cap, so the field grows with its content, and the text
            // is pinned to the top-start corner. Single-line mode caps the field at one line.
            if (multi) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 1
                maxLines = Int.MAX_VALUE
                gravity = Gravity.TOP or Gravity.START
            } else {
                inputType = InputType.TYPE_CLASS_TEXT
                maxLines = 1
            }
        }

    fun button(
        context: Context,
        text: String,
        fill: Int = color(context, R.color.brand),
        textColor: Int = color(context, R.color.white),
        sizeSp: Float = 15f
    ): TextView = TextView(context).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(textColor)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        // The ripple is white at alpha 61, so it stays visible on a filled background, where the
        // default dark ripple would not.
        background = rippled(context, fill, 10, ripple = Color.argb(61, 255, 255, 255))
        setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 11))
        isClickable = true
        isFocusable = true
    }

    /** Secondary (outlined) button with ripple. */
    fun ghostButton(context: Context, text: String, textColor: Int = color(context, R.color.brand)): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(textColor)
            gravity = Gravity.CENTER
            // The outline uses the text color, and the ripple reuses that color's RGB at alpha 31,
            // so one argument styles the whole button.
            background = rippled(
                context,
                color(context, R.color.white),
                10,
                stroke = textColor,
                strokeDp = 1,
                ripple = Color.argb(31, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
            )
            setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9))
            isClickable = true
        }

    /** Tinted icon of a fixed size. */
    fun icon(context: Context, res: Int, sizeDp: Int = 22, tint: Int = color(context, R.color.brand)): ImageView =
        ImageView(context).apply {
            setImageResource(res)
            // A plain color filter applies SRC_ATOP, which paints the drawable's opaque pixels in
            // the tint.
            setColorFilter(tint)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        }

    /** Rounded tile holding a tinted icon. */
    fun iconTile(context: Context, res: Int, tint: Int, boxDp: Int = 38, iconDp: Int = 22): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Soften the box so the line icon stands out.
            background = rounded(context, blendRgb(tint, Color.WHITE, 0.12f), 11)
            layoutParams = LinearLayout.LayoutParams(dp(context, boxDp), dp(context, boxDp))
            // The icon uses 90% of the tint's channels, while the box is 12% tint over white. For
            // a channel of 200, the box gets 248 and the icon gets 180.
            addView(icon(context, res, iconDp, scaleRgb(tint, 0.9f)))
        }

    /** Attach a leading drawable to a TextView (e.g. small inline icon). */
    fun withIconLeft(context: Context, tv: TextView, res: Int, tint: Int = color(context, R.color.brand), sizeDp: Int = 16, gapDp: Int = 6): TextView {
        // mutate() gives this drawable its own state, so tinting it does not recolor other
        // drawables loaded from the same resource. If null comes back, the start drawable is
        // cleared.
        val d = ContextCompat.getDrawable(context, res)?.mutate()
        // Bounds are set by hand because setCompoundDrawablesRelative, unlike its
        // WithIntrinsicBounds variant, draws with whatever bounds the drawable already has.
        d?.setBounds(0, 0, dp(context, sizeDp), dp(context, sizeDp))
        d?.setTint(tint)
        // The icon goes at the start edge, which is the right side in RTL layouts. The top, end
        // and bottom drawables are cleared.
        tv.setCompoundDrawablesRelative(d, null, null, null)
        tv.compoundDrawablePadding = dp(context, gapDp)
        return tv
    }

    /** Small colored capsule. */
    fun pill(context: Context, text: String, textColor: Int, bgColor: Int): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 11f
            setTextColor(textColor)
            background = rounded(context, bgColor, 8)
            setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3))
        }

    /** Capsule whose text and background colors are derived from one tint. */
    fun pillSoft(context: Context, text: String, tint: Int): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 11f
            // The text is the tint scaled to 72%, so a channel of 200 becomes 144. This reads
            // darker than the pale 12% background.
            setTextColor(scaleRgb(tint, 0.72f))
            background = rounded(context, blendRgb(tint, Color.WHITE, 0.12f), 8)
            setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3))
        }

    /** Blend a toward b by ratio (0..1). */
    private fun blendRgb(a: Int, b: Int, ratio: Float): Int {
        // ratio is the weight of a and 1 - ratio is the weight of b, so 0 returns b and 1 returns
        // a. For a=200, b=255 and ratio 0.12, the result is 24 + 224.4 = 248.4, truncated to 248.
        // ratio is not clamped, and alpha is dropped, so the result is opaque.
        return Color.rgb(
            (Color.red(a) * ratio + Color.red(b) * (1 - ratio)).toInt(),
            (Color.green(a) * ratio + Color.green(b) * (1 - ratio)).toInt(),
            (Color.blue(a) * ratio + Color.blue(b) * (1 - ratio)).toInt()
        )
    }

    /**
     * The clamp matters only when k is above 1 or negative. Alpha is dropped, so the result is
     * opaque.
     */
    private fun scaleRgb(c: Int, k: Float): Int =
        Color.rgb(
            (Color.red(c) * k).toInt().coerceIn(0, 255),
            (Color.green(c) * k).toInt().coerceIn(0, 255),
            (Color.blue(c) * k).toInt().coerceIn(0, 255)
        )

    /**
     * A top toolbar: optional back arrow, title, optional action text.
     * No emoji — the back control is a plain chevron glyph.
     */
    fun toolbar(
        context: Context,
        title: String,
        onBack: (() -> Unit)? = null,
        actionText: String? = null,
        onAction: (() -> Unit)? = null
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A radius of 0 gives a plain rectangle; rounded is reused here only for the fill.
        background = rounded(context, color(context, R.color.brand), 0)
        setPadding(dp(context, 6), dp(context, 6), dp(context, 8), dp(context, 6))
        // -1 is MATCH_PARENT, and the height is fixed at 54 dp.
        layoutParams = LinearLayout.LayoutParams(-1, dp(context, 54))

        // The back glyph exists only when a callback is given, so without onBack the title starts
        // the row.
        if (onBack != null) {
            addView(TextView(context).apply {
                text = "‹"
                textSize = 30f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(dp(context, 10), 0, dp(context, 10), dp(context, 6))
                setOnClickListener { onBack() }
            })
        }
        addView(label(context, title, 18f, Color.WHITE, bold = true).apply {
            // Zero width with weight 1 lets the title take all the space left over, which pushes
            // the action text to the end.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            // Without a back arrow the title gets 12 dp of leading padding. With one, the arrow's
            // own padding provides the spacing.
            setPadding(dp(context, if (onBack == null) 12 else 0), 0, 0, 0)
        })
        // The action is added only when both the text and the callback are present; either one
        // alone adds nothing.
        if (actionText != null && onAction != null) {
            addView(TextView(context).apply {
                text = actionText
                textSize = 15f
                setTextColor(Color.WHITE)
                setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
                setOnClickListener { onAction() }
            })
        }
    }

    /** A scrollable vertical column container; returns (scroll view, inner column). */
    fun scrollPage(context: Context): Pair<ScrollView, LinearLayout> {
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            // Height 0 with weight 1 makes the scroll view fill the space a vertical LinearLayout
            // parent has left, for example below a toolbar. isFillViewport stretches the column to
            // at least the visible height.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 26))
        }
        scroll.addView(col)
        // Callers attach the ScrollView and fill the column. The column is the scroll view's only
        // child.
        return scroll to col
    }

    fun gap(context: Context, heightDp: Int = 12): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(-1, dp(context, heightDp))
    }

    fun line(context: Context): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(-1, dp(context, 1))
        setBackgroundColor(color(context, R.color.line))
    }

    fun section(context: Context, text: String): TextView =
        label(context, text, 13f, color(context, R.color.brand), bold = true).apply {
            setPadding(0, dp(context, 10), 0, dp(context, 4))
        }

    /**
     * This always replaces the child's params with MATCH_PARENT width and WRAP_CONTENT height, so
     * sizes set by builders such as icon or statCell are discarded when a view goes through here.
     * Margins are converted from dp using the parent's context.
     */
    fun add(parent: LinearLayout, child: View, topDp: Int = 0, bottomDp: Int = 0, leftDp: Int = 0, rightDp: Int = 0) {
        val ctx = parent.context
        val lp = LinearLayout.LayoutParams(-1, -2)
        lp.topMargin = dp(ctx, topDp)
        lp.bottomMargin = dp(ctx, bottomDp)
        lp.leftMargin = dp(ctx, leftDp)
        lp.rightMargin = dp(ctx, rightDp)
        parent.addView(child, lp)
    }

    fun toast(context: Context, msg: String) =
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    /** A dialog with one OK button; runs onOk when confirmed. */
    fun alert(activity: Activity, title: String, message: String, onOk: (() -> Unit)? = null) {
        // The positive button runs onOk, if given, and the dialog closes. Dismissing with back or
        // an outside touch skips onOk.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("知道了") { _, _ -> onOk?.invoke() }
            .show()
    }

    /** A confirm dialog with cancel/ok. */
    fun confirm(activity: Activity, title: String, message: String, okText: String = "确定", onOk: () -> Unit) {
        // The negative button has no listener and only dismisses, so onOk runs only from the
        // positive button labeled okText.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(okText) { _, _ -> onOk() }
            .show()
    }

    /** Clickable status strip: a colored dot, a one-line text and an action label. */
    fun syncStrip(context: Context, text: String, action: String, alert: Boolean, onClick: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = rippled(context, color(context, R.color.white), 12)
            setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
            layoutParams = LinearLayout.LayoutParams(-1, -2)

            addView(View(context).apply {
                // The 7 dp dot with a 4 dp radius is drawn as a circle. alert picks the accent
                // color; otherwise the ok color is used.
                background = rounded(context, color(context, if (alert) R.color.accent else R.color.ok), 4)
                layoutParams = LinearLayout.LayoutParams(dp(context, 7), dp(context, 7))
            })
            addView(label(context, text, 12f, color(context, R.color.text_secondary), false).apply {
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                setPadding(dp(context, 8), 0, dp(context, 8), 0)
                // The text is kept to one line and ellipsized at the end, while its weighted width
                // keeps the action label visible.
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            addView(label(context, action, 12f, color(context, R.color.brand), true))
            isClickable = true
            // The whole strip is the click target; the child labels have no listeners of their
            // own.
            setOnClickListener { onClick() }
        }

    /** A stat cell: big number over a small caption. */
    fun statCell(context: Context, value: String, caption: String): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Zero width with weight 1 lets several cells share a horizontal row equally.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            addView(label(context, value, 20f, color(context, R.color.text), true).apply { gravity = Gravity.CENTER })
            addView(label(context, caption, 11f, color(context, R.color.text_secondary), false).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(context, 2), 0, 0)
            })
        }

    /** Bottom tab bar: icon over label per tab; the active tab is brand-tinted. */
    fun bottomTabs(
        context: Context,
        items: List<Pair<Int, String>>, // (iconRes, label)
        active: Int,
        onSelect: (Int) -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(color(context, R.color.white))
        setPadding(0, dp(context, 6), 0, dp(context, 6))
        layoutParams = LinearLayout.LayoutParams(-1, -2)
        // Each tab takes an equal share of the width. Only the index equal to active gets the
        // brand tint, so an out-of-range active value leaves every tab grey.
        items.forEachIndexed { i, (res, name) ->
            val tint = if (i == active) color(context, R.color.brand) else color(context, R.color.text_secondary)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = rippled(context, color(context, R.color.white), 10)
                setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 2))
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                isClickable = true
                // The callback receives the tab index. The bar never retints itself, so the caller
                // must rebuild it with the new active index to show the change.
                setOnClickListener { onSelect(i) }
                addView(icon(context, res, 21, tint))
                addView(label(context, name, 11f, tint, false).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(context, 2), 0, 0)
                })
            })
        }
    }
}
