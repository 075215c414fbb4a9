/*
 * Draws one of several 24dp navigation icons, chosen by a destination string, directly onto a
 * Canvas. Any string other than the four known names gets a four-square grid. Every coordinate is
 * written on a 24-unit grid and multiplied by a scale factor. The selected flag switches the main
 * shapes from outlines to solid fills and drops or recolours inner detail lines.
 */
package zw.co.zimbiz.feature

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun NavigationIcon(destination: String, selected: Boolean = false) {
    val color = LocalContentColor.current
    val secondary = MaterialTheme.colorScheme.secondaryContainer
    Canvas(Modifier.size(24.dp)) {
        // Icon shapes are laid out on a 24x24 grid, scaled to the canvas width
        val s = size.width / 24f
        // Width is 1.8 grid units, so it scales with the canvas: a 48px-wide canvas gives s = 2
        // and a 3.6px stroke.
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The same style value is passed to each main shape, so one flag switches them all between
        // filled and outlined.
        val fill = if (selected) Fill else stroke
        when (destination) {
            "Home" -> {
                drawPath(Path().apply {
                    moveTo(3.5f * s, 10.5f * s); lineTo(12f * s, 3.5f * s)
                    lineTo(20.5f * s, 10.5f * s); lineTo(20.5f * s, 20.5f * s); lineTo(3.5f * s, 20.5f * s); close()
                }, color, style = fill)
                // The door lines are drawn only in outline mode, because on a filled house in the
                // same colour they would not show.
                if (!selected) {
                    drawLine(color, Offset(9.5f * s, 20.5f * s), Offset(9.5f * s, 15f * s), 1.8f * s, StrokeCap.Round)
                    drawLine(color, Offset(14.5f * s, 20.5f * s), Offset(14.5f * s, 15f * s), 1.8f * s, StrokeCap.Round)
                }
            }
            "Sell" -> {
                drawPath(Path().apply {
                    moveTo(5f * s, 3.5f * s); lineTo(19f * s, 3.5f * s); lineTo(19f * s, 20.5f * s)
                    // The bottom edge zigzags between y = 20.5 and y = 18.8.
                    lineTo(16.7f * s, 18.8f * s); lineTo(14.3f * s, 20.5f * s); lineTo(12f * s, 18.8f * s)
                    lineTo(9.7f * s, 20.5f * s); lineTo(7.3f * s, 18.8f * s); lineTo(5f * s, 20.5f * s); close()
                }, color, style = fill)
                // On the filled shape, lines in the content colour would vanish, so the secondary
                // container colour is used for contrast.
                val lineColor = if (selected) secondary else color
                drawLine(lineColor, Offset(8.5f * s, 8.5f * s), Offset(15.5f * s, 8.5f * s), 1.8f * s, StrokeCap.Round)
                drawLine(lineColor, Offset(8.5f * s, 12.5f * s), Offset(13f * s, 12.5f * s), 1.8f * s, StrokeCap.Round)
            }
            "People" -> {
                drawCircle(color, 3.6f * s, Offset(9f * s, 8f * s), style = fill)
                // The 180° sweep covers the upper half-ellipse. When outlined, useCenter closes
                // its bottom edge through the centre; when filled, the chord gives the same
                // half-disc.
                drawArc(color, 180f, 180f, !selected, Offset(2.5f * s, 13.5f * s), Size(13f * s, 13f * s), style = fill)
                // The rear figure is always stroked, so only the front figure fills when selected.
                drawCircle(color, 2.8f * s, Offset(16.8f * s, 9f * s), style = stroke)
                drawArc(color, 200f, 140f, false, Offset(14f * s, 14f * s), Size(9f * s, 10f * s), style = stroke)
            }
            "Stock" -> {
                drawPath(Path().apply {
                    moveTo(12f * s, 3f * s); lineTo(20.5f * s, 7.5f * s); lineTo(20.5f * s, 16.5f * s)
                    lineTo(12f * s, 21f * s); lineTo(3.5f * s, 16.5f * s); lineTo(3.5f * s, 7.5f * s); close()
                }, color, style = fill)
                if (!selected) {
                    drawPath(Path().apply {
                        moveTo(3.5f * s, 7.5f * s); lineTo(12f * s, 12f * s); lineTo(20.5f * s, 7.5f * s)
                        // moveTo starts a separate open subpath, so the vertical edge is not
                        // joined to the V above it.
                        moveTo(12f * s, 12f * s); lineTo(12f * s, 21f * s)
                    }, color, style = stroke)
                }
            }
            else -> {
                // Offsets are in grid units and scaled on the next line. The 7-unit squares span
                // 4–11 and 13–20, leaving a 2-unit gap.
                listOf(Offset(4f, 4f), Offset(13f, 4f), Offset(4f, 13f), Offset(13f, 13f)).forEach {
                    drawRoundRect(color, Offset(it.x * s, it.y * s), Size(7f * s, 7f * s), CornerRadius(2f * s, 2f * s), style = fill)
                }
            }
        }
    }
}
