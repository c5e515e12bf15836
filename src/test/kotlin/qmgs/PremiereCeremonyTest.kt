/*
 * Checks the premiere-ceremony native module: microphone permission asked through the current
 * page's activity, and saving recorded audio into a per-account private folder, then stat and
 * delete on it. Save takes a temp file and an account, accepts only MP3 and m4a audio, and stores
 * the file under noBackupFilesDir/premiere-ceremony/<hex SHA-256 of the account>. Stat and delete
 * accept only paths inside the caller's folder. Every refusal is an exception whose message is a
 * fixed code.
 */
package qmgs

import android.Manifest
import com.dravivio.AudioFiles
import com.dravivio.Page
import com.dravivio.ShadowAudioMetadata
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uts.sdk.modules.qmgsPremiereCeremonyNative.deleteRecordingByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.getMicrophonePermissionByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.requestMicrophonePermissionByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.saveRecordingByJs
import uts.sdk.modules.qmgsPremiereCeremonyNative.statRecordingByJs
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioMetadata::class])
class PremiereCeremonyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val temp = File(app.cacheDir, "take.tmp")

    /**
     * Reads a Deferred's failure message; it throws if the Deferred is still active, so it also
     * checks the call completed.
     */
    private fun <T> Deferred<T>.failure() = getCompletionExceptionOrNull()?.message

    private fun save(file: File, account: String = "account-1") = runBlocking { saveRecordingByJs(file.path, account, null) }

    @Test fun microphonePermissionIsAskedOfThePageAndAnswered() {
        val page = Page()
        // Before a grant both calls complete denied at once, yet request still asks the page's
        // activity for RECORD_AUDIO; once the app holds it both report granted.
        assertEquals("denied", runBlocking { getMicrophonePermissionByJs() }.getCompleted())
        assertEquals("denied", runBlocking { requestMicrophonePermissionByJs() }.getCompleted())
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("granted", runBlocking { getMicrophonePermissionByJs() }.getCompleted())
        assertEquals("granted", runBlocking { requestMicrophonePermissionByJs() }.getCompleted())
    }

    @Test fun saveStatDeleteAnMp3InTheAccountFolder() {
        val saved = save(AudioFiles.mp3(temp, 100)).getCompleted()
        // The folder is the lowercase hex SHA-256 of the account string, so each account gets its
        // own folder.
        val hash = MessageDigest.getInstance("SHA-256").digest("account-1".toByteArray()).joinToString("") { "%02x".format(it) }
        val file = File(saved.savedFilePath)
        assertEquals(File(app.noBackupFilesDir, "premiere-ceremony/$hash").canonicalFile, file.parentFile)
        assertTrue(file.name.endsWith(".mp3"))
        // durationMs and sizeBytes are Doubles, hence the comparison with 2606.0 and 41700.0.
        assertEquals(listOf(2606.0, 41700.0, "mp3", "audio/mpeg"), listOf(saved.durationMs, saved.sizeBytes, saved.fileExtension, saved.mimeType))
        assertEquals(saved.savedFilePath, runBlocking { statRecordingByJs(saved.savedFilePath, "account-1") }.getCompleted().savedFilePath)
        runBlocking { deleteRecordingByJs(saved.savedFilePath, "account-1") }.getCompleted()
        assertFalse(file.exists())
        // After delete, stat of the same path fails as a missing private file, not as a path
        // error.
        assertEquals("recording_private_file_missing", runBlocking { statRecordingByJs(saved.savedFilePath, "account-1") }.failure())
    }

    @Test fun m4aAliasesAreKeptAsM4aAndOtherFormatsAreRefused() {
        val saved = save(AudioFiles.m4a(temp, 4321)).getCompleted()
        // The m4a keeps extension m4a and type audio/mp4; the WAV is refused and leaves nothing,
        // so the account's folder holds only the m4a.
        assertEquals(listOf(4321.0, "m4a", "audio/mp4"), listOf(saved.durationMs, saved.fileExtension, saved.mimeType))
        assertEquals("recording_format_not_whitelisted", save(AudioFiles.wav(temp, 3200)).failure())
        assertEquals(listOf(File(saved.savedFilePath)), File(saved.savedFilePath).parentFile!!.listFiles()!!.toList())
    }

    @Test fun blankAccountMissingFileAndForeignPathsAreRefused() {
        // A whitespace-only account is refused; a missing temp file and an empty one give the same
        // code.
        assertEquals("recording_account_required", save(AudioFiles.mp3(temp, 10), " ").failure())
        assertEquals("recording_temp_file_missing", save(File(app.cacheDir, "none.mp3")).failure())
        temp.writeBytes(ByteArray(0))
        assertEquals("recording_temp_file_missing", save(temp).failure())
        val saved = save(AudioFiles.mp3(temp, 10)).getCompleted()
        // Another account's path, or one that climbs out with .. even though its file name
        // matches, is outside the owned root.
        assertEquals("recording_path_outside_owned_root", runBlocking { statRecordingByJs(saved.savedFilePath, "account-2") }.failure())
        val escape = File(saved.savedFilePath).parent + "/../x/" + File(saved.savedFilePath).name
        assertEquals("recording_path_outside_owned_root", runBlocking { statRecordingByJs(escape, "account-1") }.failure())
        // Unlike stat, whose refusal comes back as a failed Deferred, a refused delete makes the
        // call itself throw, and the file is kept.
        assertEquals("recording_path_outside_owned_root",
            runCatching { runBlocking { deleteRecordingByJs(saved.savedFilePath, "account-2") } }.exceptionOrNull()?.message)
        assertTrue(File(saved.savedFilePath).exists())
    }
}
