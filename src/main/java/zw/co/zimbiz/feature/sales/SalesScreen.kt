/*
 * Renders the sales history screen: quotation drafts first, then recorded sales, each list shown
 * newest first and limited to the user's own documents unless they hold report access. Each row
 * offers document export, PDF sharing, optional printing, sending and voiding, with each action
 * gated by the view model's permission checks. Screen-local state holds the document kind chosen
 * for sales and which draft or sale has an open form. Those forms are drawn after the page and
 * only while a target is set. Conversion and voiding reach the view model only from each form's
 * submit callback.
 */
package zw.co.zimbiz.feature.sales

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.R
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.export.Reports
import zw.co.zimbiz.core.export.SalePdf
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.DocumentActions
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Tile

@Composable
fun Sales(vm: BizViewModel, book: Book) {
    val user by vm.user.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val prefs by vm.display.collectAsStateWithLifecycle()
    // Plain remember rather than rememberSaveable, so a pending conversion or void target is
    // dropped on configuration change, unlike the chosen kind.
    var draftToConvert by remember { mutableStateOf<Sale?>(null) }
    var voidSale by remember { mutableStateOf<Sale?>(null) }
    // Survives recreation; it labels the document, export and PDF of every sale row, while drafts
    // always use their own status instead.
    val kind = rememberSaveable { mutableStateOf("Receipt") }
    Page(stringResource(R.string.ui_sales_history_documents)) {
        // A user with neither sales nor reports permission sees only this notice, because
        // return@Page leaves the page content early.
        if (!vm.can("sales") && !vm.can("reports")) { Text(stringResource(R.string.ui_ask_the_owner_for_sales_access)); return@Page }
        Choice(stringResource(R.string.ui_document_type), listOf("Receipt", "Basic invoice"), kind.value) { kind.value = it }
        Text(stringResource(R.string.ui_voiding_reverses_stock_and_credit_to_correct_a_sale_void_it_with_))
        Text("Voiding does not return money. Record any actual cash refund in More → Owner → cash in / out.")
        // Without report access, staff only see the documents they created.
        book.drafts.filter { vm.can("reports") || it.staff == user?.name }.reversed().forEach { draft ->
            Tile("${draft.status} ${draft.number}", "${draft.currency} ${money(draft.total())} • No stock or debt posted")
            // The progress selector is hidden once the draft has produced a sale, which freezes
            // its quotation state.
            if (draft.convertedSaleId == null) {
                Choice("Quotation progress", listOf("Draft", "Sent", "Accepted", "Declined"), draft.documentState) {
                    vm.quotationState(draft.id, it)
                }
            }
            // Conversion is offered only for accepted drafts not yet converted, and Action
            // receives the sales permission check.
            if (draft.documentState == "Accepted" && draft.convertedSaleId == null) {
                Action("Convert ${draft.number} to sale", vm.can("sales")) { draftToConvert = draft }
            }
            draft.convertedSaleId?.let { id ->
                val resulting = book.sales.find { it.id == id }
                Text("Converted to ${resulting?.number ?: id}")
            }
            DocumentActions(vm, "${draft.status} ${draft.number}", Reports.sale(book, draft, draft.status), vm.can("export"), documentSale = draft, documentKind = draft.status)
        }
        book.sales.filter { vm.can("reports") || it.staff == user?.name }.reversed().forEach { sale ->
            Tile(sale.number, "${sale.currency} ${money(sale.total())} • ${sale.status}\n${date(sale.time)} • ${sale.staff}")
            DocumentActions(vm, "${kind.value} ${sale.number}", Reports.sale(book, sale, kind.value), vm.can("export"), documentSale = sale, documentKind = kind.value)
            // The export audit is recorded before the PDF is built off the main thread on the IO
            // dispatcher and then handed to the share sheet.
            TextButton({ vm.run {
                vm.auditExport()
                val uri = withContext(Dispatchers.IO) { SalePdf.create(context, book, sale, kind.value) }
                Documents.share(context, uri)
            } }, enabled = vm.can("export")) { Text("Share ${kind.value} PDF") }
            // Reprinting is offered only when a printer address has been saved in the display
            // preferences.
            if (prefs.printerAddress.isNotBlank()) {
                TextButton({ vm.printReceipt(context, sale.id, true) }) {
                    Text(stringResource(R.string.ui_print_receipt_copy))
                }
            }
            TextButton({ vm.sendReceipt(context, sale.id) }) {
                Text(stringResource(R.string.ui_send_receipt_text))
            }
            // Only sales with status Completed can be voided, so an already voided sale shows no
            // void button.
            if (sale.status == "Completed" && vm.can("void")) {
                TextButton({ voidSale = sale }) { Text(stringResource(R.string.ui_void_correct_sale)) }
            }
        }
    }
    // The form is prefilled with the full draft total and Cash, and dismissing it clears the
    // target.
    draftToConvert?.let { draft ->
        Form(vm, "Convert ${draft.number} — ${draft.currency} ${money(draft.total())}", listOf("Amount paid", "Payment method"),
            listOf(money(draft.total()), "Cash"), { draftToConvert = null }) { values ->
                vm.convertQuotation(draft.id, values[0], values[1])
            }
    }
    // The single form field supplies the void reason, passed as it[0].
    voidSale?.let { sale ->
        Form(vm, "Void ${sale.number}? Cannot be undone", listOf("Reason"), onDismiss = { voidSale = null }) { vm.void(sale, it[0]) }
    }
}
