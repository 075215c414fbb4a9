/*
 * Checks stock adjustments and stock counts on the shared shop() book, where oil starts at 10.
 * Each call returns a new book, so every step passes the previous result forward. An adjustment
 * must carry a category that matches its direction. A finished count posts movements only for the
 * lines that differ from stock.
 */
package zw.co.zimbiz.core.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class StockControlTest {
    @Test
    fun adjustmentRecordsItsReasonAndCost() {
        val book = StockControl.adjust(shop(), "oil", "-2", "Damaged", "cracked")

        assertEquals("8", book.product("oil").quantity)
        val movement = book.movements.last()
        // The stored reason joins the category and the note. The unit cost is recorded with the
        // movement.
        assertEquals(listOf("-2", "Damaged", "Damaged — cracked", "3.20"), listOf(movement.delta, movement.category, movement.reason, movement.unitCost))
        // A positive delta with a stock-out category such as Damaged is refused.
        val wrongWay = assertThrows(IllegalArgumentException::class.java) { StockControl.adjust(book, "oil", "1", "Damaged", "") }
        assertEquals("Choose a reason that matches stock in or stock out", wrongWay.message)
    }

    @Test
    fun postedCountMovesOnlyTheDifferences() {
        var book = StockControl.startCount(StockControl.adjust(shop(), "oil", "-2", "Damaged", ""), "owner")
        book = StockControl.record(book, "oil", "7")
        book = StockControl.record(book, "maize", "5")
        // An empty reference makes the count Count 1. Oil went from 10 to 8 through the adjustment
        // and is counted at 7, so the last movement is oil at -1. Maize still adds a second line
        // to the stored count.
        book = StockControl.finishCount(book, "owner", "")

        assertEquals("7", book.product("oil").quantity)
        val movement = book.movements.last()
        assertEquals(listOf("oil", "-1", StockControl.COUNT), listOf(movement.productId, movement.delta, movement.category))
        val count = book.business!!.stockCounts.single()
        assertEquals(listOf("Count 1", "owner", 2), listOf(count.reference, count.actorId, count.lines.size))
        // Finishing the count clears the open stock take.
        assertNull(book.business!!.stockTake)
        // The posted book must still pass backup validation without throwing.
        Validation.backup(book)
    }
}
