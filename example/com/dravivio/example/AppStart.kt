/*
 * The start example: plays the uni-app runtime's part under Robolectric. It boots the app from its
 * manifest, opens a page activity holding a page WebView, and prints what the app's plug-ins see.
 * Run it with the README's start command.
 */
package com.dravivio.example

import android.Manifest
import android.widget.EditText
import android.widget.TextView
import device.AndroidKeyStoreProvider
import io.dcloud.feature.internal.sdk.PageWebView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import com.dravivio.AudioFiles
import com.dravivio.Page
import com.dravivio.ShadowAudioMetadata
import com.dravivio.ShadowDecodedTexture
import com.dravivio.ShadowVideoDecoder
import com.dravivio.all
import com.dravivio.described
import com.dravivio.idle
import com.dravivio.idleFor
import com.dravivio.microphone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.security.Security
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uts.sdk.modules.qmgsDanmakuInput.hideDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.prepareDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.releaseDanmakuInputByJs
import uts.sdk.modules.qmgsDanmakuInput.showDanmakuInputByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.attachEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.commandEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.dropEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.pollEntryVideoByJs
import uts.sdk.modules.qmgsEpisodeEntryVideo.warmEntryVideoByJs
import uts.sdk.modules.qmgsHomeCommentInput.focusHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.mountHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.releaseHomeCommentInputByJs
import uts.sdk.modules.qmgsHomeCommentInput.updateHomeCommentInputByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.deleteRecordingByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.requestMicrophonePermissionByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.saveRecordingByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.statRecordingByJs
import uts.sdk.modules.qmgsSecureSession.deleteRefreshTokenByJs
import uts.sdk.modules.qmgsSecureSession.readRefreshTokenByJs
import uts.sdk.modules.qmgsSecureSession.writeRefreshTokenByJs
import uts.sdk.modules.qmgsStreamingRecorder.deleteRecordingByJs as deleteTakeByJs
import uts.sdk.modules.qmgsStreamingRecorder.drainRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.ownsRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.readRecordingRangeBase64ByJs
import uts.sdk.modules.qmgsStreamingRecorder.startRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.stopRecordingByJs

