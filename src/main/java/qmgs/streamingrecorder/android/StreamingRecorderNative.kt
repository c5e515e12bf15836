/*
 * Records microphone audio on Android as 16 kHz mono 16-bit PCM into a per-owner WAV file, and
 * exposes the same audio as base64 frames that callers poll. startRecording checks its inputs,
 * opens an AudioRecord and the output file, registers a RecordingState as the one active take, and
 * starts that take's capture thread. The thread reads PCM, writes it to the file, hashes it and
 * slices it into frames. It stops on a stop or cancel request, an error or the byte limit, then
 * patches the WAV header and moves the state into a bounded map of completed takes. drainRecording
 * and stopRecording return JSON snapshots that consume queued frames, and cancelRecording discards
 * the file. managerLock guards the active and completed slots, and each state's own lock guards
 * its file, digest and frame bookkeeping.
 */
package qmgs.streamingrecorder.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64

import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.abs
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

object StreamingRecorderNative {
	// 上传粒度为 200ms PCM 分片，实时队列最多 50 帧（10s）
	private const val FRAME_DURATION_MS = 200
	/**
	 * 16000 samples/s × 2 bytes × 0.2 s = 6400 bytes per frame.
	 */
	private const val FRAME_BYTES = 6_400
	/**
	 * Once this many frames sit undrained, enqueueFrame turns the live queue off for the rest of
	 * the take.
	 */
	private const val MAX_QUEUE_FRAMES = 50
	/**
	 * runCapture evicts the oldest completed takes beyond this count.
	 */
	private const val MAX_COMPLETED_TAKES = 8
	/**
	 * 180 s at 32000 bytes/s caps a take at 5,760,000 PCM bytes.
	 */
	private const val MAX_DURATION_MS = 180_000L

	// 固定音频格式：16kHz、单声道、16 位 PCM
	private const val SAMPLE_RATE = 16_000
	private const val BITS_PER_SAMPLE = 16
	private const val CHANNELS = 1
	private const val BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8
	/**
	 * 16000 × 1 × 2 = 32000 bytes per second.
	 */
	private const val BYTES_PER_SECOND = SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE
	private const val WAV_HEADER_BYTES = 44
	private const val STOP_JOIN_TIMEOUT_MS = 2_000L

	/**
	 * takeId must be five hyphen-separated hex groups of 8-4-4-4-12 digits; ownedFile applies the
	 * same shape plus a .wav suffix to file names.
	 */
	private const val TAKE_ID_PATTERN = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
	private const val ROOT_NAME = "qmgs-voice-outbox"

	// 以下状态由 managerLock 保护
	private val managerLock = Any()
	/**
	 * Holds at most one recording take; it is cleared by stop, cancel or the capture thread's own
	 * cleanup.
	 */
	private var active: RecordingState? = null
	/**
	 * Insertion order makes the first key the oldest take, which eviction relies on.
	 */
	private val completed = LinkedHashMap<String, RecordingState>()

