package zw.co.zimbiz.core.domain

import java.math.BigDecimal
import java.math.RoundingMode
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.core.model.Movement
import zw.co.zimbiz.core.model.Product
import zw.co.zimbiz.core.model.StockCount
import zw.co.zimbiz.core.model.StockCountLine
import zw.co.zimbiz.core.model.StockTake
import zw.co.zimbiz.core.model.StockTakeEntry
import zw.co.zimbiz.core.model.dec

/**
 * Stock control: manual stock in/out, stock counts, reorder suggestions and loss totals.
 *
 * Each adjustment appends a [Movement] and updates the product's quantity in
 * the same [Book] copy. Posting a count adds one movement per product whose
 * counted quantity differs from the expected one.
 */
object StockControl {
    /** Movement categories. Stock in adds to on-hand, stock out subtracts. */
    val stockIn = listOf("Received", "Customer return", "Found", "Correction")
    /**
     * "Correction" is in both lists, so it is accepted for either direction.
     */
    val stockOut = listOf("Damaged", "Expired", "Theft or loss", "Own use", "Given away", "Correction")

    /**
     * The stock-out categories counted as losses in the loss report.
     * Correction is not included.
     */
    val losses = setOf("Damaged", "Expired", "Theft or loss", "Own use", "Given away")

    const val COUNT = "Stock count"

    /**
     * This is one day in milliseconds, the unit used for movement and sale times.
     */
    private const val DAY = 86_400_000L

    /** Every category string that may ever appear on a movement. */
    val categories = (stockIn + stockOut + COUNT).toSet()

