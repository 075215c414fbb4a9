/*
 * Checks a PIN against a stored hash by handing both to Crypto.verify.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.security.Crypto

internal suspend fun verifyPin(pin: String, hash: String): Boolean = Crypto.verify(pin, hash)
