/*
 * Holds one composable label lambda, created once and reused; its text is read from a string
 * resource when composed.
 */
package zw.co.zimbiz.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import zw.co.zimbiz.R

internal object ComposableSingletonsUnlockScreen {
  val biometricUnlockLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ui_unlock_with_biometrics))
  }
}
