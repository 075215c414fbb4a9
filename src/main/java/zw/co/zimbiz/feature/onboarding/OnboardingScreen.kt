package zw.co.zimbiz.feature.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.SectionTitle
import zw.co.zimbiz.feature.Toggle

/**
 * First start: the business, its owner and how it trades. The model refuses blank names and
 * shows why; the fields start from Business's defaults.
 */
@Composable
fun OnboardingScreen(model: BizViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var owner by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf("General trader") }
    var currency by rememberSaveable { mutableStateOf("USD") }
    var dual by rememberSaveable { mutableStateOf(true) }
    var rate by rememberSaveable { mutableStateOf("27") }
    var inventory by rememberSaveable { mutableStateOf(true) }
    var credit by rememberSaveable { mutableStateOf(true) }
    var pin by rememberSaveable { mutableStateOf("") }
    Page(stringResource(R.string.ui_your_business_in_your_hands), stringResource(R.string.ui_sales_stock_and_your_debt_book_works_without_internet)) {
        Field(stringResource(R.string.ui_business_name), name) { name = it }
        Field(stringResource(R.string.ui_owner_name), owner) { owner = it }
        Field(stringResource(R.string.ui_phone_optional), phone) { phone = it }
        Field(stringResource(R.string.ui_business_type), type) { type = it }
        Text(stringResource(R.string.ui_preferred_language_english_interface), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Choice(stringResource(R.string.ui_currency), listOf("USD", "ZiG"), currency) { currency = it }
        Toggle(stringResource(R.string.ui_use_both_currencies), dual) { dual = it }
        // The rate is asked only of a business that charges in both currencies.
        if (dual) {
            SectionTitle(stringResource(R.string.ui_your_exchange_rate))
            Field(stringResource(R.string.ui_zig_for_1_usd_enter_your_rate), rate, decimal = true) { rate = it }
            Text(stringResource(R.string.ui_your_own_recorded_rate_not_an_official_rate), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Toggle(stringResource(R.string.ui_track_inventory), inventory) { inventory = it }
        Toggle(stringResource(R.string.ui_allow_customer_credit), credit) { credit = it }
        Field(stringResource(R.string.ui_optional_pin_6_characters), pin, secret = true) { pin = it }
        Text(stringResource(R.string.ui_your_data_stays_on_this_device_make_regular_encrypted_backups_thi), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Action(stringResource(R.string.ui_start_my_30_day_trial)) {
            model.onboard(Business(name = name.trim(), owner = owner.trim(), phone = phone.trim(), type = type.trim(), currency = currency, dual = dual, rate = rate, inventory = inventory, credit = credit), pin)
        }
        // The demo business is fictional; the model fills it with DEMO products, a customer and a sale.
        OutlinedButton(
            onClick = { model.onboard(Business(name = "DEMO • Fictional shop", owner = "Demo owner", demo = true), "") },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsOnboardingScreen.exploreDemoLabel,
        )
    }
}
