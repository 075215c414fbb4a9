/*
 * Renders the business reports page: the user picks a period, a reporting currency and a report
 * name, all kept in saveable state. The period becomes a start timestamp, which is passed with the
 * book, report and currency to Reports, ReportCsv and the export helpers. Access is checked in
 * order: reports permission, then plan entitlement for non-basic reports, then profit permission
 * for sensitive ones. Each failed check stops the rest of the page from being drawn. Exports go
 * through file-picker launchers or a PDF share, and each records an audit entry through the view
 * model before writing on the IO dispatcher.
 */
package zw.co.zimbiz.feature.reports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.R
import zw.co.zimbiz.core.domain.Entitlements
import zw.co.zimbiz.core.domain.Feature
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.export.ReportCsv
import zw.co.zimbiz.core.export.Reports
import zw.co.zimbiz.core.export.Spreadsheet
import zw.co.zimbiz.core.export.TablePdf
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.DocumentActions
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.SelectionField

/**
 * Every state change recomposes this, so the date range, report lines and rows are all computed
 * again each time.
 */
@Composable
fun ReportScreen(vm: BizViewModel, book: Book) {
    val context = LocalContext.current
    var report by rememberSaveable { mutableStateOf("Daily sales") }
    // Starts from the business currency; the non-null assertion throws if the book has no
    // business.
    var currency by rememberSaveable { mutableStateOf(book.business!!.currency) }
    var period by rememberSaveable { mutableStateOf("Today") }
    val today = LocalDate.now()
    // Days to subtract from today to get the start date. Today counts as a day, so Last 7 days
    // uses 6: on the 10th the range starts at midnight on the 4th. All time reaches back 36,500
    // days.
    val days = when (period) { "Last 7 days" -> 6L; "Last 30 days" -> 29L; "All time" -> 36_500L; else -> 0L }
    // Midnight of that start day in the device time zone, as epoch milliseconds; every report and
    // export call below uses it as the lower bound.
    val fromMillis = today.minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // If building the report fails, the screen shows a two-line message with the exception text,
    // or a currency-settings hint when the exception has no message.
    val lines = runCatching { Reports.lines(book, report, currency, fromMillis) }
        .getOrElse { listOf("Report unavailable", it.message ?: "Check currency and exchange-rate settings") }
    // Basic reports are available without the advanced-reports entitlement
    val allEntitled = report in setOf("Daily sales", "Stock adjustments & losses", "Stock counts", "Stock report", "Low stock", "Debt report", "Overdue debts", "Expenses") || Entitlements.allows(book.business!!, Feature.ADVANCED_REPORTS)
    // Runs only when the user picked a destination. The audit call happens before the write, and
    // if no output stream opens, the ?. chain skips the write.
    val csvSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri -> if (uri != null) vm.run { vm.auditExport(); withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use { it.write(ReportCsv.create(book, report, currency, fromMillis)) } } } }
    val xlsxSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) { uri -> if (uri != null) vm.run {
        vm.auditExport()
        withContext(Dispatchers.IO) {
            // Rows are rebuilt at save time, so the file reflects the book as it is when it is
            // written.
            val rows = ReportCsv.rows(book, report, currency, fromMillis)
            val stream = requireNotNull(context.contentResolver.openOutputStream(uri)) { "Cannot open the selected destination" }
            val business = book.business!!
            // The header lines are the business name, then the report, currency and generation
            // date, then the brand details; the brand accent is passed alongside.
            Spreadsheet.write(stream, rows, listOf(business.name, "$report • $currency • Generated ${date(System.currentTimeMillis())}") + Brand.details(business), business.brand.accent)
        }
    } }
    // Unlike exportAllowed, this flag needs both export and profit for every report, and it gates
    // the PDF, xlsx and CSV actions.
    val staffExportAllowed = vm.can("export") && vm.can("profit")
    Page(stringResource(R.string.ui_business_reports)) {
        // Without the reports permission, only a notice is shown and nothing below it is composed.
        if (!vm.can("reports")) { Text(stringResource(R.string.ui_owner_permission_required)); return@Page }
        Choice(stringResource(R.string.ui_period), listOf("Today", "Last 7 days", "Last 30 days", "All time"), period) { period = it }
        Text(if (period == "All time") "All recorded dates" else "${date(fromMillis)} to ${date(System.currentTimeMillis())}")
        Choice(stringResource(R.string.ui_reporting_currency), listOf("USD", "ZiG"), currency) { currency = it }
        SelectionField(
            stringResource(R.string.ui_report),
            listOf("Daily sales", "Expenses", "Stock report", "Low stock", "Stock movement history", "Stock adjustments & losses", "Stock counts", "Debt report", "Overdue debts", "Sales by product", "Sales by category", "Sales by staff", "Payment methods", "Best-selling products", "Slow-moving products", "Inventory valuation", "Exchange-rate exposure", "Audit log", "Supplier balances", "Purchases", "Cash reconciliation"),
            report
        ) { report = it }
        // This gate comes after the selectors, so a user without the plan can still switch to a
        // basic report.
        if (!allEntitled) { Text(stringResource(R.string.ui_this_advanced_report_requires_an_active_business_plan_your_full_d)); return@Page }
        // Reports that also need the profit permission
        val needsProfit = report in setOf("Daily sales", "Stock adjustments & losses", "Stock counts", "Inventory valuation", "Audit log", "Stock report", "Low stock", "Slow-moving products", "Supplier balances", "Purchases", "Cash reconciliation")
        if (!vm.can("profit") && needsProfit) { Text(stringResource(R.string.ui_owner_permission_required_for_this_report)) } else ReportContent(book, report, currency, fromMillis)
        // Null when the rows cannot be built, which also turns off exports in DocumentActions
        // through exportAllowed.
        val rows = runCatching { ReportCsv.rows(book, report, currency, fromMillis) }.getOrNull()
        val exportAllowed = vm.can("export") && (!needsProfit || vm.can("profit")) && rows != null
        DocumentActions(vm, report, lines, exportAllowed, rows)
        // The PDF is built on the IO dispatcher and then handed to the share flow.
        Action(stringResource(R.string.ui_share_pdf), staffExportAllowed) { vm.run { vm.auditExport(); val pdf = withContext(Dispatchers.IO) { TablePdf.create(context, report, book.business, requireNotNull(rows)) }; Documents.share(context, pdf) } }
        Action("Save spreadsheet (.xlsx)", staffExportAllowed) { xlsxSaver.launch("zimbiz-report.xlsx") }
        Action(stringResource(R.string.ui_save_csv), staffExportAllowed) { csvSaver.launch("zimbiz-report.csv") }
    }
}
