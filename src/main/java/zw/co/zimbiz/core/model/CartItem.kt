package zw.co.zimbiz.core.model

/** A line in the cart. */
data class CartItem(
    val productId: String,
    val quantity: String,
    val discount: String = "0",
)
