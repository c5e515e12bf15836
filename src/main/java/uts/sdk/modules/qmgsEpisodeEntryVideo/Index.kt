/*
 * Bridges script calls for an entry video to AndroidEntryVideo, with every call keyed by a token
 * string. warm and poll are asynchronous: each wraps a callback in a UTSPromise that resolves with
 * the callback's value, a Boolean flag or a String payload. Their ByJs forms turn that promise
 * into a coroutine Deferred. stageHost and attach are the only calls given the host activity, and
 * attach also names a webview id. Layout values are widened to Double and command values narrowed
 * to Int.
 */
package uts.sdk.modules.qmgsEpisodeEntryVideo

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

import qmgs.entryvideo.android.AndroidEntryVideo

/**
 * The reject handler is never called here, so the promise settles only when the warm callback
 * delivers its flag.
 */
fun warmEntryVideo(token: String, url: String, diagnostics: Boolean): UTSPromise<Boolean> = UTSPromise<Boolean> { resolve, _ ->
    AndroidEntryVideo.warm(token, url, diagnostics) { ready ->
        resolve(ready);
    };
}

fun stageEntryVideoHost(token: String) {
    AndroidEntryVideo.stageHost(UTSAndroid.getUniActivity(), token);
}

fun attachEntryVideo(token: String, webviewId: String) {
    AndroidEntryVideo.attach(UTSAndroid.getUniActivity(), token, webviewId);
}

fun pollEntryVideo(token: String): UTSPromise<String> = UTSPromise<String> { resolve, _ ->
    AndroidEntryVideo.poll(token) { payload ->
        resolve(payload);
    };
}

fun setEntryVideoFit(token: String, cover: Boolean) {
    AndroidEntryVideo.setVideoFit(token, cover);
}

fun setEntryVideoFastPlayback(token: String, enabled: Boolean) {
    AndroidEntryVideo.setFastPlayback(token, enabled);
}

fun layoutEntryVideo(token: String, left: Number, top: Number, width: Number, height: Number, viewport: Number) {
    AndroidEntryVideo.layout(token, left.toDouble(), top.toDouble(), width.toDouble(), height.toDouble(), viewport.toDouble());
}

/**
 * toInt drops any fraction, so a positionMs of 1234.9 arrives as 1234. sequence is converted the
 * same way.
 */
fun commandEntryVideo(token: String, command: String, positionMs: Number, sequence: Number) {
    AndroidEntryVideo.command(token, command, positionMs.toInt(), sequence.toInt());
}

fun dropEntryVideo(token: String) {
    AndroidEntryVideo.drop(token);
}

/**
 * The Deferred completes when the warm callback resolves the underlying promise.
 */
suspend fun warmEntryVideoByJs(token: String, url: String, diagnostics: Boolean): Deferred<Boolean> {
    return warmEntryVideo(token, url, diagnostics).toDeferred();
}

fun stageEntryVideoHostByJs(token: String) {
    stageEntryVideoHost(token);
}

fun attachEntryVideoByJs(token: String, webviewId: String) {
    attachEntryVideo(token, webviewId);
}

/**
 * Like warm, this completes only once the poll callback hands back its payload string.
 */
suspend fun pollEntryVideoByJs(token: String): Deferred<String> {
    return pollEntryVideo(token).toDeferred();
}

fun setEntryVideoFitByJs(token: String, cover: Boolean) {
    setEntryVideoFit(token, cover);
}

fun setEntryVideoFastPlaybackByJs(token: String, enabled: Boolean) {
    setEntryVideoFastPlayback(token, enabled);
}

fun layoutEntryVideoByJs(token: String, left: Number, top: Number, width: Number, height: Number, viewport: Number) {
    layoutEntryVideo(token, left, top, width, height, viewport);
}

fun commandEntryVideoByJs(token: String, command: String, positionMs: Number, sequence: Number) {
    commandEntryVideo(token, command, positionMs, sequence);
}

fun dropEntryVideoByJs(token: String) {
    dropEntryVideo(token);
}
