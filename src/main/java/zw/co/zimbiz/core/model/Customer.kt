package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * A customer. A blank credit limit means no limit; [reminded] is when the last payment reminder
 * was sent (epoch ms, 0 for never).
 */
@Serializable
data class Customer(
    val id: String = id(),
    val name: String,
    val phone: String = "",
    val address: String = "",
    val notes: String = "",
    val creditLimit: String = "",
    val active: Boolean = true,
    val reminded: Long = 0,
)
