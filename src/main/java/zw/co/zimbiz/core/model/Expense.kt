package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** Money spent by the business; [image] is an attached receipt photo, if any. */
@Serializable
data class Expense(
    val id: String = id(),
    val category: String,
    val amount: String,
    val currency: String,
    val rate: String = "",
    val payee: String = "",
    val description: String = "",
    val method: String = "Cash",
    val recurring: Boolean = false,
    val image: String? = null,
    val staff: String = "",
    val recordedByUserId: String = "",
    val time: Long = System.currentTimeMillis(),
)
