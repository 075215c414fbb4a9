/*
 * Keeps three text labels as composable lambdas built once in one object and reused.
 */
package zw.co.zimbiz.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsHomeOverview {
  val addProductLabel: @Composable RowScope.() -> Unit = { Text("Add product") }

  val addExpenseLabel: @Composable RowScope.() -> Unit = { Text("Add expense") }

  /**
   * Only this label is styled, using titleMedium from the surrounding MaterialTheme.
   */
  val newSaleLabel: @Composable RowScope.() -> Unit = {
    Text(text = "New sale", style = MaterialTheme.typography.titleMedium)
  }
}
