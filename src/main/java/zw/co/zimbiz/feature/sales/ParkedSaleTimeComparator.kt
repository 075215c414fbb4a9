package zw.co.zimbiz.feature.sales

import zw.co.zimbiz.core.model.ParkedSale

/**
 * Orders parked sales oldest first by time, ascending.
 */
private class ParkedSaleTimeComparator : Comparator<ParkedSale> {
    override fun compare(
        a: ParkedSale,
        b: ParkedSale,
    ) = compareValues(a.createdAt, b.createdAt)
}
