/*
 * Plays one short video clip natively beneath a WebView page. A clip is first warmed off-screen: a
 * silent MediaPlayer decodes into a bare SurfaceTexture and is paused on its first frame. Then a
 * host WebView whose page holds the clip's entry element is found and a TextureView is inserted
 * under the WebView's container, with the web layers made transparent. Every public call posts to
 * the main looper, so the shared active, standby and terminalEvent fields change only there. The
 * expected order is warm, then stageHost or attach, then layout, command and setVideoFit calls
 * with repeated poll calls that drain queued events, and finally drop or a "stop" command.
 */
package qmgs.entryvideo.android

import android.app.Activity
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.feature.internal.sdk.SDK
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Keeps at most one warmed standby clip and one active clip. The active clip renders into a
 * TextureView placed behind the container of its host WebView.
 */
object AndroidEntryVideo {
    /**
     * All public entry points post onto this handler, so clip state and views are only read or
     * written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * close() decides which slot to clear by comparing a clip with these two fields, so a clip
     * held in neither slot counts as already released.
     */
    private var active: Clip? = null
    private var standby: Clip? = null
    /**
     * Token and serialized event queue of a clip that failed while active, kept so that exactly
     * one later poll for that token can still receive the final "error" event.
     */
    private var terminalEvent: Pair<String, String>? = null

    /**
     * Holds one player, its decode texture and the output surface, plus the mount, seek and speed
     * state that the listeners and commands share.
     */
    private class Clip(
        val token: String,
        val diagnostics: Boolean,
        var warmResult: ((Boolean) -> Unit)?,
        val player: MediaPlayer,
        val texture: SurfaceTexture,
        val surface: Surface,
    ) {
        /**
         * Used only to tell players apart in diagnostic log lines.
         */
        val playerId = System.identityHashCode(player)
        val startedAt = SystemClock.elapsedRealtime()
        var preRendered = false
        var visibleFrame = false
        /**
         * A host found by an earlier search, reused only while it is still attached to a window;
         * resolvingHost keeps a second search from starting while one is running.
         */
        var preparedHost: WebView? = null
        var resolvingHost = false
        /**
         * Stays set once attach() is called, so a host search started by stageHost() mounts the
         * clip when it finishes.
         */
        var attachRequested = false
        var cover = false
        var view: TextureView? = null
        var host: WebView? = null
        var webBackground: Drawable? = null
        var foreground: ViewGroup? = null
        var foregroundBackground: Drawable? = null
        /**
         * Each queued entry is an array of name, position ms, duration ms, buffered ms and an
         * optional extra value; poll() swaps in a fresh array.
         */
        var events = JSONArray()
        var bufferedPercent = 0
        var wantsPlayback = false
        var wantsDoubleSpeed = false
        var atDoubleSpeed = false
        /**
         * At most one seek runs at a time; queuedSeek holds only the newest target that arrived
         * while it ran.
         */
        var seeking: EpisodeSeek? = null
        var queuedSeek: EpisodeSeek? = null
        var lastPosition = 0

        /**
         * The callback is cleared before it is invoked, so it runs at most once even if release()
         * calls this again later.
         */
        fun finishWarm(ready: Boolean) {
            val result = warmResult
            warmResult = null
            result?.invoke(ready)
        }

        fun event(name: String, value: Any? = null) {
            // Nothing is queued before mount sets view, so standby clips never collect events.
            if (view == null) return
            lastPosition = runCatching { player.currentPosition.coerceAtLeast(0) }
                .getOrDefault(lastPosition)
            val duration = runCatching { player.duration.coerceAtLeast(0) }.getOrDefault(0)
            // Worked example: duration 60000 ms with 25 percent buffered gives 15000 ms; the Long
            // product keeps long durations times 100 from overflowing Int.
            val buffered = (duration.toLong() * bufferedPercent / 100L).toInt()
            val item = JSONArray().put(name).put(lastPosition).put(duration).put(buffered)
            if (value != null) item.put(value)
            events.put(item)
        }

        fun note(event: String) {
            if (diagnostics) {
                Log.i(
                    "QMGSAndroidEntry",
                    "event=$event token=$token player=$playerId elapsedMs=${
                        SystemClock.elapsedRealtime() - startedAt
                    } atUnixMs=${System.currentTimeMillis()}",
                )
            }
        }

