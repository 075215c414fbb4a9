/*
 * Provides row-scoped composable content that shows a fixed text label.
 */
package zw.co.zimbiz.feature.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One top-level instance, so every caller shares the same lambda.
 */
internal val reloadPricesButtonContent: @Composable RowScope.() -> Unit = {
    Text("Reload prices")
}
