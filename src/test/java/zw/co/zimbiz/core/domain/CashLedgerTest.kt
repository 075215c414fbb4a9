/*
 * Traces a cash sale into the drawer ledger and a till count. Checkout sells 2 oil at 4.50 for
 * 9.00 cash, and CashLedger.post records the seller and one cash entry. The expected cash is the
 * opening 100 plus 9.00, which is 109.00. A count of 108.00 gives a difference of -1.00, and that
 * difference must come with a reason.
 */
package zw.co.zimbiz.core.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Payment

class CashLedgerTest {
    @Test
    fun drawerExpectsOpeningPlusCashTakenAndCountsTheDifference() {
        val old = shop()
        val owner = old.users.single()
        val sold = Rules.checkout(old, listOf(CartItem("oil", "2")), "USD", listOf(Payment("Cash", "9.00")), null, "Rudo", "", null)
        val book = CashLedger.post(old, sold, owner)

        assertEquals("owner", book.sales.single().createdByUserId)
        assertEquals("9.00", book.business!!.cashEntries.single().amount)
        assertEquals("109.00", CashLedger.expected(book, "USD", "100"))
        // A counted amount that differs from the expected one is refused while the reason is
        // empty.
        val unexplained = assertThrows(IllegalArgumentException::class.java) { CashLedger.count(book, "USD", "100", "108.00", "", "owner") }
        assertEquals("Explain the cash difference before saving", unexplained.message)

        val counted = CashLedger.count(book, "USD", "100", "108.00", "Short one dollar", "owner")
        val count = counted.business!!.cashCounts.single()
        assertEquals(listOf("109.00", "-1.00", "owner"), listOf(count.expected, count.difference, count.actorId))
        assertEquals("108.00", CashLedger.expected(counted, "USD", "108.00")) // the next count starts from what was counted
        // The book with the count still passes backup validation.
        Validation.backup(counted)
    }
}
