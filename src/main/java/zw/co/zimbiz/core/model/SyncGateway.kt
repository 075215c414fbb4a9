/*
 * Declares a single suspending synchronize call whose outcome comes back as a Result with no
 * payload.
 */
package zw.co.zimbiz.core.model

interface SyncGateway {
    suspend fun synchronize(): Result<Unit>
}
