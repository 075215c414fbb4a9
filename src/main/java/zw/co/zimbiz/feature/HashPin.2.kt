package zw.co.zimbiz.feature

import zw.co.zimbiz.core.security.Crypto

/**
 * Suspending wrapper around Crypto.hash; runs on the caller's context.
 */
private suspend fun hashPin(pin: String) = Crypto.hash(pin)
