package zw.co.zimbiz.feature

import androidx.compose.runtime.Composable
import zw.co.zimbiz.core.model.Book

// Renders nothing.
@Composable
fun DeveloperControls(vm: BizViewModel, book: Book) {
}
