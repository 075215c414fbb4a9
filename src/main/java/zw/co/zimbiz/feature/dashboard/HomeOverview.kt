/*
 * Builds the home dashboard from a Book and the view model's permission checks. Dashboard works
 * out today's figures once per composition: a runCatching call to Reports.total for
 * midnight-to-now, plus the same window shifted back one day, a low-stock count and an
 * overdue-customer count. It then lays out the sales card, two metric cards, a list of next-action
 * tiles and RecentActivity inside a Page. Every card and tile is gated by model.can(...)
 * permission names, and each one only calls navigate with a route string. The daily-goal Form sits
 * outside the Page and is toggled by the local showGoal state.
 */
package zw.co.zimbiz.feature.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import zw.co.zimbiz.core.domain.Ledger
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.BrandColors
import zw.co.zimbiz.feature.Form
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.SectionTitle
import zw.co.zimbiz.feature.StatusDot
import zw.co.zimbiz.feature.Tile
import zw.co.zimbiz.feature.Tone

@Composable
fun Dashboard(model: BizViewModel, book: Book, navigate: (String) -> Unit) {
    // user supplies the staff name that RecentActivity uses to filter sales, and display supplies
    // the backup fields read further down.
    val user by model.user.collectAsStateWithLifecycle()
    val display by model.display.collectAsStateWithLifecycle()
    // Requires a business on the book, because the non-null assertion throws otherwise.
    val business = book.business!!
    var showGoal by remember { mutableStateOf(false) }
    // Epoch milliseconds of today's local midnight in the device time zone, so the window runs
    // from midnight up to end (now).
    val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = System.currentTimeMillis()
    // The result is kept rather than unwrapped, so the error branch can show its exception message
    // and the goal card can test isSuccess. As used below, index 0 is sales, 1 gross profit, 2
    // operating expenses, 3 net estimate and 4 what customers owe.
    val todayResult = runCatching {
        zw.co.zimbiz.core.export.Reports.total(book, business.currency, start, end)
    }
    // Counts active products whose quantity is at or below the threshold, equality included. For
    // example, quantity 5 with threshold 5 is counted.
    val lowStock = book.products.count {
        it.active && zw.co.zimbiz.core.model.dec(it.quantity) <= zw.co.zimbiz.core.model.dec(it.threshold)
    }
    // A count of 0 reads "0 products", so only exactly 1 is singular.
    val lowStockLabel = if (lowStock == 1) "1 product" else "$lowStock products"
    val overdue = book.customers.count { Ledger.overdue(book, it.id) }
    // Null either when the user lacks "reports" or when the total threw, and both cases fall into
    // the else branch below.
    val today = if (model.can("reports")) todayResult.getOrNull() else null
    // Uses the same window moved back 86,400,000 ms (24 × 60 × 60,000), so it covers yesterday up
    // to the same clock time.
    val yesterday = runCatching {
        zw.co.zimbiz.core.export.Reports.total(
            book, business.currency, start - 24 * 60 * 60_000L, end - 24 * 60 * 60_000L,
        )
    }.getOrNull()
    val dateLabel = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
    Page("Today at a glance", "$dateLabel • Reporting in ${business.currency}") {
        // Shown only while the product list is empty, as a first-run prompt.
        if (book.products.isEmpty()) {
            Tile("Your first step: add a product", "Enter its cost and selling price, then record your first sale.", Tone.Attention) { navigate("AddProduct") }
        }
        if (today != null) {
            // The comparison is skipped if yesterday's total failed, or if no sale of any status
            // falls in yesterday's window.
            val comparison = if (yesterday == null || book.sales.none { it.time in (start - 24 * 60 * 60_000L)..(end - 24 * 60 * 60_000L) }) {
                "Keep recording sales to compare with yesterday"
            } else {
                // For example, today 120.00 and yesterday 95.50 give a delta of 24.50, shown as
                // "24.50 higher". A zero delta also reads "higher", because the test is >= 0.
                val delta = zw.co.zimbiz.core.model.dec(today[0].second) - zw.co.zimbiz.core.model.dec(yesterday[0].second)
                "${business.currency} ${zw.co.zimbiz.core.model.money(delta.abs())} ${if (delta >= java.math.BigDecimal.ZERO) "higher" else "lower"} than the same time yesterday"
            }
            // The count includes only sales with status "Completed" timed at or after midnight.
            // Profit is passed as null without the "profit" permission, which hides that row in
            // TodayCard.
            TodayCard(business.currency, today[0].second, book.sales.count { it.status == "Completed" && it.time >= start }, comparison, if (model.can("profit")) today[1].second else null, model.can("sales"), { navigate("Reports") }) { navigate("Sell") }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both cards get weight(1f) through their modifier, so they split the row width
                // evenly.
                MetricCard("Customers owe me", "${business.currency} ${today[4].second}", if (overdue > 0) "$overdue overdue" else "Nothing overdue", if (overdue > 0) Tone.Attention else Tone.Positive, Modifier.weight(1f)) { navigate("People") }
                MetricCard("What must I restock?", lowStockLabel, if (lowStock > 0) "At or below the low level" else "All above the low level", if (lowStock > 0) Tone.Attention else Tone.Positive, Modifier.weight(1f)) { navigate("LowStock") }
            }
            SalesTrend(book, business.currency)
            if (model.can("profit")) Text("Operating expenses ${business.currency} ${today[2].second} • Net estimate ${business.currency} ${today[3].second}. Profit uses recorded costs; net subtracts operating expenses, not stock purchases. Estimates, not cash in hand.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            // Reached with "reports" only when the total failed. The fallback text covers an
            // exception that has no message. Without "reports", only the sale button shows.
            if (model.can("reports")) Text(todayResult.exceptionOrNull()?.message ?: "View transactions in their original currency", color = MaterialTheme.colorScheme.error)
            Action("New sale", enabled = model.can("sales")) { navigate("Sell") }
        }
        SectionTitle("Your next actions")
        // Also needs a successful total, so getOrThrow below cannot throw.
        if (model.can("reports") && business.dailySalesGoal.isNotBlank() && todayResult.isSuccess) {
            val totals = todayResult.getOrThrow()
            val progressValue = zw.co.zimbiz.core.model.dec(totals[0].second)
            val goalValue = zw.co.zimbiz.core.model.dec(business.dailySalesGoal)
            // Sales divided by goal, rounded half-up to 4 decimals and clamped to 0..1 for the
            // bar. For example, 75 / 200 gives 0.3750, and 250 / 200 gives 1.25, which is clamped
            // to 1.
            val progress = progressValue.divide(goalValue, 4, java.math.RoundingMode.HALF_UP).coerceIn(java.math.BigDecimal.ZERO, java.math.BigDecimal.ONE).toFloat()
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text("Daily goal", style = MaterialTheme.typography.titleMedium)
                        Text("${business.currency} ${zw.co.zimbiz.core.model.money(goalValue)}", style = MaterialTheme.typography.titleMedium)
                    }
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                        trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        strokeCap = androidx.compose.ui.graphics.StrokeCap.Round,
                    )
                    // For example, a goal of 200 with 75 sold shows "125.00 to go".
                    Text(
                        if (progressValue >= goalValue) "You reached your sales goal today." else "${business.currency} ${zw.co.zimbiz.core.model.money(goalValue - progressValue)} to go. You set this target.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // overdue counts customers, so the title reads "1 customers" when there is one.
        if (overdue > 0 && model.can("debts")) {
            Tile("$overdue customers have overdue payments", "Review balances before sending a reminder.", Tone.Attention) { navigate("People") }
        }
        if (lowStock > 0) {
            Tile("Restock $lowStockLabel", "Review quantities and suppliers before buying.", Tone.Attention) { navigate("LowStock") }
        }
        if (business.parked.isNotEmpty() && model.can("sales")) {
            Tile("${business.parked.size} parked sale${if (business.parked.size == 1) "" else "s"} waiting", "Resume or discard them from New sale → Parked sales.", Tone.Neutral) { navigate("Sell") }
        }
        business.stockTake?.let {
            if (model.can("inventory")) Tile("Stock count in progress", "${it.entries.size} products counted since ${date(it.started)}. Finish and post it, or cancel it.", Tone.Neutral) { navigate("Stock") }
        }
        // Only for businesses with the dual flag. It fires once the elapsed milliseconds exceed
        // rateReviewDays days. For example, 7 days is 604,800,000 ms.
        if (business.dual && end - business.rateUpdated > business.rateReviewDays * 86_400_000L) {
            Tile("Review your exchange rate", "Last reviewed ${date(business.rateUpdated)}. Check it before your next sale.", Tone.Attention) { navigate("More") }
        }
        // run makes BackupRotation the receiver, so needsAttention is called on it with the
        // auto-backup fields and the current time.
        if (model.can("backup")) zw.co.zimbiz.core.domain.BackupRotation.run {
            val attention = needsAttention(display.autoBackup, display.autoBackupLast, display.autoBackupSince, display.autoBackupError, System.currentTimeMillis())
            // The title chain is checked in order: attention, then automatic backups on, then
            // backup due, then the default.
            Tile(
                if (attention) "Automatic backup needs attention" else if (display.autoBackup) "Backups are automatic" else if (display.backupDue) "Backup needs attention" else "Protect your business records",
                if (attention && display.autoBackupError.isNotBlank()) display.autoBackupError else if (attention) "No automatic backup for several days. Open Backups and tap Back up now." else if (display.lastBackup == 0L) "No backup recorded yet. Turn on automatic backups or save one away from this device." else "Last backup: ${date(display.lastBackup)}",
                if (attention || display.backupDue) Tone.Critical else if (display.autoBackup) Tone.Positive else Tone.Attention,
            ) { navigate("Backup") }
        }
        if (model.can("settings")) TextButton(onClick = { showGoal = true }) { Text(if (business.dailySalesGoal.isBlank()) "Set a daily sales goal" else "Change sales goal") }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { navigate("AddProduct") }, enabled = model.can("inventory"), modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = MaterialTheme.shapes.medium) { Text("Add product") }
            OutlinedButton(onClick = { navigate("Expenses") }, enabled = model.can("expenses"), modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = MaterialTheme.shapes.medium) { Text("Record expense") }
        }
        // A blank rate is read as a single-currency business. Otherwise the stored rate is shown
        // as the USD-to-ZiG figure.
        Text(if (business.rate.isBlank()) "Single-currency business • no rate recorded" else "Your rate: 1 USD = ${business.rate} ZiG • ${date(business.rateUpdated)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        RecentActivity(model, book, user?.name, navigate)
    }
    // Composed after the Page, so the form appears only while showGoal is true. Dismissing it
    // resets the flag. The first field's text replaces dailySalesGoal as typed, and a blank value
    // stops the goal card from showing.
    if (showGoal) Form(model, "Your daily sales goal", listOf("Amount in ${business.currency} (blank clears goal)"), listOf(business.dailySalesGoal), { showGoal = false }) { model.settings(business.copy(dailySalesGoal = it[0]), "Daily sales goal changed") }
}

