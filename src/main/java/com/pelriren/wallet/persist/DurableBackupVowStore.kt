package com.pelriren.wallet.persist

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The production [DurableVow]: an in-memory cache of the vow (so [vowed] reads synchronously)
 * backed by the encrypted [Prefs].
 *
 *  - [vowed] writes are applied to the cache **immediately** and written through
 *    `Prefs.setVowed` on a single unlimited channel draining in order, so a later write always
 *    lands after an earlier one;
 *  - [commit] waits for the durable write, reporting any failure of the writes queued before it.
 */
class DurableBackupVowStore(
    private val prefs: Prefs,
    scope: CoroutineScope,
    initiallyVowed: Boolean,
) : DurableVow {

    /**
     * Volatile so a value set on one thread is seen by `vowed` reads on another; the writer never
     * touches the cache.
     */
    @Volatile private var cached = initiallyVowed
    private val writes = Channel<Write>(Channel.UNLIMITED)

    // A write carries a value to store, an ack to complete, or both. A failed write with nobody
    // waiting keeps its failure until the next ack, so a later [commit] reports it.
    private class Write(val value: Boolean?, val ack: CompletableDeferred<Unit>?)

    private val writer: Job = scope.launch {
        // Holds the latest failed write until an ack arrives. A later failure replaces an earlier
        // one, so only the last is reported.
        var failure: Throwable? = null
        for (write in writes) {
            if (write.value != null) {
                try {
                    prefs.setVowed(write.value)
                } catch (e: CancellationException) {
                    // Cancellation ends the writer: fail this write's waiter, then rethrow.
                    write.ack?.completeExceptionally(e)
                    throw e
                } catch (e: Throwable) {
                    failure = e
                }
            }
            write.ack?.let { ack ->
                val pending = failure
                // Cleared once handed to an ack, so one failure fails exactly one commit and later
                // commits succeed.
                failure = null
                if (pending == null) ack.complete(Unit) else ack.completeExceptionally(pending)
            }
        }
    }

    // If the writer ever stops, every queued commit() must fail rather than pend forever.
    init {
        writer.invokeOnCompletion { cause ->
            val cancellation = cause ?: CancellationException("the vow writer has stopped")
            // Closing first makes every later trySend fail, so commit() throws IOException instead
            // of queueing an ack nobody would drain.
            writes.close(cause = cancellation)
            while (true) {
                // Acks already queued before the close are failed here. Bare value writes are
                // simply dropped.
                val leftover = writes.tryReceive().getOrNull() ?: break
                leftover.ack?.completeExceptionally(cancellation)
            }
        }
    }

    // Every call flips the cache and enqueues the write: the channel delivers in order, so the
    // durable write of the last call always lands last.
    override var vowed: Boolean
        get() = cached
        set(value) {
            cached = value
            writes.trySend(Write(value, null)) // UNLIMITED: never fails while the writer lives
        }

    @Throws(IOException::class)
    override suspend fun commit() {
        val ack = CompletableDeferred<Unit>()
        // The writer is gone: fail here rather than await forever.
        if (writes.trySend(Write(null, ack)).isFailure) throw IOException("this phone can no longer record the backup vow")
        ack.await() // throws an earlier write's failure, or the writer's end
    }
}
