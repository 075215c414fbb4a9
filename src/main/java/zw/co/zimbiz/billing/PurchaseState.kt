/*
 * Reports purchase progress as waiting, done with an entitlement, or failed with a message.
 */
package zw.co.zimbiz.billing

sealed interface PurchaseState {
    data class Waiting(val message: String) : PurchaseState
    data class Done(val entitlement: Entitlement) : PurchaseState
    data class Failed(val message: String) : PurchaseState
}