    /**
     * For example, 2.500 becomes "2.5" and 1E+1 becomes "10".
     */
    fun quantity(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    /** A manual stock adjustment. [delta] may be negative. */
    fun adjust(book: Book, productId: String, delta: String, category: String, note: String, now: Long = System.currentTimeMillis()): Book {
        val business = requireNotNull(book.business)
        Validation.decimal(delta, negative = true, scale = 3)
        val change = dec(delta)
        require(change.signum() != 0) { "Enter a quantity" }
        // A blank category is allowed only with a note, and then the reason is the note alone. A
        // named category must match the direction of the change.
        if (category.isBlank()) require(note.isNotBlank()) { "Choose or enter a reason" }
        else require(if (change.signum() > 0) category in stockIn else category in stockOut) {
            "Choose a reason that matches stock in or stock out"
        }
        // For example, "Damaged" with the note "cracked" gives "Damaged — cracked". Blank parts
        // are dropped, so no separator is left dangling.
        val reason = listOf(category, note.trim()).filter { it.isNotBlank() }.joinToString(" — ")
        require(reason.length <= 300) { "Keep the note under 300 characters" }
        val product = book.products.firstOrNull { it.id == productId } ?: throw IllegalArgumentException("Product not found")
        val after = dec(product.quantity).add(change)
        require(after.signum() >= 0 || business.negativeStock) {
            "Not enough stock: ${product.name} has ${product.quantity} ${product.unit}"
        }
        // The resulting quantity must also pass the same 3-place decimal check, so an adjustment
        // cannot store a value the input rules would reject.
        Validation.decimal(after.toPlainString(), negative = true, scale = 3)
        val movement = Movement(productId = productId, delta = change.toPlainString(), reason = reason, time = now,
            category = category, unitCost = product.cost, currency = product.currency)
        val updated = book.products.map { p -> if (p.id == productId) p.copy(quantity = after.toPlainString(), updatedAt = now) else p }
        return book.copy(products = updated, movements = book.movements + movement)
    }

    // Stock counts

    /** Begin a count session. Only one may be open at a time. */
    fun startCount(book: Book, actorId: String, now: Long = System.currentTimeMillis()): Book {
        val business = requireNotNull(book.business)
        require(business.inventory) { "Turn on inventory tracking before counting stock" }
        // This keeps only one session open, so recorded entries always belong to it.
        require(business.stockTake == null) { "A stock count is already in progress" }
        return book.copy(business = business.copy(stockTake = StockTake(actorId = actorId, started = now)))
    }

    /** Record the counted quantity for one product. A blank count removes the entry. */
    fun record(book: Book, productId: String, counted: String, now: Long = System.currentTimeMillis()): Book {
        val business = requireNotNull(book.business)
        val session = business.stockTake ?: throw IllegalArgumentException("Start a stock count first")
        val product = book.products.firstOrNull { it.id == productId } ?: throw IllegalArgumentException("Product not found")
        // A blank count removes the product's entry, so it takes no part in posting.
        val entries = if (counted.trim().isEmpty()) session.entries - productId
        else {
            Validation.decimal(counted.trim(), scale = 3)
            // The expected quantity is snapshotted when the count is recorded. At posting, the
            // difference (counted minus this snapshot) is added to whatever quantity the product
            // has then, not to the snapshot.
            session.entries + (productId to StockTakeEntry(expected = product.quantity, counted = counted.trim(), countedAt = now))
        }
        return book.copy(business = business.copy(stockTake = session.copy(entries = entries)))
    }

    /**
     * Post the count: each counted product whose count differs becomes a
     * "Stock count" movement for the difference, and the product quantities
     * are updated with it.
     */
    fun finishCount(book: Book, actorId: String, reference: String, now: Long = System.currentTimeMillis()): Book {
        val business = requireNotNull(book.business)
        val session = business.stockTake ?: throw IllegalArgumentException("No stock count is in progress")
        require(session.entries.isNotEmpty()) { "Count at least one product before posting" }
        // With no reference given, the default is numbered from the saved count history. For
        // example, three saved counts give "Count 4".
        val ref = reference.trim().ifBlank { "Count ${business.stockCounts.size + 1}" }
        require(ref.length <= 100) { "Use a reference of up to 100 characters" }
        val byId = book.products.associateBy { it.id }
        val lines = session.entries.map { (productId, entry) ->
            val product = byId[productId] ?: throw IllegalArgumentException("A counted product no longer exists")
            // Name, cost and currency come from the product as it is at posting time, not from
            // when the entry was recorded.
            StockCountLine(productId, product.name, entry.expected, entry.counted, product.cost, product.currency)
        }
        val movements = lines.mapNotNull { line ->
            val difference = dec(line.counted).subtract(dec(line.expected))
            if (difference.signum() == 0) null
            else Movement(productId = line.productId, delta = difference.toPlainString(),
                reason = "Stock count $ref: counted ${line.counted}, expected ${line.expected}",
                time = now, category = COUNT, unitCost = line.unitCost, currency = line.currency)
        }
        // The entries map holds at most one entry per product, so there is at most one movement
        // per product and this map loses nothing.
        val shift = movements.associate { it.productId to dec(it.delta) }
        val updated = book.products.map { p ->
            val change = shift[p.id] ?: return@map p
            val after = dec(p.quantity).add(change)
            // Throwing here aborts the whole post. No movement is added and the session stays
            // open, because the caller keeps the unchanged book.
            require(after.signum() >= 0 || business.negativeStock) {
                "${p.name} would fall below zero. Recount it before posting."
            }
            p.copy(quantity = after.toPlainString(), updatedAt = now)
        }
        val saved = StockCount(id = session.id, reference = ref, actorId = actorId,
            startedAt = session.started, time = now, lines = lines)
        return book.copy(
            products = updated,
            movements = book.movements + movements,
            business = business.copy(stockTake = null, stockCounts = business.stockCounts + saved)
        )
    }

    /** Abandon the open count, discarding its entries. */
    fun cancelCount(book: Book): Book {
        val business = requireNotNull(book.business)
        require(business.stockTake != null) { "No stock count is in progress" }
        return book.copy(business = business.copy(stockTake = null))
    }

    // Reorder list

    /** One product to reorder, with the figures behind the suggestion. */
    data class ReorderLine(
        val product: Product,
        val sold30: BigDecimal,
        /** Days of stock left at the current 30-day sales rate, or null with no sales. */
        val cover: BigDecimal?,
        val suggested: BigDecimal,
        val reason: String
    )

    /** Quantities sold per product since [from], from completed sales only. */
    fun soldSince(book: Book, from: Long): Map<String, BigDecimal> {
        val sold = HashMap<String, BigDecimal>()
        for (sale in book.sales) {
            // Only completed sales at or after [from] count. Each line adds its quantity to the
            // product's running total.
            if (sale.status != "Completed" || sale.time < from) continue
            for (line in sale.lines) sold[line.productId] = (sold[line.productId] ?: BigDecimal.ZERO) + dec(line.quantity)
        }
        return sold
    }

    fun daysOfCover(quantity: BigDecimal, sold: BigDecimal, days: Int): BigDecimal? {
        if (sold.signum() <= 0) return null
        val onHand = quantity.max(BigDecimal.ZERO)
        // Negative stock is treated as zero, so the cover is never negative. For example, 12 on
        // hand with 40 sold in 30 days gives 12 × 30 / 40 = 9.0 days.
        return onHand.multiply(BigDecimal.valueOf(days.toLong())).divide(sold, 1, RoundingMode.HALF_UP)
    }

    /**
     * Reorder suggestions: active products at or below their threshold, or within
     * [horizonDays] of running out at the last 30 days' sales rate. The suggested
     * quantity is the product's reorder quantity, or the last 30 days' sales when
     * none is set (at least one), plus any shortfall below zero.
     */
    fun reorderList(book: Book, now: Long = System.currentTimeMillis(), horizonDays: Int = 7): List<ReorderLine> {
        val thirtyDays = soldSince(book, now - 30 * DAY)
        return book.products.filter { it.active }.mapNotNull { product ->
            val onHand = dec(product.quantity)
            val sold30 = thirtyDays[product.id] ?: BigDecimal.ZERO
            // Cover is null when nothing was sold in the window, so such a product is listed only
            // if it is low.
            val cover = daysOfCover(onHand, sold30, days = 30)
            val low = onHand <= dec(product.threshold)
            val runningOut = cover != null && cover <= BigDecimal.valueOf(horizonDays.toLong())
            if (!low && !runningOut) return@mapNotNull null
            // The fallback order is the reorder quantity if positive, then the 30-day sales if
            // positive, then 1.
            val target = dec(product.reorder).takeIf { it.signum() > 0 }
                ?: sold30.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
            // Any shortfall below zero is added on top of the target. For example, -3 on hand with
            // a reorder quantity of 10 suggests 13.
            val suggested = target.add(onHand.negate().max(BigDecimal.ZERO))
            val reason = when {
                // Low stock takes precedence in the reason even when the product is also running
                // out.
                low -> "At or below low-stock level (${product.threshold})"
                else -> "About ${cover} days left at recent sales"
            }
            ReorderLine(product, sold30, cover, suggested, reason)
        }.sortedWith(
            // Products with a supplier first, then by supplier name, then fewest days of cover.
            compareBy({ it.product.supplier.isBlank() },
                { it.product.supplier.lowercase() },
                { it.cover ?: BigDecimal(Int.MAX_VALUE) })
        )
    }

    /** The list as a message ready to send, grouped by supplier. */
    fun reorderText(business: Business, lines: List<ReorderLine>): String = buildString {
        append("${business.name} — order list")
        // groupBy keeps first-seen order, which follows the sort from reorderList when given its
        // output.
        lines.groupBy { it.product.supplier.ifBlank { "No supplier set" } }.forEach { (supplier, group) ->
            append("\n\n$supplier")
            for (line in group) append("\n• ${line.product.name}: ${quantity(line.suggested)} ${line.product.unit}")
        }
    }

    // Stock on hand

    /** Counts of active, low and out-of-stock products, and stock value per currency. */
    data class Summary(
        val products: Int,
        val low: Int,
        val out: Int,
        val value: Map<String, BigDecimal>
    )

    fun summary(book: Book): Summary {
        val stocked = book.products.filter { it.active }
        return Summary(
            products = stocked.size,
            low = stocked.count { dec(it.quantity).signum() > 0 && dec(it.quantity) <= dec(it.threshold) },
            out = stocked.count { dec(it.quantity).signum() <= 0 },
            value = stocked.groupBy { it.currency }.mapValues { (_, group) ->
                group.fold(BigDecimal.ZERO) { acc, p -> acc.add(dec(p.quantity).max(BigDecimal.ZERO).multiply(dec(p.cost))) }
                    .setScale(2, RoundingMode.HALF_UP)
            }
        )
    }

    // Loss report

    /**
     * What stock loss has cost since [from], summed per reason and per currency.
     *
     * Only movements carrying a captured unit cost are counted.
     */
    fun lossTotals(book: Book, from: Long): List<Triple<String, String, BigDecimal>> =
        book.movements
            .filter { it.time >= from && it.unitCost.isNotBlank() && (it.category in losses || (it.category == COUNT && dec(it.delta).signum() < 0)) }
            .groupBy { it.category to it.currency }
            .map { (key, group) ->
                val (category, currency) = key
                // Loss movements have a negative delta, so these totals are negative. Sorting
                // ascending puts the largest loss first.
                val total = group.fold(BigDecimal.ZERO) { acc, m -> acc.add(value(m) ?: BigDecimal.ZERO) }
                Triple(category, currency, total)
            }
            .sortedBy { it.third }

    /** Value of a movement at the cost captured on it, or null when none was recorded. */
    fun value(movement: Movement): BigDecimal? {
        if (movement.unitCost.isBlank()) return null
        // The sign follows the delta. For example, -2 at a unit cost of 3.455 gives -6.91.
        return dec(movement.delta).multiply(dec(movement.unitCost)).setScale(2, RoundingMode.HALF_UP)
    }
}
