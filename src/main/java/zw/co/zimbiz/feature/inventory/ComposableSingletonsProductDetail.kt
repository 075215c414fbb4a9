/*
 * Button labels as RowScope composable lambdas, each fitting a Material 3 button content slot;
 * each is built once when the object loads, so every use passes the same instance.
 */
package zw.co.zimbiz.feature.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProductDetail {
  val closeLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Close"
    )
  }

  val editDetailsLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Edit product details"
    )
  }

  val saveLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Save"
    )
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Cancel"
    )
  }
}
