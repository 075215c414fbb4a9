// Stand-in, for the start command (LaunchApp) only: Android's print service (android.print.PrintManager),
// which Robolectric lacks.
package zw.co.zimbiz.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Does the print service's part of a print: lays the app's document out on A4 through its
 * [PrintDocumentAdapter] and has it write every page into [folder], under the print job's name.
 * Each job's outcome is added to [jobs].
 */
@Implements(PrintManager::class)
class PrintSpooler {
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val file = File(folder.apply { mkdirs() }, name)
        val page = attributes ?: PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "PDF", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        // Lays out and writes the document at once, inside print, then calls onFinish straight
        // away, where the real print service works after print returns.
        adapter.onStart()
        adapter.onLayout(null, page, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val destination = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_WRITE_ONLY,
                )
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) { destination.close(); jobs += "print $name $file" }
                    override fun onWriteFailed(error: CharSequence?) { destination.close(); jobs += "print $name failed: $error" }
                    override fun onWriteCancelled() { destination.close(); jobs += "print $name cancelled" }
                })
            }
            override fun onLayoutFailed(error: CharSequence?) { jobs += "print $name failed: $error" }
            override fun onLayoutCancelled() { jobs += "print $name cancelled" }
        }, Bundle())
        adapter.onFinish()
        return null
    }

    companion object {
        /** Where the printed documents go. */
        var folder = File("target/shared")
        /** One line a print job: `print <name> <file>`, or why it did not print. */
        val jobs = mutableListOf<String>()
    }
}
