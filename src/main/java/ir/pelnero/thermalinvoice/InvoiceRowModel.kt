package ir.pelnero.thermalinvoice

/**
 * One row of a table section: its cells, left to right, and how the row is framed.
 */
data class InvoiceRowModel(
    val rowItems: List<ThermalCellContent>,
    val borderType: BorderType,
)
