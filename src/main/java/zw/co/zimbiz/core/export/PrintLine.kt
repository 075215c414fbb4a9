package zw.co.zimbiz.core.export

/** One line of a thermal printout: its text, where it sits, and how it is printed. */
data class PrintLine(
    val text: String,
    val align: Align = Align.LEFT,
    val bold: Boolean = false,
    val tall: Boolean = false,
)
