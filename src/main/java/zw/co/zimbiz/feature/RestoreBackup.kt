/*
 * Replaces the stored book with a restored backup once Validation, the restore permission and
 * compatibility checks pass. It then appends an audit entry and clears the signed-in user.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Audit
import zw.co.zimbiz.core.model.Book

internal suspend fun BizViewModel.restoreBackup(restored: Book) {
    Validation.backup(restored); check("restore")
    // Restore is refused when either the current book or the restored one holds a fiscal outbox
    // entry with a payload.
    require(book.value.business?.fiscalOutbox.orEmpty().none { it.payload != null }) { "Signed fiscal records require device reconciliation before restore. Keep both backups and contact the operator." }
    require(restored.business?.fiscalOutbox.orEmpty().none { it.payload != null }) { "Signed fiscal records require device reconciliation before restore. Keep both backups and contact the operator." }
    require(restored.schema == Book.SCHEMA_VERSION && restored.business != null && restored.users.any { it.owner }) { "Incompatible backup" }
    // user.value!! throws if no user is signed in at this point.
    val stamped = restored.copy(audit = restored.audit + Audit(action = "Backup restored", reason = "Confirmed replacement", actor = user.value!!.name))
    // Setting user to null after replace leaves no user from the old book signed in.
    repository.replace(stamped); user.value = null
}
