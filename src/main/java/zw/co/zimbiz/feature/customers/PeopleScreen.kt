/*
 * Renders the customer debt book: a searchable, filterable list of customers, each with
 * per-currency balances summed from the book's debt entries, plus buttons for repayments,
 * adjustments, statement export and messages. Several nullable customer fields and flags held in
 * composition state decide which of three overlays shows: a detail dialog, a customer form or a
 * debt form. Each action is enabled or disabled through vm.can permission checks, and the saves
 * and sends go through BizViewModel methods. Every balance is recomputed from book on each
 * recomposition, so the screen stores no totals of its own.
 */
package zw.co.zimbiz.feature.customers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.math.BigDecimal
import zw.co.zimbiz.R
import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.CustomerMessages
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.export.Reports
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Tile

/**
 * Draws the screen from the given Book snapshot; the only state it owns is which overlay is open,
 * the filter and the search text.
 */
@Composable
fun People(vm: BizViewModel, book: Book) {
    // Opens an empty customer form; the form also opens whenever editCustomer is non-null.
    var showForm by remember { mutableStateOf(false) }
    var editCustomer by remember { mutableStateOf<zw.co.zimbiz.core.model.Customer?>(null) }
    // Together with isAdjustment this picks the debt form: repayment when false, adjustment when
    // true.
    var debtCustomer by remember {
        mutableStateOf<zw.co.zimbiz.core.model.Customer?>(null)
    }
    var isAdjustment by remember { mutableStateOf(false) }
    // Survives configuration changes; the value must match a Choice option exactly, otherwise the
    // filter's when falls through to else and every customer is shown.
    var filter by rememberSaveable {
        mutableStateOf("All customers")
    }
    // Held with plain remember, so unlike filter and search the open dialog is lost on
    // configuration change.
    var detailCustomer by remember {
        mutableStateOf<zw.co.zimbiz.core.model.Customer?>(null)
    }
    var search by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current

    Page(stringResource(R.string.ui_customers_debt_book)) {
        // With none of the three permissions the page shows only this message and returns early.
        if (!vm.can("sales") && !vm.can("debts") && !vm.can("debt_adjust")) return@Page Text(stringResource(R.string.ui_ask_the_owner_for_customer_access))
        Field(stringResource(R.string.ui_find_customer), search) { search = it }
        Action(stringResource(R.string.ui_add_customer), vm.can("sales")) { showForm = true }
        Choice(
            "Show",
            listOf("All customers", "Owes money", "Overdue"),
            filter
        ) { filter = it }
        // The search runs against name and phone joined, so a query such as "nn07" matches name
        // "Ann" with phone "077". "Owes money" keeps customers with a positive sum in either
        // currency. Sorting descending on the Boolean puts overdue customers first, and the stable
        // sort keeps book order within each group.
        val visible = book.customers
            .filter { customer ->
                (customer.name + customer.phone).contains(search, ignoreCase = true) &&
                    when (filter) {
                        "Owes money" -> listOf("USD", "ZiG").any { currency -> book.debts.filter { it.customerId == customer.id && it.currency == currency }.fold(BigDecimal.ZERO) { sum, debt -> sum + dec(debt.amount) }.signum() > 0 }
                        "Overdue" -> Ledger.overdue(book, customer.id)
                        else -> true
                    }
            }
            .sortedByDescending { Ledger.overdue(book, it.id) }
        // The list is empty either because no customers exist or because search and filter exclude
        // them all.
        if (visible.isEmpty()) Text("No customers match this view. Add a customer or change the filter.")
        // Both currencies are always listed, joined by a bullet, even when a sum is zero.
        visible.forEach { customer ->
            val balance = listOf("USD", "ZiG").joinToString(" • ") { currency ->
                val amount =
                    book.debts
                        .filter { it.customerId == customer.id && it.currency == currency }
                        .fold(BigDecimal.ZERO) { sum, debt -> sum + dec(debt.amount) }
                "$currency ${money(amount)}"
            }
            // Ledger.overdue is evaluated again here for each shown customer, after being used in
            // the filter and the sort.
            val overdue = Ledger.overdue(book, customer.id)
            // A reminded value of zero counts as never reminded; any positive value is shown as a
            // date.
            Tile(
                customer.name,
                customer.phone + "\n" + balance + (if (overdue) "\nOVERDUE — review statement" else "") + (if (customer.reminded > 0) "\nReminder sent ${date(customer.reminded)}" else ""),
                onClick = { detailCustomer = customer }
            )
            // These buttons only set state; the debt form near the end of the function reads
            // debtCustomer and isAdjustment on the next recomposition.
            Row { TextButton(
                    { debtCustomer = customer
                        isAdjustment = false },
                    enabled = vm.can("debts")
                ) { Text("Record repayment") }
                TextButton(
                    { debtCustomer = customer
                        isAdjustment = true },
                    enabled = vm.can("debt_adjust")
                ) { Text("Adjust balance") }
            }
            TextButton(
                {
                    // Builds the statement PDF off the main thread, then shares it
                    vm.run {
                        // The export is recorded before the PDF is built, so it is logged even if
                        // building fails.
                        vm.auditExport()
                        // Throws if the book has no business set.
                        val business = book.business!!
                        // When payment details exist, a blank line and a "How to pay:" heading go
                        // before them; otherwise nothing is appended to the statement.
                        val methods = Brand.paragraphs(
                            business.brand.paymentDetails
                        ).let { if (it.isEmpty()) it else listOf("", "How to pay:") + it }
                        val uri =
                            kotlinx.coroutines.withContext(
                                kotlinx.coroutines.Dispatchers.IO
                            ) {
                                // The statement lines come from Reports.lines filtered to this
                                // customer, with the payment paragraphs added at the end.
                                Documents.pdf(
                                    context,
                                    "Customer statement",
                                    Reports.lines(
                                        book,
                                        "Customer statement",
                                        business.currency,
                                        customer = customer
                                    ) + methods,
                                    business
                                )
                            }
                        // Runs after withContext returns, so sharing happens back in the context
                        // that vm.run provides.
                        Documents.share(context, uri)
                    }
                },
                enabled = vm.can("export")
            ) { Text("Export customer statement") }
            Row {
                // A reminder needs a non-empty CustomerMessages.balances result, while a summary
                // can be sent whatever the balance.
                TextButton(
                    {
                        vm.sendCustomerMessage(
                            context,
                            customer.id,
                            reminder = true
                        )
                    },
                    enabled = vm.can("debts") &&
                        CustomerMessages.balances(book, customer).isNotEmpty()
                ) { Text("Send reminder") }
                TextButton(
                    {
                        vm.sendCustomerMessage(
                            context,
                            customer.id,
                            reminder = false
                        )
                    },
                    enabled = vm.can("debts")
                ) { Text("Send summary") }
            }
        }
    }
    detailCustomer?.let { customer ->
        AlertDialog(
            onDismissRequest = { detailCustomer = null },
            title = { Text(customer.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(customer.phone)
                    if (customer.notes.isNotBlank()) Text(customer.notes)
                    // The same per-currency sum as in the list, shown as one line per currency.
                    listOf("USD", "ZiG").forEach { currency ->
                        val amount = book.debts
                            .filter {
                                it.customerId == customer.id &&
                                    it.currency == currency
                            }
                            .fold(BigDecimal.ZERO) { sum, debt ->
                                sum + dec(debt.amount)
                            }
                        Text("$currency outstanding: ${money(amount)}")
                    }
                    Text(
                        "Balance history",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Entries are listed in the reverse of their order in book.debts.
                    val history = book.debts
                        .filter { it.customerId == customer.id }
                        .reversed()
                    if (history.isEmpty()) {
                        Text("No credit sales or payments yet.")
                    }
                    // The amount is printed as its raw stored string, not passed through money().
                    history.forEach { debt ->
                        Text(
                            "${date(debt.time)} • ${debt.currency} ${debt.amount} • ${debt.reason}"
                        )
                    }
                }
            },
            dismissButton = {
                TextButton({ detailCustomer = null }) {
                    Text("Close")
                }
            },
            confirmButton = {
                TextButton(
                    {
                        // Setting editCustomer before clearing detailCustomer swaps the dialog for
                        // the prefilled customer form in a single recomposition.
                        editCustomer = customer
                        detailCustomer = null
                    },
                    enabled = vm.can("sales")
                ) { Text("Edit details") }
            }
        )
    }
    if (showForm || editCustomer != null) {
        // Captured once so onSave copies the same customer that filled the form; a new customer
        // starts from Customer(name = "") and takes the five values in label order.
        val edited = editCustomer
        // The credit limit label names the business currency and throws if no business is set.
        Form(
            vm, "Customer details",
            listOf(
                "Name",
                "Phone",
                "Address",
                "Notes",
                "Credit limit (${book.business!!.currency}, optional)"
            ),
            listOf(
                edited?.name.orEmpty(),
                edited?.phone.orEmpty(),
                edited?.address.orEmpty(),
                edited?.notes.orEmpty(),
                edited?.creditLimit.orEmpty()
            ),
            onDismiss = {
                showForm = false
                editCustomer = null
            },
            onSave = {
                vm.customer(
                    (edited ?: zw.co.zimbiz.core.model.Customer(name = ""))
                        .copy(
                            name = it[0],
                            phone = it[1],
                            address = it[2],
                            notes = it[3],
                            creditLimit = it[4]
                        )
                )
            }
        )
    }
    // Defaults are a blank amount, the business currency, "Cash repayment" as the reason for
    // repayments (blank for adjustments) and "Cash" as the method; the values go to vm.debt as raw
    // strings, in label order.
    debtCustomer?.let { customer ->
        Form(
            vm, if (isAdjustment) "Debt adjustment" else "Record repayment",
            listOf("Amount", "Currency (USD or ZiG)", "Reason / payment reference", "Payment method"),
            listOf("", book.business!!.currency, if (!isAdjustment) "Cash repayment" else "", "Cash"),
            { debtCustomer = null }
        ) { values ->
            vm.debt(customer, values[0], values[1], values[2], isAdjustment, values[3])
        }
    }
}
