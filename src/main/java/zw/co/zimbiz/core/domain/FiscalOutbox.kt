/*
 * Keeps an outbox of fiscal jobs on the book's business, and each step returns a new Book instead
 * of changing the input. prepare queues one job per completed sale. sealTest marks a test job
 * Ready with a hashed payload. claim hands out the first unfinished job as InFlight, and finish
 * records an outcome only while that claim is still current. The SHA-256 hex digest ties each
 * payload to its job, so claim and finish can detect a changed payload.
 */
package zw.co.zimbiz.core.domain

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.FiscalDocument
import zw.co.zimbiz.core.model.FiscalJob
import zw.co.zimbiz.core.model.Payment
import zw.co.zimbiz.core.model.money

object FiscalOutbox {
    fun digest(payload: String): String = MessageDigest.getInstance("SHA-256")
        .digest(payload.toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun prepare(book: Book, saleId: String): Book {
        val business = book.business!!
        // Calling prepare twice for the same sale queues one job, because a sale already in the
        // outbox returns the book unchanged.
        if (business.fiscalOutbox.any { it.document.sourceSaleId == saleId }) return book
        val sale = book.sales.first { it.id == saleId }
        require(sale.status == "Completed") { "Only completed sales can be prepared" }
        // An unpaid balance becomes an extra customer-credit payment, so a sale with balance 5.00
        // gets Payment("Customer credit", 5.00) appended, while a zero or negative balance adds
        // nothing.
        val payments = sale.payments + if (sale.balance().signum() > 0)
            listOf(Payment("Customer credit", money(sale.balance()))) else emptyList()
        // The currency is set only for USD sales; any other currency leaves it null.
        val document = FiscalDocument(
            sale.id, sale.number, business.name, book.customers.firstOrNull { it.id == sale.customerId },
            sale, payments, if (sale.currency == "USD") "USD" else null
        )
        return book.copy(
            business = business.copy(
                fiscalOutbox = business.fiscalOutbox + FiscalJob(document = document)
            )
        )
    }

    /** Marks a test job ready once its payload carries every required receipt field. */
    fun sealTest(job: FiscalJob, payload: String): FiscalJob {
        // Only test jobs still awaiting configuration can be sealed, so sealing an already Ready
        // job throws.
        require(job.environment == "Test" && job.state == "NeedsConfiguration")
        // Caps the UTF-8 payload at 1,000,000 bytes before parsing.
        require(payload.toByteArray().size <= 1_000_000)
        val receipt = Json.parseToJsonElement(payload).jsonObject
        require(
            setOf(
                "receiptType", "receiptCurrency", "receiptGlobalNo", "receiptCounter",
                "receiptDate", "receiptLines", "receiptTaxes", "receiptPayments",
                "receiptTotal", "receiptDeviceSignature"
            ).all(receipt::containsKey)
        ) { "Incomplete test receipt payload" }
        return job.copy(
            state = "Ready",
            payload = payload,
            payloadHash = digest(payload),
            error = ""
        )
    }

    fun claim(book: Book, now: Long): Pair<Book, FiscalJob?> {
        val business = book.business!!
        // Jobs are taken in outbox order: only the first job not Acknowledged or Cancelled is
        // considered, so later jobs wait behind it.
        val job = business.fiscalOutbox.firstOrNull { it.state !in setOf("Acknowledged", "Cancelled") }
            ?: return book to null
        // An InFlight job can be reclaimed only once now is at least 300,000 past its lastAttempt,
        // so lastAttempt 1,000 allows a reclaim from now = 301,000.
        if (job.state == "InFlight" && now - job.lastAttempt < 300_000) return book to null
        if (job.state !in setOf("Ready", "Retry", "InFlight")) return book to null
        // Throws instead of handing out the job when it is not a test job or its stored hash no
        // longer matches its payload.
        require(job.environment == "Test" && job.payload != null && job.payloadHash == digest(job.payload)) {
            "Fiscal payload integrity check failed"
        }
        val claimed = job.copy(state = "InFlight", attempts = job.attempts + 1, lastAttempt = now)
        val outbox = business.fiscalOutbox.map { if (it.id == job.id) claimed else it }
        return book.copy(business = business.copy(fiscalOutbox = outbox)) to claimed
    }

    fun finish(
        book: Book, claim: FiscalJob, state: String, reference: String = "", error: String = ""
    ): Book {
        require(state in setOf("Acknowledged", "Retry", "Rejected"))
        // Acknowledged needs a non-blank reference.
        require(state != "Acknowledged" || reference.isNotBlank())
        val business = book.business!!
        val current = business.fiscalOutbox.first { it.id == claim.id }
        // A stale claim is ignored: if the job was reclaimed since, so that attempts moved on, or
        // it is no longer InFlight, the book comes back unchanged.
        if (current.attempts != claim.attempts || current.state != "InFlight") return book
        require(current.payloadHash == claim.payloadHash)
        val outbox = business.fiscalOutbox.map {
            // Blank references are stored as null, and errors are cut to 500 characters.
            if (it.id == claim.id) it.copy(
                state = state, serverReference = reference.ifBlank { null }, error = error.take(500)
            ) else it
        }
        return book.copy(business = business.copy(fiscalOutbox = outbox))
    }
}
