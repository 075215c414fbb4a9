/*
 * Creates a PDF for the given book and sale with SalePdf.create on the IO dispatcher, passing the
 * "Basic invoice" label, and returns its URI.
 */
package zw.co.zimbiz.feature

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zw.co.zimbiz.core.export.SalePdf
import zw.co.zimbiz.core.model.Book
import zw.co.zimbiz.core.model.Sale

internal suspend fun sampleInvoiceUri(context: Context, book: Book, sale: Sale): Uri =
    withContext(Dispatchers.IO) { SalePdf.create(context, book, sale, "Basic invoice") }
