/*
 * Renders the owner-only settings panel for test fiscal preparation. It reads the current user
 * from the view model, shows fixed guidance, lists recent saved test records from the business
 * outbox, and offers buttons for completed sales that have no record yet. The toggle and the
 * prepare buttons both hand their work to the view model, and the panel itself only reads the
 * book.
 */
package zw.co.zimbiz.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.Tile
import zw.co.zimbiz.feature.Toggle

@Composable fun FiscalPanel(vm: BizViewModel, book: Book) {
    val user by vm.user.collectAsStateWithLifecycle()
    // A null user or any non-owner sees only this notice, and the early return skips everything
    // below, including the non-null assertion on the business.
    if (user?.owner != true) { Text("Only the owner can manage fiscal preparation."); return }
    // Throws if the book has no business, so an owner must only reach this panel with a book that
    // has one.
    val business = book.business!!
    Text("FDMS test preparation", style = MaterialTheme.typography.headlineSmall)
    Text("Not activated • No records are sent to ZIMRA. All documents remain non-fiscal.")
    Toggle("Prepare test records for new sales", business.fiscalPreparation) { vm.fiscalPreparation(it) }
    Text("A saved test record contains the sale, customer and payment snapshots. It includes unpaid customer credit in the full receipt total. It waits for device registration, effective taxes and signing configuration.")
    Text("Approval path", style = MaterialTheme.typography.titleLarge)
    listOf(
        "1. Register a test device and approved model/version with ZIMRA.",
        "2. Provision a device-specific Keystore key, CSR and issued certificate.",
        "3. Fetch taxpayer details, tax IDs, currency rules and operating mode.",
        "4. Resolve the supplied hash-example discrepancy with ZIMRA.",
        "5. Test fiscal invoice, credit note, debit note, retry recovery and day closure.",
        "6. Submit sample documents and results for validation before live registration."
    ).forEach { Text(it) }
    Text("Certificates, activation keys and private keys must not be pasted into business notes. There is no live-mode switch in this build.", style = MaterialTheme.typography.bodySmall)
    Text("${business.fiscalOutbox.size} saved test records", style = MaterialTheme.typography.titleLarge)
    // Shows the last 30 entries in list order, reversed so the final one comes first; with 45
    // records, entries 45 down to 16 are shown.
    business.fiscalOutbox.takeLast(30).reversed().forEach { job ->
        Tile(job.document.number, "${job.state} • ${date(job.created)} • ${job.attempts} submission attempts")
        if (job.error.isNotBlank()) Text(job.error)
        job.serverReference?.let { Text("Test server reference: $it") }
    }
    // Completed sales that have no test record yet
    book.sales.filter { sale -> sale.status == "Completed" && business.fiscalOutbox.none { it.document.sourceSaleId == sale.id } }
        .takeLast(10).forEach { Action("Prepare test record ${it.number}", onClick = { vm.prepareFiscal(it.id) }) }
}
