/*
 * Keeps one Editor per owner key and tracks which one is shown, doing all work on the main thread.
 * prepare must run for an owner before show finds its editor. update and hide also need the ticket
 * to equal the editor's session, so calls with stale tickets are ignored.
 */
package qmgs.danmaku.android

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper

object DanmakuInput {
	private val main = Handler(Looper.getMainLooper())
	private val editors = mutableMapOf<String, Editor>()
	private var shown: Editor? = null

	fun prepare(activity: Activity?, owner: String, listener: (String, String, String) -> Unit) {
		// Thrown on the caller's thread with the message danmaku_input_unavailable, before
		// anything is posted.
		require(activity != null && !activity.isDestroyed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { "danmaku_input_unavailable" }
		main.post {
			// Preparing the same owner again disposes its old editor first, and forgets it as shown.
			editors.remove(owner)?.also { if (shown === it) shown = null }?.dispose()
			editors[owner] = Editor(activity, listener)
		}
	}

	fun show(
		owner: String,
		ticket: String,
		draft: String,
		enabled: Boolean,
		busy: Boolean,
		fontMultiplier: Double,
	) {
		main.post {
			val current = editors[owner] ?: return@post
			// Only one editor is shown at a time: a different shown editor is closed before this
			// one opens.
			shown?.takeIf { it !== current }?.close(true)
			shown = current
			current.open(ticket, draft, enabled, busy, fontMultiplier)
		}
	}

	fun update(owner: String, ticket: String, enabled: Boolean, busy: Boolean, fontMultiplier: Double) {
		main.post { editors[owner]?.takeIf { it.session == ticket }?.controls(enabled, busy, fontMultiplier) }
	}

	fun hide(owner: String, ticket: String, immediate: Boolean) {
		main.post {
			val current = editors[owner]?.takeIf { it.session == ticket } ?: return@post
			if (immediate) current.close(false) else current.requestClose(false)
		}
	}

	fun release(owner: String) {
		main.post {
			val current = editors.remove(owner) ?: return@post
			// Clearing shown means a later show never calls close on a released editor.
			if (shown === current) shown = null
			current.dispose()
		}
	}
}
