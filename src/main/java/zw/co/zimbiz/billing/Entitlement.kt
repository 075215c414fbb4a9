/*
 * Holds a subscription's plan name, Long until value, and reference.
 */
package zw.co.zimbiz.billing

data class Entitlement(val plan: String, val until: Long, val reference: String)
