/*
 * Plays one local audio file at a time through MediaPlayer on the main thread and reports events
 * to a callback as a name plus a position in milliseconds. prepare disposes any previous Playback
 * and makes the new one active. play takes audio focus, registers a headset-unplug receiver and
 * starts a 100 ms progress ticker. Pause, completion and errors undo these through stopPlaying.
 * Every listener checks that its Playback is still active, so events from a replaced player are
 * dropped.
 */
package qmgs.premiereceremonynative.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.io.File

object ReaderAudioNative {
	private val handler = Handler(Looper.getMainLooper())
	private var active: Playback? = null

	fun prepare(id: String, path: String, startMs: Number, callback: (String, Number) -> Unit) {
		handler.post {
			active?.also(::dispose)
			// Without an app context, the callback gets "error" and no player is created.
			val context = UTSAndroid.getAppContext() ?: return@post callback("error", 0)
			val player = MediaPlayer()
			val state = Playback(id, player, context, callback)
			active = state
			try {
				// A file: URI is reduced to its path, and any other string is used as a plain
				// path. Anything that is not an existing file throws into the catch below.
				val target = if (path.startsWith("file:")) Uri.parse(path).path else path
				require(!target.isNullOrBlank() && File(target).isFile)
				player.setAudioAttributes(attributes())
				player.setDataSource(target)
				player.setOnPreparedListener {
					if (active !== state) return@setOnPreparedListener
					// The start offset is clamped to 0..duration-1. For example, startMs 90000 on
					// a 60000 ms file seeks to 59999, and a duration of 0 or less clamps the
					// offset to 0.
					val offset = startMs.toLong().coerceIn(0, (player.duration - 1).coerceAtLeast(0).toLong())
					// MediaPlayer seeking is asynchronous; readiness is reported once the seek completes.
					if (offset == 0L) callback("ready", 0) else player.seekTo(offset, MediaPlayer.SEEK_CLOSEST)
				}
				player.setOnSeekCompleteListener {
					if (active === state) callback("ready", state.position())
				}
				// Completion releases focus and the receiver but keeps the player, so play can
				// start it again.
				player.setOnCompletionListener {
					if (active !== state) return@setOnCompletionListener
					stopPlaying(state)
					callback("ended", state.position())
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				player.setOnErrorListener { _, _, _ -> if (active === state) { dispose(state); callback("error", 0) }; true }
				player.prepareAsync()
			} catch (e: Exception) {
				dispose(state)
				callback("error", 0)
			}
		}
	}

	fun play(id: String) {
		handler.post {
			val state = active?.takeIf { it.id == id } ?: return@post
			// Repeated play calls while already playing do nothing.
			if (state.playing) return@post
			try {
				// Only negative changes, the loss kinds, are handled. Regaining focus never
				// resumes playback.
				val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(attributes())
					// Any focus loss, transient or ducking, pauses playback.
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener({ change ->
						if (active === state && change < 0) pausePlaying(state, externalAudioChange = true)
					}, handler)
					.build()
				if (state.manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					// A denied focus request is reported as a system pause rather than an error.
					state.callback("system-paused", state.position())
					return@post
				}
				state.focus = request
				val receiver = object : BroadcastReceiver() {
					override fun onReceive(context: Context?, intent: Intent?) {
						if (active === state && intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
							pausePlaying(state, externalAudioChange = true)
						}
					}
				}
				val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
				// API 33 adds the export flag, and the receiver is registered as not exported.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					state.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
				} else {
					state.context.registerReceiver(receiver, filter)
				}
				state.receiver = receiver
				state.player.start()
				state.playing = true
				state.callback("playing", state.position())
				val progress = object : Runnable {
					override fun run() {
						// Reschedules itself every 100 ms only while this Playback is active and
						// playing. stopPlaying also removes it from the handler.
						if (active === state && state.playing) { state.callback("progress", state.position()); handler.postDelayed(this, 100L) }
					}
				}
				state.ticker = progress
				handler.post(progress)
			} catch (e: Exception) { dispose(state); state.callback("error", 0) }
		}
	}

	fun pause(id: String) { handler.post { active?.takeIf { it.id == id }?.let { pausePlaying(it) } } }

	fun close(id: String) { handler.post { active?.takeIf { it.id == id }?.let(::dispose) } }

	private fun pausePlaying(state: Playback, externalAudioChange: Boolean = false) {
		if (!state.playing) return
		// A failing pause is ignored so the cleanup in stopPlaying still runs.
		runCatching { state.player.pause() }
		stopPlaying(state)
		// Focus loss and headset unplugging are reported as system pauses.
		state.callback(if (externalAudioChange) "system-paused" else "paused", state.position())
	}

	/**
	 * Undoes what play set up: the ticker, the receiver and focus. Each is set to null, so a
	 * second call does nothing. The player itself stays prepared.
	 */
	private fun stopPlaying(state: Playback) {
		state.playing = false
		state.ticker?.let(handler::removeCallbacks); state.ticker = null
		state.receiver?.let { receiver -> runCatching { state.context.unregisterReceiver(receiver) } }; state.receiver = null
		state.focus?.let(state.manager::abandonAudioFocusRequest); state.focus = null
	}

	private fun dispose(state: Playback) {
		// Cleared first, so any listener or ticker that runs afterwards sees this Playback as
		// inactive.
		active = null
		stopPlaying(state)
		runCatching { state.player.release() }
	}

	private class Playback(
		val id: String,
		val player: MediaPlayer,
		val context: Context,
		val callback: (String, Number) -> Unit,
	) {
		val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		var playing = false; var receiver: BroadcastReceiver? = null; var ticker: Runnable? = null; var focus: AudioFocusRequest? = null
		/**
		 * Returns 0 when the player cannot report a position, for example after release.
		 */
		fun position() = runCatching { player.currentPosition }.getOrDefault(0)
	}

	/**
	 * Shared by the player and the focus request, so both describe media usage with speech
	 * content.
	 */
	private fun attributes() = AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
}
