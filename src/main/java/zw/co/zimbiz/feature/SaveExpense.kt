/*
 * Records an expense stamped with the current user's name after validating its amount, currency
 * and category, then calls onSaved.
 */
package zw.co.zimbiz.feature

import java.time.LocalDate
import java.time.ZoneId

import zw.co.zimbiz.core.domain.Validation
import zw.co.zimbiz.core.model.Expense
import zw.co.zimbiz.core.model.dec

suspend fun BizViewModel.saveExpense(dateText: String?, e: Expense, onSaved: () -> Unit) {
    // Date text becomes the start of that day in the device's time zone, as epoch millis; a null
    // date keeps e.time.
    val parsed = dateText?.let {
        LocalDate.parse(it).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    } ?: e.time
    change("expenses", "Expense recorded") { cur ->
        Validation.decimal(e.amount)
        Validation.currency(e.currency)
        require(dec(e.amount).signum() > 0 && e.category.isNotBlank()) { "Enter category and positive amount" }
        cur.copy(expenses = cur.expenses + e.copy(staff = user.value!!.name, time = parsed))
    }
    onSaved()
}
