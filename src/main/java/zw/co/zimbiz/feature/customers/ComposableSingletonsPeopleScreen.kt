/*
 * Supplies shared text lambdas with a RowScope receiver, each fitting the content slot of a
 * Row-based composable such as a Material 3 Button.
 */
package zw.co.zimbiz.feature.customers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import zw.co.zimbiz.R

// Button labels used by the people screen.
object ComposableSingletonsPeopleScreenKt {
  /**
   * Reads its text through stringResource during composition, so it follows the current locale;
   * the next three labels do the same.
   */
  internal val recordPaymentLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_record_payment))
  }

  internal val adjustLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_adjust))
  }

  internal val shareStatementLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_share_statement))
  }

  internal val sharePaymentReminderLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ui_share_payment_reminder))
  }

  /**
   * A literal string, so this label and the two below read the same in every locale.
   */
  internal val sendStatementTextLabel: @Composable RowScope.() -> Unit = {
    Text("Send statement (text)")
  }

  internal val editCustomerLabel: @Composable RowScope.() -> Unit = {
    Text("Edit customer")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }
}
