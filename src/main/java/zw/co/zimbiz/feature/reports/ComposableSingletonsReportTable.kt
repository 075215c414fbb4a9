package zw.co.zimbiz.feature.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable singletons for [ReportTable]. */
internal object ComposableSingletonsReportTable {
  /**
   * Has no RowScope receiver, so it fits a slot that takes plain composable content.
   */
  val `lambda$1064975265`: @Composable () -> Unit = { Text("Search this report") }

  /**
   * The paging labels are hard-coded English text, not string resources.
   */
  val `lambda$207526629`: @Composable RowScope.() -> Unit = { Text("Previous") }

  val `lambda$-716850354`: @Composable RowScope.() -> Unit = { Text("Next") }
}
