/*
 * Hands each CheckoutDraft a flow emits to the view model's saveCheckout.
 */
package zw.co.zimbiz.feature.sales

import kotlinx.coroutines.flow.FlowCollector
import zw.co.zimbiz.core.model.CheckoutDraft
import zw.co.zimbiz.feature.BizViewModel

internal class CheckoutDraftCollector(
    private val vm: BizViewModel,
) : FlowCollector<CheckoutDraft> {
    override suspend fun emit(value: CheckoutDraft) {
        // Runs once per emitted draft, in emission order.
        vm.saveCheckout(value)
    }
}
