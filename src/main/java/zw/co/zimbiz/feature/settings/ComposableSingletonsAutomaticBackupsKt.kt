package zw.co.zimbiz.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each property holds one shared lambda instance, so the same object is passed on every
 * recomposition. The cast only restores the lambda type lost by composableLambdaInstance.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AutomaticBackupsKt` {
  /**
   * The number given to composableLambdaInstance is this lambda's key and must stay unique within
   * the object; false marks it as not tracked for later changes.
   */
  internal val `lambda$1063348134`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1063348134, false, @Composable { _: RowScope ->
    Text("Change location or passphrase")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$436548209`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(436548209, false, @Composable { _: RowScope ->
    Text("Turn off automatic backups")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1298381811`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1298381811, false, @Composable { _: RowScope ->
    Text("Cancel")
  }) as @Composable RowScope.() -> Unit
}
