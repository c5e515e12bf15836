/*
 * Drives ReaderAudioNative directly: prepare a local MP3 by id with a start position and a
 * callback, then play, pause and close by id, collecting each event with its position.
 * Robolectric's media player plays the file, registered as 1000 ms long and ready 10 ms after
 * prepare. A newer prepare silences the id it replaces.
 */
package qmgs

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.dravivio.idle
import com.dravivio.idleFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import qmgs.premiereceremonynative.android.ReaderAudioNative
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.cacheDir, "chapter.mp3").apply { writeBytes(ByteArray(10)) }
    private val events = mutableListOf<Pair<String, Int>>()
    /**
     * Positions arrive as Number and are kept as Int.
     */
    private val callback = { event: String, position: Number -> events += event to position.toInt() }

    @Before fun registerSource() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1_000, 10))
    }

    @Test fun prepareFileUriPlayPauseAndPlayToTheEnd() {
        ReaderAudioNative.prepare("ch1", "file://" + file.path, 0, callback)
        idleFor(20)
        ReaderAudioNative.play("ch1")
        idleFor(250)
        ReaderAudioNative.pause("ch1")
        idle()
        // Progress comes every 100 ms of play from 0, and pause reports the 250 ms reached.
        assertEquals(listOf("ready" to 0, "playing" to 0, "progress" to 0, "progress" to 100, "progress" to 200, "paused" to 250), events)
        events.clear()
        ReaderAudioNative.play("ch1")
        idleFor(800)
        // Resumed at 250 ms, 800 ms of play passes the 1000 ms end, so the last event is ended at
        // the full duration.
        assertEquals("ended" to 1_000, events.last())
        ReaderAudioNative.close("ch1")
        idle()
    }

    @Test fun startIsClampedIntoTheFileAndAMissingFileIsAnError() {
        // A 90 000 ms start is clamped to 999, one below the 1000 ms duration; a path with no file
        // reports error at 0.
        ReaderAudioNative.prepare("ch1", file.path, 90_000, callback)
        idleFor(20)
        assertEquals(listOf("ready" to 999), events)
        ReaderAudioNative.prepare("ch2", File(app.cacheDir, "gone.mp3").path, 0, callback)
        idle()
        assertEquals("error" to 0, events.last())
    }

    @Test fun focusLossAndUnpluggedHeadphonesPauseAsSystem() {
        ReaderAudioNative.prepare("ch1", file.path, 0, callback)
        idleFor(20)
        ReaderAudioNative.play("ch1")
        idle()
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Transient focus loss and an ACTION_AUDIO_BECOMING_NOISY broadcast each pause with
        // system-paused rather than paused; play resumes in between.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertEquals("system-paused", events.last().first)
        ReaderAudioNative.play("ch1")
        idle()
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.packageName))
        idle()
        assertEquals("system-paused", events.last().first)
        ReaderAudioNative.close("ch1")
        idle()
    }

    @Test fun aReplacedPlaybackReportsNothing() {
        ReaderAudioNative.prepare("old", file.path, 0, { event, position -> events += "old-$event" to position.toInt() })
        // new replaces old before either is ready, so play on old does nothing and only new
        // reports, ready at its 500 ms start.
        ReaderAudioNative.prepare("new", file.path, 500, callback)
        ReaderAudioNative.play("old")
        idleFor(20)
        assertEquals(listOf("ready" to 500), events)
        ReaderAudioNative.close("new")
        idle()
    }
}
