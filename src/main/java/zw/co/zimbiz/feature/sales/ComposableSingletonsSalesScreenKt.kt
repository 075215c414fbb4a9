package zw.co.zimbiz.feature.sales

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import zw.co.zimbiz.R

// Button labels of the sales screen, each held as a keyed composable lambda.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SalesScreenKt` {
    /**
     * Each key names its lambda's group in the composition, so keys must stay distinct within this
     * object.
     */
    internal val `lambda$1012809757` = composableLambdaInstance(
        key = 1012809757,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Print receipt copy") } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1099136961` = composableLambdaInstance(
        key = 1099136961,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Send receipt text") } as Function3<RowScope, Composer, Int, Unit>
    /**
     * The only label here taken from string resources. The other two are fixed text.
     */
    internal val `lambda$-642391290` = composableLambdaInstance(
        key = -642391290,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_void_correct_sale)) } as Function3<RowScope, Composer, Int, Unit>
}
