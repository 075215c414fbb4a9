/*
 * Keeps three composable text lambdas created once and reused.
 */
package zw.co.zimbiz.feature.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons for [ReportTable]. */
internal object ComposableSingletonsReportTable {
  /**
   * Has no RowScope receiver, unlike the two labels, so it suits plain composable slots.
   */
  val searchPlaceholder: @Composable () -> Unit = { Text("Search this report") }

  val previousLabel: @Composable RowScope.() -> Unit = { Text("Previous") }

  val nextLabel: @Composable RowScope.() -> Unit = { Text("Next") }
}
