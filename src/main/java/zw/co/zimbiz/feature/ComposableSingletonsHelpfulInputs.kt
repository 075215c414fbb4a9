package zw.co.zimbiz.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once and held here, so every caller reuses the same instance.
 */
object `ComposableSingletons$HelpfulInputsKt` {
  internal val `lambda$412025816`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Needs a LazyItemScope receiver, so it only fits as an item body inside a lazy list.
   */
  internal val `lambda$1214599274`: @Composable LazyItemScope.() -> Unit = {
    Text("No matches. Try another search.")
  }

  internal val `lambda$-1612763599`: @Composable RowScope.() -> Unit = {
    Text("Choose date")
  }
}
