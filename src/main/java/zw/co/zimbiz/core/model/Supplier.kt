package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A supplier the business buys from. */
@Serializable
data class Supplier(
    val id: String = id(),
    val name: String,
    val phone: String = "",
    val address: String = "",
    val notes: String = "",
    val active: Boolean = true,
)
