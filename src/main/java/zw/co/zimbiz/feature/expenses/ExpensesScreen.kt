package zw.co.zimbiz.feature.expenses

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import zw.co.zimbiz.R
import zw.co.zimbiz.core.export.Attachments
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.DateField
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Tile
import zw.co.zimbiz.feature.Toggle

@Composable
fun Expenses(model: BizViewModel, book: Book) {
    var category by rememberSaveable { mutableStateOf("Transport") }
    var expenseDate by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var amount by rememberSaveable { mutableStateOf("") }
    // Throws when the book has no business, so this screen assumes a business is already set up.
    // The default is read only on first composition; later currency changes in the business do not
    // reset it.
    var currency by rememberSaveable { mutableStateOf(book.business!!.currency) }
    var payee by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var payment by rememberSaveable { mutableStateOf("Cash") }
    var recurring by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    var receipt by rememberSaveable { mutableStateOf<String?>(null) }
    // OpenDocument returns null when the picker is cancelled, which leaves any earlier receipt in
    // place. The import runs off the main thread and only its returned string is kept, so the
    // saved state survives recreation.
    val receiptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.run { receipt = withContext(Dispatchers.IO) { Attachments.import(context, uri) } }
    }
    Page(stringResource(R.string.ui_expenses)) {
        // Stops the page from drawing any form, so users without the permission see only the
        // message.
        if (!model.can("expenses")) { Text(stringResource(R.string.ui_ask_the_owner_for_expense_access)); return@Page }
        Choice(stringResource(R.string.ui_category), listOf("Stock purchases", "Rent", "Electricity", "Transport", "Airtime and data", "Salaries", "Packaging", "Repairs", "Bank charges", "Tax", "Other"), category) { category = it }
        // The free field writes the same state as the chips above, so a typed category that is not
        // in the list simply leaves no chip selected.
        Field(stringResource(R.string.ui_category_or_enter_your_own), category) { category = it }
        if (category.equals("Stock purchases", ignoreCase = true)) Text("This records money spent buying stock. It does not reduce profit again or add stock. Record received quantities in Stock.")
        Field(stringResource(R.string.ui_amount), amount, true) { amount = it }
        DateField(stringResource(R.string.ui_date_yyyy_mm_dd), expenseDate) { expenseDate = it }
        Choice(stringResource(R.string.ui_currency), listOf("USD", "ZiG"), currency) { currency = it }
        Field(stringResource(R.string.ui_payee), payee) { payee = it }
        Field(stringResource(R.string.ui_description), description) { description = it }
        Choice(stringResource(R.string.ui_payment), listOf("Cash", "Mobile money", "Bank transfer", "Card", "Other"), payment) { payment = it }
        Toggle(stringResource(R.string.ui_recurring_expense_label_only), recurring) { recurring = it }
        OutlinedButton(onClick = { receiptLauncher.launch(arrayOf("image/*")) }) { Text(if (receipt == null) "Attach receipt photo" else "Receipt attached") }
        Action(stringResource(R.string.ui_save_expense), model.can("expenses")) {
            // The exchange rate is read from the business at save time, not when the form opened.
            // The amount is passed as typed text.
            model.expense(Expense(category = category, amount = amount, currency = currency, rate = book.business!!.rate, payee = payee, description = description, method = payment, recurring = recurring, image = receipt), expenseDate) {
                // Category, currency and date stay as they were, so several expenses of one kind
                // can be entered in a row.
                amount = ""; payee = ""; description = ""; receipt = null; recurring = false; payment = "Cash"
            }
        }
        // Shows at most the last 30 expenses, newest first.
        for (row in book.expenses.takeLast(30).reversed()) Tile(row.category, "${row.currency} ${row.amount} • ${date(row.time)}\n${row.description}")
    }
}
