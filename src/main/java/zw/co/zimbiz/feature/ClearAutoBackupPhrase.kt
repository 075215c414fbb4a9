package zw.co.zimbiz.feature

internal fun BizViewModel.clearAutoBackupPhrase() {
    // Must match the key used by storeAutoBackupPhrase or the phrase stays stored.
    secure.remove("backup.auto.passphrase")
}
