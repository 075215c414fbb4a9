/*
 * Serializable backup attachment: file name, SHA-256 hex digest and Base64 contents.
 */
package zw.co.zimbiz.core.export

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(val name: String, val sha256: String, val data: String)
