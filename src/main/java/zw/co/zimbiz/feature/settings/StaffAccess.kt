/*
 * Lists each non-owner user of the book with status, permission and sales counts, an edit button,
 * an active toggle and recent audit entries; edits go to the edit callback and status changes to
 * the view model.
 */
package zw.co.zimbiz.feature.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Toggle

@Composable
fun StaffAccess(vm: BizViewModel, book: Book, edit: (LocalUser) -> Unit) {
    book.users.filter { !it.owner }.forEach { user ->
        Text("${user.name} • ${if (user.active) "Active" else "Suspended"}", style = MaterialTheme.typography.titleMedium)
        // Sales are counted by comparing each sale's staff field with the user's name.
        Text("${user.permissions.size} permissions • ${book.sales.count { it.staff == user.name }} recorded sales")
        TextButton({ edit(user) }) { Text("Review permissions") }
        Toggle("Account active", user.active) { vm.staffStatus(user.id, it) }
        // Entries without an actor id are matched by the actor's name.
        val activity = book.audit.filter { it.actorId == user.id || it.actorId == null && it.actor == user.name }.takeLast(5).reversed()
        if (activity.isEmpty()) Text("No recorded activity yet.")
        activity.forEach {
            Text("${date(it.time)} • ${it.action}", style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
    }
}
