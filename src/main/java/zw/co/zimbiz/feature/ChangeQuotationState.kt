/*
 * Changes a quotation's document state inside a change block. It rejects any state outside the
 * four listed, quotations already converted to a sale, and quotations owned by someone else when
 * the user lacks reports permission.
 */
package zw.co.zimbiz.feature

internal suspend fun BizViewModel.changeQuotationState(state: String, id: String) {
    require(state in setOf("Draft", "Sent", "Accepted", "Declined"))
    change("sales", "Quotation status changed", "$id: $state") {
        // first throws NoSuchElementException when no draft has this id.
        val old = it.drafts.first { q -> q.id == id }
        require(old.convertedSaleId == null) { "Converted quotations cannot be changed" }
        require(can("reports") || old.staff == user.value?.name) { "This quotation belongs to another employee" }
        it.copy(drafts = it.drafts.map { q -> if (q.id == id) q.copy(updatedAt = System.currentTimeMillis(), documentState = state) else q })
    }
}
