/*
 * Hilt entry point on the singleton component that exposes the Repository, Preferences and
 * SecureSettings, for code that fetches them from the component rather than receiving them by
 * injection.
 */
package zw.co.zimbiz.core.data

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import zw.co.zimbiz.core.security.SecureSettings

/** Dependencies the automatic backup worker needs. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AutoBackupDependencies {
    fun repository(): Repository
    fun preferences(): Preferences
    fun secure(): SecureSettings
}
