package zw.co.zimbiz.feature

import androidx.compose.ui.graphics.Color

/**
 * Status colour tokens that Material 3 lacks.
 */
data class StatusColors(
  val positive: Color,
  val positiveContainer: Color,
  val onPositiveContainer: Color,
  val attention: Color,
  val attentionContainer: Color,
  val onAttentionContainer: Color,
)
