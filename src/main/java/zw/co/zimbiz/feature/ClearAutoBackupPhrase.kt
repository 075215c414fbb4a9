/*
 * Deletes the auto-backup passphrase entry from the view model's secure store.
 */
package zw.co.zimbiz.feature

import zw.co.zimbiz.core.data.AutoBackup

internal fun BizViewModel.clearAutoBackupPhrase() {
    secure.remove(AutoBackup.PASSPHRASE_KEY)
}
