package zw.co.zimbiz.feature

private fun BizViewModel.clearAutoBackupPhrase() {
    // Must match the key used by storeAutoBackupPhrase or the phrase stays stored.
    secure.remove("backup.auto.passphrase")
}
