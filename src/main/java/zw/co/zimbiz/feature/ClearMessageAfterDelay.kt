package zw.co.zimbiz.feature

import kotlinx.coroutines.delay

// Clears the message after three seconds.
private suspend fun clearMessageAfterDelay(vm: BizViewModel) {
    // Suspends without blocking; if the coroutine is cancelled first, the message stays set.
    delay(3000)
    vm.message.value = ""
}
