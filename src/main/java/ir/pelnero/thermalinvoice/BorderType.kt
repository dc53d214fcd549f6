package ir.pelnero.thermalinvoice

/**
 * How a row is framed: HEADER rows are black with white centred text, ALL_SIDES rows box each
 * cell, TOP_BELOW rows get lines above and below.
 */
enum class BorderType {
    HEADER, ALL_SIDES, TOP_BELOW
}
