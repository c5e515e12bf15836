/*
 * Forwards streaming-recorder operations to StreamingRecorderNative through read-only
 * function-valued properties. Each has a synchronous ByJs function that calls the property.
 * Nothing is wrapped in a promise or try block, so native results return directly and native
 * exceptions propagate to the caller. Active takes are addressed by takeId alone, while stored
 * files are addressed by ownerId together with path.
 */
package uts.sdk.modules.qmgsStreamingRecorder

import qmgs.streamingrecorder.android.StreamingRecorderNative

/**
 * maxDurationMs is passed as a Number without conversion. The native string result is returned as
 * is.
 */
val startRecording: (ownerId: String, takeId: String, maxDurationMs: Number) -> String = { ownerId, takeId, maxDurationMs ->
  StreamingRecorderNative.startRecording(ownerId, takeId, maxDurationMs)
}

val drainRecording: (takeId: String) -> String = { takeId ->
  StreamingRecorderNative.drainRecording(takeId)
}

val stopRecording: (takeId: String) -> String = { takeId ->
  StreamingRecorderNative.stopRecording(takeId)
}

val cancelRecording: (takeId: String) -> Unit = { takeId ->
  StreamingRecorderNative.cancelRecording(takeId)
}

/**
 * Returns the whole file as a single base64 string. readRecordingRangeBase64 reads only part of
 * it.
 */
val readRecordingBase64: (ownerId: String, path: String) -> String = { ownerId, path ->
  StreamingRecorderNative.readRecordingBase64(ownerId, path)
}

val ownsRecording: (ownerId: String, path: String) -> Boolean = { ownerId, path ->
  StreamingRecorderNative.ownsRecording(ownerId, path)
}

val deleteRecording: (ownerId: String, path: String) -> Unit = { ownerId, path ->
  StreamingRecorderNative.deleteRecording(ownerId, path)
}

/**
 * offset and length stay as Number here, and no bounds check happens in this layer.
 */
val readRecordingRangeBase64: (ownerId: String, path: String, offset: Number, length: Number) -> String = { ownerId, path, offset, length ->
  StreamingRecorderNative.readRecordingRangeBase64(ownerId, path, offset, length)
}

/**
 * Because the property is a val, this always invokes the lambda assigned above.
 */
fun startRecordingByJs(ownerId: String, takeId: String, maxDurationMs: Number): String {
  return startRecording(ownerId, takeId, maxDurationMs)
}

fun drainRecordingByJs(takeId: String): String {
  return drainRecording(takeId)
}

fun stopRecordingByJs(takeId: String): String {
  return stopRecording(takeId)
}

fun cancelRecordingByJs(takeId: String) {
  cancelRecording(takeId)
}

fun readRecordingBase64ByJs(ownerId: String, path: String): String {
  return readRecordingBase64(ownerId, path)
}

fun ownsRecordingByJs(ownerId: String, path: String): Boolean {
  return ownsRecording(ownerId, path)
}

fun deleteRecordingByJs(ownerId: String, path: String) {
  deleteRecording(ownerId, path)
}

fun readRecordingRangeBase64ByJs(ownerId: String, path: String, offset: Number, length: Number): String {
  return readRecordingRangeBase64(ownerId, path, offset, length)
}
