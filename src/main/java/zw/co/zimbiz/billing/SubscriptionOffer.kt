package zw.co.zimbiz.billing

/** A purchasable subscription offer. */
data class SubscriptionOffer(
    val id: String,
    val plan: String,
    val months: Int,
    val price: String,
    val detail: String = "",
)
