@file:JvmName("ModelsKt")

package zw.co.zimbiz.core.model

import java.math.BigDecimal
import java.math.RoundingMode

fun id(): String = java.util.UUID.randomUUID().toString()

fun String.dec(): BigDecimal = BigDecimal(this)

/**
 * Two places, halves round up: 1.005 becomes "1.01", never exponent notation.
 */
fun BigDecimal.money(): String = setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

fun convert(amount: String, from: String, to: String, rate: String): BigDecimal {
    if (from == to) return amount.dec()
    require(rate.isNotBlank()) { "No historical exchange rate was recorded. View these records in their original currency." }
    require(rate.dec() > BigDecimal.ZERO) { "Enter a positive exchange rate" }
    // Rate is units of the other currency per USD, so 10 USD at rate 25 gives 250, and 250 back
    // gives 10 at 12 decimals.
    return if (from == "USD") amount.dec() * rate.dec() else amount.dec().divide(rate.dec(), 12, RoundingMode.HALF_UP)
}
