/*
 * Keeps at most one CommentDock over an activity's decor view and runs every operation on the main
 * thread through a posted handler. mount replaces any existing dock. update, setDraft, focus and
 * release act only when the given id matches the current dock, so calls for a replaced dock are
 * dropped.
 */
package qmgs.comment.android

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object HomeCommentInput {
	private val main = Handler(Looper.getMainLooper())
	private var dock: CommentDock? = null
	fun mount(
		activity: Activity?,
		id: String,
		webviewId: String,
		draft: String,
		listener: (String, String, String, String) -> Unit,
	) {
		// Checked on the calling thread, so a null activity or an API level below 30 throws at
		// once instead of posting.
		require(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		main.post {
			dock?.dispose()
			dock = null
			val root = activity.window.decorView as? FrameLayout
			// A finishing or destroyed activity, or a decor view that is not a FrameLayout, is
			// reported to the listener as "unavailable" with empty fields.
			if (activity.isDestroyed || activity.isFinishing || root == null) return@post listener("unavailable", "", "", "")
			CommentDock(activity, root, id, draft, listener).also { it.attach(webviewId) }.also { dock = it }
		}
	}

	fun update(
		id: String,
		target: String,
		reply: String,
		busy: Boolean,
		draft: String,
		revision: String,
		fontMultiplier: Double,
	) {
		main.post { dock?.takeIf { it.id == id }?.update(target, reply, busy, draft, revision, fontMultiplier) }
	}

	fun setDraft(id: String, draft: String) {
		main.post { dock?.takeIf { it.id == id }?.setDraft(draft) }
	}

	fun focus(id: String, focused: Boolean, focusTicket: String) {
		main.post { dock?.takeIf { it.id == id }?.focus(focused, focusTicket) }
	}

	fun release(id: String) {
		main.post {
			val current = dock?.takeIf { it.id == id } ?: return@post
			current.dispose()
			dock = null
		}
	}
}
