/*
 * Holds the app's fixed brand palette as shared Compose colours that screens reference by name.
 */
package zw.co.zimbiz.feature

import androidx.compose.ui.graphics.Color

/** Brand palette. */
object BrandColors {
    val DeepTeal = Color(0xFF0B3A43)
    val Aqua = Color(0xFF17A398)
    val AquaText = Color(0xFF0E7D74)
    val AquaLight = Color(0xFF3CC9BC)
    val Sun = Color(0xFFF2B33D)
    val Paper = Color(0xFFF6F8F7)
    val Ink = Color(0xFF0D1B1E)
}
