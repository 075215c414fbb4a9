package zw.co.zimbiz.core.model

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Amounts, rate and quantities are held as strings and turned into BigDecimal only when totalled,
 * so serialized values keep their exact decimal text.
 */
@Serializable
data class Purchase(
    val id: String = id(),
    val supplierId: String,
    val reference: String,
    val currency: String,
    val rate: String,
    val lines: List<PurchaseLine>,
    val due: String = "",
    val actorId: String,
    val time: Long = System.currentTimeMillis()
) {
    // Each line's quantity * unit cost is rounded with money() before it is added to the sum.
    fun total(): BigDecimal = lines.fold(BigDecimal.ZERO) { acc, line -> acc + dec(money(dec(line.quantity) * dec(line.unitCost))) }
}
