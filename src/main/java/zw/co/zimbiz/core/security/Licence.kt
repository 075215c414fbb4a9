/*
 * Licence payload carried as signed JSON; expires is in epoch milliseconds, compared with
 * System.currentTimeMillis.
 */
package zw.co.zimbiz.core.security

import kotlinx.serialization.Serializable

@Serializable
data class Licence(
    val business: String,
    val plan: String,
    val expires: Long,
)
