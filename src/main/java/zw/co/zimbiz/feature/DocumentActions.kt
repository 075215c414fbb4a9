/*
 * Shows four buttons that build a PDF from the given content and then preview, print, share or
 * save it. The PDF source is picked by precedence: a sale first, then a table, then the plain
 * lines. Each action calls model.auditExport before building the PDF, and builds it on the IO
 * dispatcher inside model.run. Saving goes through the system create-document picker, whose
 * callback builds the PDF and copies it to the chosen location.
 */
package zw.co.zimbiz.feature

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.export.Documents
import zw.co.zimbiz.core.export.Printing
import zw.co.zimbiz.core.export.SalePdf
import zw.co.zimbiz.core.export.TablePdf
import zw.co.zimbiz.core.model.Sale

/**
 * When allowed is false, all four buttons are disabled; lines are used only when documentSale and
 * table are both null, and documentKind only reaches SalePdf.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocumentActions(
    model: BizViewModel,
    title: String,
    lines: List<String>,
    allowed: Boolean = true,
    table: List<List<String>>? = null,
    documentSale: Sale? = null,
    documentKind: String = "Receipt",
) {
    val context = LocalContext.current
    // The callback gets a null uri when the user cancels the picker, so nothing is audited or
    // built in that case.
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri ->
        if (uri != null) {
            model.run {
                model.auditExport()
                withContext(Dispatchers.IO) {
                    // If both documentSale and table are given, the sale wins and the table is
                    // ignored.
                    val source = when {
                        documentSale != null -> SalePdf.create(
                            context,
                            model.book.value,
                            documentSale,
                            documentKind,
                        )
                        table != null -> TablePdf.create(
                            context,
                            title,
                            model.book.value.business,
                            table,
                        )
                        else -> Documents.pdf(context, title, lines, model.book.value.business)
                    }
                    // The builder returns a content URI whose bytes are streamed into the picked
                    // uri; the !! throws if either stream cannot be opened.
                    context.contentResolver.openInputStream(source)!!.use { input ->
                        context.contentResolver.openOutputStream(uri)!!.use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // This is set only after the copy has finished.
                model.message.value = "PDF saved"
            }
        }
    }
    FlowRow(modifier = Modifier.fillMaxWidth()) {
        // The labels are also the action keys that onClick compares against, so renaming one
        // changes what it does.
        listOf("Preview", "Save PDF", "Print", "Share").forEach { action ->
            TextButton(
                enabled = allowed,
                onClick = {
                    if (action == "Save PDF") {
                        // A title of "Sales" suggests "Sales.pdf"; the PDF is built only after the
                        // user picks a location.
                        save.launch("$title.pdf")
                    } else {
                        model.run {
                            model.auditExport()
                            // The PDF is rebuilt on every click; nothing is cached between
                            // actions.
                            val uri = withContext(Dispatchers.IO) {
                                when {
                                    documentSale != null -> SalePdf.create(
                                        context,
                                        model.book.value,
                                        documentSale,
                                        documentKind,
                                    )
                                    table != null -> TablePdf.create(
                                        context,
                                        title,
                                        model.book.value.business,
                                        table,
                                    )
                                    else -> Documents.pdf(context, title, lines, model.book.value.business)
                                }
                            }
                            // Any label other than Preview or Print falls through to sharing,
                            // which here means only "Share".
                            when (action) {
                                "Preview" -> Printing.preview(context, uri)
                                "Print" -> Printing.print(context, uri)
                                else -> Documents.share(context, uri)
                            }
                        }
                    }
                },
            ) {
                Text(action)
            }
        }
    }
}