	@JvmStatic
	fun startRecording(ownerId: String, takeId: String, maxDurationMs: Number): String {
		if (ownerId.isBlank()) throw IllegalArgumentException("recording_owner_required")
		if (!Regex(TAKE_ID_PATTERN).matches(takeId)) {
			throw IllegalArgumentException("recording_take_id_invalid")
		}
		// Fractions are truncated and values are clamped, e.g. 2500.7 becomes 2500 ms and 80000
		// PCM bytes, while 1e9 becomes 180000 ms.
		val requestedMs = maxDurationMs.toDouble()
		if (requestedMs.isNaN() || requestedMs.isInfinite() || requestedMs < 1) {
			throw IllegalArgumentException("recording_max_duration_invalid")
		}
		val safeMs = minOf(requestedMs.toLong(), MAX_DURATION_MS)
		val maxPcmBytes = BYTES_PER_SECOND * safeMs / 1_000L
		// This is an early rejection before touching the hardware; it is repeated below because
		// the lock is released in between.
		synchronized(managerLock) {
			if (active != null) throw IllegalStateException("recording_already_active")
			if (completed.containsKey(takeId)) throw IllegalStateException("recording_take_id_reused")
		}
		val context = appContext()
		checkMicrophonePermission(context)
		val minBuffer = AudioRecord.getMinBufferSize(
			SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT
		)
		// getMinBufferSize reports unsupported formats with a negative error code.
		if (minBuffer <= 0) throw IllegalArgumentException("recording_audio_buffer_unavailable")
		// The buffer holds at least two frames (12800 bytes).
		val audioRecord = AudioRecord(
			MediaRecorder.AudioSource.MIC,
			SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			maxOf(minBuffer, FRAME_BYTES * 2)
		)
		if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release()
			throw IllegalStateException("recording_audio_record_uninitialized")
		}
		val file = recordingFile(context, ownerId, takeId)
		if (file.exists()) {
			audioRecord.release()
			throw IllegalStateException("recording_take_file_exists")
		}
		// mkdirs returns false if another caller created the directory first, so isDirectory is
		// checked again.
		file.parentFile?.let { parent ->
			if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
				audioRecord.release()
				throw IOException("recording_private_dir_create_failed")
			}
		} ?: run {
			throw IllegalStateException("recording_private_dir_create_failed")
		}
		// The header is written with zero sizes and patched by finish once the PCM length is
		// known.
		val output = try {
			FileOutputStream(file).also { it.writeWavHeader(0) }
		} catch (error: Throwable) {
			audioRecord.release()
			file.delete()
			throw error
		}
		val state = RecordingState(
			ownerId = ownerId,
			takeId = takeId,
			file = file,
			output = output,
			audioRecord = audioRecord,
			maxPcmBytes = maxPcmBytes,
			maxDurationMs = safeMs
		)
		// A concurrent start may have won while the lock was released, so this caller's resources
		// are torn down.
		synchronized(managerLock) {
			if (active != null) {
				state.closeAndDeleteUnstarted()
				throw IllegalStateException("recording_already_active")
			}
			active = state
		}
		// If the thread cannot start, the registration is undone so a later start is not blocked.
		try {
			state.thread.start()
		} catch (error: Throwable) {
			synchronized(managerLock) {
				if (active === state) active = null
			}
			state.closeAndDeleteUnstarted()
			throw error
		}
		return JSONObject()
			.put("takeId", takeId)
			.put("ownerId", ownerId)
			.put("sampleRate", SAMPLE_RATE)
			.put("channels", CHANNELS)
			.put("bitsPerSample", BITS_PER_SAMPLE)
			.put("frameDurationMs", FRAME_DURATION_MS)
			.put("maxDurationMs", safeMs)
			.put("uploadRanges", true)
			.toString()
	}

	@JvmStatic
	fun drainRecording(takeId: String): String = stateForDrain(takeId).snapshot(consumeFrames = true)

	@JvmStatic
	fun stopRecording(takeId: String): String {
		val state = synchronized(managerLock) {
			val found = active?.takeIf { it.takeId == takeId } ?: completed[takeId]
				?: throw IllegalStateException("recording_take_not_found")
			if (completed.containsKey(takeId)) return found.snapshot(consumeFrames = true)
			found
		}
		requestStop(state)
		if (!joinWithinLimit(state)) {
			throw IllegalStateException("recording_stop_timeout")
		}
		synchronized(managerLock) {
			if (active === state) {
				active = null
				completed[takeId] = state
			}
		}
		return state.snapshot(consumeFrames = true)
	}

	@JvmStatic
	fun cancelRecording(takeId: String) {
		val state = synchronized(managerLock) {
			active?.takeIf { it.takeId == takeId } ?: completed[takeId]
		} ?: return
		state.cancelled = true
		requestStop(state)
		if (!joinWithinLimit(state)) {
			throw IllegalStateException("recording_cancel_timeout")
		}
		synchronized(managerLock) {
			if (active === state) active = null
			completed.remove(takeId)
		}
		if (state.file.exists() && !state.file.delete()) {
			throw IOException("recording_cancel_delete_failed")
		}
	}

	@JvmStatic
	fun readRecordingBase64(ownerId: String, path: String): String {
		val file = ownedFile(ownerId, path)
		if (!file.isFile) throw IllegalArgumentException("recording_file_missing")
		return file.inputStream().use { input ->
			Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
		}
	}

	@JvmStatic
	fun readRecordingRangeBase64(
		ownerId: String,
		path: String,
		offset: Number,
		length: Number
	): String {
		val start = offset.toLong()
		val size = length.toInt()
		// Comparing doubles rejects fractional or out-of-range numbers, e.g. an offset of 3.5
		// truncates to 3 and fails 3.0 != 3.5.
		if (offset.toDouble() != start.toDouble() || start < 0) {
			throw IllegalArgumentException("recording_range_invalid")
		}
		// Length must be a whole number from 1 to 524288 bytes.
		if (length.toDouble() != size.toDouble() || size !in 1..512 * 1024) {
			throw IllegalArgumentException("recording_range_invalid")
		}
		val file = ownedFile(ownerId, path)
		// The bound uses the current file length, so ranges of a take still being written can be
		// read as it grows.
		if (!file.isFile || start + size.toLong() > file.length()) {
			throw IllegalArgumentException("recording_range_unavailable")
		}
		return RandomAccessFile(file, "r").use { input ->
			input.seek(start)
			val bytes = ByteArray(size)
			input.readFully(bytes)
			Base64.encodeToString(bytes, Base64.NO_WRAP)
		}
	}

	@JvmStatic
	fun ownsRecording(ownerId: String, path: String): Boolean = runCatching {
		val file = ownedFile(ownerId, path)
		file.isFile && file.length() > WAV_HEADER_BYTES.toLong()
	}.getOrDefault(false)

	@JvmStatic
	fun deleteRecording(ownerId: String, path: String) {
		val file = ownedFile(ownerId, path)
		synchronized(managerLock) {
			// The active take's file cannot be deleted; completed entries pointing at the file are
			// dropped so they are not reported later.
			if (active?.file?.canonicalPath == file.canonicalPath) {
				throw IllegalStateException("recording_file_active")
			}
			completed.entries.removeAll { it.value.file.canonicalPath == file.canonicalPath }
		}
		if (file.exists() && !file.delete()) throw IOException("recording_delete_failed")
	}

	/**
	 * Runs on the state's own thread and owns the AudioRecord lifecycle through release.
	 */
	private fun RecordingState.runCapture() {
		val buffer = ByteArray(FRAME_BYTES)
		try {
			audioRecord.startRecording()
			if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
				throw IllegalStateException("recording_audio_start_failed")
			}
			while (!stopRequested && pcmBytes < maxPcmBytes) {
				// The value fits an Int because maxPcmBytes is at most 5,760,000.
				val remaining = (maxPcmBytes - pcmBytes).toInt()
				val requested = minOf(FRAME_BYTES, remaining)
				// A blocking read waits for the requested bytes; requestStop stopping the recorder
				// from another thread unblocks it.
				val read = audioRecord.read(buffer, 0, requested, AudioRecord.READ_BLOCKING)
				// Read errors after a stop request are an expected result of that stop, so they
				// are not recorded.
				if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_DEAD_OBJECT) {
					if (!stopRequested) fail("recording_audio_read_failed")
					break
				}
				if (read < 0) {
					if (!stopRequested) fail("recording_audio_read_failed")
					break
				}
				if (read == 0) continue
				// 只写入完整的 16 位采样
				val evenBytes = read and 1.inv()
				if (evenBytes > 0) appendPcm(buffer, evenBytes)
			}
		} catch (error: Throwable) {
			if (!stopRequested) fail(error.errorCode("recording_capture_failed"))
		} finally {
			// Cleanup runs on every exit path: stop hardware, release it, finalize the file, then
			// update the manager maps.
			try {
				if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord.stop()
				}
			} catch (error: Throwable) {
				fail(error.errorCode("recording_audio_stop_failed"))
			}
			try {
				audioRecord.release()
			} catch (ignored: Throwable) {
				fail("recording_release_failed")
			}
			finish()
			// Cancelled takes are never stored, and storing a new take can evict the oldest ones.
			synchronized(managerLock) {
				if (active === this) {
					active = null
				}
				if (!cancelled) {
					completed[takeId] = this
					while (completed.size > MAX_COMPLETED_TAKES) {
						completed.remove(
							completed.keys.first()
						)
					}
				}
			}
			// Deletion happens after finish has closed the stream.
			if (cancelled) file.delete()
		}
	}

	private fun requestStop(state: RecordingState) {
		// The flag is set first so the capture loop exits even if stopping the hardware throws. A
		// stopped state has already released its recorder.
		state.stopRequested = true
		if (state.stopped) return
		try {
			if (state.audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
				state.audioRecord.stop()
			}
		} catch (error: Throwable) {
			state.fail(error.errorCode("recording_audio_stop_failed"))
		}
	}

	/**
	 * Returns true only when the thread has ended; an interrupt restores the thread's interrupt
	 * flag and counts as not ended.
	 */
	private fun joinWithinLimit(state: RecordingState): Boolean = try {
		state.thread.join(STOP_JOIN_TIMEOUT_MS)
		!state.thread.isAlive
	} catch (ignored: InterruptedException) {
		Thread.currentThread().interrupt()
		false
	}

	private fun stateForDrain(takeId: String): RecordingState {
		if (!Regex(TAKE_ID_PATTERN).matches(takeId)) {
			throw IllegalArgumentException("recording_take_id_invalid")
		}
		return synchronized(managerLock) {
			active?.takeIf { it.takeId == takeId } ?: completed[takeId]
				?: throw IllegalStateException("recording_take_not_found")
		}
	}

	private fun appContext(): Context = UTSAndroid.getAppContext() ?: throw IllegalStateException("app_context_unavailable")

	private fun checkMicrophonePermission(context: Context) {
		if (
			ContextCompat.checkSelfPermission(
				context,
				Manifest.permission.RECORD_AUDIO
			) != PackageManager.PERMISSION_GRANTED
		) {
			throw IllegalArgumentException("recording_microphone_permission_required")
		}
	}

	private fun accountRoot(context: Context, ownerId: String): File {
		if (ownerId.isBlank()) throw IllegalArgumentException("recording_owner_required")
		val privateRoot = File(context.noBackupFilesDir, ROOT_NAME)
		// Hashing the owner id turns any owner string into a fixed 64-character hex directory
		// name.
		val accountDir = sha256Hex(ownerId.toByteArray(Charsets.UTF_8))
		return File(privateRoot, accountDir).canonicalFile
	}

	private fun recordingFile(context: Context, ownerId: String, takeId: String): File {
		val root = accountRoot(context, ownerId)
		val file = File(root, "$takeId.wav").canonicalFile
		// The trailing separator keeps a sibling such as root "ab" from matching "abc/…".
		val canonicalRoot = root.canonicalPath.trimEnd(File.separatorChar) + File.separator
		if (!file.canonicalPath.startsWith(canonicalRoot)) {
			throw IllegalArgumentException("recording_path_outside_owned_root")
		}
		return file
	}

	private fun ownedFile(ownerId: String, path: String): File {
		if (ownerId.isBlank()) throw IllegalArgumentException("recording_owner_required")
		if (path.isBlank()) throw IllegalArgumentException("recording_path_required")
		val root = accountRoot(appContext(), ownerId)
		val file = File(path).canonicalFile
		val canonicalRoot = root.canonicalPath.trimEnd(File.separatorChar) + File.separator
		if (!file.canonicalPath.startsWith(canonicalRoot)) {
			throw IllegalArgumentException("recording_path_outside_owned_root")
		}
		// The file must sit directly in the owner's directory, not in a subdirectory.
		if (file.parentFile?.canonicalPath != root.canonicalPath) {
			throw IllegalArgumentException("recording_path_invalid")
		}
		if (!Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.wav$").matches(file.name)) {
			throw IllegalArgumentException("recording_path_invalid")
		}
		return file
	}

	/**
	 * Best-effort teardown for a take whose thread never ran; failures are ignored.
	 */
	private fun RecordingState.closeAndDeleteUnstarted() {
		try { output.close() } catch (ignored: Throwable) {}
		try { audioRecord.release() } catch (ignored: Throwable) {}
		file.delete()
	}

	/**
	 * Keeps the message only when it already looks like a recording_ code.
	 */
	private fun Throwable.errorCode(fallback: String): String =
		message?.takeIf { it.matches(Regex("^recording_[a-z_]+$")) } ?: fallback

	private class RecordingState(
		val ownerId: String,
		val takeId: String,
		val file: File,
		val output: FileOutputStream,
		val audioRecord: AudioRecord,
		val maxPcmBytes: Long,
		val maxDurationMs: Long
	) {
		/**
		 * Holds base64 frames until a snapshot drains them.
		 */
		private val frames = ConcurrentLinkedQueue<Frame>()
		/**
		 * Accumulates PCM until a full 6400-byte frame is ready.
		 */
		private val pending = ByteArrayOutputStream(FRAME_BYTES)
		private val stateLock = Any()
		private val startedElapsed = SystemClock.elapsedRealtime()
		private val pcmDigest = MessageDigest.getInstance("SHA-256")
		/**
		 * Numbering starts at 1 and advances only for frames actually queued.
		 */
		private var nextSequence = 1L
		var pcmBytes = 0L
			private set
		private var peakAmplitude = 0.0
		private var liveQueueEnabled = true
		private var firstFrameElapsed: Long? = null
		@Volatile var overflow = false
		@Volatile var stopRequested = false
		@Volatile var cancelled = false
		@Volatile var stopped = false
		@Volatile var finalizedSuccessfully = false
		@Volatile var error: String? = null
		@Volatile var sha256: String? = null
		@Volatile var fileSha256: String? = null
		val thread = Thread(
			{ runCapture() },
			"QMGS-StreamingRecorder-$takeId"
		)

		/**
		 * Example: with 4000 bytes pending and 6400 appended, 2400 complete a frame that is
		 * queued, then the other 4000 start a new pending frame.
		 */
		fun appendPcm(buffer: ByteArray, length: Int) = synchronized(stateLock) {
			try {
				output.write(buffer, 0, length)
				pcmDigest.update(buffer, 0, length)
				if (firstFrameElapsed == null) {
					firstFrameElapsed = SystemClock.elapsedRealtime() - startedElapsed
				}
				updateAmplitude(buffer, length)
				pcmBytes += length.toLong()
				var offset = 0
				while (offset < length) {
					val count = minOf(FRAME_BYTES - pending.size(), length - offset)
					pending.write(buffer, offset, count)
					offset += count
					if (pending.size() == FRAME_BYTES) enqueueFrame(pending.toByteArray())
				}
			} catch (error: Throwable) {
				fail(error.errorCode("recording_wav_write_failed"))
				// A write failure also ends the capture loop.
				stopRequested = true
			}
		}

		/**
		 * Any trailing partial frame is queued, and the file is synced and closed. The header is
		 * patched and the hashes computed only without an error or cancellation. stopped is set
		 * even if this throws.
		 */
		fun finish() = synchronized(stateLock) {
			try {
				if (pending.size() > 0) enqueueFrame(pending.toByteArray())
				output.flush()
				output.fd.sync()
				output.close()
				if (error == null && !cancelled) {
					patchWavHeader(file, pcmBytes)
					sha256 = pcmDigest.digest().toHex()
					// sha256 covers only the PCM bytes; fileSha256 covers the whole file, header
					// included.
					fileSha256 = sha256File(file, false)
					finalizedSuccessfully = true
				}
			} catch (error: Throwable) {
				fail(error.errorCode("recording_finalize_failed"))
				try { output.close() } catch (ignored: Throwable) {}
			} finally {
				stopped = true
			}
		}

		fun fail(code: String) = synchronized(stateLock) {
			// The first error wins and later failures are not recorded.
			if (error == null) error = code
		}

		/**
		 * When consumeFrames is true, frames are removed as they are returned, so each frame is
		 * delivered once.
		 */
		fun snapshot(consumeFrames: Boolean): String = synchronized(stateLock) {
			val items = JSONArray()
			if (consumeFrames) {
				while (true) {
					val frame = frames.poll() ?: break
					items.put(frame.toJson())
				}
			} else {
				frames.forEach { items.put(it.toJson()) }
			}
			JSONObject()
				.put("takeId", takeId)
				.put("ownerId", ownerId)
				.put("frames", items)
				.put("stopped", stopped)
				.put("overflow", overflow)
				.put("error", error ?: JSONObject.NULL)
				.put("pcmBytes", pcmBytes)
				.put("durationMs", pcmBytes * 1_000L / BYTES_PER_SECOND)
				.put("firstFrameElapsedMs", firstFrameElapsed ?: JSONObject.NULL)
				.put("amplitude", peakAmplitude)
				.put("filePath", file.absolutePath)
				.apply {
					// Hashes appear only after a successful, uncancelled finalization.
					if (finalizedSuccessfully && !cancelled) {
						put("filePath", file.absolutePath)
						put("sha256", sha256 ?: JSONObject.NULL)
						put("fileSha256", fileSha256 ?: JSONObject.NULL)
					}
				}
				.toString()
		}

		private fun enqueueFrame(bytes: ByteArray) {
			// Pending is reset first, so it is cleared even when the frame is dropped. After an
			// overflow the file still receives all audio, but no more frames are queued even if
			// drained.
			pending.reset()
			if (!liveQueueEnabled) return
			if (frames.size >= MAX_QUEUE_FRAMES) {
				overflow = true
				liveQueueEnabled = false
				return
			}
			frames.add(
				Frame(
					sequence = nextSequence++,
					base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
				)
			)
		}

		private fun updateAmplitude(buffer: ByteArray, length: Int) {
			// Reset on each call, so the value is the peak of the latest chunk only. Little-endian
			// bytes 0x00 0x80 give −32768, which reports 1.0.
			peakAmplitude = 0.0
			var index = 0
			while (index + 1 < length) {
				val low = buffer[index].toInt() and 0xff
				var sample = (buffer[index + 1].toInt() and 0xff shl 8) or low
				if (sample and 0x8000 != 0) sample -= 0x10000
				peakAmplitude = max(peakAmplitude, abs(sample.toDouble()) / 32_768.0)
				index += 2
			}
		}
	}

	private data class Frame(val sequence: Long, val base64: String) {
		fun toJson(): JSONObject = JSONObject()
			.put("sequence", sequence)
			.put("base64", base64)
	}

	private fun FileOutputStream.writeWavHeader(pcmBytes: Long) {
		// This is the canonical 44-byte PCM WAV header: the RIFF size is 36 plus the data size,
		// the fmt chunk is 16 bytes, the format is 1 (PCM) and the block align is 2.
		val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
		header.put("RIFF".toByteArray(Charsets.US_ASCII))
		header.putInt((36L + pcmBytes).toInt())
		header.put("WAVE".toByteArray(Charsets.US_ASCII))
		header.put("fmt ".toByteArray(Charsets.US_ASCII))
		header.putInt(16)
		header.putShort(1)
		header.putShort(CHANNELS.toShort())
		header.putInt(SAMPLE_RATE)
		header.putInt(BYTES_PER_SECOND)
		header.putShort((CHANNELS * BYTES_PER_SAMPLE).toShort())
		header.putShort(BITS_PER_SAMPLE.toShort())
		header.put("data".toByteArray(Charsets.US_ASCII))
		header.putInt(pcmBytes.toInt())
		write(header.array())
	}

	private fun patchWavHeader(file: File, pcmBytes: Long) {
		RandomAccessFile(file, "rw").use { output ->
			output.seek(4)
			output.writeLittleInt(36L + pcmBytes)
			output.seek(40)
			output.writeLittleInt(pcmBytes)
			output.fd.sync()
		}
	}

	/**
	 * Writes the low 32 bits, least significant byte first.
	 */
	private fun RandomAccessFile.writeLittleInt(value: Long) {
		write((value and 0xff).toInt())
		write((value ushr 8 and 0xff).toInt())
		write((value ushr 16 and 0xff).toInt())
		write((value ushr 24 and 0xff).toInt())
	}

	/**
	 * skipHeader excludes the first 44 bytes and fails on files shorter than that.
	 */
	private fun sha256File(file: File, skipHeader: Boolean = true): String {
		val digest = MessageDigest.getInstance("SHA-256")
		file.inputStream().use { input ->
			if (skipHeader && input.skip(WAV_HEADER_BYTES.toLong()) != WAV_HEADER_BYTES.toLong()) {
				throw IllegalArgumentException("recording_wav_header_invalid")
			}
			val buffer = ByteArray(32 * 1024)
			while (true) {
				val read = input.read(buffer)
				if (read < 0) break
				digest.update(buffer, 0, read)
			}
		}
		return digest.digest().toHex()
	}

	private fun sha256Hex(value: ByteArray): String =
		MessageDigest.getInstance("SHA-256").digest(value).toHex()

	/**
	 * Each byte becomes two lowercase hex digits; Locale.ROOT keeps the digits ASCII.
	 */
	private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
		"%02x".format(Locale.ROOT, byte.toInt() and 0xff)
	}
}
