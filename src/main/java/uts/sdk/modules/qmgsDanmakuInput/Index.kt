/*
 * Forwards script calls for a danmaku text input to DanmakuInput, keyed by an owner string and,
 * for show, update and hide, also by a session string. Only prepare hands over the host activity
 * and an event listener that receives session, event and value strings. The other calls pass plain
 * values, with Number font multipliers widened to Double. Each ByJs function forwards unchanged,
 * except that prepare first adapts a UTSCallback into a Kotlin function.
 */
package uts.sdk.modules.qmgsDanmakuInput

import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import qmgs.danmaku.android.DanmakuInput

/**
 * True only on API level 30 (Android 11) or newer while a uni activity exists. Because &&
 * short-circuits, the activity is never looked up on older devices.
 */
fun supportsDanmakuInput(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && UTSAndroid.getUniActivity() != null

fun prepareDanmakuInput(owner: String, listener: (session: String, event: String, value: String) -> Unit) {
    DanmakuInput.prepare(UTSAndroid.getUniActivity(), owner, listener);
}

fun showDanmakuInput(owner: String, session: String, draft: String, enabled: Boolean, busy: Boolean, fontMultiplier: Number) {
    DanmakuInput.show(owner, session, draft, enabled, busy, fontMultiplier.toDouble());
}

fun updateDanmakuInput(owner: String, session: String, enabled: Boolean, busy: Boolean, fontMultiplier: Number) {
    DanmakuInput.update(owner, session, enabled, busy, fontMultiplier.toDouble());
}

fun hideDanmakuInput(owner: String, session: String, immediate: Boolean) {
    DanmakuInput.hide(owner, session, immediate);
}

fun releaseDanmakuInput(owner: String) {
    DanmakuInput.release(owner);
}

fun supportsDanmakuInputByJs(): Boolean {
    return supportsDanmakuInput();
}

fun prepareDanmakuInputByJs(owner: String, listener: UTSCallback) {
    // Reuse the cached JS bridge function, creating it on first use
    val fnJS = if (listener.fnJS != null) {
        listener.fnJS;
    } else {
        // Stored on listener.fnJS so that later prepares with the same callback pass this exact
        // function instance again.
        listener.fnJS = fun(session: String, event: String, value: String) {
            listener.invoke(session, event, value);
        };
        listener.fnJS;
    };
    @Suppress("UNCHECKED_CAST")
    prepareDanmakuInput(owner, fnJS as (session: String, event: String, value: String) -> Unit);
}

fun showDanmakuInputByJs(owner: String, session: String, draft: String, enabled: Boolean, busy: Boolean, fontMultiplier: Number) {
    showDanmakuInput(owner, session, draft, enabled, busy, fontMultiplier);
}

fun updateDanmakuInputByJs(owner: String, session: String, enabled: Boolean, busy: Boolean, fontMultiplier: Number) {
    updateDanmakuInput(owner, session, enabled, busy, fontMultiplier);
}

fun hideDanmakuInputByJs(owner: String, session: String, immediate: Boolean) {
    hideDanmakuInput(owner, session, immediate);
}

fun releaseDanmakuInputByJs(owner: String) {
    releaseDanmakuInput(owner);
}
