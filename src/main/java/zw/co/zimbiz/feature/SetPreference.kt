package zw.co.zimbiz.feature

internal suspend fun BizViewModel.setPreference(key: String, value: Boolean) {
    // Printer options need the settings permission; biometric additionally requires the signed-in
    // user be an owner.
    if (key in setOf("autoPrint", "cutPaper")) check("settings")
    if (key == "biometric") {
        check("settings")
        require(book.value.users.any { it.id == user.value?.id && it.owner }) { "Only the owner can enable owner biometric access" }
    }
    preferences.set(key, value)
}
