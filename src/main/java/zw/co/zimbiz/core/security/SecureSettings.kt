package zw.co.zimbiz.core.security

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-device secrets (PIN hashes under `pin.<user id>`, the automatic backup passphrase, checkout
 * drafts) in the app's private storage, outside the book. PIN attempts are throttled by
 * [PinThrottle], whose state is kept here too.
 */
@Singleton
class SecureSettings @Inject constructor(@ApplicationContext context: Context) {
    private val store = context.getSharedPreferences("secure_settings", Context.MODE_PRIVATE)
    private val resolver = context.contentResolver

    operator fun get(key: String): String? = store.getString(key, null)
    fun put(key: String, value: String) = store.edit().putString(key, value).apply()
    fun remove(key: String) = store.edit().remove(key).apply()

    /** The open checkout of [userId], as JSON. */
    fun putCheckoutDraft(userId: String, draft: String) = put("checkout.$userId", draft)

    /** Milliseconds until the next PIN attempt is allowed; 0 when none is blocked. */
    fun pinDelay(): Long {
        val elapsed = SystemClock.elapsedRealtime()
        val state = PinThrottle.resumed(throttle(), boot(), elapsed).also(::save)
        return PinThrottle.remaining(state, elapsed)
    }

    fun failedPin() {
        val elapsed = SystemClock.elapsedRealtime()
        save(PinThrottle.failed(PinThrottle.resumed(throttle(), boot(), elapsed), boot(), elapsed))
    }

    fun clearPinFailures() = save(PinThrottle.State())

    /** The boot count tells the elapsed clock of this boot from an earlier one. */
    private fun boot() = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, 0)

    private fun throttle() = PinThrottle.State(
        store.getInt("pinThrottle.failures", 0),
        store.getInt("pinThrottle.boot", -1),
        store.getLong("pinThrottle.until", 0),
    )

    private fun save(state: PinThrottle.State) = store.edit()
        .putInt("pinThrottle.failures", state.failures)
        .putInt("pinThrottle.boot", state.boot)
        .putLong("pinThrottle.until", state.until)
        .apply()
}
