/*
 * Row-scoped button label lambdas, each created once and reused; all but one show a fixed literal.
 */
package zw.co.zimbiz.feature.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R

internal object ComposableSingletonsStockScreen {
  /**
   * Reads its text via stringResource during composition, so it follows the active locale rather
   * than a fixed string.
   */
  val scanBarcodeLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = stringResource(R.string.ui_scan_barcode)
    )
  }

  val renameCategoryLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Rename a category"
    )
  }

  val previousLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Previous"
    )
  }

  val nextLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Next"
    )
  }
}
