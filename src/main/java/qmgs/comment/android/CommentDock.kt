/*
 * Floats a native comment field and send button over a footer element inside a page WebView,
 * keeping it lined up with that element and lifting it above the soft keyboard while editing.
 * attach probes shown WebViews with a script for the element's height, and attachTo adds the
 * overlay and takes over the window's soft input mode. update, setDraft and focus are driven from
 * outside, and every state change goes back out through notify as an event name plus the current
 * target and revision. Focus handling and both inset callbacks share the editing, closing and
 * sawIme flags, which only finishEditing clears. dispose must come last.
 */
package qmgs.comment.android

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.feature.internal.sdk.SDK

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/** Native comment input overlaid on a footer element of the page WebView. */
internal class CommentDock(
    private val activity: Activity,
    private val decor: FrameLayout,
    val id: String,
    draft: String,
    private val listener: (String, String, String, String) -> Unit
) {
    private val window = activity.window
    /**
     * Focusable in touch mode so that finishEditing can move focus off edit onto the overlay.
     */
    private val overlay = FrameLayout(activity).apply {
        isFocusableInTouchMode = true
        defaultFocusHighlightEnabled = false
    }
    /**
     * Clickable, so taps on the row's blank areas are consumed here; the overlay itself is not
     * clickable, so touches elsewhere reach the views beneath.
     */
    private val row = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        isClickable = true
    }
    private val controls = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
    }
    private val field = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        background = pill(Color.rgb(246, 247, 247))
    }
    private val name = TextView(activity).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.rgb(89, 89, 89))
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(9), 0, 0, 0)
    }
    /**
     * While editing, Back is taken before the IME sees it: both down and up return true, and only
     * an uncanceled key-up runs focus(false). The keyboard keeps its send key although the text is
     * multi-line, for which the platform would otherwise turn that key into a newline.
     */
    private val edit = object : EditText(activity) {
        override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode != KeyEvent.KEYCODE_BACK || !editing) {
                return super.onKeyPreIme(keyCode, event)
            }
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) focus(false)
            return true
        }

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
            val connection = super.onCreateInputConnection(outAttrs)
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
            return connection
        }
    }.apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.TRANSPARENT)
        setTextColor(Color.rgb(28, 28, 28))
        setHintTextColor(Color.rgb(112, 112, 112))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Caps the text at 500 characters; maxLines lets it wrap onto two lines inside the 48dp
        // field.
        filters = arrayOf(InputFilter.LengthFilter(500))
        maxLines = 2
        setPadding(dp(9), 0, dp(9), 0)
        setText(draft)
    }
    private val send = TextView(activity).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        background = pill(Color.rgb(193, 18, 31))
        setOnClickListener { sendDraft() }
    }
    /**
     * IME animations seen in onPrepare and not yet ended; while it is non-empty, onProgress
     * positions the row instead of plain inset dispatches.
     */
    private val animations = linkedSetOf<WindowInsetsAnimation>()
    /**
     * Reused buffer for getLocationOnScreen calls in move.
     */
    private val location = IntArray(2)
    /**
     * Soft input mode from before attachTo, null until then; dispose restores it.
     */
    private var previousInputMode: Int? = null
    private var ownedInputMode = 0
    private var web: WebView? = null
    private var target = ""
    private var revision = ""
    /**
     * Echoed back with focus and blur events so the caller can match them to its request.
     */
    private var focusTicket = "0"
    private var busy = false
    /**
     * True only during setDraft's setText, so programmatic replacements emit no draft event.
     */
    private var replacing = false
    var editing = false
        private set
    /**
     * Hiding has been requested and the IME has not yet gone.
     */
    private var closing = false
    private var sawIme = false
    private var disposed = false
    /**
     * A focus(true) request that arrived while closing; finishEditing honours it.
     */
    private var reopenAfterClose = false
    /**
     * Set 650 ms after a close starts; from then on hidden-IME insets may finish the close even if
     * an animation never ended.
     */
    private var closeDeadlineElapsed = false
    /**
     * Bumped per close so only the latest close's timer acts.
     */
    private var closeSequence = 0
    /**
     * Starts at 0.0 so the first update, even with scale 1.0, sets the text sizes.
     */
    private var fontMultiplier = 0.0
    private var restingHeight = 0
    private var imeHeight = 0

    init {
        field.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        controls.addView(field, LinearLayout.LayoutParams(0, dp(48), 1f))
        controls.addView(
            send,
            LinearLayout.LayoutParams(dp(70), dp(48)).apply { marginStart = dp(8) }
        )
        row.addView(name, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)))
        row.addView(controls, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only user edits reach the caller as draft events.
                if (!replacing && !disposed) notify("draft", s.toString())
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Editing is set on the first focus gain only; it is cleared solely in finishEditing, so
        // losing focus is not handled here.
        edit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !editing) {
                editing = true
                notify("focus", focusTicket)
            }
        }
        edit.setOnEditorActionListener { _, action, _ ->
            if (action != EditorInfo.IME_ACTION_SEND) return@setOnEditorActionListener false
            sendDraft()
            true
        }
        overlay.setOnApplyWindowInsetsListener { _, insets ->
            // During animation, animation progress is authoritative. Otherwise apply the latest
            // inset state.
            if (animations.isEmpty() ||
                closing && closeDeadlineElapsed && !insets.isVisible(WindowInsets.Type.ime())
            ) applyInsets(insets)
            insets
        }
        // CONTINUE_ON_SUBTREE also passes the animation on to the overlay's children.
        overlay.setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(
            WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE
        ) {
            override fun onPrepare(animation: WindowInsetsAnimation) {
                if ((animation.typeMask and WindowInsets.Type.ime()) != 0) animations += animation
            }

            override fun onProgress(
                insets: WindowInsets,
                running: MutableList<WindowInsetsAnimation>
            ): WindowInsets {
                applyInsets(insets)
                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimation) {
                // Ignores animations that were not tracked and waits for the last one; then the
                // final root insets settle the row and may finish a close.
                if (!animations.remove(animation) || animations.isNotEmpty()) return
                overlay.rootWindowInsets?.let(::applyInsets)
            }
        })
        // Target and revision already equal "", so the draft is not replaced; fonts become 14sp,
        // and resize returns early because row has no layout params yet.
        update("", "", false, draft, "", 1.0)
    }

    /**
     * Rounds dp to pixels, e.g. 48dp at density 2.75 is 132px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).roundToInt()

    private fun pill(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(24).toFloat()
    }

    /** Finds a shown WebView holding the footer element and overlays the row at its scaled height, retrying a few times. */
    fun attach(webviewId: String, attempt: Int = 0) {
        // Stops once attached or disposed, which also ends pending retries.
        if (disposed || web != null) return
        // Returns the element's CSS height and the page's CSS width, or null; JSONObject.quote
        // turns the id into a string literal.
        val script = """
            (() => {
              const element = document.getElementById(${JSONObject.quote(id)});
              if (!element || !window.innerWidth) return null;
              return [element.offsetHeight, window.innerWidth];
            })()
        """.trimIndent()
        val shown = linkedSetOf<WebView>()
        // The WebView named by webviewId is tried first, and any failure here yields nothing.
        if (webviewId.isNotEmpty()) runCatching {
            SDK.obtainWebview(SDK.obtainCurrentRunnbingAppId(), webviewId)?.obtainWebview()
        }.getOrNull()?.let(shown::add)
        // Then every shown WebView under decor; the linked set drops duplicates.
        findShownWebViews(shown, decor)
        for (view in shown) view.evaluateJavascript(script) { raw ->
            if (disposed || web != null || raw?.startsWith("[") != true) return@evaluateJavascript
            val metrics = JSONArray(raw)
            // Scales CSS pixels to device pixels: 56 * 1080 / 392 rounds to 154. The first WebView
            // to answer wins, because attachTo sets web.
            val height = (metrics.getDouble(0) * view.width / metrics.getDouble(1)).roundToInt()
            if (height > 0) attachTo(view, height)
        }
        // Retries every 120 ms; attempts 0 through 7 make eight tries before unavailable is sent.
        decor.postDelayed({
            if (!disposed && web == null) {
                if (attempt < 7) attach(webviewId, attempt + 1)
                else {
                    Log.w("QmgsHomeCommentInput", "Comment footer was not available in the page WebView")
                    notify("unavailable")
                }
            }
        }, 120)
    }

    /**
     * Depth-first over the whole tree, so nested WebViews are found too.
     */
    private fun findShownWebViews(output: LinkedHashSet<WebView>, view: View) {
        if (view is WebView && view.isShown) output += view
        if (view is ViewGroup) for (index in 0 until view.childCount) {
            findShownWebViews(output, view.getChildAt(index))
        }
    }

    private fun attachTo(view: WebView, height: Int) {
        web = view
        restingHeight = height
        row.setPadding(dp(15), 0, dp(15), 0)
        overlay.addView(row, FrameLayout.LayoutParams(view.width, height))
        previousInputMode = window.attributes.softInputMode
        // Only the adjust bits are replaced with ADJUST_NOTHING, so the window neither resizes nor
        // pans and move alone keeps the row above the IME.
        ownedInputMode = (window.attributes.softInputMode and
            WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        window.setSoftInputMode(ownedInputMode)
        // Hidden until the post below has sized and positioned it.
        row.visibility = View.INVISIBLE
        decor.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Runs after layout so move can read real screen locations.
        overlay.post {
            if (disposed) return@post
            resize()
            row.visibility = View.VISIBLE
            overlay.requestApplyInsets()
            notify("ready")
        }
    }

    fun update(
        nextTarget: String,
        reply: String,
        sending: Boolean,
        draft: String,
        nextRevision: String,
        scale: Double
    ) {
        // The draft is replaced only on a new target or revision, so repeated updates keep typed
        // text.
        if (target != nextTarget || revision != nextRevision) {
            target = nextTarget
            revision = nextRevision
            setDraft(draft)
        }
        busy = sending
        // The reply label shows only for a non-empty reply, and resize adds its 26dp.
        name.text = if (reply.isEmpty()) "" else "回复 $reply"
        name.visibility = if (reply.isEmpty()) View.GONE else View.VISIBLE
        setSending(sending)
        if (fontMultiplier != scale) {
            fontMultiplier = scale
            // 14sp times scale, e.g. 1.25 gives 17.5sp.
            val size = (14 * scale).toFloat()
            name.textSize = size
            edit.textSize = size
            send.textSize = size
        }
        send.text = if (sending) "发送中…" else "发送"
        edit.hint = if (reply.isEmpty()) "有趣的评论千万条，不如你也来一条" else "写回复"
        resize()
    }

    private fun resize() {
        val params = row.layoutParams ?: return
        // E.g. resting height 154px plus the 26dp label when shown.
        val height = restingHeight + if (name.visibility == View.VISIBLE) name.layoutParams.height else 0
        if (params.height != height) {
            params.height = height
            row.layoutParams = params
        }
        move(imeHeight)
    }

    /**
     * Every event carries the current target and revision.
     */
    private fun notify(event: String, value: String = "") =
        listener(event, value, target, revision)

    fun setDraft(draft: String) {
        // Equal text is left alone, so the cursor stays put and no event fires.
        if (edit.text.toString() == draft) return
        replacing = true
        edit.setText(draft)
        edit.setSelection(edit.length())
        replacing = false
    }

    private fun sendDraft() {
        // busy or a disabled field means a send is in flight.
        if (busy || !edit.isEnabled) return
        val text = edit.text.toString()
        // Blank text only brings the keyboard back.
        if (text.isBlank()) {
            focus(true)
            return
        }
        // Stays disabled until an update with sending false re-enables it.
        setSending(true)
        notify("send", text)
    }

    private fun setSending(sending: Boolean) {
        edit.isEnabled = !sending
        send.isEnabled = !sending
    }

    fun focus(focused: Boolean, ticket: String = focusTicket) {
        // The ticket is stored even when the request is ignored below.
        focusTicket = ticket
        if (focused) {
            if (busy || web == null) return
            if (closing) {
                reopenAfterClose = true
                return
            }
            if (editing) return
            // requestFocus runs the focus listener, which sets editing; if editing is still false
            // when the post runs, the keyboard is not shown.
            edit.requestFocus()
            edit.post {
                if (disposed || !editing) return@post
                window.insetsController?.show(WindowInsets.Type.ime())
            }
        } else {
            reopenAfterClose = false
            // With nothing to close, blur is answered at once.
            if (!editing) {
                notify("blur", ticket)
                return
            }
            if (closing) return
            closing = true
            activity.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(edit.windowToken, 0)
            // No IME was ever seen and none is animating, so nothing will report its hiding;
            // finish now.
            if (!sawIme && animations.isEmpty()) {
                finishEditing()
                return
            }
            val sequence = ++closeSequence
            overlay.postDelayed({
                if (disposed || !closing || sequence != closeSequence) return@postDelayed
                closeDeadlineElapsed = true
                // After the deadline, re-check the current insets in case no further dispatch
                // arrives.
                overlay.rootWindowInsets
                    ?.takeIf { !it.isVisible(WindowInsets.Type.ime()) }
                    ?.let(::applyInsets)
            }, 650)
        }
    }

    private fun applyInsets(insets: WindowInsets) {
        if (web == null || disposed) return
        val wantedIme = insets.getInsets(WindowInsets.Type.ime()).bottom
        // The deadline counts as settled even with animations still tracked.
        val animationSettled = animations.isEmpty() || closing && closeDeadlineElapsed
        if (editing && (wantedIme > 0 || insets.isVisible(WindowInsets.Type.ime()))) {
            sawIme = true
        }
        // The row only follows the IME while editing.
        imeHeight = if (editing) wantedIme else 0
        move(imeHeight)
        // Finish closing only once the IME is hidden and no IME animation is pending.
        if (editing && (sawIme || closing) && wantedIme == 0 &&
            !insets.isVisible(WindowInsets.Type.ime()) && animationSettled
        ) {
            // Drops leftover animations so their late onEnd calls return early.
            animations.clear()
            finishEditing()
        }
    }

    private fun move(imeHeight: Int) {
        val host = web ?: return
        host.getLocationOnScreen(location)
        val left = location[0]
        val bottom = location[1] + host.height
        overlay.getLocationOnScreen(location)
        // Keep the row above the IME while it is shown.
        val screenBottom = if (imeHeight > 0) minOf(
            bottom,
            window.windowManager.currentWindowMetrics.bounds.bottom - imeHeight
        ) else bottom
        row.translationX = (left - location[0]).toFloat()
        // Translations are relative to the overlay's own screen position.
        row.translationY = (screenBottom - location[1] - row.layoutParams.height).toFloat()
    }

    private fun finishEditing() {
        // Captured before the flags are reset; focus(true) then runs with editing and closing
        // already false.
        val reopen = reopenAfterClose && !busy
        closing = false
        closeDeadlineElapsed = false
        reopenAfterClose = false
        editing = false
        sawIme = false
        // Pulls focus off edit so a later requestFocus sets editing again.
        overlay.requestFocus()
        if (reopen) focus(true) else notify("blur", focusTicket)
    }

    fun dispose() {
        // Set first so pending posts, callbacks and listeners stop acting.
        disposed = true
        if (editing) {
            window.insetsController?.hide(WindowInsets.Type.ime())
            edit.clearFocus()
        }
        decor.removeView(overlay)
        // Restores the old mode only if the window still has the one attachTo set.
        previousInputMode?.let { previous ->
            if (window.attributes.softInputMode == ownedInputMode) window.setSoftInputMode(previous)
        }
    }
}
