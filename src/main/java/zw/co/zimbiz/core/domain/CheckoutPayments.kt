/*
 * Builds the payment rows for a checkout from its form fields and refuses any set of payments that
 * adds up to more than the sale total.
 */
package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.core.model.dec
import java.math.BigDecimal

object CheckoutPayments {
    /** Turns the checkout's payment fields into payment rows; payments above the total are refused. */
    fun components(method: String, paid: String, secondMethod: String, second: String, total: BigDecimal): List<Payment> {
        // Customer credit pays nothing now. Mixed puts the first amount on Cash, with a blank
        // amount meaning zero. For any other method, a blank amount pays the full total.
        val parts = when(method){ "Customer credit" -> emptyList(); "Mixed" -> listOf(Payment("Cash", paid.ifBlank{"0"}), Payment(secondMethod, second)); else -> listOf(Payment(method, paid.ifBlank { money(total) })) }
        parts.forEach{Validation.decimal(it.amount)}
        // Paying less than the total is allowed. Example: a total of 20, paid as Mixed with 15
        // cash and 10 by the second method, sums to 25 and is refused.
        require(parts.fold(BigDecimal.ZERO){sum,p->sum+dec(p.amount)} <= total) { "Payment is more than the sale total. Enter only the amount applied to this sale." }
        return parts
    }
}
