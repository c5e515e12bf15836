/*
 * Stores, reads and clears one refresh token through SecureSessionNative, exposed as promises with
 * Deferred forms. Each function runs its native call inside the promise executor. Any throwable is
 * swapped for a fixed UTSError code, so callers learn which operation failed but never why.
 */
package uts.sdk.modules.qmgsSecureSession

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred
import qmgs.securesession.android.SecureSessionNative

fun readRefreshToken(): UTSPromise<String> {
    return UTSPromise { resolve, reject ->
        try {
            resolve(SecureSessionNative.read())
        } catch (e: Throwable) {
            // The caught throwable is dropped, and only the code string reaches the caller.
            reject(UTSError("secure_session_read_failed"))
        }
    }
}

fun writeRefreshToken(token: String): UTSPromise<Unit> {
    return UTSPromise { resolve, reject ->
        try {
            SecureSessionNative.write(token)
            // Resolves only after the native write returns without throwing.
            resolve(Unit)
        } catch (e: Throwable) {
            reject(UTSError("secure_session_write_failed"))
        }
    }
}

fun deleteRefreshToken(): UTSPromise<Unit> {
    return UTSPromise { resolve, reject ->
        try {
            SecureSessionNative.delete()
            resolve(Unit)
        } catch (e: Throwable) {
            reject(UTSError("secure_session_delete_failed"))
        }
    }
}

/** Deferred variant for JavaScript callers. */
suspend fun readRefreshTokenByJs(): Deferred<String> {
    return readRefreshToken().toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun writeRefreshTokenByJs(token: String): Deferred<Unit> {
    return writeRefreshToken(token).toDeferred()
}

/** Deferred variant for JavaScript callers. */
suspend fun deleteRefreshTokenByJs(): Deferred<Unit> {
    return deleteRefreshToken().toDeferred()
}
