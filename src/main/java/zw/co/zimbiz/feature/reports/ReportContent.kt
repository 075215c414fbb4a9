/*
 * Renders the on-screen body of one named report from a Book. For the sales breakdown reports it
 * ranks CSV rows by their third column and draws the top ten as proportional bars; for daily sales
 * it shows a period summary card; for stock adjustments it shows a card of loss totals. Every
 * report then gets the full ReportCsv table, or an error message if computing it throws, followed
 * by report-specific footnotes. Reports are selected by matching the string against literal
 * titles, so a title matching none of them still gets the table.
 */
package zw.co.zimbiz.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zw.co.zimbiz.core.domain.StockControl
import zw.co.zimbiz.core.export.ReportCsv
import zw.co.zimbiz.core.export.Reports
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.money

@Composable
internal fun ReportContent(book: Book, report: String, currency: String, from: Long) {
    if (report in listOf(
            "Sales by product", "Sales by category", "Sales by staff",
            "Payment methods", "Best-selling products",
        )
    ) {
        // A failure here falls back to an empty list so the ranked section shows nothing, while
        // the same call at the end surfaces the error. drop(1) removes the header row, and column
        // 2 is the amount that is both sorted on and displayed.
        val rows = runCatching {
            ReportCsv.rows(book, report, currency, from).drop(1)
        }.getOrDefault(emptyList()).sortedByDescending { dec(it[2]) }
        if (rows.isEmpty()) {
            Text("No recorded sales in this period. Your breakdown will appear here.")
        }
        val maxValue = rows.maxOfOrNull { dec(it[2]) } ?: java.math.BigDecimal.ZERO
        Text("Top ${rows.take(10).size} • $report", style = MaterialTheme.typography.titleLarge)
        rows.take(10).forEach { row ->
            Text("${row[0]} • $currency ${row[2]}")
            // Bar length is the row's share of the largest amount, rounded to four places and
            // clamped to 0..1. For example, 50 against a maximum of 200 gives 0.2500, so 0.25f. A
            // zero maximum gives empty bars instead of dividing by zero, and negative amounts
            // clamp to 0.
            val progress = if (maxValue.signum() == 0) 0f else dec(row[2])
                .divide(maxValue, 4, java.math.RoundingMode.HALF_UP)
                .coerceIn(java.math.BigDecimal.ZERO, java.math.BigDecimal.ONE)
                .toFloat()
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Only the first ten rows get bars, so this line points to the export when more rows
        // exist.
        if (rows.size > 10) Text("Export for all ${rows.size} entries.")
        Text(
            "Bar lengths compare recorded amounts, not profit.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (report == "Daily sales") {
        // If the totals cannot be computed, the card is simply left out and no error is shown
        // here.
        val totals = runCatching { Reports.total(book, currency, from) }.getOrNull()
        if (totals != null) {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Period summary", style = MaterialTheme.typography.titleMedium)
                    totals.forEach { (label, amount) ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "$currency $amount",
                                style = MaterialTheme.typography.titleSmall,
                            )
                        }
                    }
                }
            }
        }
    }
    if (report == "Stock adjustments & losses") {
        // Each entry destructures into a label, a quantity and a value.
        val losses = StockControl.lossTotals(book, from)
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Losses at recorded cost", style = MaterialTheme.typography.titleMedium)
                if (losses.isEmpty()) Text("No damaged, expired, missing or own-use stock recorded in this period.")
                losses.forEach { (label, quantity, value) ->
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // The value is negated so that losses display as negative money amounts
                        // next to their quantity.
                        Text("$quantity ${money(value.negate())}", style = MaterialTheme.typography.titleSmall)
                    }
                }
                Text(
                    "Includes shortfalls found in stock counts. Values use each product's cost when the change was recorded.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // This runs for every report, including those handled above, so the full table always follows
    // any summary. On failure, the exception's message, or a generic hint about exchange rates if
    // it has none, is shown in the error colour.
    runCatching { ReportCsv.rows(book, report, currency, from) }
        .onSuccess { rows -> ReportTable(rows) }
        .onFailure { error ->
            Text(
                error.message
                    ?: "This report could not be calculated. Check the recorded exchange rates.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    // These footnotes come after the table and depend only on the report title.
    if (report == "Inventory valuation") {
        Text("Valuation uses current recorded costs and the current exchange rate.")
    }
    if (report == "Daily sales") {
        Text(
            "Outstanding balances include repayments recorded after the sale. " +
                "Profit uses cost snapshots; these are management estimates.",
        )
    }
}
