/*
 * Builds a modal consent dialog in code from a ManagedConsentScreen and reports the user's choice
 * once. show() first turns the screen's palette into colors. It then stacks the title, optional
 * app name, body paragraphs, checkbox, link row, accept button and decline text in a rounded card,
 * wraps the card in a ScrollView and makes that the dialog's content. The checkbox listener drives
 * the accept button's enabled state and color through styleAccept(). Every way out (accept,
 * decline, back, dismiss) goes through one local deliver function, so onResult runs at most once.
 */
package io.rentatia.sdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import uniffi.cr_android.ConsentLink
import uniffi.cr_android.ManagedConsentScreen

/**
 * Renders a [ManagedConsentScreen] natively.
 *
 * The checkbox starts unchecked and the accept button stays disabled until it
 * is checked. Decline is offered alongside accept.
 */
object RentaTiaConsent {

    /**
     * Present the screen on `activity` and deliver exactly one [CrConsentResult]
     * to `onResult`. A cancel or dismiss without an answer is reported as
     * [CrConsentResult.DISMISSED].
     */
    fun show(
        activity: Activity,
        screen: ManagedConsentScreen,
        onResult: (CrConsentResult) -> Unit,
    ) {
        // Each palette entry goes through color(). A value that cannot be parsed falls back to the
        // hard-coded default beside it, so a malformed color from the screen never throws here.
        val pal = screen.colors
        val bg = color(pal.background, "#f6f8fb")
        val surface = color(pal.surface, "#ffffff")
        val textColor = color(pal.text, "#16222e")
        val muted = color(pal.muted, "#5b6b7b")
        val accent = color(pal.accent, "#0083ff")
        val onAccent = color(pal.buttonText, "#ffffff")

        // The deliver lambda captures this flag, and every listener below calls deliver. The first
        // call wins and later ones are ignored. Accept and decline call dismiss() and also
        // deliver, and the dismiss listener delivers too, so several calls can happen for one
        // close.
        var delivered = false
        val deliver: (CrConsentResult) -> Unit = { result ->
            if (!delivered) {
                delivered = true
                onResult(result)
            }
        }

        // The no-title feature must be requested before content is added, which is why this comes
        // before setContentView.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The card has a rounded surface background with 20dp corners. Padding is 22dp on the
        // left, top and right and 18dp at the bottom, each converted to pixels by dp() and
        // truncated.
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(surface)
                cornerRadius = dp(activity, 20f)
            }
            setPadding(dp(activity, 22f).toInt(), dp(activity, 22f).toInt(), dp(activity, 22f).toInt(), dp(activity, 18f).toInt())
        }

        column.addView(text(activity, screen.title, sizeSp = 20f, color = textColor, bold = true))
        // A blank app name adds no row and no 2dp gap.
        if (screen.appName.isNotBlank()) {
            column.addView(text(activity, screen.appName, sizeSp = 14f, color = muted), gap(activity, 2))
        }
        // The first paragraph gets a 14dp top gap and later ones 10dp. With three paragraphs,
        // indices 0 and 1 are 14sp in textColor and index 2 is 13sp in muted. A single paragraph
        // is never treated as closing.
        screen.body.forEachIndexed { i, p ->
            // The last paragraph, when there are several, is styled as a closing line.
            val isClosing = i == screen.body.size - 1 && screen.body.size > 1
            column.addView(
                text(
                    activity,
                    p.text,
                    sizeSp = if (isClosing) 13f else 14f,
                    color = if (isClosing) muted else textColor,
                    rich = screen.richText,
                    accent = accent,
                ),
                gap(activity, if (i == 0) 14 else 10),
            )
        }

        // The checkbox starts unchecked; accepting requires checking it.
        val agree = Button(activity)
        // The listener closes over agree, which is why the button is created above before its text
        // and layout are set. Each toggle re-runs styleAccept, enabling and coloring the button to
        // match.
        val checkbox = CheckBox(activity).apply {
            text = body(screen.checkbox, screen.richText)
            setTextColor(textColor)
            textSize = 13f
            isChecked = false
            setOnCheckedChangeListener { _, checked ->
                styleAccept(agree, checked, accent, onAccent, muted)
            }
        }
        column.addView(checkbox, gap(activity, 12))

        // Entries with blank URLs are dropped inside links(). A list holding only blank URLs still
        // adds an empty row with its 4dp gap.
        if (screen.links.isNotEmpty()) {
            column.addView(links(activity, screen.links, accent), gap(activity, 4))
        }

        agree.text = screen.accept
        agree.isAllCaps = false
        agree.textSize = 16f
        // A click grants only if the checkbox is checked at that moment, which guards on top of
        // the disabled state.
        agree.setOnClickListener {
            if (checkbox.isChecked) {
                dialog.dismiss()
                deliver(CrConsentResult.GRANTED)
            }
        }
        // The checkbox listener was attached after isChecked was set, so it has not run yet. This
        // call gives the button its starting disabled, muted look.
        styleAccept(agree, false, accent, onAccent, muted)
        column.addView(
            agree,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52f).toInt()).apply {
                topMargin = dp(activity, 14f).toInt()
            },
        )

        // Decline is a plain TextView that can be clicked at any time, whether or not the checkbox
        // is checked.
        val decline = TextView(activity).apply {
            text = screen.decline
            setTextColor(muted)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(0, dp(activity, 12f).toInt(), 0, dp(activity, 4f).toInt())
            setOnClickListener {
                dialog.dismiss()
                deliver(CrConsentResult.DECLINED)
            }
        }
        column.addView(decline, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Scrollable, so a long disclosure never clips the card off a small screen.
        val scroll = ScrollView(activity).apply {
            setBackgroundColor(bg)
            // With fill-viewport off, the card keeps its wrapped height inside the scroll area
            // instead of stretching to the screen. The bg color shows around the card's 14dp
            // margins.
            isFillViewport = false
            addView(
                column,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    val m = dp(activity, 14f).toInt()
                    setMargins(m, m, m, m)
                },
            )
        }

        dialog.setContentView(scroll)
        // A touch outside the dialog does not close it, but back still cancels, which reaches the
        // cancel listener and reports DISMISSED.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { deliver(CrConsentResult.DISMISSED) }
        // Any close without an explicit answer is a dismissal, not a grant.
        dialog.setOnDismissListener { deliver(CrConsentResult.DISMISSED) }
        // The window is sized after setContentView so the full-screen scroll area, and its bg
        // color, cover the display.
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        )
        dialog.show()
    }

    /**
     * A new rounded background is built on every call. Disabled fills with muted, enabled with
     * accent, and the text stays onAccent in both states.
     */
    private fun styleAccept(b: Button, enabled: Boolean, accent: Int, onAccent: Int, muted: Int) {
        b.isEnabled = enabled
        b.background = GradientDrawable().apply {
            setColor(if (enabled) accent else muted)
            cornerRadius = dp(b.context, 14f)
        }
        b.setTextColor(onAccent)
    }

    /**
     * With rich set, the value is parsed as HTML and LinkMovementMethod makes its anchors
     * tappable, colored with accent when one is given. For plain text, accent is ignored. Line
     * spacing adds 4dp, in pixels, to each line.
     */
    private fun text(
        activity: Activity,
        value: String,
        sizeSp: Float,
        color: Int,
        bold: Boolean = false,
        rich: Boolean = false,
        accent: Int? = null,
    ): TextView {
        return TextView(activity).apply {
            text = body(value, rich)
            setTextColor(color)
            textSize = sizeSp
            setLineSpacing(dp(activity, 4f), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (rich) {
                movementMethod = LinkMovementMethod.getInstance()
                accent?.let { setLinkTextColor(it) }
            }
        }
    }

    /**
     * Plain strings are returned unchanged, so any markup characters show literally. Rich strings
     * are parsed in compact mode.
     */
    private fun body(value: String, rich: Boolean): CharSequence {
        if (!rich) return value
        return Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT)
    }

    /**
     * The links sit in one horizontal row that does not wrap. A blank label shows the URL itself,
     * and 16dp of right padding separates the items.
     */
    private fun links(activity: Activity, links: List<ConsentLink>, accent: Int): android.view.View {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        links.forEach { link ->
            if (link.url.isBlank()) return@forEach
            val item = TextView(activity).apply {
                text = link.label.ifBlank { link.url }
                setTextColor(accent)
                textSize = 12f
                setPadding(0, dp(activity, 4f).toInt(), dp(activity, 16f).toInt(), dp(activity, 4f).toInt())
                setOnClickListener { open(activity, link.url) }
            }
            row.addView(item)
        }
        return row
    }

    /** Opens a link; failures such as a missing browser are ignored. */
    private fun open(activity: Activity, url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * Example: gap(activity, 14) on a density of 2.0 gives a full-width, wrap-height param with a
     * top margin of 28 px.
     */
    private fun gap(activity: Activity, top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(activity, top.toFloat()).toInt()
        }

    /**
     * Converts dp to pixels by multiplying by the display density. For example, 22f at density 3.0
     * is 66f. Callers truncate the result with toInt().
     */
    private fun dp(context: Context, v: Float): Float = v * context.resources.displayMetrics.density

    /**
     * Color.parseColor throws on an unknown format. runCatching catches that and parses the
     * fallback instead.
     */
    private fun color(value: String, fallback: String): Int =
        runCatching { Color.parseColor(value) }.getOrElse { Color.parseColor(fallback) }
}
