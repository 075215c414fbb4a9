package zw.co.zimbiz.feature

private fun BizViewModel.storeAutoBackupPhrase(phrase: String) {
    // Same key that clearAutoBackupPhrase removes; both must change together.
    secure.put("backup.auto.passphrase", phrase)
}
