package zw.co.zimbiz.feature.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Dialog labels for posting or discarding a stock count.
 */
internal object ComposableSingletonsStockTools {
  val lambda_1: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Cancel this count"
    )
  }

  /**
   * Dialog titles have no RowScope receiver, unlike the button labels.
   */
  val lambda_2: @Composable () -> Unit = {	
    Text(
      text = "Post stock count?"
    )
  }

  val lambda_3: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Post count"
    )
  }

  /**
   * "Keep counting" appears in both dialogs as two separate instances. Change both to keep them
   * matching.
   */
  val lambda_4: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Keep counting"
    )
  }

  val lambda_5: @Composable () -> Unit = {	
    Text(
      text = "Cancel this count?"
    )
  }

  val lambda_6: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Discard counts"
    )
  }

  val lambda_7: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Keep counting"
    )
  }
}
