package zw.co.zimbiz.feature

import java.util.concurrent.CancellationException

/** Runs a purchase task, reporting failures in purchaseStatus and clearing purchasing when done. Cancellation is passed on. */
private suspend fun BizViewModel.storeTask(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Kept ahead of the Exception catch so cancelling does not set purchaseStatus.
        throw e
    } catch (e: Exception) {
        purchaseStatus.value = e.message ?: "Something went wrong. Try again."
    } finally {
        // Runs on success, failure and cancellation alike.
        purchasing.value = false
    }
}
