package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.Business

/** Subscription plans and their Google Play products. */
object Plans {
    /** Google Play subscription product ids. */
    const val PLAY_STARTER = "zimbiz_starter"
    const val PLAY_BUSINESS = "zimbiz_business"

    /** Length of a subscription purchase. */
    const val PLAY_LEASE_MS = 7L * 24 * 60 * 60 * 1000

    /** Paid plans, weakest to strongest. */
    val paid = listOf("Starter", "Business")

    fun planForProduct(productId: String): String? = when (productId) {
        PLAY_STARTER -> "Starter"
        PLAY_BUSINESS -> "Business"
        else -> null
    }

    /** Rank of a plan — higher is stronger. Anything that isn't a paid plan ranks 0. */
    fun rank(plan: String): Int = paid.indexOf(plan) + 1

    /** Months an ISO-8601 period grants (P1M / P1Y), or null if not a valid plan period. */
    fun months(period: String): Int? {
        // Only a bare count and one unit match; P1W, P1D or a combined P1Y6M return null.
        val m = Regex("""P(\d+)([MY])""").matchEntire(period) ?: return null
        val n = m.groupValues[1].toInt()
        // P2Y gives 24 months and P3M gives 3.
        return if (m.groupValues[2] == "Y") n * 12 else n
    }

    /**
     * Applies a paid plan and its licence end. A lapsed or unpaid current plan is replaced, a
     * stronger plan replaces a weaker one, the same plan keeps the later end, and a weaker plan
     * inside the window leaves the stronger one in place.
     */
    fun apply(business: Business, plan: String, until: Long, now: Long = System.currentTimeMillis()): Business {
        require(plan in paid) { "Unknown plan $plan" }
        // A plan that is not paid, or whose licence ended at or before now, counts as no current
        // plan.
        val current = business.plan.takeIf { it in paid && business.licenceUntil > now }
        if (current == null) {
            return business.copy(plan = plan, licenceUntil = until)
        }

        // A stronger plan takes over with its own end, even if that end is earlier than the
        // current one.
        if (rank(plan) > rank(current)) {
            return business.copy(plan = plan, licenceUntil = until)
        }
        // Renewing the same plan never shortens the licence: the later of the two ends wins.
        if (plan == current) return business.copy(licenceUntil = maxOf(until, business.licenceUntil))
        return business
    }

    /**
     * Normalises the number a customer types for mobile-money cash-out and checks that it belongs to
     * the network they chose. Local mobile numbers are ten digits starting with 07; EcoCash numbers
     * start with 077 or 078 and OneMoney numbers with 071.
     */
    fun mobileMoneyNumber(phone: String, method: String): String {
        val local = localMobileNumber(phone)
        val prefixes = when (method) {
            "EcoCash" -> listOf("077", "078")
            "OneMoney" -> listOf("071")
            else -> throw IllegalArgumentException("Choose EcoCash or OneMoney.")
        }
        // The prefix is checked on the normalised number, so +263 77... passes as 077.
        if (prefixes.none { local.startsWith(it) }) {
            require(false) {
                "$local is not a $method number. $method numbers start with ${prefixes.joinToString(" or ")}."
            }
        }
        return local
    }

    /** Local 07XXXXXXXX format for a Zimbabwe mobile number. */
    fun localMobileNumber(phone: String): String {
        var digits = phone.filter { it.isDigit() }
        // The country code is swapped for the leading zero, so 263771234567 becomes 0771234567.
        if (digits.startsWith("263")) digits = "0" + digits.drop(3)
        // Nine digits starting with 7 are a number typed without its leading zero.
        if (digits.length == 9 && digits.startsWith("7")) digits = "0$digits"
        require(digits.matches(Regex("""07\d{8}"""))) { "Enter the mobile money number as 07XX XXX XXX." }
        return digits
    }
}
