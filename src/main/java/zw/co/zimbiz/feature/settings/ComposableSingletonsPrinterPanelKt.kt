package zw.co.zimbiz.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The printer panel labels are fixed English text rather than string resources.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PrinterPanelKt` {
  internal val `lambda$_1739833703`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1739833703, false, @Composable { _: RowScope ->
    Text("Open Bluetooth settings to pair a printer")
  }) as @Composable RowScope.() -> Unit

  /**
   * This lambda has no receiver, so it can fill a slot such as a heading, unlike the RowScope
   * button labels.
   */
  internal val `lambda$_33325730`: @Composable () -> Unit = composableLambdaInstance(-33325730, false,
      @Composable {
    Text("Paired Bluetooth devices")
  }) as @Composable () -> Unit

  internal val `lambda$1005018327`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1005018327, false, @Composable { _: RowScope ->
    Text("Close")
  }) as @Composable RowScope.() -> Unit
}
