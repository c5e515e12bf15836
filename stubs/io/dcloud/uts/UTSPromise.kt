/*
 * Stand-in for the uni-app runtime's UTSPromise: settles once, through resolve or reject, now or
 * later; toDeferred hands the outcome to a kotlinx Deferred.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (T?) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var outcome: Any? = null
    private val listeners = mutableListOf<() -> Unit>()

    init {
        try {
            executor({ settle(false, it) }, { settle(true, it) })
        } catch (error: Throwable) {
            settle(true, error)
        }
    }

    @Synchronized
    private fun settle(failed: Boolean, value: Any?) {
        if (settled) return
        settled = true
        rejected = failed
        outcome = value
        listeners.forEach { it() }
        listeners.clear()
    }

    @Synchronized
    internal fun then(onResolved: (Any?) -> Unit, onRejected: (Any?) -> Unit) {
        val listener = { if (rejected) onRejected(outcome) else onResolved(outcome) }
        if (settled) listener() else listeners += listener
    }

    companion object {
        fun <T> resolve(value: T? = null): UTSPromise<T> = UTSPromise { resolve, _ -> resolve(value) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    then({ deferred.complete(it as T) }, { deferred.completeExceptionally(it as? Throwable ?: UTSError(it.toString())) })
    return deferred
}
