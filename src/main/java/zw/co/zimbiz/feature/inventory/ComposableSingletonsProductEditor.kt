/*
 * Two fixed button labels kept as RowScope composable lambdas; each instance is created once and
 * shared by every caller.
 */
package zw.co.zimbiz.feature.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProductEditor {
  val cancelLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Cancel"
    )
  }

  val scanBarcodeLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Scan barcode into this field"
    )
  }
}
