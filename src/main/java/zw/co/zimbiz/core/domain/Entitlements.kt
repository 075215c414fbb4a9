/*
 * Lists the plans and the features each one includes, and answers whether a business may use a
 * given feature.
 */
package zw.co.zimbiz.core.domain

import zw.co.zimbiz.core.model.Business

object Entitlements {
    val plans = listOf(
        PlanDefinition("Trial", 100, Feature.entries.toSet() - Feature.STAFF),
        PlanDefinition("Starter", 500, setOf(Feature.CORE, Feature.BACKUP, Feature.EXPORT)),
        PlanDefinition("Business", 5000, Feature.entries.toSet()),
    )

    /** エクスポートは常に許可し、それ以外は有効な契約とプランの機能で判定する。 */
    fun allows(business: Business, feature: Feature): Boolean {
        if (feature == Feature.EXPORT) return true
        // first throws NoSuchElementException when the business's plan name matches no plan.
        return Rules.active(business) && plans.first{it.name==business.plan}.features.contains(feature)
    }
}
