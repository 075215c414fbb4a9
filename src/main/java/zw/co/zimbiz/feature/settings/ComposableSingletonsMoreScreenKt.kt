package zw.co.zimbiz.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R

/**
 * Unlike the other panels, these labels come from string resources, so they follow the device
 * language. stringResource must run inside the composable body, not when the object is created.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MoreScreenKt` {
  internal val `lambda$1609092620`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1609092620, false, @Composable { _: RowScope ->
    val str = stringResource(R.string.ui_replace_and_restore)
    Text(str)
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_176310642`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-176310642, false, @Composable { _: RowScope ->
    val str = stringResource(R.string.ui_cancel)
    Text(str)
  }) as @Composable RowScope.() -> Unit

  /**
   * This lambda has no RowScope receiver, so it can fill a slot outside a row, such as a dialog
   * title or body. The RowScope lambdas fit button content.
   */
  internal val `lambda$_1462859693`: @Composable () -> Unit = composableLambdaInstance(-1462859693, false,
      @Composable {
    val str = stringResource(R.string.ui_replace_local_business_data)
    Text(str)
  }) as @Composable () -> Unit

  internal val `lambda$1846416037`: @Composable RowScope.() -> Unit = composableLambdaInstance(1846416037,
      false, @Composable { _: RowScope ->
    val str = stringResource(R.string.ui_erase_demo)
    Text(str)
  }) as @Composable RowScope.() -> Unit

  /**
   * This shows the same text as the earlier cancel lambda but keeps its own key, so each dialog
   * holds a separate instance.
   */
  internal val `lambda$923248611`: @Composable RowScope.() -> Unit = composableLambdaInstance(923248611,
      false, @Composable { _: RowScope ->
    val str = stringResource(R.string.ui_cancel)
    Text(str)
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1616969854`: @Composable () -> Unit = composableLambdaInstance(1616969854, false,
      @Composable {
    val str = stringResource(R.string.ui_erase_this_demo_business)
    Text(str)
  }) as @Composable () -> Unit

  internal val `lambda$_992097507`: @Composable () -> Unit = composableLambdaInstance(-992097507, false,
      @Composable {
    val str = stringResource(R.string.ui_all_demo_records_will_be_removed_you_can_then_create_your_real_bu)
    Text(str)
  }) as @Composable () -> Unit
}
