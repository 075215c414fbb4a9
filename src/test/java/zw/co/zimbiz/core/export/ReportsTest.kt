/*
 * Builds one book with two cash checkouts in different currencies and one expense. The tests check
 * that reports convert everything into the reporting currency, and that the same rows come out
 * both as CSV text and as a spreadsheet zip. The book is a class field, so each test starts from
 * the same fixed data.
 */
package zw.co.zimbiz.core.export

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.domain.shop
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.Payment

class ReportsTest {
    // One cash sale in USD (2 oil at 4.50, profit 2.60) and one in ZiG at rate 27 (1 maize, 202.50 ZiG), and a 1.00 expense.
    private val book = Rules.checkout(shop(), listOf(CartItem("oil", "2")), "USD", listOf(Payment("Cash", "9.00")), null, "Rudo", "", null)
        .let { Rules.checkout(it, listOf(CartItem("maize", "1")), "ZiG", listOf(Payment("Cash", "202.50")), null, "Rudo", "", null) }
        .let { it.copy(expenses = listOf(Expense(category = "Transport", amount = "1.00", currency = "USD", rate = "27"))) }

    @Test
    fun totalsConvertEachSaleAtItsRate() {
        // Sales are 9.00 USD plus 202.50 ZiG at rate 27 (7.50), which gives 16.50. Gross profit is
        // 2.60 from oil, so maize must add 2.50 to reach 5.10. Net takes off the 1.00 expense,
        // leaving 4.10.
        val totals = Reports.total(book, "USD").toMap()
        assertEquals("16.50", totals["Sales"])
        assertEquals("5.10", totals["Gross profit estimate"])
        assertEquals("4.10", totals["Net operating estimate"])
    }

    @Test
    fun paymentMethodsCsvHasHeaderAndConvertedTotal() {
        // The CSV uses CRLF line endings, and both cash sales fall into one Cash row converted to
        // USD.
        assertEquals("name,reporting_currency,amount\r\nCash,USD,16.50", ReportCsv.create(book, "Payment methods", "USD", 0))
    }

    @Test
    fun spreadsheetIsAZipHoldingTheRows() {
        val out = ByteArrayOutputStream()
        // The sheet is written to memory and then unzipped entry by entry, so the test can check
        // the workbook parts and the cell text.
        Spreadsheet.write(out, ReportCsv.rows(book, "Payment methods", "USD", 0), listOf("Rudo's shop"), "#0B3A43")
        val entries = mutableMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(out.toByteArray())).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes().toString(Charsets.UTF_8) }
        }
        assertTrue(entries.keys.containsAll(listOf("[Content_Types].xml", "xl/workbook.xml", "xl/worksheets/sheet1.xml")))
        val sheet = entries.getValue("xl/worksheets/sheet1.xml")
        listOf("Rudo's shop", "reporting_currency", "Cash", "16.50").forEach { assertTrue(it, it in sheet) }
    }

    @Test
    fun readLimitedRefusesALargerStream() {
        // A stream exactly at the limit passes; one byte over throws.
        assertEquals(4, ByteArrayInputStream(ByteArray(4)).readLimited(4).size)
        assertThrows(IllegalArgumentException::class.java) { ByteArrayInputStream(ByteArray(5)).readLimited(4) }
    }
}
