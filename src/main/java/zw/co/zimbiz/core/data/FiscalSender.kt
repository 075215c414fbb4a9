/*
 * Sends at most one fiscal job per call. A first repository mutation claims it through
 * FiscalOutbox.claim, the gateway call runs between mutations, and a second mutation records
 * Acknowledged, Rejected or Retry through FiscalOutbox.finish. An IOException is turned into a
 * Retry.
 */
package zw.co.zimbiz.core.data

import java.io.IOException
import zw.co.zimbiz.core.domain.FiscalOutbox
import zw.co.zimbiz.core.domain.FiscalResult
import zw.co.zimbiz.core.domain.FiscalTestGateway
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.FiscalJob

class FiscalSender(private val repository: Repository, private val gateway: FiscalTestGateway) {
    suspend fun sendNext(now: Long = System.currentTimeMillis()): Boolean {
        // The captured var carries the claimed job out of the mutate lambda.
        var job: FiscalJob? = null; repository.mutate { old: Book -> val (next, claimed) = FiscalOutbox.claim(old, now); job = claimed; next }
        val current = job ?: return false
        val result = try { gateway.submit(current) } catch (e: IOException) { FiscalResult.Retry("Connection interrupted; retry the same saved payload") }
        repository.mutate { old: Book -> when(result){ is FiscalResult.Accepted -> FiscalOutbox.finish(old,current,"Acknowledged",result.reference) ; is FiscalResult.Rejected -> FiscalOutbox.finish(old,current,"Rejected",error = result.message) ; is FiscalResult.Retry -> FiscalOutbox.finish(old,current,"Retry",error = result.message)} }
        // True means a job was attempted, whatever its outcome. False means none was claimed.
        return true
    }
}
