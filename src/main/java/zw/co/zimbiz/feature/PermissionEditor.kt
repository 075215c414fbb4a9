/*
 * Edits one user's permissions in local dialog state and reports them only on confirm. The
 * remembered set is keyed by user id; each tick or untick replaces it with a new set. Save passes
 * the current set out, while Cancel or dismissing calls close.
 */
package zw.co.zimbiz.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R
import zw.co.zimbiz.core.model.LocalUser

// Dialog listing every permission key with a checkbox; the ticked set is handed to save.
@Composable
fun PermissionEditor(user: LocalUser, close: () -> Unit, save: (Set<String>) -> Unit) {
  // Selection restarts from the user's stored permissions whenever a different user is edited.
  var selected by remember(user.id) { mutableStateOf(user.permissions) }
  // Map order fixes the on-screen row order. Keys the user already holds that are absent here stay
  // in the selected set and are returned on save.
  val rows = mapOf(
    "sales" to "Record sales and customers", "products" to "View products",
    "inventory" to "Update stock", "prices" to "Change prices and costs",
    "discount" to "Apply discounts", "expenses" to "Record expenses",
    "debts" to "Record debt payments", "reports" to "View limited reports",
    "profit" to "View profit and valuation", "export" to "Export all business data",
    "void" to "Void sales", "debt_adjust" to "Adjust debts",
    "backup" to "Create encrypted backups", "restore" to "Replace data from backups",
    "settings" to "Change exchange rate and security", "users" to "View staff activity (only owner changes access)",
  )
  // Tapping outside the dialog or pressing back calls close, just like Cancel.
  AlertDialog(onDismissRequest = close,
    confirmButton = { TextButton(onClick = { save(selected) }) { Text(stringResource(R.string.ui_save_permissions)) } },
    dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    title = { Text("${user.name}: permissions") },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        rows.forEach { (key, label) ->
          Row(verticalAlignment = Alignment.Top) {
            // Adding a key already present or removing an absent one leaves the set unchanged.
            Checkbox(key in selected, { if (it) selected = selected + key else selected = selected - key })
            // The weight gives the label the rest of the row, so long labels wrap beside the
            // checkbox.
            Text(label, Modifier.weight(1f))
          }
        }
      }
    })
}
