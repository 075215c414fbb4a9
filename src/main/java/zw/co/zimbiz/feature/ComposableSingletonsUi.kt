package zw.co.zimbiz.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R

object `ComposableSingletons$UiKt` {
  /**
   * Fixed English text, not localized like the resource-backed labels below.
   */
  internal val `lambda$-467120907`: @Composable RowScope.() -> Unit = {
    Text("Dismiss")
  }

  internal val `lambda$-437056519`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_ok))
  }

  /**
   * No receiver, so this and the lock icon fit any plain composable slot, not just Row-scoped
   * content.
   */
  internal val `lambda$-907641792`: @Composable () -> Unit = {
    Text(stringResource(R.string.ui_zimbiz_os))
  }

  internal val `lambda$-1692599106`: @Composable () -> Unit = {
    LockIcon(stringResource(R.string.ui_lock))
  }

  internal val `lambda$-86695588`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_save))
  }

  internal val `lambda$-1929171302`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_cancel))
  }
}
