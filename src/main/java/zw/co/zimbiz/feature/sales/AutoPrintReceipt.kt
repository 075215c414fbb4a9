package zw.co.zimbiz.feature.sales

import android.content.Context
import zw.co.zimbiz.core.data.DisplayPreferences
import zw.co.zimbiz.core.model.Sale
import zw.co.zimbiz.feature.BizViewModel

private fun autoPrintReceipt(
    printedFor: String?,
    receipt: Sale,
    onPrinted: (String) -> Unit,
    vm: BizViewModel,
    context: Context,
    printer: DisplayPreferences,
) {
    // Comparing against the last printed number stops the same receipt printing again on
    // recomposition.
    if (printer.autoPrint && printedFor != receipt.number) {
        // Recorded before printing so a repeat call cannot start a second print.
        onPrinted(receipt.number)
        vm.printReceipt(context, receipt.id, false)
    }
}
