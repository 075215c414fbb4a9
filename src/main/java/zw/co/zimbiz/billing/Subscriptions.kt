package zw.co.zimbiz.billing

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/** Subscribes a business to ZimBiz OS through a payment backend. */
interface Subscriptions {
    /** Available offers. */
    suspend fun offers(): List<SubscriptionOffer>

    /** Start a purchase of [offer] for [business] using payment [method]. Emits the purchase progress. */
    fun purchase(
        activity: Activity?,
        offer: SubscriptionOffer,
        business: String,
        phone: String?,
        method: String,
    ): Flow<PurchaseState>

    /** Payment methods currently supported. */
    val methods: List<String>

    /** The store backing the offers. */
    val store: String

    /** Whether this deployment accepts promo/voucher codes. */
    val acceptsCodes: Boolean

    /** Look up the current entitlement for a business. */
    suspend fun restore(business: String, phone: String?): Entitlement?
}
