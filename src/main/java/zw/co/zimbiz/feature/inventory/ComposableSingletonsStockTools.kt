/*
 * Text for posting or cancelling a stock count, each a composable lambda built once and reused by
 * every caller.
 */
package zw.co.zimbiz.feature.inventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStockTools {
  val cancelCountLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Cancel this count"
    )
  }

  /**
   * Has no RowScope receiver, so it fits plain slots such as a dialog title rather than button
   * content.
   */
  val postCountTitle: @Composable () -> Unit = {	
    Text(
      text = "Post stock count?"
    )
  }

  val postCountLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Post count"
    )
  }

  val keepCountingPostLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Keep counting"
    )
  }

  val cancelCountTitle: @Composable () -> Unit = {	
    Text(
      text = "Cancel this count?"
    )
  }

  val discardCountsLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Discard counts"
    )
  }

  /**
   * Same text as keepCountingPostLabel but a separate instance.
   */
  val keepCountingDiscardLabel: @Composable RowScope.() -> Unit = {	
    Text(
      text = "Keep counting"
    )
  }
}
