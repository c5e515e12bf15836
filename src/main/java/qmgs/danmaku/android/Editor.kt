/*
 * Shows a full-screen bottom-sheet dialog for typing a short comment and reports what happens to a
 * host callback as (session, event name, value). A session starts with open and ends with close,
 * and every event is dropped while no session is active. Keyboard movement comes from window
 * insets and inset animations: position slides and clips the panel to follow the keyboard, and
 * closes the sheet once a keyboard that was shown has gone. The text field is disabled while a
 * send is pending, and only the host re-enables it through controls.
 */
package qmgs.danmaku.android

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.Normalizer
import kotlin.math.roundToInt

/**
 * The listener receives the session ticket, an event name ("disable", "enable", "draft", "send",
 * "close" or "unavailable") and a value that is empty for events that carry none.
 */
internal class Editor(private val activity: Activity, private val listener: (String, String, String) -> Unit) {
    private val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar)
    /**
     * Retries the keyboard request whenever the dialog window regains focus, because
     * requestKeyboard does nothing until the field has window focus.
     */
    private val root = object : FrameLayout(activity) {
        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            if (hasWindowFocus) requestKeyboard()
        }
    }
    private val panel = LinearLayout(activity)
    private val edit = object : EditText(activity) {
        // Back is consumed on both key-down and key-up while a session is open, so the IME does
        // not hide on its own; a completed, uncancelled release closes the sheet and notifies.
        override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK && session.isNotEmpty()) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) requestClose(true)
                return true
            }
            return super.onKeyPreIme(keyCode, event)
        }
    }
    private val toggle = label("弹", 18, true)
    private val badge = label("✓", 10, true)
    private val send = label("发表", 14, true)
    private val emojiSwitch = label("☺", 22)
    private val emojiScroll = HorizontalScrollView(activity)
    /**
     * Buffers reused on every inset pass, so position allocates nothing per animation frame.
     */
    private val screenLocation = IntArray(2)
    private val visiblePanel = Rect()
    /**
     * IME inset animations that are currently running; while this set is non-empty the insets
     * listener leaves positioning to onProgress.
     */
    private val animations = LinkedHashSet<WindowInsetsAnimation>()
    private var seenIme = false
    /**
     * lastImeBottom is the keyboard height from the latest position pass, entryImeBottom is its
     * value when an animation was prepared, and exitFrom is non-zero only while the keyboard is
     * animating out.
     */
    private var lastImeBottom = 0
    private var entryImeBottom = 0
    private var exitFrom = 0
    private var keyboardRequested = false
    /**
     * previousHostMode is the activity's soft-input mode saved by open, and installedHostMode is
     * the mode open put in its place; close restores the saved one only if the installed one is
     * still set.
     */
    private var previousHostMode: Int? = null
    private var installedHostMode = 0
    private var notifyOnClose = true
    var session = ""
        private set
    private var enabled = true
    private var busy = false
    /**
     * Starting at 0.0 makes the first controls call apply text sizes for any non-zero scale.
     */
    private var fontMultiplier = 0.0
    private val white = 0xffffffff.toInt()
    private val ink = 0xff1c1c1c.toInt()
    private val brand = 0xffc1121f.toInt()
    private val mutedBrand = 0xffe18e94.toInt()
    private val fieldColor = 0xfff7f7f7.toInt()
    private val full = WindowManager.LayoutParams.MATCH_PARENT
    /**
     * Scales a size from a 360-unit-wide layout to the screen width, e.g. on a 1080 px wide screen
     * px(16) = 1080 / 360 × 16 = 48.
     */
    private fun px(v: Int) = (activity.resources.displayMetrics.widthPixels / 360f * v).roundToInt()
    private fun dp(v: Int) = (activity.resources.displayMetrics.density * v).roundToInt()

    init {
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The keyboard neither resizes nor pans this window, so the panel has to be moved by hand
        // from the IME insets.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        window.setDecorFitsSystemWindows(false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false
        val windowAttributes = window.attributes
        windowAttributes.windowAnimations = 0
        // Blur behind the dialog is requested only on API 31+ and only when cross-window blur is
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            activity.windowManager.isCrossWindowBlurEnabled
        ) {
            windowAttributes.flags = windowAttributes.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            windowAttributes.setBlurBehindRadius(px(4))
        }
        window.attributes = windowAttributes
        root.setBackgroundColor(0xff080811.toInt())
        // A tap outside the panel closes the sheet; the panel is clickable so that taps on it are
        // not passed on to root.
        root.setOnClickListener { requestClose(true) }
        panel.orientation = LinearLayout.VERTICAL
        panel.isClickable = true
        panel.setPadding(px(16), px(16), px(16), px(24))
        // Only the top corners are rounded; the array gives radius pairs for top-left, top-right,
        // bottom-right and bottom-left.
        panel.background = shape(Color.WHITE, 0).apply { val r = px(20).toFloat(); cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f) }
        root.addView(panel, FrameLayout.LayoutParams(full, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val rowHeight = maxOf(px(40), dp(48))
        panel.addView(row, LinearLayout.LayoutParams(full, maxOf(px(44), dp(48))))
        row.addView(FrameLayout(activity).apply {
            background = shape(fieldColor, 10, true)
            // The toggle only reports the request; enabled changes only when the host calls
            // controls.
            setOnClickListener { if (!busy && edit.isEnabled) event(if (enabled) "disable" else "enable") }
            addView(toggle, FrameLayout.LayoutParams(full, full))
            addView(badge, FrameLayout.LayoutParams(px(14), px(14), Gravity.BOTTOM or Gravity.RIGHT))
        }, LinearLayout.LayoutParams(maxOf(px(44), dp(48)), full))
        val inputFrame = FrameLayout(activity).apply { background = shape(fieldColor, 22, true) }
        row.addView(inputFrame, LinearLayout.LayoutParams(0, full, 1f).apply { setMargins(px(10), 0, px(10), 0) })
        edit.background = null
        edit.isSingleLine = true
        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        edit.imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // The right padding equals the width of the emoji switch placed over the field's right
        // edge, so the text does not run under it.
        edit.setPadding(px(10), 0, rowHeight, 0)
        edit.setTextColor(ink)
        edit.setHintTextColor(0xff949494.toInt())
        edit.hint = "发条友善的弹幕吧"
        edit.contentDescription = "弹幕输入"
        // Caps the text at 40 code points, truncating pasted input that does not fit.
        edit.filters = arrayOf(InputFilter { source, start, end, target, targetStart, targetEnd ->
            val remaining = 40 -
                Character.codePointCount(target, 0, targetStart) -
                Character.codePointCount(target, targetEnd, target.length)
            val insertion = source.subSequence(start, end)
            val insertionLength = Character.codePointCount(insertion, 0, insertion.length)
            when {
                insertionLength == 0 -> null
                remaining <= 0 -> ""
                insertionLength <= remaining -> null
                else -> insertion.subSequence(0, Character.offsetByCodePoints(insertion, 0, remaining))
            }
        })
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                updateSend()
                // Fires on every change. Because event is muted without a session, the setText in
                // open (run before session is set) sends no draft.
                event("draft", value.toString())
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        edit.setOnEditorActionListener { _, actionId, event ->
            val fromKey = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
            val send = actionId == EditorInfo.IME_ACTION_SEND || fromKey
            if (send && (!fromKey || event?.action == KeyEvent.ACTION_DOWN)) submit()
            send
        }
        inputFrame.addView(edit, FrameLayout.LayoutParams(full, full))
        emojiSwitch.contentDescription = "快捷表情"
        emojiSwitch.text = "\u263a\ufe0e"
        emojiSwitch.setTextColor(0xff888888.toInt())
        emojiSwitch.setOnClickListener {
            emojiScroll.visibility = if (emojiScroll.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        inputFrame.addView(emojiSwitch, FrameLayout.LayoutParams(rowHeight, full, Gravity.RIGHT))
        send.setTextColor(Color.WHITE)
        send.contentDescription = "发送弹幕"
        send.setOnClickListener { submit() }
        row.addView(send, LinearLayout.LayoutParams(maxOf(px(52), dp(48)), full))
        val emojiRow = LinearLayout(activity)
        val emojiSide = px(35)
        val emojiHeight = maxOf(emojiSide, dp(48))
        val emojiWidth = maxOf(emojiHeight, emojiSide + px(15))
        listOf("😂", "👏", "😍", "🔥", "\u2764\ufe0f", "😭", "👍").forEach { emoji ->
            val button = label(emoji, 21).apply {
                background = shape(fieldColor, 20)
                setTextColor(ink)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            emojiRow.addView(FrameLayout(activity).apply {
                addView(button, FrameLayout.LayoutParams(emojiSide, emojiSide, Gravity.CENTER))
                contentDescription = "表情 $emoji"
                setOnClickListener {
                    // Inserts at the cursor, using 0 when selectionEnd is -1; the length filter
                    // still applies to the emoji.
                    if (!busy && edit.isEnabled) edit.text.insert(maxOf(0, edit.selectionEnd), emoji)
                }
            }, LinearLayout.LayoutParams(emojiWidth, emojiHeight))
        }
        emojiScroll.isHorizontalScrollBarEnabled = false
        emojiScroll.addView(emojiRow)
        panel.addView(emojiScroll, LinearLayout.LayoutParams(full, emojiHeight).apply {
            topMargin = px(30)
        })
        dialog.setContentView(root)
        window.setLayout(full, full)
        root.setOnApplyWindowInsetsListener { _, insets ->
            if (animations.isEmpty()) position(insets) else setImeTarget(insets)
            insets
        }
        root.setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            override fun onPrepare(animation: WindowInsetsAnimation) {
                // Only animations that include the IME are tracked. The keyboard height from
                // before the animation is kept as the starting point for a possible exit.
                if (animation.typeMask and WindowInsets.Type.ime() != 0) {
                    entryImeBottom = lastImeBottom
                    animations.add(animation)
                }
            }

            override fun onStart(
                animation: WindowInsetsAnimation,
                bounds: WindowInsetsAnimation.Bounds
            ): WindowInsetsAnimation.Bounds {
                if (animations.contains(animation)) {
                    // Checks the root's current insets once the animation has started to decide
                    // whether this is a hide that the panel should follow out.
                    root.rootWindowInsets?.let(::setImeTarget)
                }
                return bounds
            }

            override fun onProgress(insets: WindowInsets, running: MutableList<WindowInsetsAnimation>): WindowInsets {
                position(insets)
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimation) {
                // Once the last tracked IME animation ends, the panel is settled on the final
                // insets and exit mode is cleared.
                if (animations.remove(animation) && animations.isEmpty()) {
                    root.rootWindowInsets?.let(::position)
                    exitFrom = 0
                }
            }
        })
    }

    private fun label(title: String, size: Int, bold: Boolean = false) = TextView(activity).apply {
        text = title
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        includeFontPadding = false
    }

    private fun shape(color: Int, radius: Int, border: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = px(radius).toFloat()
        if (border) setStroke(px(1), 0xffededed.toInt())
    }

    private fun event(name: String, value: String = "") {
        if (session.isNotEmpty()) listener(session, name, value)
    }

    /**
     * NFC-normalizes the text, collapses runs of spaces, tabs and line breaks into one space, and
     * trims, so "a\n\n b " becomes "a b".
     */
    private fun norm(): String {
        val value = Normalizer.normalize(edit.text.toString(), Normalizer.Form.NFC)
        return value.replace(Regex("[ \\r\\n\\t]+"), " ").trim()
    }

    private fun submit() {
        val text = norm()
        if (enabled && !busy && edit.isEnabled && text.isNotEmpty()) {
            // The field stays disabled after a send until the host calls controls with pending
            // false, which also blocks emoji input and the toggle.
            edit.isEnabled = false
            updateSend()
            event("send", text)
        }
    }

    // While the keyboard hides, remember the height it started from so the panel can follow it out.
    private fun setImeTarget(insets: WindowInsets) {
        // Exit mode is entered only when the IME is reported hidden after it has been seen in this
        // session.
        exitFrom = if (!insets.isVisible(WindowInsets.Type.ime()) && seenIme) {
            entryImeBottom
        } else {
            0
        }
    }

    private fun position(insets: WindowInsets) {
        // Does nothing before layout or outside a session, so lastImeBottom and seenIme are not
        // changed then.
        if (session.isEmpty() || root.height == 0) return
        val bottom = insets.getInsets(WindowInsets.Type.ime()).bottom
        lastImeBottom = bottom
        val safeBottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        val visible = bottom > safeBottom
        val visibleVisual = insets.isVisible(WindowInsets.Type.ime())
        val moving = visible || (visibleVisual && animations.isEmpty())
        if (moving) seenIme = true
        root.getLocationOnScreen(screenLocation)
        val screenBottom = activity.windowManager
            .currentWindowMetrics.bounds.bottom
        // The gap between the root's bottom and the screen's bottom, subtracted so the panel lines
        // up with the screen edge rather than with the window.
        val overscan = screenBottom - (screenLocation[1] + root.height)
        if (exitFrom > 0) {
            // The panel drops and is clipped in step with the keyboard. With exitFrom 800, bottom
            // 200 and a 400 px panel: fraction is 0.25, 300 px are hidden, translationY is
            // overscan + 100, 100 px stay visible and the backdrop alpha is 29.
            val fraction = (bottom.toFloat() / exitFrom).coerceIn(0f, 1f)
            val hidden = ((1 - fraction) * panel.height).roundToInt()
            panel.translationY = (overscan + hidden - bottom).toFloat()
            visiblePanel.set(0, 0, panel.width, panel.height - hidden)
            panel.clipBounds = visiblePanel
            root.background.alpha = (117 * fraction).roundToInt()
        } else {
            // Lifts the panel above the taller of the keyboard and the navigation bar, less the
            // overscan, and never pushes it down.
            panel.translationY = -maxOf(0, maxOf(safeBottom, bottom) - overscan).toFloat()
            panel.clipBounds = null
            root.background.alpha = 117
        }
        // The panel is hidden by open and becomes visible once the keyboard moves or a hardware
        // keyboard is attached.
        if (moving || activity.resources.configuration.hardKeyboardHidden ==
            Configuration.HARDKEYBOARDHIDDEN_NO) {
            panel.alpha = 1f
        }
        // A keyboard that was shown and is now fully gone, with no animation pending, closes the
        // sheet; this is how dismissing the keyboard ends the session.
        if (seenIme && !visible && animations.isEmpty() && !visibleVisual) {
            close(notifyOnClose)
        }
    }

    private fun updateSend() {
        val ready = enabled && !busy && edit.isEnabled && !edit.text.isBlank()
        send.background = shape(if (ready) brand else mutedBrand, 22)
        send.isEnabled = ready
    }

    /**
     * Text sizes are recomputed only when the scale changes; colours, labels, the badge and the
     * field's enabled state are refreshed on every call.
     */
    fun controls(allowed: Boolean, pending: Boolean, scale: Double) {
        enabled = allowed
        busy = pending
        if (fontMultiplier != scale) {
            fontMultiplier = scale
            val density = activity.resources.displayMetrics.density
            // Converts the width-scaled pixel size, multiplied by scale, into the SP value passed
            // to setTextSize by dividing by the display density.
            fun textSize(value: Int) = (px(value) * scale / density).toFloat()
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize(18))
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize(13))
            send.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize(14))
        }
        toggle.setTextColor(if (enabled) 0xff7dd3fc.toInt() else 0xff888888.toInt())
        (toggle.parent as View).contentDescription = if (enabled) "关闭弹幕" else "开启弹幕"
        badge.text = if (enabled) "✓" else "×"
        badge.setTextColor(white)
        badge.background = shape(
            if (enabled) 0xff22c55e.toInt() else 0xff888888.toInt(),
            8
        )
        send.text = if (busy) "发送中" else "发表"
        // Re-enables the field after a send once the host reports it is no longer pending.
        edit.isEnabled = !busy
        updateSend()
    }

    fun open(
        ticket: String,
        draft: String,
        allowed: Boolean,
        pending: Boolean,
        fontMultiplier: Double
    ) {
        // A finishing or destroyed activity cannot host the dialog, so the host is told the
        // session is unavailable and no state changes.
        if (activity.isFinishing || activity.isDestroyed) {
            listener(ticket, "unavailable", "")
            return
        }
        // Opening while another session is active ends that one silently, without a close event.
        if (session.isNotEmpty()) close(false)
        edit.setText(draft)
        edit.setSelection(edit.length())
        controls(allowed, pending, fontMultiplier)
        session = ticket
        seenIme = false
        lastImeBottom = 0
        entryImeBottom = 0
        exitFrom = 0
        keyboardRequested = false
        notifyOnClose = true
        animations.clear()
        panel.alpha = 0f
        panel.translationY = 0f
        panel.clipBounds = null
        root.background.alpha = 117
        emojiScroll.visibility = View.VISIBLE
        emojiScroll.scrollTo(0, 0)
        try {
            previousHostMode = activity.window.attributes.softInputMode
            // Keeps the host's other soft-input bits and replaces only the adjust mode with
            // adjust-nothing, so the activity underneath does not resize while the keyboard is up.
            installedHostMode = (activity.window.attributes.softInputMode and
                WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            activity.window.setSoftInputMode(installedHostMode)
            // The dismiss listener is bound to this ticket, so a late dismiss from an older
            // session cannot close a newer one.
            dialog.setOnDismissListener { if (session == ticket) close(notifyOnClose) }
            dialog.show()
            dialog.window!!.setLayout(full, full)
            edit.requestFocus()
            // Asks for the keyboard after layout; the ticket check skips the request if the
            // session has since changed.
            edit.post {
                if (session == ticket) requestKeyboard()
            }
        } catch (_: WindowManager.BadTokenException) {
            close(false)
            listener(ticket, "unavailable", "")
        }
    }

    fun requestKeyboard() {
        // Only one request is made per session, and only when the field has focus and its window
        // is focused; otherwise the focus callback on root tries again.
        if (session.isEmpty() || keyboardRequested || !edit.hasWindowFocus() || !edit.hasFocus()) {
            return
        }
        keyboardRequested = true
        dialog.window?.insetsController?.show(WindowInsets.Type.ime())
    }

    fun requestClose(notify: Boolean) {
        // Once false, notifyOnClose stays false until the next open, so a later keyboard-driven
        // close stays silent too.
        if (!notify) notifyOnClose = false
        val insets = dialog.window?.insetsController
        if (seenIme && insets != null) {
            insets.hide(WindowInsets.Type.ime())
            val ticket = session
            // Hides the keyboard and lets position close the sheet when the keyboard is gone; the
            // 650 ms timer closes it anyway if that does not happen, and the ticket check stops it
            // from affecting a later session.
            root.postDelayed({ if (session == ticket) close(notifyOnClose) }, 650L)
        } else {
            close(notifyOnClose)
        }
    }

    fun close(notify: Boolean) {
        val ticket = session
        if (ticket.isEmpty()) return
        // The session is cleared before dismissing, so the dismiss listener's ticket check fails
        // and close does not run again.
        session = ""
        val draft = edit.text.toString()
        animations.clear()
        if (dialog.isShowing) dialog.dismiss()
        previousHostMode?.let { mode ->
            if (activity.window.attributes.softInputMode == installedHostMode) {
                activity.window.setSoftInputMode(mode)
            }
        }
        previousHostMode = null
        // The close event carries the raw, unnormalized text as a draft the host can pass back to
        // open.
        if (notify) listener(ticket, "close", draft)
    }

    fun dispose() = close(false)
}
