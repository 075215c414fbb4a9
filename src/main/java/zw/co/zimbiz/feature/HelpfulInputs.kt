/*
 * Provides two Compose input fields: a single-choice picker whose options are searched inside a
 * dialog, and a date field that takes typed text or a platform date picker. Neither stores the
 * chosen value; each shows the caller's value and reports picks through changed, so the caller
 * must feed the new value back. Dates are exchanged as ISO strings such as 2024-03-05.
 */
package zw.co.zimbiz.feature

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun SelectionField(label: String, options: List<String>, value: String, changed: (String) -> Unit) {
    // The dialog's open flag and search text live only in this composition, not in the caller.
    var open by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    Text(label, style = MaterialTheme.typography.labelLarge)
    // The search is cleared on each opening, so an earlier filter never hides options.
    OutlinedButton(
        onClick = { search = ""; open = true },
        modifier = Modifier.fillMaxWidth()
    ) { Text("$value ▾") }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ open = false }) { Text("Cancel") } },
            title = { Text(label) },
            text = {
                Column {
                    Field("Search $label", search, onValue = { search = it })
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Filtering is a case-insensitive substring match, and an empty search
                        // keeps every option.
                        val filtered = options.filter { it.contains(search, ignoreCase = true) }
                        if (filtered.isEmpty()) item {
                            Text("No matches. Try another search.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Picking an option reports it and then closes the dialog.
                        items(filtered) { option ->
                            TextButton({ changed(option); open = false }, modifier = Modifier.fillMaxWidth()) { Text(option) }
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun DateField(label: String, value: String, changed: (String) -> Unit) {
    val context = LocalContext.current
    Field(label, value, onValue = changed)
    TextButton({
        // Text that does not parse as an ISO date, including an empty value, opens the picker on
        // today instead.
        val date = try { LocalDate.parse(value) } catch (e: Throwable) { LocalDate.now() }
        // The dialog counts months from zero, hence m + 1 here and monthValue - 1 below; March is
        // 2 there and 3 in LocalDate.
        DatePickerDialog(context, { _, y, m, d -> changed(LocalDate.of(y, m + 1, d).toString()) },
            date.year, date.monthValue - 1, date.dayOfMonth).show()
    }) { Text("Choose date") }
}
