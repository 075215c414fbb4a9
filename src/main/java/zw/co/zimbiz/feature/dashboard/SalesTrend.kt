/*
 * Draws a card with a seven-day bar chart of sales in the display currency. Sales with status
 * "Completed" and a local date from six days ago through today are grouped by day and summed into
 * seven amounts. The header shows their sum. If computing the amounts throws, a notice replaces
 * the chart. Bars are scaled against the largest day, and today's bar is coloured and labelled.
 */
package zw.co.zimbiz.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.math.BigDecimal.ONE
import java.math.BigDecimal.ZERO
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.convert
import zw.co.zimbiz.core.model.money

@Composable
fun SalesTrend(book: Book, currency: String) {
  // Because today is a remember key, the first recomposition after midnight shifts the window and
  // recomputes the totals.
  val today = LocalDate.now()
  val zone = ZoneId.systemDefault()
  // The list runs oldest first, so index 0 is six days ago and index 6 is today; totals uses the
  // same indices when the bars are drawn.
  val days = (6 downTo 0).map { today.minusDays(it.toLong()) }
  // Daily totals in the display currency; null when any sale cannot be converted.
  val totals = remember(book.sales, currency, today) {
    // Any exception thrown while grouping or converting is caught here. One failing sale makes the
    // whole list null rather than leaving a partial total.
    runCatching {
      val grouped = book.sales.asSequence()
        .filter { it.status == "Completed" }
        .map { Instant.ofEpochMilli(it.time).atZone(zone).toLocalDate() to it }
        .filter { it.first in days.first()..today }
        .groupBy({ it.first }, { it.second })
      // A day with no sales folds to ZERO through orEmpty, so the result always has exactly seven
      // entries.
      days.map { day ->
        grouped[day].orEmpty().fold(ZERO) { total: BigDecimal, sale: Sale ->
          total + convert(money(sale.total()), sale.currency, currency, sale.rate)
        }
      }
    }.getOrNull()
  }
  Surface(
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainerLowest,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
  ) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
      ) {
        Text("Sales over 7 days", style = MaterialTheme.typography.titleLarge)
        // The weekly sum appears only when every day converted, so the header never shows a
        // partial figure.
        totals?.let { amounts ->
          Text(
            "$currency ${money(amounts.fold(ZERO) { total: BigDecimal, amount: BigDecimal -> total + amount })}",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      if (totals == null) {
        Text("A historical exchange rate is missing. View the sales in their original currency.")
        // This exits only the Column lambda. The title stays, but the bars and both footnotes are
        // skipped.
        return@Column
      }
      // Clamping the divisor to at least one avoids dividing by zero when every day is zero. It
      // also keeps small totals from filling the chart: if the largest day is 0.50, bars still
      // scale against 1.
      val maximum = (totals.maxOrNull() ?: ZERO).max(ONE)
      val secondary = MaterialTheme.colorScheme.secondaryContainer
      val primary = MaterialTheme.colorScheme.primary
      Row(
        Modifier.fillMaxWidth().height(148.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
      ) {
        days.forEachIndexed { index, day ->
          val total = totals[index]
          // The ratio is rounded to four places, then scaled to at most 108 dp. For example, 250
          // against a maximum of 1000 gives 0.2500 × 108 = 27 dp. This leaves room in the 148-dp
          // row for the label and weekday.
          val height = total.divide(maximum, 4, RoundingMode.HALF_UP).toFloat() * 108f
          Column(
            Modifier.weight(1f).semantics(mergeDescendants = false) {
              contentDescription = "$day: $currency ${money(total)} sales"
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.Bottom),
          ) {
            // Only today's bar gets a figure, rounded to whole units and shown only when it is
            // positive.
            if (day == today && total.signum() > 0) {
              Text(total.setScale(0, RoundingMode.HALF_UP).toPlainString(), style = MaterialTheme.typography.labelMedium, color = primary)
            }
            // maxOf keeps days with a zero total visible as a 3-dp stub.
            Box(
              Modifier.fillMaxWidth().height(maxOf(3f, height).dp)
                .background(if (day == today) primary else secondary, RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomStart = 2.dp, bottomEnd = 2.dp)),
            )
            Text(
              day.format(DateTimeFormatter.ofPattern("EEE")),
              style = MaterialTheme.typography.labelSmall,
              color = if (day == today) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        }
      }
      Text(
        "Each bar is one day • Today is still in progress",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Text(
        "Historical transaction rates are used. Open Reports for exact daily records.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}
