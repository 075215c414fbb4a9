package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** A basket being sold: product id → quantity. Its id becomes the sale's id. */
@Serializable
data class CheckoutDraft(
    val id: String = id(),
    val items: Map<String, String> = emptyMap(),
    val currency: String = "USD",
)
