package zw.co.zimbiz.feature.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds fixed button labels as single shared lambdas, so each is built once and reused rather than
 * recreated on every recomposition.
 */
internal object ComposableSingletonsHomeOverview {
  val `lambda$-707759053`: @Composable RowScope.() -> Unit = { Text("Add product") }

  val `lambda$700390748`: @Composable RowScope.() -> Unit = { Text("Add expense") }

  /**
   * Unlike the other two labels, this one uses the titleMedium style.
   */
  val `lambda$-1624329737`: @Composable RowScope.() -> Unit = {
    Text(text = "New sale", style = MaterialTheme.typography.titleMedium)
  }
}
