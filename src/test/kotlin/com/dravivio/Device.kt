/*
 * Test helpers that play the device (not here): the video decoder, the media metadata reader and
 * the microphone, as Robolectric shadows and sources written for what the app asks of them.
 */
package com.dravivio

import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceTexture
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The device's video decoder as the media player sees it: a 640x360 clip played at the rate asked. */
@Implements(MediaPlayer::class)
class ShadowVideoDecoder : ShadowMediaPlayer() {
    var params = PlaybackParams().setSpeed(1f)

    @Implementation protected fun getPlaybackParams(): PlaybackParams = params
    @Implementation protected fun setPlaybackParams(value: PlaybackParams) {
        params = value
        speed = value.speed
    }
    @Implementation override fun getVideoWidth() = if (getState() == State.IDLE) 0 else 640
    @Implementation override fun getVideoHeight() = if (getState() == State.IDLE) 0 else 360

    companion object {
        /** The rate last set on any player. */
        var speed = 1f
    }
}

/** The decoder's output side: keeps each texture's frame listener, and renders a frame into every texture on request. */
@Implements(SurfaceTexture::class)
class ShadowDecodedTexture : ShadowSurfaceTexture() {
    @RealObject lateinit var texture: SurfaceTexture

    @Implementation
    protected fun setOnFrameAvailableListener(listener: SurfaceTexture.OnFrameAvailableListener?, handler: Handler?) {
        if (listener == null) listeners.remove(texture) else listeners[texture] = listener to handler!!
    }

    companion object {
        private val listeners = LinkedHashMap<SurfaceTexture, Pair<SurfaceTexture.OnFrameAvailableListener, Handler>>()

        fun renderFrame() = listeners.toList().forEach { (texture, target) -> target.second.post { target.first.onFrameAvailable(texture) } }
    }
}

/**
 * The device's media metadata reader, for the files it is handed: the type and duration come from
 * the file's own bytes (an MPEG audio frame header and the file size, an MP4 mvhd box, a WAV header).
 */
@Implements(MediaMetadataRetriever::class)
class ShadowAudioMetadata {
    private var bytes = ByteArray(0)

    @Implementation protected fun setDataSource(path: String) { bytes = File(path).readBytes() }
    @Implementation protected fun release() = Unit

    @Implementation
    protected fun extractMetadata(key: Int): String? {
        val data = ByteBuffer.wrap(bytes)
        val text = String(bytes, Charsets.ISO_8859_1)
        return when {
            bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0 -> when (key) {
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> "audio/mpeg"
                MediaMetadataRetriever.METADATA_KEY_DURATION -> {
                    val kbps = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)[bytes[2].toInt() shr 4 and 0xF]
                    (bytes.size * 8L / kbps).toString()
                }
                else -> null
            }
            text.startsWith("ftyp", 4) && text.indexOf("mvhd") > 0 -> when (key) {
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> "audio/mp4"
                MediaMetadataRetriever.METADATA_KEY_DURATION -> text.indexOf("mvhd").let { box ->
                    (data.getInt(box + 20).toLong() * 1000 / data.getInt(box + 16)).toString()
                }
                else -> null
            }
            text.startsWith("RIFF") && text.startsWith("WAVE", 8) -> when (key) {
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> "audio/x-wav"
                MediaMetadataRetriever.METADATA_KEY_DURATION -> (data.order(ByteOrder.LITTLE_ENDIAN).getInt(40) * 1000L / data.getInt(28)).toString()
                else -> null
            }
            else -> null
        }
    }
}

object AudioFiles {
    /** MPEG-1 Layer III frames at 128 kbps, 44.1 kHz: 417 bytes, 26 ms each. */
    fun mp3(file: File, frames: Int) = file.apply {
        writeBytes(ByteArray(417 * frames).also { data -> for (i in 0 until frames) byteArrayOf(-1, -5, -112, 100).copyInto(data, i * 417) })
    }

    /** An M4A with its mvhd box: timescale 1000, the given duration. */
    fun m4a(file: File, durationMs: Int) = file.apply {
        writeBytes(ByteBuffer.allocate(60).put(byteArrayOf(0, 0, 0, 16)).put("ftypM4A \u0000\u0000\u0000\u0000".toByteArray())
            .put(byteArrayOf(0, 0, 0, 44)).put("moov".toByteArray()).put(byteArrayOf(0, 0, 0, 36)).put("mvhd".toByteArray())
            .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs).array())
    }

    /** A 16 kHz mono 16-bit WAV of the given PCM size. */
    fun wav(file: File, pcmBytes: Int) = file.apply {
        writeBytes(ByteBuffer.allocate(44 + pcmBytes).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcmBytes)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcmBytes).array())
    }
}

/** The device's microphone: a steady square tone at half scale, delivered in real time when paced. */
fun microphone(paced: Boolean) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
            val sample = if (i / 64 % 2 == 0) 16_384 else -16_384
            audioData[i] = sample.toByte()
            audioData[i + 1] = (sample shr 8).toByte()
        }
        if (paced) Thread.sleep(sizeInBytes / 32L)
        return sizeInBytes
    }
})
