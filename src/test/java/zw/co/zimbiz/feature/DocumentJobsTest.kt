/*
 * Onboards a shop and sells two cooking oil at 4.50 through the real view model, then checks three
 * document jobs. These are the receipt bytes sent to a paired Bluetooth printer, the text drawn
 * into the sale PDF, and a product CSV import that adds every row or none. Work finishes on other
 * threads, so each step waits in until for both its own condition and an idle view model.
 */
package zw.co.zimbiz.feature

import android.Manifest
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.core.export.SalePdf
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.stubs.PairedPrinter
import zw.co.zimbiz.stubs.PdfWriter

/** The document jobs of a business onboarded through the view model that MainActivity's Hilt graph builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfWriter::class])
class DocumentJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vm = ViewModelProvider(activity)[BizViewModel::class.java]

    /** Runs the main looper until [done]: the view model's work lands from Room's and DataStore's threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Both must hold together, because done alone can turn true before the view model clears
        // busy. After 10 seconds the check fails and shows the last message.
        while (!(done() && !vm.busy.value)) {
            check(System.currentTimeMillis() < end) { "Timed out; message: ${vm.message.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun onboard() {
        // An empty PIN is passed, so the owner is set up without one.
        vm.onboard(Business(name = "Rudo's shop", owner = "Rudo"), "")
        until { vm.user.value != null }
    }

    /** Onboards Rudo's shop and sells 2 cooking oil at 4.50 for cash. */
    private fun sale(): Sale {
        onboard()
        vm.product(Product(name = "Cooking oil", price = "4.50", quantity = "10"))
        until { vm.book.value.products.isNotEmpty() }
        val oil = vm.book.value.products.single()
        vm.run { vm.sale(listOf(CartItem(oil.id, "2")), "USD", listOf(Payment("Cash", "9.00")), null, "", null) {} }
        until { vm.book.value.sales.isNotEmpty() }
        return vm.book.value.sales.single()
    }

    @Test
    fun receiptReachesThePairedPrinterAsEscPos() {
        val sale = sale()
        // The permission is granted before the paired list is read. The printer is then chosen,
        // and the test waits until the display settings hold its address.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printed = File(activity.cacheDir, "printer.bin")
        val printer = PairedPrinter(activity, printed)
        vm.choosePrinter(BluetoothPrinter.paired(activity).single())
        until { vm.display.value.printerAddress == printer.address }
        vm.printReceipt(activity, sale.id, false)
        // Printing reports success through the printing status, which names the sale number.
        until { vm.printing.value == "Printed receipt ${sale.number}" }
        // The output file is read as ASCII. The test checks that it opens with the ESC @ prefix
        // and holds plain text for the shop, the item and quantity × price.
        val text = String(printed.readBytes(), Charsets.US_ASCII)
        assertTrue(text.startsWith("\u001B@"))
        listOf("Rudo's shop", "Cooking oil", "2 x 4.50").forEach { assertTrue(it, it in text) }
        // The total goes out left-aligned, bold and tall: ESC a 0, ESC E 1, GS ! 1.
        assertTrue(text, Regex("\u001Ba\u0000\u001BE\u0001\u001D!\u0001TOTAL +USD 9\\.00\n") in text)
    }

    @Test
    fun salePdfHasTheBusinessNameAndTotal() {
        val sale = sale()
        val uri = SalePdf.create(activity, vm.book.value, sale, "Receipt")
        // ISO-8859-1 maps each byte to one char, so the binary parts of the PDF cannot break
        // decoding.
        val pdf = activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertTrue(pdf.startsWith("%PDF-"))
        // The text that the pages drew, in drawing order.
        val text = Regex("""Tm \(((?:\\.|[^\\)\n])*)\) Tj""").findAll(pdf).map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") }.toList()
        assertTrue(text.toString(), "Rudo's shop" in text && "Cooking oil" in text)
        // The total's value is the next string drawn after the TOTAL label: 2 × 4.50 = USD 9.00.
        assertEquals("USD 9.00", text[text.indexOf("TOTAL") + 1])
    }

    @Test
    fun productCsvImportAddsItsProductsAndRefusesABadRow() {
        onboard()
        val header = "name,sku,category,cost,price,currency,quantity,threshold\r\n"
        // Each import gets its own file, named by the hash of its rows, behind the shared header.
        fun csv(text: String) = Uri.fromFile(File(activity.cacheDir, "import-${text.hashCode()}.csv").apply { writeText(header + text) })
        // The quoted name keeps its comma, so the import yields two products.
        vm.importCsv(activity, csv("Maize meal,MM10,Groceries,5.00,7.50,USD,4,1\r\n\"Soap, bath\",SB,Toiletries,0.60,1.00,ZiG,12,2\r\n"))
        until { vm.book.value.products.size == 2 }
        assertEquals(listOf("Maize meal", "Soap, bath"), vm.book.value.products.map { it.name })
        vm.importCsv(activity, csv("Rice,RC,Groceries,2.00,3.00,USD,5,1\r\nSugar,SG,Groceries,1.00,1.50,GBP,5,1\r\n"))
        until { vm.message.value?.startsWith("Nothing imported") == true }
        // Sugar in GBP fails on row 3, counting the header as row 1. The valid Rice row is not
        // added either, so the list stays at 2.
        assertEquals("Nothing imported.\nRow 3: Invalid currency", vm.message.value)
        assertEquals(2, vm.book.value.products.size)
    }
}

