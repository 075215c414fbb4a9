package zw.co.zimbiz.core.model

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * One sold product, with the name, category, cost and price captured at the time of sale. Cost is
 * per unit with up to eight decimals; discount is money off the whole line.
 */
@Serializable
data class Line(
    val productId: String,
    val name: String,
    val category: String,
    val quantity: String,
    val cost: String,
    val price: String,
    val discount: String = "0",
) {
    /** Quantity × price less the discount, rounded to money. */
    fun total(): BigDecimal = dec(money(dec(quantity) * dec(price) - dec(discount)))

    /** The line total less its cost. */
    fun profit(): BigDecimal = total() - dec(quantity) * dec(cost)
}
