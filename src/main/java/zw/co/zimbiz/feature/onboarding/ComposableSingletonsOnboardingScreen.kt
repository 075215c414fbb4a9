/*
 * Holds one composable label lambda, created once in an object and reused.
 */
package zw.co.zimbiz.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import zw.co.zimbiz.R

internal object ComposableSingletonsOnboardingScreen {
  /**
   * stringResource resolves the text during composition, so it follows the active locale.
   */
  val exploreDemoLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.ui_explore_a_fictional_demo_business),
      style = MaterialTheme.typography.titleMedium
    )
  }
}
