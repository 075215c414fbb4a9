package zw.co.zimbiz.feature

internal fun BizViewModel.storeAutoBackupPhrase(phrase: String) {
    // Same key that clearAutoBackupPhrase removes; both must change together.
    secure.put("backup.auto.passphrase", phrase)
}
