/*
 * Runs Crypto.hash on the Default dispatcher, so hashing a PIN leaves the caller's dispatcher.
 */
package zw.co.zimbiz.feature

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.security.Crypto

internal suspend fun hash(pin: String): String = withContext(Dispatchers.Default) { Crypto.hash(pin) }
