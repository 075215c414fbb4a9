/*
 * Receives purchase states from a flow and reflects them in the view model. Waiting and failed
 * messages are shown as the purchase status, and a completed purchase grants the entitlement.
 */
package zw.co.zimbiz.feature

import kotlinx.coroutines.flow.FlowCollector

import zw.co.zimbiz.billing.PurchaseState
import zw.co.zimbiz.core.export.date

internal class PurchaseCollector(private val viewModel: BizViewModel) : FlowCollector<PurchaseState> {
    override suspend fun emit(value: PurchaseState) {
        when (value) {
            is PurchaseState.Waiting -> viewModel.purchaseStatus.value = value.message
            is PurchaseState.Failed -> viewModel.purchaseStatus.value = value.message
            is PurchaseState.Done -> {
                // The entitlement is granted before the confirmation message is set.
                viewModel.entitle(value.entitlement, "Subscription purchased")
                viewModel.purchaseStatus.value = "${value.entitlement.plan} plan active until ${date(value.entitlement.until)}. Thank you!"
            }
        }
    }
}
