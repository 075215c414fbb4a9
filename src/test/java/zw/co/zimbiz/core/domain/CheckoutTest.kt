/*
 * Exercises Rules.checkout, the payment helpers and Ledger.repay on the shop() book. The cart
 * totals 2 × 4.50 + 7.50 = 16.50. The tests cover a split payment that leaves the rest as customer
 * debt, cash tender that gives change, refusals for credit limit and stock, and repayment applied
 * to the sale due soonest.
 */
package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Payment

class CheckoutTest {
    private val cart = listOf(CartItem("oil", "2"), CartItem("maize", "1")) // 9.00 + 7.50

    @Test
    fun splitPaymentLeavesCreditAsDebtAndLowersStock() {
        val due = System.currentTimeMillis() + 7 * DAY
        // "Mixed" splits into 5 cash and 6.50 EcoCash, which is 11.50 of 16.50, so 5.00 stays on
        // credit.
        val payments = CheckoutPayments.components("Mixed", "5", "EcoCash", "6.50", BigDecimal("16.50"))
        val book = Rules.checkout(shop(), cart, "USD", payments, "tariro", "Rudo", "", due)

        val sale = book.sales.single()
        assertEquals(listOf(Payment("Cash", "5"), Payment("EcoCash", "6.50")), sale.payments)
        assertEquals(BigDecimal("5.00"), sale.balance())
        val debt = book.debts.single()
        assertEquals(listOf("5.00", sale.id, due), listOf(debt.amount, debt.saleId, debt.due))
        // Stock falls from 10 to 8 for oil and from 5 to 4 for maize.
        assertEquals(listOf("8", "4"), listOf(book.product("oil").quantity, book.product("maize").quantity))
        Validation.backup(book) // stock history and ledgers still agree
    }

    @Test
    fun cashTenderedBeyondTheTotalGivesChange() {
        val tender = Pos.tender("Cash", "20", "", "", BigDecimal("16.50"))
        // Tendering 20 against 16.50 records only 16.50 as paid, keeps 20.00 as tendered and gives
        // 3.50 change.
        val sale = Rules.checkout(shop(), cart, "USD", tender.payments, null, "Rudo", "", null, tendered = tender.tendered).sales.single()

        assertEquals(listOf(Payment("Cash", "16.50")), sale.payments)
        assertEquals("20.00", sale.tendered)
        assertEquals(BigDecimal("3.50"), sale.change())
    }

    @Test
    fun refusesCreditOverTheLimitAndMissingStock() {
        val overLimit = assertThrows(IllegalArgumentException::class.java) {
            // 10 × 4.50 + 7.50 = 52.50, all on credit, which is over Tariro's limit of 50. Oil
            // stock of 10 is enough, so only the limit fails.
            Rules.checkout(shop(), listOf(CartItem("oil", "10"), CartItem("maize", "1")), "USD", emptyList(), "tariro", "Rudo", "", null)
        }
        assertEquals("Customer credit limit exceeded", overLimit.message)
        val noStock = assertThrows(IllegalArgumentException::class.java) {
            // Six maize at 7.50 is paid in full with 45.00, but only 5 are in stock, so only the
            // stock check fails.
            Rules.checkout(shop(), listOf(CartItem("maize", "6")), "USD", listOf(Payment("Cash", "45.00")), null, "Rudo", "", null)
        }
        assertEquals("Not enough stock: Maize meal", noStock.message)
    }

    @Test
    fun repaymentSettlesTheEarliestDueSaleFirst() {
        val now = System.currentTimeMillis()
        // Two full-credit sales are made: 9.00 due in 20 days, then 7.50 due in 10 days.
        var book = Rules.checkout(shop(), listOf(CartItem("oil", "2")), "USD", emptyList(), "tariro", "Rudo", "", now + 20 * DAY)
        book = Rules.checkout(book, listOf(CartItem("maize", "1")), "USD", emptyList(), "tariro", "Rudo", "", now + 10 * DAY)
        // Destructured in list order, so the first sale is the one due later.
        val (later, sooner) = book.sales

        // Of the 8 repaid, 7.50 clears the sooner sale and 0.50 goes to the later one, leaving
        // 8.50 of its 9.00.
        val paid = Ledger.repay(book, "tariro", "8", "USD", "Cash repayment")

        assertEquals(0, Ledger.outstanding(paid, sooner).signum())
        assertEquals(BigDecimal("8.50"), Ledger.outstanding(paid, later))
        assertEquals(listOf("-7.50", "-0.50"), paid.debts.takeLast(2).map { it.amount })
        // Only 8.50 is outstanding now, so 9 is refused.
        val tooMuch = assertThrows(IllegalArgumentException::class.java) { Ledger.repay(paid, "tariro", "9", "USD", "Cash") }
        assertEquals("Payment exceeds the balance in this currency", tooMuch.message)
    }
}