        /**
         * Reports a failed warm if it was still pending, stops frame callbacks before releasing
         * the player and surface, then restores the backgrounds taken from the web layers.
         */
        fun release() {
            finishWarm(false)
            texture.setOnFrameAvailableListener(null)
            player.release()
            surface.release()
            // Once mounted, the TextureView owns the texture and releases it when it is removed.
            val view = view
            if (view == null) texture.release() else (view.parent as? ViewGroup)?.removeView(view)
            host?.background = webBackground
            foreground?.background = foregroundBackground
            host = null
            foreground = null
            preparedHost = null
            this.view = null
        }
    }

    /** A start request is a pre-rendered freeze frame and must not create a visible player. */
    fun warm(token: String, url: String, diagnostics: Boolean, result: (Boolean) -> Unit) {
        // Any earlier standby is closed first, and its pending callback receives false through
        // release().
        main.post {
            standby?.let { close(it) }
            // allocateClip has already reported false when it returns null.
            val clip = allocateClip(token, diagnostics, result) ?: return@post
            standby = clip
            try {
                // Prepared media stays silent until a "play" command raises its volume.
                clip.player.setVolume(0f, 0f)
                clip.player.setSurface(clip.surface)
                // Playback starts only if this clip is still the standby one once preparation
                // finishes.
                clip.player.setOnPreparedListener { mp ->
                    if (standby == clip) runCatching { mp.start() }.onFailure { fail(clip) }
                }
                clip.player.setOnErrorListener { _, _, _ ->
                    fail(clip); true
                }
                // Pause on the first committed texture frame so only the freeze frame is retained.
                clip.texture.setOnFrameAvailableListener({
                    if (standby == clip && !clip.preRendered) {
                        runCatching { clip.player.pause() }.onSuccess {
                            clip.preRendered = true
                            clip.note("pre-rendered")
                            clip.finishWarm(true)
                        }.onFailure { fail(clip) }
                    }
                }, main)
                clip.player.setDataSource(url)
                clip.player.prepareAsync()
                clip.note("warm-start")
                // A clip that shows no frame within 4.3 s is closed; any standby clip still
                // unmounted at 12 s is closed too, and a callback already answered true is not
                // called again.
                main.postDelayed({ if (standby == clip && !clip.preRendered) close(clip) }, 4_300)
                main.postDelayed({ if (standby == clip) close(clip) }, 12_000)
            } catch (_: Exception) {
                close(clip)
            }
        }
    }

    /** Resolves the host WebView of a pre-rendered standby clip without mounting it. */
    fun stageHost(activity: Activity?, token: String) {
        // An empty WebView id leaves the search to the SDK's WebView list and the activity's view
        // tree.
        requestHost(activity, token, "", attach = false)
    }

    /** The only caller that may expose the media layer to the compositor. */
    fun attach(activity: Activity?, token: String, webviewId: String) {
        requestHost(activity, token, webviewId, attach = true)
    }

    private fun requestHost(activity: Activity?, token: String, webviewId: String, attach: Boolean) {
        main.post {
            val clip = standby
            // Requests for another token, or before the freeze frame exists, are ignored.
            if (clip == null || clip.token != token || !clip.preRendered) return@post
            if (attach) clip.attachRequested = true
            val cached = clip.preparedHost?.takeIf { it.isAttachedToWindow }
            if (cached != null) {
                if (clip.attachRequested) mount(clip, cached)
                return@post
            }
            // A search is already running, and its completion reads attachRequested, so this call
            // has nothing more to do.
            if (clip.resolvingHost) return@post
            clip.resolvingHost = true
            // The search gives up 900 ms from now; a null host passed to mount() closes the clip.
            findHost(activity, webviewId, clip, SystemClock.elapsedRealtime() + 900) { host ->
                clip.resolvingHost = false
                if (standby == clip) {
                    clip.preparedHost = host
                    if (host != null) clip.note("host-ready")
                    if (clip.attachRequested) mount(clip, host)
                }
            }
        }
    }

    /**
     * Returns and clears the active clip's queue after adding a "timeupdate" sample, else a stored
     * terminal queue once, else "[]" for a standby clip and "" for an unknown token.
     */
    fun poll(token: String, result: (String) -> Unit) {
        main.post {
            val clip = active
            if (clip?.token == token) {
                clip.event("timeupdate")
                val events = clip.events
                clip.events = JSONArray()
                result(events.toString())
                return@post
            }
            if (terminalEvent?.first == token) {
                val events = terminalEvent?.second ?: ""
                terminalEvent = null
                result(events)
                return@post
            }
            result(if (standby?.token == token) "[]" else "")
        }
    }

    /**
     * Places the clip's TextureView directly below the host WebView's container and wires up the
     * player's playback events. Without a suitable host the clip is released.
     */
    private fun mount(clip: Clip, web: WebView?) {
        // Mounting ends standby: an existing active clip is closed and this clip takes its slot.
        if (standby != clip) return
        // The required chain is WebView, then its parent ViewGroup, then a FrameLayout that holds
        // that parent.
        val foreground = web?.parent as? ViewGroup
        val container = foreground?.parent as? FrameLayout
        if (web == null || foreground == null || container == null ||
            container.indexOfChild(foreground) < 0
        ) {
            clip.note("no-webview")
            close(clip)
            return
        }
        active?.let { close(it) }
        standby = null
        active = clip
        clip.host = web
        clip.webBackground = web.background
        clip.foreground = foreground
        clip.foregroundBackground = foreground.background
        val view = TextureView(web.context).apply {
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = Unit
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = fit(clip)
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    // Skips the 1-pixel size set at insertion and frames from a hidden view;
                    // visibleFrame makes the reveal happen once.
                    if (active != clip || clip.visibleFrame || !isShown || width < 2) return
                    clip.visibleFrame = true
                    // Replace the web poster only after the next animation pass.
                    postOnAnimation {
                        if (active == clip) {
                            clip.note("first-frame")
                            revealInWebView(clip)
                            clip.event("first-frame")
                        }
                    }
                }
            }
        }
        try {
            // Only the new TextureView consumes frames from now on.
            clip.texture.setOnFrameAvailableListener(null)
            // Playback may immediately resume the same decoded texture after pre-roll.
            view.setSurfaceTexture(clip.texture)
            // Adding at the foreground's current index places the TextureView just before it, so
            // it is drawn underneath the web layers.
            container.addView(
                view,
                container.indexOfChild(foreground),
                FrameLayout.LayoutParams(
                    web.width.coerceAtLeast(1),
                    web.height.coerceAtLeast(1),
                ),
            )
            // The view is placed over the WebView's own area, inside the foreground's offset in
            // the container.
            view.x = foreground.x + web.x
            view.y = foreground.y + web.y
            clip.view = view
            // fit() needs measured view sizes, so it runs after the next layout pass.
            view.post { if (active == clip) fit(clip) }
            // Make the web layers transparent so the video below them shows through. The
            // foreground gets a new drawable: setBackgroundColor would recolour the saved one.
            web.setBackgroundColor(Color.TRANSPARENT)
            foreground.background = ColorDrawable(Color.TRANSPARENT)
            clip.player.setOnBufferingUpdateListener { _, percent ->
                clip.bufferedPercent = percent.coerceIn(0, 100)
            }
            clip.player.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> clip.event("waiting")
                    // After buffering ends, play is reported and the rate reapplied only when
                    // playback is wanted, no seek is running and the player is actually playing.
                    MediaPlayer.MEDIA_INFO_BUFFERING_END ->
                        if (active == clip && clip.wantsPlayback && clip.seeking == null &&
                            clip.player.isPlaying
                        ) {
                            applyPlaybackSpeed(clip)
                            clip.event("play")
                        }
                }
                // Returning true marks every info event as handled.
                true
            }
            clip.player.setOnCompletionListener {
                // A completion reported during a seek is ignored, since finishSeek decides what
                // happens next.
                if (active == clip && clip.seeking == null) {
                    clip.wantsPlayback = false
                    clip.event("ended")
                }
            }
            clip.player.setOnSeekCompleteListener { finishSeek(clip) }
            clip.player.setOnVideoSizeChangedListener { _, width, height ->
                if (active == clip) {
                    reportVideoSize(clip, width, height)
                    fit(clip)
                }
            }
            clip.note("attached")
            clip.event("ready")
            // Video size is often already known from pre-roll, so it is reported at once rather
            // than waiting for a change.
            reportVideoSize(clip, clip.player.videoWidth, clip.player.videoHeight)
        } catch (_: Exception) {
            fail(clip)
        }
    }

    /** Hide the web poster only after the mounted TextureView has produced a visible frame. */
    private fun revealInWebView(clip: Clip) {
        // Tokens are JSON-quoted so they can be embedded as JavaScript string literals.
        val token = JSONObject.quote(clip.token)
        runCatching {
            clip.host?.evaluateJavascript(
                """
                (() => {
                  var surface = document.getElementById(${JSONObject.quote("qmgs-episode-entry-surface-" + clip.token)});
                  var card = surface && surface.closest('.episode-card--native-entry');
                  if (!card || document.documentElement.getAttribute('data-qmgs-native-entry') !== $token) return;
                  card.setAttribute('data-episode-entry-painted', $token);
                  surface.dispatchEvent(new Event('qmgs-episode-entry-frame', {bubbles:true}));
                })()
                """.trimIndent(),
                null,
            )
        }
    }

    /**
     * Looks for an attached WebView whose page contains this clip's entry element, retrying
     * until the deadline and then reporting null.
     */
    @Suppress("DEPRECATION")
    private fun findHost(
        activity: Activity?,
        webviewId: String,
        clip: Clip,
        deadline: Long,
        ready: (WebView?) -> Unit,
    ) {
        // Every retry stops once the clip has left standby, and ready is never called in that
        // case.
        if (standby != clip) return
        // The set removes duplicates of a WebView found by several sources and keeps the SDK's
        // named WebView first.
        val candidates = LinkedHashSet<WebView>()
        runCatching {
            SDK.obtainWebview(SDK.obtainCurrentRunnbingAppId(), webviewId)?.obtainWebview()
        }.getOrNull()?.let(candidates::add)
        runCatching { SDK.obtainAllIWebview() }.getOrNull()?.forEach { webview ->
            runCatching { webview.obtainWebview() }.getOrNull()?.let(candidates::add)
        }
        activity?.window?.decorView?.let { collectWebViews(it, candidates) }
        // Only WebViews attached to a window are checked.
        candidates.retainAll { it.isAttachedToWindow }
        val selector = JSONObject.quote("qmgs-episode-entry-page-${clip.token}")
        // Counts outstanding script callbacks; the first "true" wins, and when all answer
        // otherwise the search retries.
        var remaining = candidates.size
        var resolved = false
        // Retries every 32 ms until the deadline, then reports null.
        fun retryOrResolveEmpty() {
            if (SystemClock.elapsedRealtime() < deadline) {
                main.postDelayed({
                    findHost(activity, webviewId, clip, deadline, ready)
                }, 32)
            } else {
                ready(null)
            }
        }
        // evaluateJavascript returns the JSON form of the result, so a found element reads as
        // "true".
        fun complete(webView: WebView, value: String?) {
            if (resolved || standby != clip) return
            if (value == "true") {
                resolved = true
                ready(webView)
                return
            }
            remaining--
            if (remaining == 0) {
                resolved = true
                retryOrResolveEmpty()
            }
        }
        // With no candidates there are no callbacks to wait for, so the retry is scheduled
        // directly.
        if (remaining == 0) retryOrResolveEmpty()
        candidates.forEach { webView ->
            try {
                webView.evaluateJavascript("Boolean(document.getElementById($selector))") {
                    complete(webView, it)
                }
            } catch (_: RuntimeException) {
                complete(webView, null)
            }
        }
    }

    /**
     * Children are visited from last to first, so views drawn on top join the set first.
     */
    private fun collectWebViews(view: View?, result: MutableSet<WebView>) {
        when (view) {
            is WebView -> if (view.isAttachedToWindow) result.add(view)
            is ViewGroup -> for (index in view.childCount - 1 downTo 0) {
                collectWebViews(view.getChildAt(index), result)
            }
        }
    }

    /**
     * Turns page CSS pixels into view pixels using WebView width over viewport width: 1080 px over
     * 360 gives 3, so a 120 by 68 box becomes 360 by 204 px and left 20 becomes 60 px.
     */
    fun layout(token: String, left: Double, top: Double, width: Double, height: Double, viewport: Double) {
        main.post {
            val clip = active?.takeIf { it.token == token } ?: return@post
            val view = clip.view ?: return@post
            val web = clip.host ?: return@post
            val foreground = clip.foreground ?: return@post
            if (viewport <= 0.0 || web.width <= 0 || width <= 0.0 || height <= 0.0) return@post
            val density = web.width / viewport
            val scaledWidth = (width * density).roundToInt()
            val scaledHeight = (height * density).roundToInt()
            // Layout is requested only when the size really changes, and fit() runs again after
            // the new size is laid out.
            if (view.layoutParams.width != scaledWidth ||
                view.layoutParams.height != scaledHeight
            ) {
                view.layoutParams = view.layoutParams.apply {
                    this.width = scaledWidth
                    this.height = scaledHeight
                }
                view.post { if (active == clip) fit(clip) }
            }
            // Position relative to the foreground container that holds the host WebView.
            view.x = foreground.x + web.x + (left * density).toFloat()
            view.y = foreground.y + web.y + (top * density).toFloat()
        }
    }

    /**
     * A negative positionMs on "play" resumes from the current position; any exception fails the
     * clip.
     */
    fun command(token: String, command: String, positionMs: Int, sequence: Int) {
        main.post {
            val clip = active?.takeIf { it.token == token } ?: return@post
            try {
                val player = clip.player
                when (command) {
                    "play" -> {
                        clip.wantsPlayback = true
                        player.setVolume(1f, 1f)
                        if (positionMs >= 0) {
                            requestSeek(clip, EpisodeSeek(positionMs, sequence))
                        } else if (clip.seeking == null) {
                            startPlayback(clip)
                        }
                    }
                    "pause" -> {
                        clip.wantsPlayback = false
                        if (player.isPlaying) player.pause()
                        clip.event("pause")
                    }
                    "seek" -> requestSeek(clip, EpisodeSeek(positionMs.coerceAtLeast(0), sequence))
                    "stop" -> close(clip)
                }
            } catch (_: Exception) {
                fail(clip)
            }
        }
    }

    /**
     * The wish is always stored but only applied now if the clip is playing; otherwise
     * startPlayback or buffering end applies it later.
     */
    fun setFastPlayback(token: String, enabled: Boolean) {
        main.post {
            val clip = active?.takeIf { it.token == token } ?: return@post
            clip.wantsDoubleSpeed = enabled
            if (clip.wantsPlayback && clip.seeking == null &&
                runCatching { clip.player.isPlaying }.getOrDefault(false)
            ) applyPlaybackSpeed(clip)
        }
    }

    /**
     * atDoubleSpeed records the rate the player actually runs at, so repeat calls change nothing
     * when it already matches the wish.
     */
    private fun applyPlaybackSpeed(clip: Clip) {
        if (clip.atDoubleSpeed == clip.wantsDoubleSpeed) return
        // If the player rejects the new rate, the current rate stays and "rate-error" is reported.
        runCatching {
            val speed = if (clip.wantsDoubleSpeed) 2f else 1f
            clip.player.playbackParams = clip.player.playbackParams.setSpeed(speed)
            clip.atDoubleSpeed = clip.wantsDoubleSpeed
        }.onFailure { clip.event("rate-error") }
    }

    /**
     * start() is called before the rate is set, and "play" is queued after both.
     */
    private fun startPlayback(clip: Clip) {
        clip.player.start()
        applyPlaybackSpeed(clip)
        clip.event("play")
    }

    /**
     * Pauses, then seeks to the closest frame; while a seek runs only the newest request is kept,
     * so seeks A, B and C in quick order run A and then C, and B is never reported.
     */
    private fun requestSeek(clip: Clip, seek: EpisodeSeek) {
        if (clip.seeking != null) {
            // Keep only the most recent target.
            clip.queuedSeek = seek
            return
        }
        if (clip.player.isPlaying) clip.player.pause()
        clip.seeking = seek
        clip.player.seekTo(seek.positionMs.toLong(), MediaPlayer.SEEK_CLOSEST)
    }

    /**
     * A queued target starts a new seek without reporting "seeked", so only the last request's
     * sequence is reported.
     */
    private fun finishSeek(clip: Clip) {
        if (active != clip) return
        val finished = clip.seeking ?: return
        val queued = clip.queuedSeek
        clip.seeking = null
        clip.queuedSeek = null
        try {
            if (queued != null) {
                requestSeek(clip, queued)
                return
            }
            // The sequence lets the page match this completion to the seek it asked for.
            clip.event("seeked", finished.sequence)
            if (clip.wantsPlayback) startPlayback(clip) else clip.event("pause")
        } catch (_: Exception) {
            fail(clip)
        }
    }

    /**
     * Works on both slots and any stored terminal event, so a token can be cleaned up in any
     * state.
     */
    fun drop(token: String) {
        main.post {
            // Discard a pending terminal event for this token along with its clips.
            if (terminalEvent?.first == token) terminalEvent = null
            standby?.takeIf { it.token == token }?.let(::close)
            active?.takeIf { it.token == token }?.let(::close)
        }
    }

    /**
     * Only an active clip leaves a terminal event for poll(); a standby failure just closes the
     * clip, and any pending warm callback receives false.
     */
    private fun fail(clip: Clip) {
        clip.note("error")
        if (active == clip) {
            clip.event("error")
            terminalEvent = clip.token to clip.events.toString()
        }
        close(clip)
    }

    /**
     * A clip held in neither slot has already been released, so a second close does nothing.
     */
    private fun close(clip: Clip) {
        when (clip) {
            standby -> standby = null
            active -> active = null
            else -> return
        }
        clip.note("released")
        clip.release()
    }

    /**
     * Looks in the active slot first, then standby.
     */
    fun setVideoFit(token: String, cover: Boolean) {
        main.post {
            val clip = active?.takeIf { it.token == token } ?: standby?.takeIf { it.token == token }
            ?: return@post
            clip.cover = cover
            // A standby clip keeps the setting until it is mounted and fitted.
            if (active == clip) fit(clip)
        }
    }

    /**
     * Zero or negative sizes, as reported before the size is known, are not queued.
     */
    private fun reportVideoSize(clip: Clip, width: Int, height: Int) {
        if (width > 0 && height > 0) clip.event("video-size", "${width}x$height")
    }

    /**
     * Builds player, texture and surface in order; if one throws, those already made are released
     * in reverse order and the callback gets false.
     */
    private fun allocateClip(
        token: String,
        diagnostics: Boolean,
        result: (Boolean) -> Unit,
    ): Clip? {
        var player: MediaPlayer? = null
        var texture: SurfaceTexture? = null
        var surface: Surface? = null
        return try {
            player = MediaPlayer()
            texture = SurfaceTexture(false)
            surface = Surface(texture)
            Clip(token, diagnostics, result, player, texture, surface)
        } catch (_: RuntimeException) {
            surface?.runCatching { release() }
            texture?.runCatching { release() }
            player?.runCatching { release() }
            result(false)
            null
        }
    }

    /**
     * TextureView stretches the buffer to the view, so the matrix rescales it around the centre:
     * for a 1000x500 view and 1920x1080 video, contain uses 0.463 giving x 0.889 and y 1.0, while
     * cover uses 0.521 giving x 1.0 and y 1.125, cropping top and bottom.
     */
    private fun fit(clip: Clip) {
        val view = clip.view ?: return
        val viewWidth = view.width.toFloat()
        val viewHeight = view.height.toFloat()
        val videoWidth = clip.player.videoWidth.toFloat()
        val videoHeight = clip.player.videoHeight.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f || videoWidth <= 0f || videoHeight <= 0f) return
        // Cover fills the view and crops; otherwise the whole video fits inside the view.
        val xScale = viewWidth / videoWidth
        val yScale = viewHeight / videoHeight
        val scale = if (clip.cover) maxOf(xScale, yScale) else minOf(xScale, yScale)
        view.setTransform(
            Matrix().apply {
                setScale(
                    videoWidth * scale / viewWidth,
                    videoHeight * scale / viewHeight,
                    viewWidth / 2f,
                    viewHeight / 2f,
                )
            },
        )
    }

    /**
     * The sequence is echoed back in the "seeked" event for this target.
     */
    private data class EpisodeSeek(val positionMs: Int, val sequence: Int)
}
