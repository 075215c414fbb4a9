package zw.co.zimbiz.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R

/**
 * These labels read string resources, so they follow the device locale.
 */
object `ComposableSingletons$PermissionEditorKt` {
  internal val `lambda$-1740023950`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_save_permissions))
  }

  /**
   * Same resource as the cancel label in the Ui singletons.
   */
  internal val `lambda$-792986064`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_cancel))
  }
}
