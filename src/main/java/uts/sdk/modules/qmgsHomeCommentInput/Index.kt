/*
 * Bridges script calls for a home comment input to HomeCommentInput, each addressed by an id
 * string. Only mount receives the host activity, a webview id, the initial draft and a listener
 * that reports event, value, target and revision strings. update, setDraft, focus and release pass
 * plain values, with the Number font multiplier widened to Double. The ByJs functions forward
 * unchanged, except that mount first adapts a UTSCallback into a Kotlin function.
 */
package uts.sdk.modules.qmgsHomeCommentInput

import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import qmgs.comment.android.HomeCommentInput

/**
 * Requires API level 30 or newer and a live uni activity. The activity lookup is skipped on older
 * devices because && short-circuits.
 */
fun supportsHomeCommentInput(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && UTSAndroid.getUniActivity() != null

fun mountHomeCommentInput(id: String, webviewId: String, draft: String, listener: (event: String, value: String, target: String, revision: String) -> Unit) {
    HomeCommentInput.mount(UTSAndroid.getUniActivity(), id, webviewId, draft, listener);
}

fun updateHomeCommentInput(id: String, target: String, reply: String, busy: Boolean, draft: String, revision: String, fontMultiplier: Number) {
    HomeCommentInput.update(id, target, reply, busy, draft, revision, fontMultiplier.toDouble());
}

fun setHomeCommentDraft(id: String, draft: String) {
    HomeCommentInput.setDraft(id, draft);
}

fun focusHomeCommentInput(id: String, focused: Boolean, focusTicket: String) {
    HomeCommentInput.focus(id, focused, focusTicket);
}

fun releaseHomeCommentInput(id: String) {
    HomeCommentInput.release(id);
}

fun supportsHomeCommentInputByJs(): Boolean {
    return supportsHomeCommentInput();
}

fun mountHomeCommentInputByJs(id: String, webviewId: String, draft: String, listener: UTSCallback) {
    // Reuse the cached JS bridge function, creating it on first use
    val fnJS = if (listener.fnJS != null) {
        listener.fnJS;
    } else {
        // Caching on listener.fnJS keeps one wrapper per callback, so remounting with the same
        // callback passes the same function instance.
        listener.fnJS = fun(event: String, value: String, target: String, revision: String) {
            listener.invoke(event, value, target, revision);
        };
        listener.fnJS;
    };
    @Suppress("UNCHECKED_CAST")
    mountHomeCommentInput(id, webviewId, draft, fnJS as (event: String, value: String, target: String, revision: String) -> Unit);
}

fun updateHomeCommentInputByJs(id: String, target: String, reply: String, busy: Boolean, draft: String, revision: String, fontMultiplier: Number) {
    updateHomeCommentInput(id, target, reply, busy, draft, revision, fontMultiplier);
}

fun setHomeCommentDraftByJs(id: String, draft: String) {
    setHomeCommentDraft(id, draft);
}

fun focusHomeCommentInputByJs(id: String, focused: Boolean, focusTicket: String) {
    focusHomeCommentInput(id, focused, focusTicket);
}

fun releaseHomeCommentInputByJs(id: String) {
    releaseHomeCommentInput(id);
}
