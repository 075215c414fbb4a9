/*
 * Renders the subscription page: when the current trial or plan ends, the plan tiers and, for
 * users allowed to manage settings, store offers, mobile-money details, restore and licence-code
 * activation. The composable reads offers, purchase status and a purchasing flag from the view
 * model as lifecycle-aware state and sends every purchase, restore, price reload and activation
 * back to the model. Offers are requested once on entry, and buying needs the hosting Activity,
 * which findActivity extracts from the Compose context.
 */
package zw.co.zimbiz.feature.subscription

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.ranges.coerceAtLeast
import zw.co.zimbiz.R
import zw.co.zimbiz.core.domain.Rules
import zw.co.zimbiz.core.export.date
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.feature.Action
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Choice
import zw.co.zimbiz.feature.DeveloperControls
import zw.co.zimbiz.feature.Field
import zw.co.zimbiz.feature.Page
import zw.co.zimbiz.feature.Tile

@Composable
fun Subscription(model: BizViewModel, book: Book) {
    // The non-null assertion throws if the book has no business, so this screen may only be shown
    // once one exists.
    val business = book.business!!
    val context = LocalContext.current
    val subscriptions = model.subscriptions
    val offers by model.subscriptionOffers.collectAsStateWithLifecycle()
    val purchaseStatus by model.purchaseStatus.collectAsStateWithLifecycle()
    val purchasing by model.purchasing.collectAsStateWithLifecycle()
    var licenceCode by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(business.phone) }
    // Falls back to an empty string when there are no mobile-money methods; the method and phone
    // fields are hidden in that case.
    var method by remember { mutableStateOf(subscriptions.methods.firstOrNull().orEmpty()) }
    // Keyed on Unit, so offers load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadOffers() }
    Page(stringResource(R.string.ui_choose_what_fits_your_business)) {
        // Trial lasts 30 days from the start date; a day is 86,400,000 ms.
        val endsAt = if (business.plan == "Trial") business.started + 2_592_000_000L else business.licenceUntil
        // Integer division truncates, so 1.5 days left (129,600,000 ms) shows 1; a past end date
        // goes negative and is clamped to 0.
        val daysLeft = ((endsAt - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0)
        Text("${if (business.plan == "Trial") "Trial" else "Plan"} ends ${date(endsAt)} • $daysLeft full days remaining")
        Text("A 3-day grace period follows. Your existing records and exports remain available after expiry.")
        Tile(
            "Current plan: ${business.plan}",
            if (Rules.active(business)) "Active • ${Rules.limit(business)} product limit" else
                "Expired • data and exports remain accessible"
        )
        Tile(
            stringResource(R.string.ui_free_trial_30_days_3_day_grace),
            "100 products • one owner • core sales and stock"
        )
        Tile("Starter", "500 products • sales, customers, debt book, receipts, basic reports and backup")
        Tile("Business", "5,000 products • staff permissions • advanced reports • automatic backups • full exports")
        // Everyone sees the plan tiles above, but returning from Page here hides payment, restore
        // and activation from users without the settings permission.
        if (!model.can("settings")) {
            Text("Ask the owner to manage the subscription.")
            return@Page
        }
        Text("Pay with ${subscriptions.store}", style = MaterialTheme.typography.titleMedium)
        if (subscriptions.methods.isNotEmpty()) {
            Choice("Mobile money", subscriptions.methods, method) { method = it }
            Field("$method number", phone) { phone = it }
        }
        // The loading hint disappears once any status text arrives, even with no offers, so the
        // status line replaces it.
        if (offers.isEmpty() && purchaseStatus == null) Text("Loading prices…")
        offers.forEach { offer ->
            Action((offer.plan + " • " + offer.price + " " + offer.detail).trim(), !purchasing) {
                // If no Activity is found, the tap does nothing.
                context.findActivity()?.let { model.buy(it, offer, phone, method) }
            }
        }
        if (purchasing) LinearProgressIndicator(Modifier.fillMaxWidth())
        purchaseStatus?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        OutlinedButton({ model.restorePurchases(phone) }, Modifier.fillMaxWidth(), enabled = !purchasing) {
            Text(
                if (subscriptions.methods.isEmpty()) "Restore purchases"
                else "Restore purchase (uses the number above)"
            )
        }
        // Refresh appears only when no offers arrived and no purchase is in progress.
        if (offers.isEmpty() && !purchasing) TextButton({ model.loadOffers() }, Modifier.fillMaxWidth()) {
            Text("Refresh prices")
        }
        if (subscriptions.acceptsCodes) {
            Text("Have a licence code?", style = MaterialTheme.typography.titleMedium)
            Text(
                "Codes are issued by the app operator, for example after a payment made in person.",
                style = MaterialTheme.typography.bodySmall
            )
            Field("Licence code", licenceCode) { licenceCode = it }
            // Activation stays disabled until the code has a non-blank character.
            Action(stringResource(R.string.ui_activate_licence), licenceCode.isNotBlank()) {
                model.activate(licenceCode)
            }
        }
        DeveloperControls(model, book)
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until it meets an Activity, returning null
 * when the chain ends at a context that is neither a wrapper nor an Activity.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
