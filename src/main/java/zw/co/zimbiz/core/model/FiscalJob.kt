package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * A fiscal outbox entry. States: NeedsConfiguration, Ready, InFlight, Acknowledged, Retry,
 * Rejected, Cancelled. [payloadHash] seals [payload]; [serverReference] is set when acknowledged.
 */
@Serializable
data class FiscalJob(
    val id: String = id(),
    val document: FiscalDocument,
    val environment: String = "Test",
    val state: String = "NeedsConfiguration",
    val payload: String? = null,
    val payloadHash: String? = null,
    val serverReference: String? = null,
    val error: String = "",
    val reason: String = "",          // why the job was cancelled
    val attempts: Int = 0,
    val lastAttempt: Long = 0,
    val created: Long = System.currentTimeMillis(),
)
