package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.FiscalJob

/** Submits a fiscal job and reports how it was received. */
interface FiscalTestGateway {
    /**
     * Accepted carries the reference that finish requires.
     */
    suspend fun submit(job: FiscalJob): FiscalResult
}
