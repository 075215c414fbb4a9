/*
 * Appends an owner-recorded cash drawer adjustment to the business's cash entries, after
 * validating the currency, amount and reason.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.CashEntry
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money

suspend fun BizViewModel.recordCashMovement(currency: String, amount: String, reason: String) {
    Validation.currency(currency)
    Validation.decimal(amount, true)
    // A zero amount is rejected because the sign carries the direction: -20 records cash out and
    // 20 records cash in.
    require(dec(amount).signum() != 0 && reason.isNotBlank()) { "Enter cash in (+) or out (-) and a reason" }
    // The owner check runs inside the change block, so it is made against the users list in the
    // state being changed.
    change("users", "Owner cash movement", reason) { current ->
        require(current.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can record drawer adjustments" }
        val business = current.business!!
        current.copy(
            business = business.copy(
                cashEntries = business.cashEntries + CashEntry(
                    id = "manual:${id()}",
                    currency = currency,
                    amount = money(dec(amount)),
                    reason = reason,
                    actorId = user.value!!.id
                )
            )
        )
    }
}
