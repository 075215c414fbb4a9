package zw.co.zimbiz.feature.sales

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import zw.co.zimbiz.R

// Button and dialog labels of the checkout screen, each held as a keyed composable lambda.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$CheckoutScreenKt` {
    /**
     * The cast to Function3<RowScope, Composer, Int, Unit> fits a RowScope content slot such as a
     * button's. The Composer and Int are the runtime parameters every composable lambda takes, and
     * this unchecked cast is why the object suppresses that warning.
     */
    internal val `lambda$1183098759` = composableLambdaInstance(
        key = 1183098759,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_scan_barcode)) } as Function3<RowScope, Composer, Int, Unit>
    /**
     * Literal text, unlike the labels taken from string resources, so it does not change with the
     * string resources.
     */
    internal val `lambda$-1624960545` = composableLambdaInstance(
        key = -1624960545,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Back to products")
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * U+2212 minus sign rather than a hyphen, styled the same as the "+" below so the two quantity
     * buttons match.
     */
    internal val `lambda$-1288631224` = composableLambdaInstance(
        key = -1288631224,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "\u2212", style = MaterialTheme.typography.titleLarge)
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-791643649` = composableLambdaInstance(
        key = -791643649,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "+", style = MaterialTheme.typography.titleLarge)
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1454332559` = composableLambdaInstance(
        key = 1454332559,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_remove)) } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-98710428` = composableLambdaInstance(
        key = -98710428,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Park sale")
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * Same text as the dialog confirm label further down, but a separate instance with its own
     * key, so changing one leaves the other as it is.
     */
    internal val `lambda$-1691022599` = composableLambdaInstance(
        key = -1691022599,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Discard basket")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1947117658` = composableLambdaInstance(
        key = -1947117658,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_save_quotation_no_stock_change))
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1535947215` = composableLambdaInstance(
        key = 1535947215,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_save_pro_forma_invoice))
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 has no RowScope because this fills a plain content slot, such as a dialog title,
     * rather than a button row.
     */
    internal val `lambda$1657404305` = composableLambdaInstance(
        key = 1657404305,
        tracked = false,
    ) @Composable { Text(text = "Discard this basket?")
    } as Function2<Composer, Int, Unit>
    internal val `lambda$-2058796846` = composableLambdaInstance(
        key = -2058796846,
        tracked = false,
    ) @Composable { Text(text = "No sale has been recorded. The saved basket will be cleared.") } as Function2<Composer, Int, Unit>
    /**
     * Confirm label of the discard dialog. Its key differs from the earlier "Discard basket" so
     * the two stay separate groups.
     */
    internal val `lambda$173935178` = composableLambdaInstance(
        key = 173935178,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Discard basket") } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1331467468` = composableLambdaInstance(
        key = 1331467468,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Keep basket") } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1679390342` = composableLambdaInstance(
        key = -1679390342,
        tracked = false,
    ) @Composable { Text(text = "Park this sale")
    } as Function2<Composer, Int, Unit>
    /**
     * Repeats the earlier "Park sale" text under its own key.
     */
    internal val `lambda$-1364079117` = composableLambdaInstance(
        key = -1364079117,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Park sale")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-1372078091` = composableLambdaInstance(
        key = -1372078091,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_cancel))
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$958570713` = composableLambdaInstance(
        key = 958570713,
        tracked = false,
    ) @Composable { Text(text = "Parked sales")
    } as Function2<Composer, Int, Unit>
    internal val `lambda$-1488308162` = composableLambdaInstance(
        key = -1488308162,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Resume")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1273881938` = composableLambdaInstance(
        key = 1273881938,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = "Close")
    } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-391123277` = composableLambdaInstance(
        key = -391123277,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_back)) } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$-383124303` = composableLambdaInstance(
        key = -383124303,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text = stringResource(R.string.ui_confirm_sale)) } as Function3<RowScope, Composer, Int, Unit>
}
