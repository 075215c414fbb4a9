package zw.co.zimbiz.feature

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import zw.co.zimbiz.core.data.DisplayPreferences
import zw.co.zimbiz.core.data.Preferences
import zw.co.zimbiz.core.export.BluetoothPrinter
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.CustomerMessages
import zw.co.zimbiz.core.export.EscPos
import zw.co.zimbiz.core.export.LogoImage
import zw.co.zimbiz.core.export.Raster
import zw.co.zimbiz.core.export.ThermalReceipt
import zw.co.zimbiz.core.export.WhatsApp
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business

class BizViewModel(application: Application) : ViewModel() {

    private val repo = BookRepository(application, viewModelScope)
    private val preferences = Preferences(application)

    /** Printing and display preferences, kept current for synchronous reads. */
    private val display: StateFlow<DisplayPreferences> =
        preferences.display.stateIn(viewModelScope, SharingStarted.Eagerly, DisplayPreferences())

    val book: StateFlow<Book> = repo.book
    val message = MutableStateFlow<String?>(null)

    /** Remember the chosen thermal printer. */
    fun choosePrinter(device: BluetoothPrinter.Device) = run {
        check("settings")
        preferences.setPrinter(device.name, device.address)
        printing.value = "Printer selected: ${device.name}"
    }

    /** Switch between 58 mm and 80 mm paper. */
    fun paperWidth(millimetres: Int) = run {
        check("settings")
        // Only 58 and 80 are accepted; any other width throws before the preference is saved.
        require(millimetres in setOf(58, 80)) { "Choose 58 mm or 80 mm paper" }
        preferences.setPaperWidth(millimetres)
    }

    fun printReceipt(context: Context, saleId: String, copy: Boolean) {
        // A stale or unknown sale id returns silently, with no message and no print.
        val sale = book.value.sales.firstOrNull { it.id == saleId } ?: return
        // Either sales or reports access is enough; only when both are missing is the owner asked.
        if (!can("sales") &&!can("reports")) {
            message.value = "Ask the owner for sales access to print receipts."; return
        }
        // Preferences and the book are read once here, so the encoded job matches the moment the
        // print was requested even if either changes before the lambda runs.
        val display = display.value
        val book = book.value
        // The application context is captured for the logo so the deferred encoding does not hold
        // the caller's context.
        val appContext = context.applicationContext
        sendToPrinter(context, "receipt ${sale.number}") {
            EscPos.encode(
                ThermalReceipt.sale(book, sale, ThermalReceipt.columns(display.paperWidth), copy),
                cutPaper = display.cutPaper,
                logo = receiptLogo(appContext, book.business, display.paperWidth),
            )
        }
    }

    /** Print a sample receipt for a business, to preview its branding. */
    fun printSampleReceipt(context: Context, business: Business) {
        val display = display.value
        val appContext = context.applicationContext
        // The sample book and sale come from the business alone, so no access check applies.
        val (book, sale) = Brand.sample(business)
        sendToPrinter(context, "sample receipt") {
            EscPos.encode(
                ThermalReceipt.sale(book, sale, ThermalReceipt.columns(display.paperWidth)),
                cutPaper = display.cutPaper,
                logo = receiptLogo(appContext, business, display.paperWidth),
            )
        }
    }

    /** Preview a sample invoice for a business. */
    fun previewSampleInvoice(context: Context, business: Business) = run {
        sendSample(context, business, printable = true)
    }

    /** The printable logo for a receipt — null unless the brand has it on and a logo is set. */
    private fun receiptLogo(context: Context, style: Business?, paperMm: Int): Raster? {
        val business = style ?: return null
        // Both a missing brand and a disabled logo flag skip the logo.
        if (business.brand?.logoOnReceipts != true) return null
        // A logo that fails to load or rasterise drops only the logo; the receipt still prints.
        return runCatching { LogoImage.raster(context, business.logo, paperMm) }.getOrNull()
    }

    /** Open a WhatsApp chat with a customer and the sale's receipt summary. */
    fun sendReceipt(context: Context, saleId: String) {
        val sale = book.value.sales.firstOrNull { it.id == saleId } ?: return
        if (!can("sales") &&!can("reports")) {
            message.value = "Ask the owner for sales access to send receipts."; return
        }
        // A sale without a matching customer passes a null phone to WhatsApp.send.
        val customer = book.value.customers.firstOrNull { it.id == sale.customerId }
        WhatsApp.send(
            context,
            customer?.phone,
            CustomerMessages.receipt(book.value, sale),
            "Send receipt ${sale.number}",
        )
    }

    /** Open a WhatsApp chat with a customer: a debt reminder or a statement. */
    fun sendCustomerMessage(context: Context, customerId: String, reminder: Boolean) = run {
        // first throws for an unknown customer id, unlike the sale lookups, which return quietly.
        val customer = book.value.customers.first { it.id == customerId }
        val text = if (reminder) CustomerMessages.reminder(book.value, customer)
                   else CustomerMessages.statement(book.value, customer)
        val activity = if (reminder) "Payment reminder prepared" else "Customer statement prepared"
        // Only a reminder stamps reminded; a statement is still recorded as activity but
        // leaves the book unchanged.
        change("debts", activity, customer.name) { current ->
            if (reminder)
                current.copy(customers = current.customers.map {
                    if (it.id == customer.id)
                        it.copy(reminded = System.currentTimeMillis())
                    else
                        it
                })
            else
                current
        }
        WhatsApp.send(
            context,
            customer.phone,
            text,
            if (reminder) "Send reminder to ${customer.name}" else "Send statement to ${customer.name}",
        )
    }

    /** Print a short test page on the thermal printer. */
    fun printTestPage(context: Context) {
        val display = display.value
        sendToPrinter(context, "test page") {
            EscPos.encode(
                ThermalReceipt.testPage(book.value.business?.name.orEmpty(),
                    display.printerName, ThermalReceipt.columns(display.paperWidth)),
                cutPaper = display.cutPaper,
            )
        }
    }
}
