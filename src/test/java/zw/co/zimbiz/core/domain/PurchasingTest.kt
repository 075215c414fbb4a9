/*
 * Receives a delivery of 5 oil at 3.50 from supplier "sup" into shop(), with 10 paid at receipt.
 * It then checks the weighted average cost, stock, supplier name, stock movement and unpaid
 * balance. Paying the rest clears the purchase. An overpayment is refused, and so is a second
 * delivery with the same reference.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import zw.co.zimbiz.core.model.Purchase
import zw.co.zimbiz.core.model.PurchaseLine

class PurchasingTest {
    private val purchase = Purchase(
        supplierId = "sup", reference = "INV-1", currency = "USD", rate = "27",
        lines = listOf(PurchaseLine("oil", "Cooking oil", "5", "3.50")), actorId = "owner",
    )

    @Test
    fun receivingAveragesCostAddsStockAndPayingClearsTheSupplier() {
        // 10 on hand at 3.20 and 5 received at 3.50: (32.00 + 17.50) / 15 = 3.30
        var book = Purchasing.receive(shop(), purchase, "10", "Cash")

        val oil = book.product("oil")
        assertEquals(listOf("15", "3.30", "Wholesale Ltd"), listOf(oil.quantity, oil.cost, oil.supplier))
        assertEquals("5", book.movements.last().delta)
        // 5 × 3.50 = 17.50 owed, less 10 paid on receipt, leaves 7.50.
        assertEquals(BigDecimal("7.50"), Purchasing.balance(book, purchase.id))
        Validation.backup(book) // the received stock is in the movement history

        book = Purchasing.pay(book, purchase.id, "7.50", "Bank transfer", "Transfer 991", "owner")
        assertEquals(0, Purchasing.balance(book, purchase.id).signum())
        val overpaid = assertThrows(IllegalArgumentException::class.java) { Purchasing.pay(book, purchase.id, "1", "Cash", "Extra", "owner") }
        assertEquals("Payment exceeds this purchase's unpaid balance", overpaid.message)
        // A new id with reference "inv-1" differs from "INV-1" only in case and is still refused,
        // so the reference comparison ignores case.
        val again = assertThrows(IllegalArgumentException::class.java) { Purchasing.receive(book, purchase.copy(id = "other", reference = "inv-1"), "0", "Cash") }
        assertEquals("This delivery reference was already received", again.message)
    }
}
