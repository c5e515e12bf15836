/*
 * Tests the streaming recorder module, which records microphone PCM for an owner into a take-named
 * WAV file and hands the audio out as numbered Base64 frames. Start returns the format as JSON;
 * drain returns frames captured since the last call with amplitude, file path and a stopped flag;
 * stop also adds byte counts, duration and hashes. Reads, ownership checks and delete then act by
 * owner and path, and each refusal is an exception whose message is a fixed code. Unpaced, the
 * microphone helper fills a 400 ms take within 300 ms.
 */
package qmgs

import android.Manifest
import android.util.Base64
import com.dravivio.microphone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.qmgsStreamingRecorder.cancelRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.deleteRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.drainRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.ownsRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.readRecordingBase64ByJs
import uts.sdk.modules.qmgsStreamingRecorder.readRecordingRangeBase64ByJs
import uts.sdk.modules.qmgsStreamingRecorder.startRecordingByJs
import uts.sdk.modules.qmgsStreamingRecorder.stopRecordingByJs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StreamingRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val take = UUID.randomUUID().toString()

    @Before fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone(paced = true)
    }

    /**
     * Ends any take a test leaves running; cancel also removes the take's file.
     */
    @After fun cancelTake() = cancelRecordingByJs(take)

    private fun refused(call: () -> Any) = runCatching(call).exceptionOrNull()?.message

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test fun startDrainStopReadDelete() {
        // 1000.7 ms is taken as 1000. At 16 000 samples a second of one 16-bit channel the stream
        // is 32 000 bytes a second, so a 200 ms frame holds 6 400 bytes.
        val format = JSONObject(startRecordingByJs("owner-1", take, 1_000.7))
        assertEquals(listOf(16_000L, 1L, 16L, 200L, 1_000L), listOf("sampleRate", "channels", "bitsPerSample", "frameDurationMs", "maxDurationMs").map(format::getLong))
        Thread.sleep(500)
        val drained = JSONObject(drainRecordingByJs(take))
        assertFalse(drained.getBoolean("stopped"))
        assertEquals(0.5, drained.getDouble("amplitude"), 0.001)
        val stopped = JSONObject(stopRecordingByJs(take))
        assertTrue(stopped.getBoolean("stopped"))
        val frames = listOf(drained, stopped).flatMap { snapshot -> snapshot.getJSONArray("frames").let { List(it.length(), it::getJSONObject) } }
        // Sequence numbers run 1 to n with no gap or repeat across drain and stop, and every frame
        // but the last is a full 6 400 bytes.
        assertEquals(List(frames.size) { it + 1L }, frames.map { it.getLong("sequence") })
        val sizes = frames.map { Base64.decode(it.getString("base64"), Base64.NO_WRAP).size }
        assertTrue(sizes.size >= 2 && sizes.dropLast(1).all { it == 6_400 })
        val path = stopped.getString("filePath")
        val wav = File(path).readBytes()
        val pcm = stopped.getLong("pcmBytes").toInt()
        assertEquals(sizes.sum(), pcm)
        // A 44-byte header precedes the PCM: the RIFF size at byte 4 is 36 plus the PCM length,
        // the data size at byte 40 is the PCM length, and duration is pcm × 1000 / 32 000, so 12
        // 800 bytes give 400 ms.
        assertEquals(44 + pcm, wav.size)
        assertEquals(pcm * 1000L / 32_000, stopped.getLong("durationMs"))
        assertEquals(listOf(36 + pcm, pcm), ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.getInt(4), it.getInt(40)) })
        // sha256 covers only the PCM after the header, fileSha256 the whole file.
        assertEquals(sha256(wav.copyOfRange(44, wav.size)), stopped.getString("sha256"))
        assertEquals(sha256(wav), stopped.getString("fileSha256"))
        assertEquals(Base64.encodeToString(wav, Base64.NO_WRAP), readRecordingBase64ByJs("owner-1", path))
        // The 4 bytes from offset 40 are the data size field.
        assertEquals(Base64.encodeToString(wav.copyOfRange(40, 44), Base64.NO_WRAP), readRecordingRangeBase64ByJs("owner-1", path, 40, 4))
        assertTrue(ownsRecordingByJs("owner-1", path))
        assertFalse(ownsRecordingByJs("owner-2", path))
        deleteRecordingByJs("owner-1", path)
        assertFalse(File(path).exists())
    }

    @Test fun aTakeAtItsMaximumStopsByItselfAndIsReportedTheSameWay() {
        // Unpaced input fills the 400 ms maximum within 300 ms, so the take stops itself: 12 800
        // bytes in two frames, reported by the later stop like any stop.
        microphone(paced = false)
        startRecordingByJs("owner-1", take, 400)
        Thread.sleep(300)
        val stopped = JSONObject(stopRecordingByJs(take))
        assertTrue(stopped.getBoolean("stopped"))
        assertEquals(12_800, stopped.getInt("pcmBytes"))
        assertEquals(2, stopped.getJSONArray("frames").length())
        assertTrue(stopped.has("sha256"))
        // A take id cannot start again, even after its take stopped.
        assertEquals("recording_take_id_reused", refused { startRecordingByJs("owner-1", take, 400) })
    }

    @Test fun startIsRefusedWithItsCodes() {
        // The owner must not be blank, and a random UUID is accepted as take id while take-1 is
        // not; microphone permission is checked too.
        assertEquals("recording_owner_required", refused { startRecordingByJs(" ", take, 1_000) })
        assertEquals("recording_take_id_invalid", refused { startRecordingByJs("owner-1", "take-1", 1_000) })
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("recording_microphone_permission_required", refused { startRecordingByJs("owner-1", take, 1_000) })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startRecordingByJs("owner-1", take, 1_000)
        // Only one take may run at a time, a running take's file cannot be deleted, and cancel
        // removes it.
        assertEquals("recording_already_active", refused { startRecordingByJs("owner-1", UUID.randomUUID().toString(), 1_000) })
        val path = JSONObject(drainRecordingByJs(take)).getString("filePath")
        assertEquals("recording_file_active", refused { deleteRecordingByJs("owner-1", path) })
        cancelRecordingByJs(take)
        assertFalse(File(path).exists())
    }

    @Test fun readsAreRefusedOutsideTheOwnersTakesAndRanges() {
        microphone(paced = false)
        startRecordingByJs("owner-1", take, 400)
        val path = JSONObject(stopRecordingByJs(take)).getString("filePath")
        val folder = File(path).parentFile!!
        // Offsets must be whole and non-negative and lengths 1 to 512 KiB; the file is 44 + 12 800
        // = 12 844 bytes, so 5 bytes from 12 840 overrun it by one and give a different code.
        assertEquals("recording_range_invalid", refused { readRecordingRangeBase64ByJs("owner-1", path, 0.5, 4) })
        assertEquals("recording_range_invalid", refused { readRecordingRangeBase64ByJs("owner-1", path, -1, 4) })
        assertEquals("recording_range_invalid", refused { readRecordingRangeBase64ByJs("owner-1", path, 0, 0) })
        assertEquals("recording_range_invalid", refused { readRecordingRangeBase64ByJs("owner-1", path, 0, 512 * 1024 + 1) })
        assertEquals("recording_range_unavailable", refused { readRecordingRangeBase64ByJs("owner-1", path, 12_840, 5) })
        // Another owner's path is outside its root; inside the owner's folder, notes.wav or the
        // take's name one folder deeper is an invalid path.
        assertEquals("recording_path_outside_owned_root", refused { readRecordingBase64ByJs("owner-2", path) })
        assertEquals("recording_path_invalid", refused { readRecordingBase64ByJs("owner-1", File(folder, "notes.wav").path) })
        assertEquals("recording_path_invalid", refused { readRecordingBase64ByJs("owner-1", File(folder, "sub/${File(path).name}").path) })
    }
}