/**
 * Runs under Robolectric with the three shadows from Device.kt. With them, every media player
 * reports a 640x360 clip, SurfaceTexture frame listeners fire only when renderFrame is called, and
 * MediaMetadataRetriever takes the type and duration from the file's own bytes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVideoDecoder::class, ShadowDecodedTexture::class, ShadowAudioMetadata::class])
class AppStart {
    /**
     * The Page is built before the plug-in steps because DanmakuInputTest shows that
     * prepareDanmakuInputByJs throws danmaku_input_unavailable once no page activity is alive. The
     * steps then run in sequence on that one page.
     */
    @Test fun start() {
        println("application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val page = Page()
        println("UTSAndroid.getAppContext(): " + UTSAndroid.getAppContext()?.javaClass?.name)
        // AppStartTest shows that getUniActivity follows the activity most recently set up and
        // clears on destroy, so this prints true only while page.activity is that activity.
        println("UTSAndroid.getUniActivity() is the page: " + (UTSAndroid.getUniActivity() === page.activity))
        danmaku()
        homeComment(page)
        entryVideo(page.web)
        ceremony()
        secureSession()
        recorder()
    }

    /**
     * Prints each event with its name and argument list. It keeps nothing, unlike the Recorder
     * that the tests assert on.
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = println("$name event: " + args.toList())
    }

    private fun danmaku() {
        prepareDanmakuInputByJs("player", callback("danmaku"))
        // The draft holds runs of spaces and a newline. DanmakuInputTest shows that "a\n\n b " is
        // sent as "a b", so the send click below reports this draft with its whitespace collapsed.
        showDanmakuInputByJs("player", "session-1", "great  \n scene ", true, false, 1)
        // Runs the main looper so the posted sheet is showing before getLatestDialog reads it;
        // without idle() the latest dialog could be null or an older one.
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        println("danmaku sheet showing: " + sheet.isShowing)
        // The view described as 发送弹幕 is the control that DanmakuInputTest clicks to get the draft
        // and send events.
        sheet.window!!.decorView.described("发送弹幕").performClick()
        hideDanmakuInputByJs("player", "session-1", true)
        releaseDanmakuInputByJs("player")
        idle()
        // Hide and release only take effect once the looper runs, so this second print reads false
        // only after the idle() above.
        println("danmaku sheet showing: " + sheet.isShowing)
    }

    private fun homeComment(page: Page) {
        val web = page.web
        // Gives the page WebView an entry under the same id that the mount call below passes.
        web.elements["home-comment"] = 56
        mountHomeCommentInputByJs("home-comment", "page", "", callback("comment"))
        idle()
        updateHomeCommentInputByJs("home-comment", "post-1", "Ann", false, "", "1", 1)
        focusHomeCommentInputByJs("home-comment", true, "1")
        idle()
        val decor = page.activity.window.decorView
        // single() fails the run if the mount produced zero or several EditTexts, or if no
        // TextView reads exactly 发送.
        decor.all(EditText::class.java).single().setText("nice")
        decor.all(TextView::class.java).single { it.text == "发送" }.performClick()
        focusHomeCommentInputByJs("home-comment", false, "2")
        releaseHomeCommentInputByJs("home-comment")
        idle()
    }

    /** The device's decoder is played by the test helpers' shadows; the clip's URL is a registered media source. */
    private fun entryVideo(web: PageWebView) {
        val url = "https://cdn.example/entry.mp4"
        // MediaInfo(5_000, 50) makes the clip last 5 seconds and take 50 ms to prepare. The
        // idleFor(100) below is long enough for preparation to finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5_000, 50))
        // The element id joins a fixed prefix with the episode id "ep1" that the calls below use.
        web.elements["qmgs-episode-entry-page-ep1"] = 200
        val warmed = runBlocking { warmEntryVideoByJs("ep1", url, false) }
        idleFor(100)
        // renderFrame posts onFrameAvailable to each registered texture's handler, and the
        // following idle() runs those posts. Without them no first frame would be delivered.
        ShadowDecodedTexture.renderFrame()
        idle()
        // getCompleted reads the result without waiting, so the looper steps above must let the
        // warm call finish first.
        println("entry video warmed: " + warmed.getCompleted())
        attachEntryVideoByJs("ep1", "page")
        idle()
        commandEntryVideoByJs("ep1", "play", 0, 1)
        // Advances one second of the 5-second clip, so the events polled next come from playback
        // well before its end.
        idleFor(1_000)
        val events = runBlocking { pollEntryVideoByJs("ep1") }
        idle()
        println("entry video events: " + events.getCompleted())
        dropEntryVideoByJs("ep1")
        idle()
    }

    /** The device's metadata reader is the test helpers' shadow; the recording is a short MP3 made here. */
    private fun ceremony() {
        println("microphone: " + runBlocking { requestMicrophonePermissionByJs() }.getCompleted())
        // Forty frames of 417 bytes make 16,680 bytes. ShadowAudioMetadata reads bitrate index 9
        // (128 kbps) from the third header byte, so it reports 16,680 × 8 / 128 = 1,042 ms as
        // audio/mpeg.
        val temp = AudioFiles.mp3(File(RuntimeEnvironment.getApplication().cacheDir, "take.tmp"), 40)
        val saved = runBlocking { saveRecordingByJs(temp.path, "account-1", 1000) }.getCompleted()
        println("ceremony saved: ${saved.savedFilePath} ${saved.durationMs} ms ${saved.sizeBytes} bytes ${saved.mimeType}")
        println("ceremony stat: " + runBlocking { statRecordingByJs(saved.savedFilePath, "account-1") }.getCompleted().fileExtension)
        runBlocking { deleteRecordingByJs(saved.savedFilePath, "account-1") }
        println("ceremony deleted: " + !File(saved.savedFilePath).exists())
    }

    /** The device's key store is the stand-in provider in stubs/, installed where a device has it. */
    private fun secureSession() {
        // Removing first and then adding means KeyStore lookups for "AndroidKeyStore" resolve to
        // AndroidKeyStoreProvider, whatever the JVM had registered under that name.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        runBlocking { writeRefreshTokenByJs("refresh-token-1") }.getCompleted()
        println("session token read: " + runBlocking { readRefreshTokenByJs() }.getCompleted())
        runBlocking { deleteRefreshTokenByJs() }.getCompleted()
        // Reads again after the delete to show what the module returns once no token is stored.
        println("session token after delete: " + runBlocking { readRefreshTokenByJs() }.getCompleted())
    }

    /** The user grants the microphone; the device's microphone is the test helpers' source. */
    private fun recorder() {
        // RECORD_AUDIO is granted before startRecordingByJs so the start can open the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Unpaced, the source fills each read at once with a ±16,384 square wave that flips every
        // 64 bytes. The 200 ms sleep below therefore leaves frames waiting to be drained.
        microphone(paced = false)
        val take = UUID.randomUUID().toString()
        println("recorder started: " + startRecordingByJs("owner-1", take, 400))
        Thread.sleep(200)
        println("recorder drained: " + JSONObject(drainRecordingByJs(take)).getJSONArray("frames").length() + " frames")
        val stopped = JSONObject(stopRecordingByJs(take))
        println("recorder stopped: ${stopped.getLong("pcmBytes")} PCM bytes, sha256 ${stopped.getString("sha256")}")
        val path = stopped.getString("filePath")
        // Reads bytes 0 to 12 of the saved file, which in a WAV file hold "RIFF", the chunk size
        // and "WAVE".
        println("recorder WAV header: " + readRecordingRangeBase64ByJs("owner-1", path, 0, 12))
        // The streaming recorder's deleteRecordingByJs is imported as deleteTakeByJs because the
        // ceremony module's function of the same name is imported too.
        deleteTakeByJs("owner-1", path)
        println("recorder deleted: " + !ownsRecordingByJs("owner-1", path))
    }
}
