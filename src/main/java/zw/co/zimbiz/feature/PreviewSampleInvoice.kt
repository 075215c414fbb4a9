/*
 * Builds a sample book and sale from the business with Brand.sample, renders them to a PDF URI,
 * and opens that URI with Printing.preview.
 */
package zw.co.zimbiz.feature

import android.content.Context
import zw.co.zimbiz.core.export.Brand
import zw.co.zimbiz.core.export.Printing
import zw.co.zimbiz.core.model.Business

internal suspend fun previewSampleInvoice(business: Business, context: Context) {
    val (book, sale) = Brand.sample(business)
    Printing.preview(context, sampleInvoiceUri(context, book, sale))
}
