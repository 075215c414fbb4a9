/*
 * Helpers for random ids, decimal parsing, two-place half-up money text and currency conversion
 * using a rate per US dollar.
 */
package zw.co.zimbiz.core.model

import java.math.BigDecimal
import java.math.RoundingMode

fun id(): String = java.util.UUID.randomUUID().toString()

fun dec(value: String): BigDecimal = BigDecimal(value)

fun money(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

fun convert(amount: String, from: String, to: String, rate: String): BigDecimal {
    if (from == to) return dec(amount)
    require(rate.isNotBlank()) { "No historical exchange rate was recorded. View these records in their original currency." }
    require(dec(rate) > BigDecimal.ZERO) { "Enter a positive exchange rate" }
    // From USD, 10 at rate 2 gives 20; from another currency, 20 at rate 2 gives 10 at twelve
    // decimal places.
    return if (from == "USD") dec(amount) * dec(rate) else dec(amount).divide(dec(rate), 12, RoundingMode.HALF_UP)
}
