/*
 * Serializable record of one local user, defaulting to an active non-owner with sales and products
 * permissions.
 */
package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalUser(
    val id: String = id(),
    val name: String,
    val owner: Boolean = false,
    val permissions: Set<String> = setOf("sales", "products"),
    val pinHash: String = "",
    val active: Boolean = true
)
