/*
 * Describes a plan by its name, product limit and feature set.
 */
package zw.co.zimbiz.core.domain

data class PlanDefinition(
    val name: String,
    val productLimit: Int,
    val features: Set<Feature>,
)
