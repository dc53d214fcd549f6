package ir.pelnero.thermalinvoice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.BidiFormatter

/**
 * Thermal printer table rendering engine.
 *
 * This class generates bitmap images of tables optimized for thermal printer output,
 * typically using 384-pixel wide printing (common thermal printer width).
 *
 * It handles automatic column width calculation, text wrapping/splitting,
 * and supports both LTR and RTL languages (including Persian/Farsi numbers).
 *
 * Features:
 * - Automatic column width adjustment based on content
 * - Text splitting for long content
 * - RTL language support with proper alignment
 * - Border styling (header, all sides, top/below)
 *  - Optional bottom bitmap insertion (e.g., advertisement/logo)
 * - Bitmap stitching for multi-table printing
 * - Persian digits normalized before text direction detection
 *
 * @property printerWidth Maximum width in pixels (standard thermal printer: 384)
 * @property invoiceTypeface Font to use for rendering
 * @property textSize Base text size in pixels (default: 18f)
 * @property cellPadding Internal padding for cells (default: 2f)
 * @property lineSpacing Extra spacing between lines (default: 1f)
 * @property minColumnWidth Minimum width for any column (default: 24f)
 */
class ThermalTable(
    private val printerWidth: Int = DEFAULT_PRINTER_WIDTH,
    private val invoiceTypeface: Typeface = Typeface.MONOSPACE,
    private val textSize: Float = 18f,
    private val cellPadding: Float = 2f,
    private val lineSpacing: Float = 1f,
    private val minColumnWidth: Float = 24f,
) {

    companion object {
        const val DEFAULT_PRINTER_WIDTH = 384

    }

    private val measureTextPaint = Paint().apply {
        color = Color.BLACK
        // This paint is only for measuring column widths. It is 2.5x the drawing size; the widths
        // are scaled back to printerWidth afterwards.
        this.textSize = this@ThermalTable.textSize * 2.5f
        isAntiAlias = true
        typeface = invoiceTypeface
        textAlign = Paint.Align.RIGHT
    }
    private val normalTextPaint = Paint().apply {
        color = Color.BLACK
        this.textSize = this@ThermalTable.textSize
        isAntiAlias = true
        typeface = invoiceTypeface
        textAlign = Paint.Align.RIGHT
    }
    private val headerTextPaint = Paint().apply {
        color = Color.WHITE
        this.textSize = this@ThermalTable.textSize
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = invoiceTypeface
    }
    private val borderPaint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    /**
     * Generates a thermal print-compatible bitmap from one or more sections of table data.
     *
     * ### Behavior:
     * - Each section in [sections] is rendered as a separate table and stacked vertically.
     * - The final output image uses the width of the **first** table.
     * - If [bottomBitmap] is provided, it is centered and added **after all tables**.
     * - If [bottomPadding] is non-zero, a white padding block is added at the **very end**.
     *
     * ### Notes:
     * - If [bottomBitmap] is used, a fixed padding equal to `cellPadding * 4` is added above it.
     * - Bitmaps are rendered using `ARGB_8888`.
     *
     * @param sections An array of section item lists. Each section will be rendered in order.
     * @param bottomPadding Optional height (in pixels) of white space after all content.
     * @param bottomBitmap Optional bitmap (e.g., logo or QR code) to print **after all tables**.
     * @return A single `Bitmap` combining all tables (and optional bottom content) for thermal printing.
     */
    fun generateTable(
        sections: Array<List<InvoiceRowModel>>,
        bottomPadding: Int = 0,
        bottomBitmap: Bitmap? = null
    ): Bitmap {
        // Generate bitmaps for each section
        val bitmaps = sections.map { items ->
            generateTable(items)
        }

        // All sections use the width of the first section
        val width = bitmaps.first().width

        // Calculate total height of all table bitmaps
        var totalHeight = bitmaps.sumOf { it.height }

        // Optional padding between last table and bottom image
        val imageBottomPadding = (cellPadding * 4).toInt()
        if (bottomBitmap != null) {
            totalHeight += bottomBitmap.height + imageBottomPadding
        }

        // Optional padding after all content
        if (bottomPadding > 0) {
            totalHeight += bottomPadding
        }

        // Final image that combines all content
        val mergedBitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mergedBitmap)

        // Draw each table bitmap vertically
        var currentHeight = 0
        bitmaps.forEach {
            canvas.drawBitmap(it, 0f, currentHeight.toFloat(), null)
            currentHeight += it.height
        }

        // Optionally draw the bottom image (e.g., logo, QR)
        if (bottomBitmap != null) {
            // The merged bitmap starts transparent, so the gap and the image area are filled white
            // first.
            val rect = RectF(
                0f,
                currentHeight.toFloat(),
                printerWidth.toFloat(),
                (currentHeight + imageBottomPadding + bottomBitmap.height).toFloat()
            )
            canvas.drawRect(rect, Paint().apply { color = Color.WHITE })
            // Centered horizontally. Example: a 200 px wide image on 384 px starts at x = 92.
            canvas.drawBitmap(
                BitmapHelper.convertToBlackAndWhite(bottomBitmap),
                (printerWidth - bottomBitmap.width).toFloat() / 2,
                currentHeight + imageBottomPadding.toFloat(),
                null
            )
            currentHeight += imageBottomPadding + bottomBitmap.height
        }

        // Optionally draw white padding at the very bottom
        if (bottomPadding > 0) {
            canvas.drawRect(
                0f,
                currentHeight.toFloat(),
                printerWidth.toFloat(), (currentHeight + bottomPadding).toFloat(),
                Paint().apply { color = Color.WHITE }
            )
        }

        return mergedBitmap
    }

    /**
     * Generates a bitmap representation of the table.
     */
    private fun generateTable(rows: List<InvoiceRowModel>): Bitmap {
        val columnWidths = calculateColumnWidths(rows.map { it.rowItems })
        val rowHeights = calculateRowHeights(rows.map { it.rowItems }, columnWidths)

        // size counts the trailing entry too. Example with defaults: two one-line rows of 23 each,
        // plus a trailing 4, give a sum of 50; adding 3 * 2 makes a height of 56.
        val totalHeight = rowHeights.sum() + rowHeights.size * 2
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        var currentY = 0f
        rows.forEachIndexed { index, row ->
            currentY = drawRow(
                canvas, row, columnWidths, rowHeights[index], currentY
            )
        }

        return bitmap
    }

    /**
     * Returns the width left for splittable content after the widest
     * non-splittable text of any row.
     */
    private fun findMaxAllowedSize(contents: List<List<ThermalCellContent>>): Int {
        var maxWidth = 0
        contents.forEach {
            // Join content, remove digits and replace commas for width calculation
            val currentRowMaxAllowWidth = it.filter { content ->
                !content.allowSplitContent
            }.joinToString { content ->
                content.content
            }.toEnNumbers
                .replace(Regex("\\d"), "")
                .replace(",", " ")
                .let { content ->
                    measureTextPaint.measureText(content).toInt()
                }
            if (currentRowMaxAllowWidth > maxWidth) maxWidth = currentRowMaxAllowWidth
        }
        return printerWidth - maxWidth
    }

    /**
     * Calculates the optimal width for each column.
     */
    private fun calculateColumnWidths(rows: List<List<ThermalCellContent>>): List<Float> {
        if (rows.isEmpty()) return emptyList()
        // Every row is indexed against the first row's cell count, so a later row may not have
        // more cells than the first.
        val maxWidths = MutableList(rows[0].size) { minColumnWidth }
        val maxAllowedWidth = findMaxAllowedSize(rows).toFloat()
        // Calculate width needed for each column
        rows.forEach { row ->
            row.forEachIndexed { index, text ->
                val lines = splitText(text, maxAllowedWidth)
                // maxOf throws on an empty list, so each cell must yield at least one line.
                val maxLineWidth = lines.maxOf {
                    measureTextPaint.measureText(it.content)
                }
                val totalWidth = maxLineWidth + (cellPadding * 4)
                if (totalWidth > maxWidths[index]) maxWidths[index] = totalWidth
            }
        }

        // Scale widths so they fill the printer width
        val totalWidth = maxWidths.sum()
        // Widths are measured with the 2.5x paint and then scaled, so only their proportions
        // matter. Example: widths of [60, 100] give 384 / 160 = 2.4, which makes [144, 240] and
        // always fills printerWidth exactly.
        val scaleFactor = printerWidth / totalWidth
        return maxWidths.map { it * scaleFactor }
    }

    /**
     * Calculates the height needed for each row.
     */
    private fun calculateRowHeights(
        rows: List<List<ThermalCellContent>>, columnWidths: List<Float>
    ): List<Float> {
        // Calculate height needed for each row based on tallest cell
        return rows.map { row ->
            row.mapIndexed { index, text ->
                // Split text into lines based on column width
                val lines = splitText(text, columnWidths[index])
                lines.size * (textSize + lineSpacing) + (cellPadding * 2)
            }.maxOrNull() ?: 0f
        }.plus(cellPadding * 2) // Trailing entry adds bottom space to the table height
    }

    /**
     * Splits text into multiple lines to fit within column width.
     */
    private fun splitText(content: ThermalCellContent, maxWidth: Float): List<ThermalCellContent> {
        // Non-splittable content stays on one line whatever the column width.
        if (!content.allowSplitContent) return listOf(content)

        val splittedContent = arrayListOf<ThermalCellContent>()

        // Account for padding on both sides
        val fixedMaxWidth = maxWidth - (cellPadding * 4)

        var currentLine = StringBuilder()
        content.content.split(" ").forEach { word ->
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            if (normalTextPaint.measureText(testLine) <= fixedMaxWidth) {
                currentLine = StringBuilder(testLine)
            } else {
                // When the first word alone is too wide, this adds an empty line, which the final
                // filter drops. A single word wider than the column is never broken and stays on
                // its own line.
                splittedContent.add(content.copy(content = currentLine.toString()))
                currentLine = StringBuilder(word)
            }
        }

        // Add the remaining words as the last line
        if (currentLine.isNotEmpty()) {
            splittedContent.add(ThermalCellContent(
                content = currentLine.toString()
            ))
        }
        return splittedContent.filter { it.content.isNotEmpty() }.ifEmpty { listOf(content) }
    }

    private fun drawRow(
        canvas: Canvas,
        row: InvoiceRowModel,
        columnWidths: List<Float>,
        rowHeight: Float,
        startY: Float
    ): Float {
        var currentX = 0f

        // Draw header background
        if (row.borderType == BorderType.HEADER) {
            columnWidths.forEach { width ->
                canvas.drawRect(
                    currentX, startY, currentX + width, startY + rowHeight + (cellPadding * 2), Paint().apply {
                        color = Color.BLACK
                    }
                )
                currentX += width
            }
            currentX = 0f
        }

        row.rowItems.forEachIndexed { index, text ->
            val lines = splitText(text, columnWidths[index])
            lines.forEachIndexed { lineIndex, lineText ->
                if (row.borderType == BorderType.HEADER) {
                    val x = currentX + columnWidths[index] / 2
                    // Baseline of the line. Example with defaults: line 0 at startY - 2 + 19, and
                    // each further line 19 px lower.
                    val y = startY - cellPadding + (textSize + lineSpacing) * (lineIndex + 1)

                    canvas.drawText(lineText.content, x, y, headerTextPaint)
                } else {
                    val y = startY - cellPadding + (textSize + lineSpacing) * (lineIndex + 1)
                    // This is for check is this persian or not. (that control the number direction)
                    // Direction is tested on the text with its digits converted, but the original
                    // text is drawn.
                    if (BidiFormatter.getInstance().isRtl(lineText.content.toEnNumbers)) {
                        // normalTextPaint is shared and its alignment is changed per line, so each
                        // branch must set textAlign before it draws.
                        normalTextPaint.textAlign = Paint.Align.RIGHT
                        canvas.drawText(
                            lineText.content,
                            currentX - (cellPadding * 2) + columnWidths[index],
                            y,
                            normalTextPaint
                        )
                    } else {
                        val textWidth = normalTextPaint.measureText(
                            lineText.content
                        )
                        // Centers LTR text in the column. Example: a 120 px column with 80 px of
                        // text gives a 20 px left offset.
                        val padding = (columnWidths[index] - textWidth) / 2f
                        normalTextPaint.textAlign = Paint.Align.LEFT
                        canvas.drawText(lineText.content, currentX + padding, y, normalTextPaint)
                    }
                }
            }
            currentX += columnWidths[index]
        }

        // Draw row borders based on border type
        if (row.borderType == BorderType.ALL_SIDES) {
            currentX = 0f
            columnWidths.forEach { width ->
                canvas.drawRect(
                    RectF(
                        currentX,
                        startY + cellPadding * 2,
                        currentX + width,
                        startY + rowHeight + (cellPadding * 2)
                    ), borderPaint
                )
                currentX += width
            }
        } else if (row.borderType == BorderType.TOP_BELOW) {
            currentX = 0f
            columnWidths.forEach { width ->
                canvas.drawRect(
                    RectF(
                        currentX,
                        startY + (cellPadding * 2),
                        currentX + width,
                        startY + (cellPadding * 2) + 0.5f
                    ), borderPaint
                )
                canvas.drawRect(
                    RectF(
                        currentX,
                        startY + rowHeight + (cellPadding * 2) + 0.5f,
                        currentX + width,
                        startY + rowHeight + (cellPadding * 2) + 0.5f
                    ), borderPaint
                )
                currentX += width
            }
        }

        return startY + rowHeight
    }

}
