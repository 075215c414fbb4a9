package zw.co.zimbiz.feature

import androidx.lifecycle.ViewModel
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import zw.co.zimbiz.core.model.Debt
import zw.co.zimbiz.core.model.LocalUser
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.core.model.dec
import zw.co.zimbiz.core.model.id
import zw.co.zimbiz.core.model.money

class BizViewModel : ViewModel() {
    val user = MutableStateFlow<LocalUser?>(null)

    fun updateUser(id: String, permissions: Set<String>) = run {
        change("users", "Staff permissions changed") { current ->
            require(current.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can grant staff permissions" }
            // The target must exist and not be an owner, so owner permissions can never be changed
            // here.
            require(current.users.any { it.id == id && !it.owner })
            current.copy(users = current.users.map { if (it.id == id) it.copy(permissions = permissions) else it })
        }
    }

    fun renameCategory(from: String, to: String) = run {
        change("inventory", "Category renamed") {
            require(to.isNotBlank())
            // Renaming to an existing name merges the two categories, and an unknown source name
            // changes nothing.
            it.copy(products = it.products.map { p -> if (p.category == from) p.copy(category = to) else p })
        }
    }

    fun void(sale: Sale, reason: String) = run {
        change("void", "Sale voided", reason) { state ->
            require(reason.isNotBlank()) { "A reason is required" }
            val target = state.sales.first { it.id == sale.id }
            val business = state.business!!
            // Runs before the status check, so a sale with a live fiscal entry is refused even if
            // it is still Completed; only NeedsConfiguration or Cancelled entries allow a plain
            // void.
            require(business.fiscalOutbox.none { it.document.sourceSaleId == target.id && it.state !in setOf("NeedsConfiguration", "Cancelled") }) { "A prepared signed fiscal receipt needs a credit note; ordinary voiding is blocked" }
            require(target.status == "Completed") { "Sale already voided" }
            // Counter-movements that put the sold stock back
            val returnedMovements = state.movements.filter { it.saleId == sale.id }.map {
                // Each counter-movement gets a fresh id and negated delta, e.g. a sale movement of
                // "-3" becomes "3", so the void adds stock back without rewriting the original
                // history.
                it.copy(id = id(), delta = dec(it.delta).negate().toPlainString(), reason = "Void: $reason", time = System.currentTimeMillis())
            }
            // Sums every debt tied to the sale, including earlier payments recorded against it;
            // the sum is the balance still owed, and zero adds no debt.
            val receivable = state.debts.filter { it.saleId == sale.id }
                .fold(BigDecimal.ZERO) { total, debt -> total + dec(debt.amount) }
            state.copy(
                business = business.copy(fiscalOutbox = business.fiscalOutbox.map { if (it.document.sourceSaleId == sale.id) it.copy(state = "Cancelled", reason = reason) else it }),
                sales = state.sales.map { if (it.id == sale.id) it.copy(status = "Voided", updatedAt = System.currentTimeMillis()) else it },
                products = state.products.map { product ->
                    product.copy(quantity = (dec(product.quantity) + returnedMovements.filter { it.productId == product.id }.fold(BigDecimal.ZERO) { total, movement -> total + dec(movement.delta) }).toPlainString())
                },
                movements = state.movements + returnedMovements,
                debts = state.debts + if (receivable.signum() != 0) listOf(
                    Debt(
                        customerId = target.customerId!!,
                        amount = money(receivable.negate()),
                        currency = target.currency,
                        rate = target.rate,
                        saleId = target.id,
                        reason = "Void: $reason"
                    )
                ) else emptyList()
            )
        }
    }

}
