/*
 * Holds a payment's method name and amount, both as text.
 */
package zw.co.zimbiz.core.model

import kotlinx.serialization.Serializable

/**
 * The amount is a String, so any arithmetic must parse it first.
 */
@Serializable
data class Payment(val method: String, val amount: String)
