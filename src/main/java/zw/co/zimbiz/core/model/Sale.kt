package zw.co.zimbiz.core.model

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * A completed or voided sale, or (in Book.drafts) a quotation or pro-forma invoice, whose kind is
 * its [status] and whose progress is its [documentState]. Payments hold only what was applied to
 * the sale; [tendered] is the cash handed over when change was given.
 */
@Serializable
data class Sale(
    val id: String = id(),
    val number: String = "",
    val time: Long = System.currentTimeMillis(),
    val lines: List<Line> = emptyList(),
    val currency: String = "USD",
    val rate: String = "",                // USD → ZiG at the time of sale
    val payments: List<Payment> = emptyList(),
    val customerId: String? = null,
    val staff: String = "",               // name of who made the sale
    val createdByUserId: String = "",
    val notes: String = "",
    val due: Long? = null,                // credit due time, epoch ms
    val tax: String = "0",
    val tendered: String = "",
    val status: String = "Completed",
    val documentState: String = "Draft",
    val sourceQuotationId: String? = null,
    val convertedSaleId: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    fun total(): BigDecimal = lines.fold(BigDecimal.ZERO) { sum, line -> sum + line.total() } + dec(tax)

    fun paid(): BigDecimal = payments.fold(BigDecimal.ZERO) { sum, payment -> sum + dec(payment.amount) }

    /** What is left unpaid at checkout. */
    fun balance(): BigDecimal = total() - paid()

    fun cashPaid(): BigDecimal = payments.filter { it.method == "Cash" }.fold(BigDecimal.ZERO) { sum, payment -> sum + dec(payment.amount) }

    /** Cash tendered beyond the cash applied; zero when nothing was tendered. */
    fun change(): BigDecimal = if (tendered.isBlank()) BigDecimal.ZERO else dec(tendered) - cashPaid()
}
