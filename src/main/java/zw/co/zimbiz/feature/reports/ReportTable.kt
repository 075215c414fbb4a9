/*
 * Renders a searchable, sortable, paged table from rows of strings whose first row holds the
 * column headers. Each recomposition filters the data rows by the search text, then sorts them if
 * a header has been clicked, then shows a 20-row slice chosen by the current page. The search
 * text, page, sort column and sort direction live in remembered state keyed on the data, so new
 * data resets them all. Header clicks and the Previous and Next buttons change that state, which
 * triggers the next recomposition.
 */
package zw.co.zimbiz.feature.reports

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ReportTable(data: List<List<String>>) {
    // Empty data draws nothing, so the later call to first() always has a row to read.
    if (data.isEmpty()) return
    val searchQuery = remember(data) { mutableStateOf("") }
    // Keying on the search text resets the page to 0 whenever the query changes.
    val page = remember(data, searchQuery.value) { mutableIntStateOf(0) }
    // A value of -1 means unsorted, so the filtered rows keep their input order.
    val sortColumn = remember(data) { mutableIntStateOf(-1) }
    val sortDescending = remember(data) { mutableStateOf(false) }
    val headers = data.first()
    val allRows = data.drop(1)
    // An empty query matches any row with at least one cell, since every string contains "". A row
    // with no cells is dropped even then.
    val filteredRows = allRows.filter { row ->
        row.any { cell -> cell.contains(searchQuery.value, ignoreCase = true) }
    }
    val rows = if (sortColumn.value < 0) filteredRows else filteredRows.sortedWith { left, right ->
        val leftValue = left.getOrElse(sortColumn.value) { "" }
        val rightValue = right.getOrElse(sortColumn.value) { "" }
        // Numeric order when both cells parse as numbers, otherwise case-insensitive text order.
        val comparison = leftValue.toBigDecimalOrNull()?.let { leftNumber ->
            rightValue.toBigDecimalOrNull()?.let { rightNumber -> leftNumber.compareTo(rightNumber) }
        } ?: leftValue.compareTo(rightValue, ignoreCase = true)
        if (sortDescending.value) -comparison else comparison
    }
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        label = { Text("Search report") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // The count covers every matching row, not just the current page.
    Text(
        text = "${filteredRows.size} records • Swipe sideways for more columns",
        style = MaterialTheme.typography.bodySmall,
    )

    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
    Row {
                headers.forEachIndexed { index, header ->
                    TextButton(
                        onClick = {
                            sortDescending.value = sortColumn.value == index && !sortDescending.value
                            sortColumn.value = index
                            page.value = 0
                        },
                        modifier = Modifier
                            .width(160.dp)
                            .heightIn(min = 56.dp),
                    ) {
                        // For example, "unit_price" becomes "Unit price".
                        val label = header.replace('_', ' ').replaceFirstChar { it.uppercase() }
                        val indicator = if (sortColumn.value == index) {
                            if (sortDescending.value) " ↓" else " ↑"
                        } else {
                            ""
                        }
                        Text(
                            text = label + indicator,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Page value 1 shows sorted rows 20 to 39. The stripe index restarts at 0 on each
            // page.
            rows.drop(page.value * 20).take(20).forEachIndexed { index, row ->
                Surface(
                    color = if (index % 2 == 0) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        MaterialTheme.colorScheme.surfaceContainer
                    },
                ) {
                    Row {
                        // Each cell is drawn as given, so a row shorter than the headers shows
                        // fewer cells.
                        row.forEach { cell ->
                            Text(
                                text = cell.ifBlank { "—" },
                                modifier = Modifier
                                    .width(160.dp)
                                    .padding(12.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
    // The blank-query check tells apart an empty period from a search that matched nothing.
    if (rows.isEmpty()) {
        Text(
            text = if (searchQuery.value.isBlank()) {
                "No records in this period."
        } else {
                "No matching records. Try another search."
        },
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { page.value -= 1 }, enabled = page.value > 0) { Text("Previous") }
        Text(
            text = "Page ${page.value + 1} of ${maxOf(1, (rows.size + 19) / 20)}",
            modifier = Modifier.padding(top = 14.dp),
        )
        // Next stays enabled while a later page has rows; with 41 rows on page value 1, 40 < 41
        // allows a third page.
        OutlinedButton(onClick = { page.value += 1 }, enabled = (page.value + 1) * 20 < rows.size) { Text("Next") }
    }
}
