/*
 * The three outcomes a gateway reports: accepted with a reference, retry, or rejected.
 */
package zw.co.zimbiz.core.domain

sealed interface FiscalResult {
    data class Accepted(val reference: String) : FiscalResult
    data class Retry(val message: String) : FiscalResult
    data class Rejected(val message: String) : FiscalResult
}
