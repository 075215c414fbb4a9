package zw.co.zimbiz.core.data

import zw.co.zimbiz.core.security.SecureSettings

/** Dependencies the automatic backup worker needs. */
interface AutoBackupDependencies {
    /**
     * Source of the data the backup worker exports.
     */
    fun repository(): Repository
    fun preferences(): Preferences
    /**
     * Holds the optional passphrase under PASSPHRASE_KEY.
     */
    fun secure(): SecureSettings
}
