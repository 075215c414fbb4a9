/*
 * Shows an owner-only screen that reconciles the cash drawer for one currency and lists staff
 * activity from the audit log. The chosen drawer currency drives the expected cash, the last
 * count, the movement table and both forms. The employee and period choices filter audit events
 * into rows that feed both the on-screen table and the document actions. The counting and movement
 * flags open forms that pass their values to the view model.
 */
package zw.co.zimbiz.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.ZoneId
import zw.co.zimbiz.core.domain.CashLedger
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.DocumentActions
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.SelectionField
import zw.co.zimbiz.feature.reports.ReportTable

@Composable
fun OwnerPanel(vm: BizViewModel, book: Book) {
    val actor by vm.user.collectAsStateWithLifecycle()
    // A null user also fails this check, so anyone not confirmed as owner gets only the message.
    if (actor?.owner != true) { Text("Only the owner can view cash reconciliation and the complete activity log."); return }
    var drawerCurrency by remember { mutableStateOf(book.business!!.currency) }
    var person by remember { mutableStateOf("All staff") }
    var period by remember { mutableStateOf("Today") }
    var counting by remember { mutableStateOf(false) }
    var movement by remember { mutableStateOf(false) }
    val business = book.business!!
    Text("Owner control centre", style = MaterialTheme.typography.headlineSmall)
    Text("Cash drawer", style = MaterialTheme.typography.titleLarge)
    Choice("Drawer currency", listOf("USD", "ZiG"), drawerCurrency) { drawerCurrency = it }
    // The latest count is the last matching entry in list order, and its counted value becomes the
    // opening balance for the expected-cash figure.
    val latest = business.cashCounts.lastOrNull { it.currency == drawerCurrency }
    // With no prior count the opening is "0", so the heading calls the result only an estimate.
    val opening = latest?.counted ?: "0"
    Text(
        (if (latest == null) "Movement estimate before opening cash" else "Expected cash") + ": $drawerCurrency " + CashLedger.expected(book, drawerCurrency, opening),
        style = MaterialTheme.typography.titleMedium,
    )
    Text("Tracking starts with transactions recorded in version 0.4. At the first count, enter the opening cash held before those transactions. Cash refunds and owner withdrawals must be recorded separately.")
    Action("Count cash") { counting = true }
    Action("Record owner cash in / out") { movement = true }
    if (latest != null) {
        Text("Last count ${date(latest.time)}: ${latest.counted} • Difference ${latest.difference} ${latest.reason}")
    }
    val cashRows = (listOf(listOf("Date", "Movement", "Currency", "Cash amount", "Staff")) +
        business.cashEntries.filter { it.currency == drawerCurrency }.takeLast(100).reversed().map {
            // Staff are resolved by ID, and entries whose user no longer exists show "Former
            // user".
            listOf(date(it.time), it.reason, it.currency, it.amount, book.users.firstOrNull { user -> user.id == it.actorId }?.name ?: "Former user")
        })
    ReportTable(cashRows)
    Text("Staff activity", style = MaterialTheme.typography.titleLarge)
    val people = listOf("All staff") + book.users.map { it.name }
    SelectionField("Employee", people, person) { person = it }
    Choice("Activity period", listOf("Today", "7 days", "All time"), period) { period = it }
    // "Today" starts at local midnight today, "7 days" at midnight six days ago (today plus six
    // earlier days), and "All time" at zero.
    val since = if (period == "All time") 0L else LocalDate.now().minusDays(if (period == "7 days") 6 else 0).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // "All staff" normally matches no user name, so selected is null and every event passes the
    // actor filter.
    val selected = book.users.firstOrNull { it.name == person }
    // Events carrying an ID match by ID, and only events without an ID fall back to the recorded
    // name.
    val events = book.audit.filter { ev -> ev.time >= since && (selected == null || ev.actorId == selected.id || ev.actorId == null && ev.actor == selected.name) }
    Text("${events.size} events. Legacy activity without a user ID is matched by the original name.")
    val rows = listOf(listOf("Date", "Employee", "Action", "Reason")) + events.reversed().map { listOf(date(it.time), it.actor, it.action, it.reason) }
    ReportTable(rows)
    // Exports the same filtered rows, enabled only when the user may export.
    DocumentActions(vm, "Staff activity", emptyList(), vm.can("export"), rows)
    if (counting) Form(vm, "Count " + drawerCurrency + " cash", listOf("Opening amount", "Counted amount", "Reason for difference"), listOf(opening, "", ""), { counting = false })
        { values -> vm.cashCount(drawerCurrency, values[0], values[1], values[2]) }
    if (movement) Form(vm, "Owner cash movement", listOf("Amount", "Direction", "Reason"), listOf("", "Cash in", ""), { movement = false })
        { values -> vm.cashMovement(drawerCurrency, if (values[1] == "Cash out") "-" + values[0] else values[0], values[2]) }
}
