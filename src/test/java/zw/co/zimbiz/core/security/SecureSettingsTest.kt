/*
 * Checks the PIN throttle: four failures leave no delay, the fifth sets a 30-second delay, and
 * clearing failures removes it. Each step builds a new SecureSettings, so the failure count has to
 * come from storage rather than from one instance.
 */
package zw.co.zimbiz.core.security

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureSettingsTest {
    private fun settings() = SecureSettings(ApplicationProvider.getApplicationContext())

    @Test
    fun fiveFailedPinsBlockUnlockUntilARightOneClears() {
        repeat(4) { settings().failedPin() }
        assertEquals(0L, settings().pinDelay())
        settings().failedPin()
        // A fresh instance reads the same stored throttle.
        assertEquals(30_000L, settings().pinDelay())
        settings().clearPinFailures()
        assertEquals(0L, settings().pinDelay())
    }
}
