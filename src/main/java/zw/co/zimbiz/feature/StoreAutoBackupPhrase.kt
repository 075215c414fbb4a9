/*
 * Writes the phrase to secure storage under the auto-backup passphrase key.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.data.AutoBackup

internal fun BizViewModel.storeAutoBackupPhrase(phrase: String) {
    secure.put(AutoBackup.PASSPHRASE_KEY, phrase)
}
