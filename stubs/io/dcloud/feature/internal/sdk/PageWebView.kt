/*
 * Stand-in for a uni-app page in its WebView (the runtime and its pages are not here). The page is
 * a small model: elements by id with their CSS height, and innerWidth in CSS px. Scripts that ask
 * for an element are answered from it, asynchronously on the main thread as a WebView does.
 */
package io.dcloud.feature.internal.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONTokener

class PageWebView(context: Context, val webviewId: String) : WebView(context), IWebview {
    /** Element id to its offsetHeight in CSS px. */
    val elements = LinkedHashMap<String, Int>()
    val scripts = mutableListOf<String>()

    val innerWidth: Double get() = width / resources.displayMetrics.density.toDouble()

    override fun obtainWebview(): WebView = this

    /** The page fills the space it is given: the framework's WebView leaves measuring and its frame to its engine. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))

    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean {
        val changed = mLeft != left || mTop != top || mRight != right || mBottom != bottom
        mLeft = left
        mTop = top
        mRight = right
        mBottom = bottom
        return changed
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SDK.pages[webviewId] = this
    }

    override fun onDetachedFromWindow() {
        SDK.pages.remove(webviewId)
        super.onDetachedFromWindow()
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
        val answer = answer(script)
        Handler(Looper.getMainLooper()).post { resultCallback?.onReceiveValue(answer) }
    }

    private fun answer(script: String): String {
        val literal = Regex("document\\.getElementById\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").find(script)
            ?: return "null"
        val height = elements[JSONTokener(literal.groupValues[1]).nextValue() as String]
        return when {
            script.trim().startsWith("Boolean(") -> (height != null).toString()
            script.contains("[element.offsetHeight, window.innerWidth]") ->
                if (height == null || innerWidth <= 0.0) "null" else JSONArray().put(height).put(innerWidth).toString()
            else -> "null"
        }
    }
}
