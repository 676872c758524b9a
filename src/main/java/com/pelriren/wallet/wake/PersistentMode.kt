package com.pelriren.wallet.wake

import com.pelriren.wallet.engine.humanMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the writer that saves the persistent-mode listening choice.
 *
 * Each call launches [write] on [scope] without waiting for it. A failed write
 * does not propagate; it is reported through [log] in plain text, because a
 * choice that was never saved may not survive a relaunch.
 */
fun persistentChoiceWriter(
    scope: CoroutineScope,
    log: (String) -> Unit,
    write: suspend (Boolean) -> Unit,
): (Boolean) -> Unit = { wanted ->
    scope.launch {
        // Each call starts its own coroutine, so two quick choices may finish saving in either
        // order.
        try {
            write(wanted)
        } catch (e: CancellationException) {
            // Cancellation is passed on, never logged as a failed save.
            throw e
        } catch (e: Exception) {
            // Only Exception is caught here; an Error still ends the launched coroutine.
            log("the listening choice couldn't be saved — it may not survive a relaunch: ${e.humanMessage}")
        }
    }
}
