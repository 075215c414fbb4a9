/*
 * Tracks PIN failures as immutable State; from the fifth failure on, each failure sets a 30-second
 * lock measured on the caller's elapsed clock, and remaining reports the milliseconds left, or 0
 * once it has passed.
 */
package zw.co.zimbiz.core.security

object PinThrottle {
    private const val MAX_FAILURES = 5
    private const val WINDOW_MS = 30_000L
    data class State(val failures: Int = 0, val boot: Int = -1, val until: Long = 0)

    /**
     * A lockout stored under another boot value is restarted from the current elapsed value, with
     * its failures cleared.
     */
    fun resumed(state: State, boot: Int, elapsed: Long): State =
        if (state.failures >= MAX_FAILURES && state.boot != boot) {
            state.copy(failures = 0, boot = boot, until = elapsed + WINDOW_MS)
        } else {
            state
        }

    fun remaining(state: State, elapsed: Long): Long =
        (state.until - elapsed).coerceAtLeast(0)

    fun failed(state: State, boot: Int, elapsed: Long): State {
        val failures = (state.failures + 1).coerceAtMost(1_000)
        val until = if (failures >= MAX_FAILURES) elapsed + WINDOW_MS else 0L
        return State(failures, boot, until)
    }
}
