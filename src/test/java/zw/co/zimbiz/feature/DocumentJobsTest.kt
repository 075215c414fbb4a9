package zw.co.zimbiz.feature

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import zw.co.zimbiz.MainActivity
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.core.export.SalePdf
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.CartItem
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.Sale

/** The document jobs of a business onboarded through the view model that MainActivity's Hilt graph builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [PdfPageText::class])
class DocumentJobsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vm = ViewModelProvider(activity)[BizViewModel::class.java]

    /** Runs the main looper until [done]: the view model's work lands from Room's and DataStore's threads. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!(done() && !vm.busy.value)) {
            check(System.currentTimeMillis() < end) { "Timed out; message: ${vm.message.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun onboard() {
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
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("POS-58") }
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        vm.choosePrinter(BluetoothPrinter.paired(activity).single())
        until { vm.display.value.printerAddress == printer.address }
        // The socket Robolectric hands out for the printer; its output is read back through a pipe.
        val printed = PipedInputStream(1 shl 16)
        shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(PipedOutputStream(printed))
        vm.printReceipt(activity, sale.id, false)
        until { vm.printing.value == "Printed receipt ${sale.number}" }
        val text = String(printed.readNBytes(printed.available()), Charsets.US_ASCII)
        assertTrue(text.startsWith("\u001B@"))
        listOf("Rudo's shop", "Cooking oil", "2 x 4.50").forEach { assertTrue(it, it in text) }
        // The total goes out left-aligned, bold and tall: ESC a 0, ESC E 1, GS ! 1.
        assertTrue(text, Regex("\u001Ba\u0000\u001BE\u0001\u001D!\u0001TOTAL +USD 9\\.00\n") in text)
    }

    @Test
    fun salePdfHasTheBusinessNameAndTotal() {
        val sale = sale()
        val uri = SalePdf.create(activity, vm.book.value, sale, "Receipt")
        // The file the FileProvider uri names (closing the provider's stream needs java.io opened to Robolectric on JDK 17).
        val text = File(activity.cacheDir, "documents/${uri.lastPathSegment}").readText().lines()
        assertTrue(text.toString(), "Rudo's shop" in text && "Cooking oil" in text)
        assertEquals("USD 9.00", text[text.indexOf("TOTAL") + 1])
    }

    @Test
    fun productCsvImportAddsItsProductsAndRefusesABadRow() {
        onboard()
        val header = "name,sku,category,cost,price,currency,quantity,threshold\r\n"
        fun csv(text: String) = Uri.fromFile(File(activity.cacheDir, "import-${text.hashCode()}.csv").apply { writeText(header + text) })
        vm.importCsv(activity, csv("Maize meal,MM10,Groceries,5.00,7.50,USD,4,1\r\n\"Soap, bath\",SB,Toiletries,0.60,1.00,ZiG,12,2\r\n"))
        until { vm.book.value.products.size == 2 }
        assertEquals(listOf("Maize meal", "Soap, bath"), vm.book.value.products.map { it.name })
        vm.importCsv(activity, csv("Rice,RC,Groceries,2.00,3.00,USD,5,1\r\nSugar,SG,Groceries,1.00,1.50,GBP,5,1\r\n"))
        until { vm.message.value?.startsWith("Nothing imported") == true }
        assertEquals("Nothing imported.\nRow 3: Invalid currency", vm.message.value)
        assertEquals(2, vm.book.value.products.size)
    }
}

/**
 * Robolectric gives PdfDocument no native side: every page fails with "document is closed!". This
 * stands in for it: pages draw on Robolectric's recording canvas, and writeTo writes the text that
 * the pages drew, one drawText a line, in place of the PDF's bytes.
 */
@Implements(PdfDocument::class)
class PdfPageText {
    @RealObject private lateinit var document: PdfDocument
    private val text = mutableListOf<String>()

    @Implementation fun nativeCreateDocument(): Long = 1

    @Implementation fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowLegacyCanvas>(page.canvas)
        (0 until canvas.textHistoryCount).mapTo(text) { canvas.getDrawnTextEvent(it).text }
        reflector(Real::class.java, document).finishPage(page)
    }

    @Implementation fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write(text.joinToString("\n").toByteArray())

    @ForType(PdfDocument::class)
    interface Real {
        @Direct fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        @JvmStatic @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
