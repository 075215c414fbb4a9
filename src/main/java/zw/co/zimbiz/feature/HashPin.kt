/*
 * Hashes a PIN by delegating entirely to Crypto.hash.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.security.Crypto

fun hashPin(pin: String): String = Crypto.hash(pin)
