package com.dravivio

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceTexture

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
