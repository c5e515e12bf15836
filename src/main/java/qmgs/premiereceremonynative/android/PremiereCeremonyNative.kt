/*
 * Manages the microphone permission and keeps audio recordings in a private directory for each
 * account under noBackupFilesDir, named by the SHA-256 hex of the account id. saveRecording copies
 * a temporary file into a hidden staging file and reads it with MediaMetadataRetriever. Only MP3
 * or MP4 audio with a positive duration passes; that file then moves to a random UUID name with
 * the matching extension. statRecording and deleteRecording accept only paths that canonicalize
 * inside the caller's account root. Failures come back as exceptions whose messages are short
 * snake_case codes.
 */
package qmgs.premiereceremonynative.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object PremiereCeremonyNative {
	private const val REQUEST_CODE = 20813
	private const val ROOT_NAME = "premiere-ceremony"
	/**
	 * Staging names start with a dot and end with this suffix, so they never match a committed
	 * "<uuid>.mp3" or "<uuid>.m4a" name.
	 */
	private const val STAGING_EXTENSION = ".incoming"
	private const val MIME_MPEG = "audio/mpeg"
	private const val MIME_MP4 = "audio/mp4"

	@JvmStatic
	fun getMicrophonePermission(): String {
		// Without an app context this returns "unknown" instead of throwing as context() does.
		if (UTSAndroid.getAppContext() == null) return "unknown"
		return when (ContextCompat.checkSelfPermission(UTSAndroid.getAppContext()!!, Manifest.permission.RECORD_AUDIO)) {
			PackageManager.PERMISSION_GRANTED -> "granted"
			PackageManager.PERMISSION_DENIED -> "denied"
			else -> "unknown"
		}
	}

	@JvmStatic
	fun requestMicrophonePermission(): String {
		if (UTSAndroid.getAppContext() == null) return "unknown"
		// Returning early skips the system dialog when access is already granted.
		if (getMicrophonePermission() == "granted") return "granted"
		// With no current activity no request is made, and the call just reports the current
		// state.
		UTSAndroid.getUniActivity()?.let {
			ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
		}
		// requestPermissions is asynchronous, so this usually returns the state from before the
		// user answers, and callers must ask again later.
		return getMicrophonePermission()
	}

	@JvmStatic
	fun saveRecording(
		tempFilePath: String,
		accountId: String,
		observedDurationMs: Number? = null
	): Map<String, Any> {
		if (tempFilePath.isBlank()) throw IllegalArgumentException("recording_temp_path_required")
		// canonicalFile resolves symlinks and ".." segments, so the checks below apply to the real
		// file.
		val source = File(tempFilePath).canonicalFile
		if (!source.isFile || source.length() <= 0L) throw IllegalArgumentException("recording_temp_file_missing")
		val accountRoot = accountRoot(accountId)
		// mkdirs also creates the shared ROOT_NAME parent on first use.
		if (!accountRoot.exists() && !accountRoot.mkdirs()) throw IOException("recording_private_dir_create_failed")

		// Copy into a hidden staging file first so the format can be checked before it gets its final name.
		val staging = File(accountRoot, ".${UUID.randomUUID()}$STAGING_EXTENSION").canonicalFile
		// Becomes true only once the target holds the data; the finally block uses it to decide
		// whether staging must still be removed.
		var committed = false
		try {
			source.copyTo(staging)
			// This throws for unsupported formats or zero duration, so a rejected file never gets
			// a final name and is deleted in finally.
			val metadata = readMetadata(staging)
			// readMetadata has already normalized the type: for example "audio/x-m4a" becomes
			// "audio/mp4", which gives "m4a".
			val mimeType = metadata["mimeType"] as? String ?: throw IOException("recording_mime_unavailable")
			val extension = extensionFor(mimeType)
			val target = File(accountRoot, "${UUID.randomUUID()}.$extension").canonicalFile
			ensureOwned(target, accountRoot)
			// When renameTo returns false, the data is copied instead, and the staging file must
			// then be removed by hand.
			if (!staging.renameTo(target)) {
				staging.copyTo(target)
				// If staging cannot be removed, the new copy is deleted so the data does not exist
				// twice, and an error is raised.
				if (!staging.delete() && staging.exists()) {
					target.delete()
					throw IOException("recording_private_staging_cleanup_failed")
				}
			}
			committed = true
			// The metadata is read again from the target so that savedFilePath reports the final
			// path.
			return readMetadata(target)
		} finally {
			if (!committed) staging.delete()
		}
	}

	@JvmStatic
	fun statRecording(savedFilePath: String, accountId: String): Map<String, Any> {
		val accountRoot = accountRoot(accountId)
		// A path under another account's hash directory fails here, even if that file exists.
		val file = ensureOwned(File(savedFilePath).canonicalFile, accountRoot)
		if (!file.isFile || file.length() <= 0L) throw IllegalArgumentException("recording_private_file_missing")
		return readMetadata(file)
	}

	@JvmStatic
	fun deleteRecording(savedFilePath: String, accountId: String) {
		val accountRoot = accountRoot(accountId)
		val file = ensureOwned(File(savedFilePath).canonicalFile, accountRoot)
		// A missing file is not an error, so deleting twice succeeds.
		if (file.exists() && !file.delete()) throw IOException("recording_private_delete_failed")
	}

	private fun context(): Context = UTSAndroid.getAppContext()
		?: throw IllegalStateException("app_context_unavailable")

	private fun accountRoot(accountId: String): File {
		if (accountId.isBlank()) throw IllegalArgumentException("recording_account_required")
		// Gives noBackupFilesDir/premiere-ceremony/<64 hex chars>; hashing turns any account
		// string into one path segment and keeps the raw id out of the path.
		return File(context().noBackupFilesDir, "$ROOT_NAME/${accountHash(accountId)}").canonicalFile
	}

	private fun accountHash(accountId: String): String {
		val digest = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(StandardCharsets.UTF_8))
		// A 32-byte digest gives 64 lowercase hex characters; a negative byte such as -1 formats
		// as "ff".
		return digest.joinToString("") { byte -> String.format(Locale.ROOT, "%02x", byte) }
	}

	// Rejects any path that does not resolve to a location inside the given root directory.
	private fun ensureOwned(file: File, root: File): File {
		// The trailing separator stops a sibling such as "/x/ab" from matching root "/x/a", and it
		// also rejects the root itself.
		val rootPath = root.canonicalPath.trimEnd(File.separatorChar) + File.separator
		if (!file.canonicalPath.startsWith(rootPath)) throw IllegalArgumentException("recording_path_outside_owned_root")
		return file
	}

	private fun readMetadata(file: File): Map<String, Any> {
		val metadata = MediaMetadataRetriever()
		try {
			metadata.setDataSource(file.absolutePath)
			val durationMs = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
				?.toLongOrNull()
				?: throw IOException("recording_duration_unavailable")
			val rawMimeType = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
				?.lowercase(Locale.ROOT)
				?: throw IOException("recording_mime_unavailable")
			// Aliases are normalized before extensionFor, which knows only the two canonical
			// types.
			val mimeType = normalizeAudioMimeType(rawMimeType)
			val extension = extensionFor(mimeType)
			// A header that reports a duration of 0 is rejected, even when the file has bytes.
			if (durationMs <= 0L || file.length() <= 0L) {
				throw IllegalArgumentException("recording_empty_or_zero_duration")
			}
			return mapOf(
				"savedFilePath" to file.absolutePath,
				"durationMs" to durationMs,
				"sizeBytes" to file.length(),
				"fileExtension" to extension,
				"mimeType" to mimeType
			)
		} finally {
			// The native retriever is released on both success and failure.
			metadata.release()
		}
	}

	private fun extensionFor(mimeType: String): String = when (mimeType.lowercase(Locale.ROOT)) {
		MIME_MPEG -> "mp3"
		MIME_MP4 -> "m4a"
		else -> throw IOException("recording_format_not_whitelisted")
	}

	private fun normalizeAudioMimeType(rawMimeType: String): String = when (rawMimeType.lowercase(Locale.ROOT)) {
		MIME_MPEG -> MIME_MPEG
		MIME_MP4, "audio/x-m4a", "audio/m4a" -> MIME_MP4
		else -> throw IOException("recording_format_not_whitelisted")
	}
}
