package zw.co.zimbiz.feature.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import zw.co.zimbiz.R
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page

/**
 * Sign-in: the user by name (the owner first chosen) and the PIN. The biometric button shows
 * only where the owner turned biometric unlock on for this device.
 */
@Composable
fun UnlockScreen(model: BizViewModel, book: Book, biometrics: () -> Unit) {
    val display by model.display.collectAsStateWithLifecycle()
    var name by rememberSaveable { mutableStateOf((book.users.firstOrNull { it.owner } ?: book.users.firstOrNull())?.name.orEmpty()) }
    var pin by rememberSaveable { mutableStateOf("") }
    Page(stringResource(R.string.ui_welcome_back), book.business?.name.orEmpty()) {
        Choice("User", book.users.map { it.name }, name) { name = it }
        Field(stringResource(R.string.ui_pin_leave_empty_if_none_set), pin, secret = true) { pin = it }
        Action(stringResource(R.string.ui_unlock)) { book.users.firstOrNull { it.name == name }?.let { model.unlock(it.id, pin) } }
        if (display.biometric) OutlinedButton(onClick = biometrics, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUnlockScreen.biometricUnlockLabel)
    }
}
