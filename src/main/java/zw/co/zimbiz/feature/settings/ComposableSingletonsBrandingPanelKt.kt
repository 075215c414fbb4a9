package zw.co.zimbiz.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared, stateless button labels for the branding panel; none of these lambdas reads outside
 * state, so a single instance can serve every call.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$BrandingPanelKt` {
  internal val `lambda$321335901`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(321335901, false, @Composable { _: RowScope ->
    Text("Remove logo")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$2109094825`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(2109094825, false, @Composable { _: RowScope ->
    Text("Save branding")
  }) as @Composable RowScope.() -> Unit

  /**
   * A negative key is written with an underscore in the property name because a minus sign cannot
   * appear there; the key passed in keeps its sign.
   */
  internal val `lambda$_1493887513`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1493887513, false, @Composable { _: RowScope ->
    Text("Preview sample invoice (PDF)")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_288388077`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-288388077, false, @Composable { _: RowScope ->
    Text("Print sample receipt")
  }) as @Composable RowScope.() -> Unit
}