/**
 * Lists up to five recent sales, then up to five recent debt payments, as tiles that open the
 * Sales or People screens.
 */
@Composable
private fun RecentActivity(model: BizViewModel, book: Book, staff: String?, navigate: (String) -> Unit) {
    SectionTitle("Recent sales")
    // With "reports" every sale is listed. With only "sales", only sales whose staff equals the
    // current user's name are listed. Without either, none are. The last five in list order are
    // shown last first.
    val sales = book.sales.filter { model.can("reports") || (model.can("sales") && it.staff == staff) }.takeLast(5).reversed()
    if (sales.isEmpty()) Text("Your completed sales will appear here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    sales.forEach { sale ->
        val due = Ledger.outstanding(book, sale).signum() > 0
        // A voided sale stays neutral even if a balance shows, because that check comes first.
        Tile("${sale.number} • ${sale.currency} ${zw.co.zimbiz.core.model.money(sale.total())}", "${sale.status}${if (due) " • balance due" else ""} • ${date(sale.time)}", if (sale.status == "Voided") Tone.Neutral else if (due) Tone.Attention else Tone.Positive) { navigate("Sales") }
    }
    // Debt entries with a negative amount are treated as payments. The permission test doesn't
    // depend on the entry, so without "debts" or "reports" the list is empty and no heading
    // appears.
    book.debts.filter { (model.can("debts") || model.can("reports")) && zw.co.zimbiz.core.model.dec(it.amount).signum() < 0 }.takeLast(5).reversed().also { payments ->
        if (payments.isNotEmpty()) SectionTitle("Recent debt payments")
        // The amount is negated for display, so "-20.00" shows as 20.00. An unknown customer id
        // falls back to "Customer".
        payments.forEach { Tile(book.customers.firstOrNull { customer -> customer.id == it.customerId }?.name ?: "Customer", "${it.currency} ${zw.co.zimbiz.core.model.money(zw.co.zimbiz.core.model.dec(it.amount).negate())} • ${it.reason}", Tone.Positive) { navigate("People") } }
    }
}

