package zw.co.zimbiz.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds one RowScope label, so it can only be used where the content runs inside a row, such as a
 * button.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$StaffAccessKt` {
  internal val `lambda$_1076610822`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1076610822, false, @Composable { _: RowScope ->
    Text("Review permissions")
  }) as @Composable RowScope.() -> Unit
}
