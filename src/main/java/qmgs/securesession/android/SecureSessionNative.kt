/*
 * Keeps one refresh token encrypted with AES-256-GCM under a key in the Android Keystore, stored
 * in an AtomicFile under noBackupFilesDir. write encrypts the token with a fresh IV and stores a
 * version byte, IV length, IV and ciphertext. read checks that header, decrypts with the same AAD
 * and returns the token. A malformed or undecryptable file is deleted, and read then returns null.
 * The key is created lazily by whichever call needs it first.
 */
package qmgs.securesession.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.FileOutputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureSessionNative {
	private const val IV_LENGTH = 12
	private const val TOKEN_FILE = "qmgs-secure-session.refresh-token.v1.bin"
	private const val KEY_ALIAS = "qmgs.secure-session.refresh-token.aes.v1"
	private const val KEYSTORE = "AndroidKeyStore"
	private const val LOG_TAG = "QMGS-SessionStore"
	private const val TRANSFORMATION = "AES/GCM/NoPadding"
	private const val TAG_LENGTH_BITS = 128
	/**
	 * read treats any other version byte as malformed and deletes the file.
	 */
	private const val PAYLOAD_VERSION: Byte = 1
	/**
	 * The AAD must match in read and write, or the GCM tag check fails.
	 */
	private val AAD = "qmgs-secure-session.refresh-token.v1".toByteArray(Charsets.UTF_8)

	@JvmStatic
	fun read(): String? {
		val file = tokenFile()
		if (!file.baseFile.exists()) return null
		val payload = file.readFully()
		if (!isValidPayload(payload)) {
			file.delete()
			return null
		}
		// Payload layout: version byte, IV length byte, IV, ciphertext with GCM tag.
		return try {
			// With a 12-byte IV, bytes 2 to 13 hold the IV, and the ciphertext starts at byte 14
			// and ends with the 16-byte tag.
			val iv = payload.copyOfRange(2, 2 + IV_LENGTH)
			val ciphertext = payload.copyOfRange(2 + IV_LENGTH, payload.size)
			val cipher = Cipher.getInstance(TRANSFORMATION)
			cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(TAG_LENGTH_BITS, iv))
			cipher.updateAAD(AAD)
			// Tampered data, changed AAD or a regenerated key makes doFinal throw
			// AEADBadTagException, a GeneralSecurityException.
			val plaintext = cipher.doFinal(ciphertext)
			// Empty plaintext is reported as no token.
			String(plaintext, Charsets.UTF_8).takeIf { it.isNotEmpty() }
		} catch (error: GeneralSecurityException) {
			file.delete()
			null
		}
	}

	@JvmStatic
	fun write(token: String) {
		try {
			// The failure is logged and then rethrown, so callers still see it.
			writeEncrypted(token)
		} catch (error: Exception) {
			Log.e(LOG_TAG, "refresh token write failed", error)
			throw error
		}
	}

	private fun writeEncrypted(token: String) {
		if (token.isEmpty()) throw IllegalArgumentException("refresh_token_empty")
		val cipher = Cipher.getInstance(TRANSFORMATION)
		// No IV is passed, because the key requires randomized encryption and the keystore picks
		// the IV.
		cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
		val iv = cipher.iv
		// read parses a fixed 12-byte IV, so any other length would produce a file it cannot read.
		if (iv.size != IV_LENGTH) throw IllegalStateException("unexpected_gcm_iv_length")
		cipher.updateAAD(AAD)
		val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
		// For a 10-byte token the payload is 1 + 1 + 12 + 26 = 40 bytes.
		val payload = byteArrayOf(PAYLOAD_VERSION, iv.size.toByte()) + iv + ciphertext
		val file = tokenFile()
		var stream: FileOutputStream? = null
		try {
			// AtomicFile writes to a new file and replaces the old one only in finishWrite;
			// failWrite discards the partial write and leaves the previous token in place.
			stream = file.startWrite()
			stream.write(payload)
			stream.flush()
			file.finishWrite(stream)
		} catch (error: Exception) {
			stream?.let { file.failWrite(it) }
			throw error
		}
	}

	@JvmStatic
	fun delete() {
		tokenFile().delete()
	}

	private fun tokenFile(): AtomicFile {
		val context = UTSAndroid.getAppContext()
			?: throw IllegalStateException("app_context_unavailable")
		return AtomicFile(File(context.noBackupFilesDir, TOKEN_FILE))
	}

	private fun getOrCreateKey(): SecretKey {
		val keyStore = KeyStore.getInstance(KEYSTORE)
		// An AndroidKeyStore instance must be loaded before aliases can be queried.
		keyStore.load(null)
		(keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

		val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
		val spec = KeyGenParameterSpec.Builder(
			KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
		)
			.setKeySize(256)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(true)
			.setUserAuthenticationRequired(false)
			.build()
		generator.init(spec)
		return generator.generateKey()
	}

	private fun isValidPayload(payload: ByteArray): Boolean {
		// More than 14 bytes are required, so at least one byte of ciphertext follows the header.
		return payload.size > 2 + IV_LENGTH
			&& payload[0] == PAYLOAD_VERSION
			&& payload[1].toInt() == IV_LENGTH
	}
}
