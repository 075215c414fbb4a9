/*
 * Builds the settings screen where the business edits the branding that appears on its documents.
 * Edits go into a local draft brand, seeded from the saved one; every field replaces the draft
 * with a changed copy. The normalised draft drives the live receipt preview and the sample invoice
 * and receipt actions. Validation of the draft decides whether Save and the sample buttons are
 * enabled, while choosing or removing the logo goes straight to the view model. Users without the
 * "settings" permission see only a read-only preview.
 */
package zw.co.zimbiz.feature.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import zw.co.zimbiz.R
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.ThermalReceipt
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Business
import zw.co.zimbiz.feature.AttachmentThumbnail
import zw.co.zimbiz.feature.BizViewModel
import zw.co.zimbiz.feature.Toggle

/** Logo, details and wording shown on documents. */
@Composable
fun BrandingPanel(vm: BizViewModel, book: Book) {
    val context = LocalContext.current
    // Throws if the book has no business, so this panel must only be shown for a book that has
    // one.
    val business = book.business!!
    val display by vm.display.collectAsStateWithLifecycle()
    // The draft is keyed on the saved brand, so when a save or any other change updates
    // business.brand the draft resets to it, and any unsaved edits are dropped.
    var value by remember(business.brand) { mutableStateOf(business.brand) }
    val can = vm.can("settings")
    // The picker returns null when the user cancels, and then nothing happens. The logo is handed
    // to the view model at once; it is not part of the draft and is not held back for Save.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.logo(context, uri)
    }
    // The preview always shows what you are typing, saved or not.
    val previewing = business.copy(brand = Brand.normalise(value))
    // Holds the message of whatever validate throws on the normalised draft, or null when it
    // passes. It is recomputed only when the draft changes.
    val problem = remember(value) { runCatching { Brand.validate(Brand.normalise(value)) }.exceptionOrNull()?.message }

    Text("Branding", style = MaterialTheme.typography.titleLarge)
    Text(
        "Your logo and details appear on receipts, invoices, quotations, statements, reminders and " +
            "reports. The \"Not a fiscal tax invoice\" notice always stays.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Without permission the function returns early, so none of the editing controls below are
    // composed. The preview then shows the saved brand, because the draft is never edited.
    if (!can) {
        Text("Ask the owner to change branding.", style = MaterialTheme.typography.bodyMedium)
        ReceiptPreview(previewing, display.paperWidth)
        return
    }

    Text("Logo", style = MaterialTheme.typography.titleMedium)
    AttachmentThumbnail(business.logo, "Business logo")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { pickLogo.launch(arrayOf("image/*")) }) {
            Text(if (business.logo == null) stringResource(R.string.ui_choose_business_logo) else "Change logo")
        }
        if (business.logo != null) {
            TextButton(onClick = { vm.removeLogo() }) { Text(stringResource(R.string.ui_remove_logo)) }
        }
    }
    Text("A square logo on a white background prints best.", style = MaterialTheme.typography.bodySmall)
    // The toggles and fields below change only the draft; nothing is stored until Save is pressed.
    Toggle("Show logo on PDF invoices, receipts and reports", value.logoOnDocuments) {
        value = value.copy(logoOnDocuments = it)
    }
    Toggle("Print logo on thermal receipts", value.logoOnReceipts) {
        value = value.copy(logoOnReceipts = it)
    }
    if (value.logoOnReceipts) {
        Text(
            "Print a sample receipt to check it. Turn this off if the logo prints as random marks; " +
                "a few printers do not support pictures.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Text("Business details", style = MaterialTheme.typography.titleMedium)
    BrandField("Tagline (e.g. Fresh groceries daily)", value.tagline) { value = value.copy(tagline = it) }
    BrandField("Address", value.address, lines = 3) { value = value.copy(address = it) }
    BrandField("Email", value.email, keyboard = KeyboardType.Email) {
        value = value.copy(email = it)
    }
    BrandField("Website or social page", value.website, keyboard = KeyboardType.Uri) {
        value = value.copy(website = it)
    }
    BrandField("ZIMRA TIN / BP number", value.taxNumber) { value = value.copy(taxNumber = it) }
    BrandField("VAT number (if registered)", value.vatNumber) { value = value.copy(vatNumber = it) }
    BrandField("Company registration number", value.registration) { value = value.copy(registration = it) }
    Text(
        "Phone number and business name are in More → Business → Business settings.",
        style = MaterialTheme.typography.bodySmall,
    )

    Text("Wording", style = MaterialTheme.typography.titleMedium)
    BrandField("Receipt footer (e.g. returns policy, thank-you note)", value.receiptFooter, lines = 3) {
        value = value.copy(receiptFooter = it)
    }
    BrandField("Invoice and quotation terms (e.g. valid for 14 days)", value.documentTerms, lines = 4) {
        value = value.copy(documentTerms = it)
    }
    BrandField("How customers pay you (bank, EcoCash merchant code…)", value.paymentDetails, lines = 3) {
        value = value.copy(paymentDetails = it)
    }
    Text(
        "Payment details appear on invoices, quotations, statements, reminders and receipts that " +
            "still have a balance.",
        style = MaterialTheme.typography.bodySmall,
    )

    Text("Heading colour", style = MaterialTheme.typography.titleMedium)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The check is case-insensitive, so a typed "#ffffff" marks a palette entry stored as
        // "#FFFFFF" as chosen. Clicking a swatch writes the palette's own spelling into the draft.
        for ((name, hex) in Brand.palette) {
            val chosen = value.accent.equals(hex, ignoreCase = true)
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(Brand.rgb(hex)))
                    .border(
                        width = if (chosen) 3.dp else 1.dp,
                        color = if (chosen) MaterialTheme.colorScheme.onSurface else Color.LightGray,
                        shape = CircleShape,
                    )
                    .clickable { value = value.copy(accent = hex) }
                    .semantics { contentDescription = "$name heading colour" + if (chosen) ", selected" else "" },
                contentAlignment = Alignment.Center,
            ) {
                if (chosen) Text("✓", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
    // Free text is allowed here, so a half-typed colour is caught by the validation message below,
    // not by the swatches.
    BrandField("Or your brand colour as #RRGGBB", value.accent) {
        value = value.copy(accent = it)
    }
    if (problem != null) {
        Text(problem, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
    // Enabled only when the draft is valid and differs from the saved brand. After a successful
    // save the draft resets to the new saved brand, so the button turns off again.
    Button(
        onClick = { vm.brand(value) },
        modifier = Modifier.fillMaxWidth(),
        enabled = problem == null && value != business.brand,
    ) { Text(stringResource(R.string.ui_save_branding)) }
    if (value != business.brand) {
        Text("Unsaved changes. The preview already shows them.", style = MaterialTheme.typography.bodySmall)
    }

    Text("Preview", style = MaterialTheme.typography.titleMedium)
    ReceiptPreview(previewing, display.paperWidth)
    // Samples use the normalised draft, so unsaved edits can be tried. They stay disabled while
    // the draft fails validation.
    OutlinedButton(
        onClick = { vm.previewSampleInvoice(context, previewing) },
        modifier = Modifier.fillMaxWidth(),
        enabled = problem == null,
    ) { Text(stringResource(R.string.ui_preview_sample_invoice)) }
    // The print button appears only once a printer address is set.
    if (display.printerAddress.isNotBlank()) {
        OutlinedButton(
            onClick = { vm.printSampleReceipt(context, previewing) },
            modifier = Modifier.fillMaxWidth(),
            enabled = problem == null,
        ) { Text(stringResource(R.string.ui_print_sample_receipt)) }
    }
    Text("Samples use made-up items and are not recorded.", style = MaterialTheme.typography.bodySmall)
}

/**
 * Single-line text field used for every brand field. With lines above 1 it becomes multi-line with
 * that minimum height; for example, lines = 3 shows at least three rows and allows line breaks.
 */
@Composable
private fun BrandField(
    label: String,
    value: String,
    lines: Int = 1,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        minLines = lines,
        singleLine = lines == 1,
    )
}

/** Monospace preview at the receipt's column width, as a receipt prints it. */
@Composable
private fun ReceiptPreview(business: Business, paperWidth: Int) {
    // The column count comes from the paper width, and every line below is laid out to it.
    val columns = ThermalReceipt.columns(paperWidth)
    // The sample book and sale are built from this business, and the receipt lines are laid out
    // only when the business or the column count differs from the previous call, not on every
    // recomposition.
    val lines = remember(business, columns) {
        val (book, sale) = Brand.sample(business)
        ThermalReceipt.sale(book, sale, columns)
    }
    // Fixed paper-like colours, so the preview looks like a printed receipt whatever the app theme
    // is.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFFFFDF7),
            contentColor = Color(0xFF1E1E1E),
        ),
    ) {
        Column(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The logo is shown only when receipt printing of the logo is on and a logo exists,
            // matching what a printer would get.
            if (business.brand.logoOnReceipts && business.logo != null) {
                // The box is sized from the column count (for example, 32 columns give 230.4 dp),
                // so the logo centres over the text block rather than the whole card.
                Box(
                    modifier = Modifier.width((columns * 7.2).dp),
                    contentAlignment = Alignment.Center,
                ) { AttachmentThumbnail(business.logo, "Logo on receipt") }
            }
            lines.forEach { line ->
                Text(
                    text = ThermalReceipt.plain(listOf(line), columns).ifEmpty { " " },
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = if (line.tall) 26.sp else 16.sp,
                    fontWeight = if (line.bold) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
    // The caption gives the paper width used for the preview and where to change it.
    Text(
        "$paperWidth" + "mm paper • change it in More → Printer",
        style = MaterialTheme.typography.bodySmall,
    )
}
