/*
 * Checks PIN hashing. Each hash is salted, so the same PIN hashes differently twice yet still
 * verifies. A one-character change fails, and a three-character PIN is refused outright.
 */
package zw.co.zimbiz.core.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    @Test
    fun pinIsStoredSaltedAndVerified() {
        val hash = Crypto.hash("482913")
        assertNotEquals(hash, Crypto.hash("482913"))
        assertTrue(Crypto.verify("482913", hash))
        assertFalse(Crypto.verify("482914", hash))
        assertThrows(IllegalArgumentException::class.java) { Crypto.hash("123") }
    }
}