/**
 * Shows today's sales total, the sale count with the comparison text, and optional profit. The
 * whole surface opens reports, while the button starts a sale.
 */
@Composable
private fun TodayCard(
    currency: String,
    todaySales: String,
    count: Int,
    comparison: String,
    profit: String?,
    canSell: Boolean,
    onOpen: () -> Unit,
    onSell: () -> Unit,
) {
    Surface(
        onClick = onOpen,
        shape = MaterialTheme.shapes.extraLarge,
        color = BrandColors.DeepTeal,
        contentColor = BrandColors.Paper,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "How much did I sell?",
                color = BrandColors.Paper.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = "$currency $todaySales",
                style = MaterialTheme.typography.displaySmall,
                color = BrandColors.Paper,
            )
            Text(
                "$count ${if (count == 1) "sale" else "sales"} today • $comparison",
                color = BrandColors.Paper.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Null means the caller withheld profit for lack of permission, so the row is left
            // out.
            if (profit != null) {
                Text(
                    "Estimated gross profit: $currency $profit",
                    color = BrandColors.AquaLight,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Stays visible but disabled when canSell is false, rather than being removed.
            Button(
                onClick = onSell,
                enabled = canSell,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandColors.Aqua,
                    contentColor = BrandColors.Ink,
                ),
            ) {
                Icon(Icons.Outlined.Sell, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Start a sale", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * A clickable bordered card with a title, a headline value and a toned status note. The caller
 * supplies the modifier, which carries the row weight.
 */
@Composable
private fun MetricCard(
    title: String,
    value: String,
    note: String,
    tone: Tone,
    modifier: Modifier,
    onOpen: () -> Unit,
) {
    Surface(
        onClick = onOpen,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLowest,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Text(value, style = MaterialTheme.typography.headlineSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StatusDot(tone)
                Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
