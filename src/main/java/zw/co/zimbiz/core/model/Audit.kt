package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/** One audit log entry: who did what, and why. */
@Serializable
data class Audit(
    val id: String = id(),
    val time: Long = System.currentTimeMillis(),
    val action: String,
    val reason: String = "",
    val actor: String = "",
    val actorId: String? = null,
)
