package zw.co.zimbiz.feature

import java.util.concurrent.CancellationException

/** Runs a task, reporting failures in message and clearing busy when done. Cancellation is passed on. */
private suspend fun BizViewModel.runTask(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown before the general catch so cancellation is never shown as a failure message.
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: "Unable to complete. Please try again."
    } finally {
        busy.value = false
    }
}
