package zw.co.zimbiz.feature.sales

import java.math.BigDecimal
import zw.co.zimbiz.core.model.Product

private class PopularityComparator(
    private val popularity: Map<String, BigDecimal>,
) : Comparator<Product> {
    /**
     * Arguments are swapped to sort highest popularity first; products without an entry count as
     * zero.
     */
    override fun compare(
        first: Product,
        second: Product,
    ): Int =
        compareValues(
            popularity[second.id] ?: BigDecimal.ZERO,
            popularity[first.id] ?: BigDecimal.ZERO,
        )
}
