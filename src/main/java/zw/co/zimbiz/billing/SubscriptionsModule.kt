/*
 * Tells Hilt, in the application-wide component, to supply DirectSubscriptions wherever a
 * Subscriptions is injected.
 */
package zw.co.zimbiz.billing

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Binds the active subscription/payment backend. */
@Module
@InstallIn(SingletonComponent::class)
abstract class SubscriptionsModule {
    /**
     * Hilt generates the body, so no implementation is written here.
     */
    @Binds
    abstract fun subscriptions(impl: DirectSubscriptions): Subscriptions
}
