/*
 * Wraps the native premiere-ceremony module as UTS promises, with Deferred forms for script
 * callers. The permission functions call native code synchronously and resolve with its string.
 * saveRecording and statRecording check that the native metadata map has all five keys, then copy
 * it into a SavedCeremonyRecording with duration and size widened from Long to Double; any throw
 * inside the executor rejects. deleteRecording calls native code before any promise exists.
 */
package uts.sdk.modules.qmgsPremiereCeremonyNative

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred
import qmgs.premiereceremonynative.android.PremiereCeremonyNative

/**
 * The native call runs before UTSPromise.resolve, so an exception from it is thrown at the caller
 * instead of rejecting the promise.
 */
fun getMicrophonePermission(): UTSPromise<String> {
    return UTSPromise.resolve(PremiereCeremonyNative.getMicrophonePermission())
}

fun requestMicrophonePermission(): UTSPromise<String> {
    return UTSPromise.resolve(PremiereCeremonyNative.requestMicrophonePermission())
}

/**
 * observedDurationMs may be null and is passed through to the native save unchanged.
 */
fun saveRecording(tempFilePath: String, accountId: String, observedDurationMs: Number?): UTSPromise<SavedCeremonyRecording> {
    return UTSPromise { resolve, reject ->
        try {
            val metadata = PremiereCeremonyNative.saveRecording(tempFilePath, accountId, observedDurationMs)
            // A missing key rejects with recording_native_metadata_invalid. A key whose value has
            // the wrong type instead fails a cast below, and the catch turns that into a rejection
            // too.
            if (!metadata.containsKey("savedFilePath") || !metadata.containsKey("durationMs") || !metadata.containsKey("sizeBytes") || !metadata.containsKey("fileExtension") || !metadata.containsKey("mimeType")) {
                throw UTSError("recording_native_metadata_invalid")
            }
            resolve(
                SavedCeremonyRecording(
                    savedFilePath = metadata["savedFilePath"] as String,
                    durationMs = (metadata["durationMs"] as Long).toDouble(),
                    sizeBytes = (metadata["sizeBytes"] as Long).toDouble(),
                    fileExtension = metadata["fileExtension"] as String,
                    mimeType = metadata["mimeType"] as String
                )
            )
        } catch (e: Throwable) {
            // The original throwable is passed on, so native and cast errors keep their own type
            // and message.
            reject(e)
        }
    }
}

/**
 * Applies the same key check and mapping as saveRecording to metadata for an already saved file.
 */
fun statRecording(savedFilePath: String, accountId: String): UTSPromise<SavedCeremonyRecording> {
    return UTSPromise { resolve, reject ->
        try {
            val metadata = PremiereCeremonyNative.statRecording(savedFilePath, accountId)
            if (!metadata.containsKey("savedFilePath") || !metadata.containsKey("durationMs") || !metadata.containsKey("sizeBytes") || !metadata.containsKey("fileExtension") || !metadata.containsKey("mimeType")) {
                throw UTSError("recording_native_metadata_invalid")
            }
            resolve(
                SavedCeremonyRecording(
                    savedFilePath = metadata["savedFilePath"] as String,
                    durationMs = (metadata["durationMs"] as Long).toDouble(),
                    sizeBytes = (metadata["sizeBytes"] as Long).toDouble(),
                    fileExtension = metadata["fileExtension"] as String,
                    mimeType = metadata["mimeType"] as String
                )
            )
        } catch (e: Throwable) {
            reject(e)
        }
    }
}

fun deleteRecording(savedFilePath: String, accountId: String): UTSPromise<Unit> {
    // This runs synchronously. If the native delete throws, the exception escapes and no promise
    // is returned.
    PremiereCeremonyNative.deleteRecording(savedFilePath, accountId)
    return UTSPromise.resolve()
}

/** Deferred variant for JavaScript callers. */
suspend fun getMicrophonePermissionByJs(): Deferred<String> {
    return getMicrophonePermission().toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun requestMicrophonePermissionByJs(): Deferred<String> {
    return requestMicrophonePermission().toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun saveRecordingByJs(tempFilePath: String, accountId: String, observedDurationMs: Number?): Deferred<SavedCeremonyRecording> {
    return saveRecording(tempFilePath, accountId, observedDurationMs).toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun statRecordingByJs(savedFilePath: String, accountId: String): Deferred<SavedCeremonyRecording> {
    return statRecording(savedFilePath, accountId).toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun deleteRecordingByJs(savedFilePath: String, accountId: String): Deferred<Unit> {
    return deleteRecording(savedFilePath, accountId).toDeferred()
}
