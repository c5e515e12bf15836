/*
 * Drives the episode entry-video module through its JS-facing functions inside a Robolectric
 * activity, and checks views, backgrounds, transforms, decoder speed and the queued events. A clip
 * is warmed by token and source, which gives a Deferred that settles true once a first frame is
 * rendered. It is then attached to a page element, after which play, pause, seek, layout, fit and
 * fast-playback calls act on it, and poll drains its events. Drop, an error or a missing page
 * element closes the clip, after which poll gives an empty string. Time only moves through idle
 * and idleFor, so each wait is what lets posted work run.
 */
package qmgs

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.dravivio.Page
import com.dravivio.ShadowDecodedTexture
import com.dravivio.ShadowVideoDecoder
import com.dravivio.all
import com.dravivio.idle
import com.dravivio.idleFor
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.qmgsEpisodeEntryVideo.attachEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.commandEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.dropEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.layoutEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.pollEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.setEntryVideoFastPlaybackByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.setEntryVideoFitByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.stageEntryVideoHostByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.warmEntryVideoByJs

/**
 * ShadowDecodedTexture lets a test push a first frame with renderFrame, and ShadowVideoDecoder
 * exposes the playback speed that the tests read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVideoDecoder::class, ShadowDecodedTexture::class])
class EntryVideoTest {
    private val url = "https://cdn.example/entry.mp4"
    private val page = Page()

    @Before fun registerClip() {
        // Registers the clip with Robolectric's media player as 10 000 ms long and ready 50 ms
        // after prepare; a source without such an entry, like missing.mp4 below, fails, and its
        // warm settles false.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(10_000, 50))
    }

    /**
     * idle runs queued work first; getCompleted then throws if the Deferred is still active, so a
     * warm that has not settled fails the test instead of passing.
     */
    private fun <T> Deferred<T>.settled(): T { idle(); return getCompleted() }

    /**
     * The 100 ms wait covers the 50 ms prepare, and renderFrame supplies the first frame that a
     * true result needs; without it, as the silent warm shows, the Deferred ends false.
     */
    private fun warm(token: String, source: String = url): Deferred<Boolean> {
        val ready = runBlocking { warmEntryVideoByJs(token, source, false) }
        idleFor(100)
        ShadowDecodedTexture.renderFrame()
        idle()
        return ready
    }

    /**
     * attach needs an element named after the token in the page before it runs; without one, as
     * the last test shows, the clip is closed. Exactly one TextureView must then hang in the
     * window.
     */
    private fun mounted(token: String): TextureView {
        page.web.elements["qmgs-episode-entry-page-$token"] = 200
        assertTrue(warm(token).settled())
        attachEntryVideoByJs(token, "page")
        idle()
        return page.activity.window.decorView.all(TextureView::class.java).single()
    }

    /**
     * An unknown or closed token gives an empty string, a warmed clip not yet attached gives [],
     * and otherwise a JSON array of event arrays whose first item is the name; each poll returns
     * only events since the last one.
     */
    private fun poll(token: String) = runBlocking { pollEntryVideoByJs(token) }.settled()

    private fun names(json: String) = JSONArray(json).let { events -> List(events.length()) { events.getJSONArray(it).getString(0) } }

    @Test fun warmAttachPlayPauseSeekDrop() {
        val container = page.web.parent as View
        container.background = ColorDrawable(Color.WHITE)
        val view = mounted("ep1")
        // The video is added to the container's parent one index below the container, so the page
        // draws over it, and the web view and container backgrounds turn transparent so it shows
        // through.
        val layers = view.parent as ViewGroup
        assertSame(container.parent, layers)
        assertEquals(layers.indexOfChild(container) - 1, layers.indexOfChild(view))
        assertEquals(Color.TRANSPARENT, shadowOf(page.web).backgroundColor)
        assertEquals(Color.TRANSPARENT, (container.background as ColorDrawable).color)
        // The third argument is a position in ms (-1 where play needs none, the target for seek)
        // and the fourth a sequence number that seeked echoes.
        commandEntryVideoByJs("ep1", "play", -1, 0)
        idleFor(500)
        commandEntryVideoByJs("ep1", "pause", 0, 0)
        commandEntryVideoByJs("ep1", "seek", 3000, 7)
        idleFor(50)
        val events = JSONArray(poll("ep1"))
        // seeked carries sequence 7 at index 4, the seek leaves the clip paused, timeupdate
        // reports the 3000 ms target, and video-size gives 640x360.
        assertEquals(listOf("ready", "video-size", "play", "pause", "seeked", "pause", "timeupdate"), names(events.toString()))
        assertEquals("640x360", events.getJSONArray(1).getString(4))
        assertEquals(7, events.getJSONArray(4).getInt(4))
        assertEquals(3000, events.getJSONArray(6).getInt(1))
        commandEntryVideoByJs("ep1", "play", -1, 0)
        // From 3000 ms, 7100 ms of play runs past the 10 000 ms end, giving play, ended and a
        // final timeupdate.
        idleFor(7_100)
        assertEquals(listOf("play", "ended", "timeupdate"), names(poll("ep1")))
        dropEntryVideoByJs("ep1")
        idle()
        // Dropping puts the container's white background back, removes the TextureView and forgets
        // the token.
        assertEquals(Color.WHITE, (container.background as ColorDrawable).color)
        assertTrue(page.activity.window.decorView.all(TextureView::class.java).isEmpty())
        assertEquals("", poll("ep1"))
    }

    @Test fun onlyTheNewestQueuedSeekRunsAndEchoesItsSequence() {
        mounted("seek")
        // Three seeks queued before any work runs collapse into one: only the 4000 ms target with
        // sequence 3 is performed and reported.
        commandEntryVideoByJs("seek", "seek", 1000, 1)
        commandEntryVideoByJs("seek", "seek", 2000, 2)
        commandEntryVideoByJs("seek", "seek", 4000, 3)
        idleFor(50)
        val events = JSONArray(poll("seek"))
        assertEquals(listOf("ready", "video-size", "seeked", "pause", "timeupdate"), names(events.toString()))
        assertEquals(3, events.getJSONArray(2).getInt(4))
        assertEquals(4000, events.getJSONArray(2).getInt(1))
        dropEntryVideoByJs("seek")
    }

    @Test fun pollAnswersByState() {
        assertEquals("", poll("unknown"))
        assertTrue(warm("standby").settled())
        assertEquals("[]", poll("standby"))
        // The error is set 1000 ms into the registered clip, so 1500 ms of play reaches it; after
        // reporting error the clip is closed and the next poll gives an empty string.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(url)).scheduleErrorAtOffset(1_000, 1, 0)
        mounted("failing")
        commandEntryVideoByJs("failing", "play", -1, 0)
        idleFor(1_500)
        assertEquals(listOf("ready", "video-size", "play", "error"), names(poll("failing")))
        assertEquals("", poll("failing"))
    }

    @Test fun warmFailsWithoutSourceOrFrameAndASecondWarmReplacesTheFirst() {
        assertFalse(warm("broken", "https://cdn.example/missing.mp4").settled())
        // first is still pending when second is warmed, and starting second makes first settle
        // false.
        val first = runBlocking { warmEntryVideoByJs("first", url, false) }
        val second = warm("second")
        assertFalse(first.settled())
        assertTrue(second.settled())
        // silent never gets a rendered frame, yet within 4400 ms its Deferred has completed false
        // instead of staying active.
        val silent = runBlocking { warmEntryVideoByJs("silent", url, false) }
        idleFor(4_400)
        assertFalse(silent.getCompleted())
    }

    @Test fun layoutScalesCssPixelsAndFitSetsTheMatrix() {
        val view = mounted("layout")
        // Layout takes CSS pixels plus the page's CSS width; half the web view's width gives a
        // scale of 2, so 160 by 90 at 10,20 becomes 320 by 180 pixels at 20,40 from the web view's
        // origin.
        layoutEntryVideoByJs("layout", 10, 20, 160, 90, page.web.width / 2.0)
        idleFor(20)
        assertEquals(320, view.layoutParams.width)
        assertEquals(180, view.layoutParams.height)
        assertEquals(20f, view.x - page.web.x, 0.01f)
        assertEquals(40f, view.y - page.web.y, 0.01f)
        layoutEntryVideoByJs("layout", 0, 0, 160, 160, page.web.width / 2.0)
        idleFor(20)
        // On the 320 by 320 view, fit on scales the 640x360 video by 640/360, about 1.78, in x and
        // 1 in y, filling the square; fit off scales y by 360/640 instead, keeping the whole
        // frame.
        setEntryVideoFitByJs("layout", true)
        idle()
        val values = FloatArray(9).also { view.getTransform(Matrix()).getValues(it) }
        assertEquals(640f / 360f, values[Matrix.MSCALE_X], 0.01f)
        assertEquals(1f, values[Matrix.MSCALE_Y], 0.01f)
        setEntryVideoFitByJs("layout", false)
        idle()
        view.getTransform(Matrix()).getValues(values)
        assertEquals(1f, values[Matrix.MSCALE_X], 0.01f)
        assertEquals(360f / 640f, values[Matrix.MSCALE_Y], 0.01f)
        dropEntryVideoByJs("layout")
    }

    @Test fun fastPlaybackDoublesTheRateWhilePlaying() {
        mounted("fast")
        // Fast playback set while paused leaves the speed at 1; the doubled rate applies once play
        // starts, and clearing it during play returns to 1.
        setEntryVideoFastPlaybackByJs("fast", true)
        idle()
        assertEquals(1f, ShadowVideoDecoder.speed)
        commandEntryVideoByJs("fast", "play", -1, 0)
        idle()
        assertEquals(2f, ShadowVideoDecoder.speed)
        setEntryVideoFastPlaybackByJs("fast", false)
        idle()
        assertEquals(1f, ShadowVideoDecoder.speed)
        dropEntryVideoByJs("fast")
    }

    @Test fun pageWithoutTheEntryElementClosesTheClip() {
        assertTrue(warm("lost").settled())
        // No element named qmgs-episode-entry-page-lost exists, so after a second there is no
        // video view and the token is gone.
        stageEntryVideoHostByJs("lost")
        idleFor(1_000)
        attachEntryVideoByJs("lost", "page")
        idleFor(1_000)
        assertTrue(page.activity.window.decorView.all(TextureView::class.java).isEmpty())
        assertEquals("", poll("lost"))
    }
}
