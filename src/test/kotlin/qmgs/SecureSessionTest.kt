/*
 * Checks the secure-session module, which keeps one refresh token encrypted in a fixed file under
 * noBackupFilesDir with a key from the AndroidKeyStore provider, here the in-memory stub. Write
 * stores the token, read returns it or null, and delete removes it.
 */
package qmgs

import device.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.qmgsSecureSession.deleteRefreshTokenByJs
import uts.sdk.modules.qmgsSecureSession.readRefreshTokenByJs
import uts.sdk.modules.qmgsSecureSession.writeRefreshTokenByJs
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SecureSessionTest {
    private val file = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "qmgs-secure-session.refresh-token.v1.bin")

    /** Where a device has its key store. */
    @Before fun installKeyStore() {
        // Removing first leaves a single AndroidKeyStore provider; the stub's keys stay in its
        // shared map.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun read() = runBlocking { readRefreshTokenByJs() }.getCompleted()

    private fun write(token: String) = runBlocking { writeRefreshTokenByJs(token) }

    @Test fun writeReadDelete() {
        write("refresh-token-1").getCompleted()
        val payload = file.readBytes()
        // The file holds bytes 1 and 12, twelve more bytes, then the 15-byte token's length plus
        // 16, 45 in all, and the token's text never appears.
        assertArrayEquals(byteArrayOf(1, 12), payload.copyOf(2))
        assertEquals(2 + 12 + 15 + 16, payload.size)
        assertFalse(String(payload, Charsets.ISO_8859_1).contains("refresh-token-1"))
        assertEquals("refresh-token-1", read())
        runBlocking { deleteRefreshTokenByJs() }.getCompleted()
        assertNull(read())
    }

    @Test fun emptyTokenIsRefused() {
        // An empty token fails with secure_session_write_failed and writes no file.
        assertEquals("secure_session_write_failed", write("").getCompletionExceptionOrNull()?.message)
        assertFalse(file.exists())
    }

    @Test fun damagedFilesReadAsNoTokenAndAreRemoved() {
        // Cutting the file to 14 bytes, changing the first byte to 2, or altering byte 20 each
        // make read return null and delete the file.
        for (damage in listOf<(ByteArray) -> ByteArray>({ it.copyOf(14) }, { it.copyOf().also { bytes -> bytes[0] = 2 } },
            { it.copyOf().also { bytes -> bytes[20] = (bytes[20] + 1).toByte() } })) {
            write("refresh-token-1").getCompleted()
            file.writeBytes(damage(file.readBytes()))
            assertNull(read())
            assertFalse(file.exists())
        }
    }
}
