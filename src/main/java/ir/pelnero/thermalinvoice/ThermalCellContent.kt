package ir.pelnero.thermalinvoice

/**
 * The text of one cell. Only a cell with [allowSplitContent] set is wrapped onto several lines.
 */
data class ThermalCellContent(
    val content: String,
    val allowSplitContent: Boolean = false,
)
