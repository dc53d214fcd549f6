/*
 * Checks ThermalTable's output by reading pixels back under Robolectric, so Bitmap and Canvas work
 * off a device. Small helpers classify pixels as dark or white, split a band of rows into cells at
 * columns that are dark all the way down, and measure where ink lies inside a cell to judge
 * alignment. Each test builds sections of rows, calls generateTable, and compares the size against
 * the formulas above before probing borders, text placement, wrapping and the logo.
 */
package ir.pelnero.thermalinvoice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/**
 * With the default settings a row of n lines is 19 * n + 4 px high, line k of a row that starts at
 * y has its baseline at y + 17 + 19 * k, and a section adds 4 + 2 * (rows + 1) px to its rows.
 */
@RunWith(RobolectricTestRunner::class)
class ThermalTableTest {

    private val longName = "شیر کم چرب پاستوریزه یک لیتری با طعم وانیل"

    private fun row(borderType: BorderType, vararg cells: ThermalCellContent) =
        InvoiceRowModel(cells.toList(), borderType)

    private fun cell(content: String, split: Boolean = false) = ThermalCellContent(content, split)

    /**
     * Dark means mostly opaque with little red, so black lines and black text count, while white
     * and transparent pixels do not.
     */
    private fun Bitmap.isDark(x: Int, y: Int) = getPixel(x, y).let { Color.alpha(it) > 128 && Color.red(it) < 128 }

    /**
     * Only exact opaque white counts, so a transparent pixel is not white.
     */
    private fun Bitmap.isWhite(x: Int, y: Int) = getPixel(x, y) == Color.WHITE

    /** The x ranges between the vertical lines that cross rows [ys] from top to bottom. */
    private fun Bitmap.cells(ys: IntRange): List<IntRange> {
        val cells = mutableListOf<IntRange>()
        var start = -1
        // x runs up to width inclusive, so a cell that reaches the right edge is closed by the
        // imagined border at x == width; for example, width 10 with dark columns 0 and 5 gives
        // 1..4 and 6..9.
        for (x in 0..width) {
            // A column is a border only if it is dark at every sampled y, so text strokes, which
            // are dark at only some rows, do not split a cell.
            val border = x == width || ys.all { isDark(x, it) }
            if (!border && start < 0) start = x
            if (border && start >= 0) cells += start until x
            // Resetting after every border column means that several dark columns side by side
            // produce no empty cells.
            if (border) start = -1
        }
        return cells
    }

    /** The x extent of the dark pixels in [xs] x [ys], or null where there are none. */
    private fun Bitmap.ink(xs: IntRange, ys: IntRange, dark: Boolean = true): IntRange? {
        // With dark = false it looks for white ink instead, as on the black header cells.
        val found = xs.filter { x -> ys.any { y -> if (dark) isDark(x, y) else isWhite(x, y) } }
        return if (found.isEmpty()) null else found.first()..found.last()
    }

    private fun leftGap(cell: IntRange, ink: IntRange) = ink.first - cell.first
    private fun rightGap(cell: IntRange, ink: IntRange) = cell.last - ink.last

    private fun assertCentred(cell: IntRange, ink: IntRange?) {
        assertNotNull(ink)
        // Centred means the left and right gaps differ by at most 3 px; cell 0..99 with ink 40..58
        // gives gaps 40 and 41, which passes.
        assertTrue("$ink in $cell", abs(leftGap(cell, ink!!) - rightGap(cell, ink)) <= 3)
    }

    @Test
    fun rendersOneSection() {
        val bitmap = ThermalTable().generateTable(arrayOf(listOf(
            row(BorderType.HEADER, cell("Item"), cell("Qty"), cell("Price")),
            row(BorderType.ALL_SIDES, cell(longName, split = true), cell("۲"), cell("120,000")),
            row(BorderType.TOP_BELOW, cell("Tea"), cell("٣"), cell("9,000")),
        )))
        // The header and TOP_BELOW rows take 23 px each, the wrapped row 19n + 4, and three rows
        // add 12, so the height is 19n + 62, and solving for n gives the wrapped row's line count.
        val lines = (bitmap.height - 62) / 19
        assertEquals(384, bitmap.width)
        assertEquals(19 * lines + 62, bitmap.height)
        assertTrue(lines >= 2)

        // ALL_SIDES: each cell boxed; the wrapped name right-aligned line by line, the digits centred
        val cells = bitmap.cells(30..28 + 19 * lines)
        assertEquals(3, cells.size)
        // Each wrapped line is probed in its own band, one 19 px step below the last.
        val lineInks = (0 until lines).map { bitmap.ink(cells[0], 29 + 19 * it..40 + 19 * it) }
        lineInks.forEach { assertTrue("$it in ${cells[0]}", rightGap(cells[0], it!!) <= 5) }
        // Every line hugs the right edge, and at least one leaves a much wider gap on the left,
        // which shows right alignment rather than centring.
        assertTrue(lineInks.any { leftGap(cells[0], it!!) > rightGap(cells[0], it) + 8 })
        assertCentred(cells[1], bitmap.ink(cells[1], 29..40))
        assertCentred(cells[2], bitmap.ink(cells[2], 29..40))

        // HEADER: black cells with white text
        cells.forEach { column ->
            assertTrue(bitmap.isDark(column.first, 2) && bitmap.isDark(column.last, 20))
            assertNotNull(bitmap.ink(column, 2..20, dark = false))
        }

        // TOP_BELOW: lines above and below, none between the cells; LTR text and digits centred
        val top = 27 + 19 * lines
        assertTrue((0 until 384).all { bitmap.isDark(it, top + 4) && bitmap.isDark(it, top + 27) })
        // With no vertical lines in this row, the whole width reads as a single cell.
        assertEquals(listOf(0 until 384), bitmap.cells(top + 7..top + 20))
        cells.forEach { assertCentred(it, bitmap.ink(it, top + 7..top + 17)) }
    }

    @Test
    fun stacksSectionsAtTheFirstOnesWidth() {
        val bitmap = ThermalTable().generateTable(arrayOf(
            listOf(row(BorderType.HEADER, cell("A"), cell("B"))),
            listOf(row(BorderType.TOP_BELOW, cell("C"), cell("D"))),
        ))
        assertEquals(384, bitmap.width)
        // Each one-row, one-line section is 23 + 4 + 2 * 2 = 31 px.
        assertEquals(31 + 31, bitmap.height)
        assertTrue(bitmap.isDark(2, 2) && bitmap.isWhite(2, 29))
        assertTrue((0 until 384).all { bitmap.isDark(it, 31 + 4) })
    }

    @Test
    fun emptySectionGivesBlankStrip() {
        val bitmap = ThermalTable().generateTable(arrayOf(emptyList()))
        // With no rows, a section is 4 + 2 * (0 + 1) = 6 px high.
        assertEquals(384 to 6, bitmap.width to bitmap.height)
        assertTrue((0 until 384).all { x -> (0 until 6).all { bitmap.isWhite(x, it) } })
    }

    @Test
    fun wrapsOnlySplittableCells() {
        fun height(split: Boolean) = ThermalTable().generateTable(arrayOf(listOf(
            row(BorderType.ALL_SIDES, cell(longName, split), cell("120,000"))
        ))).height
        // Without wrapping, the long name stays on one line: 23 + 8 = 31.
        assertEquals(31, height(split = false))
        assertTrue(height(split = true) >= 31 + 19)
        // A splittable cell with nothing to wrap keeps one line, like a plain one.
        assertEquals(31, ThermalTable().generateTable(arrayOf(listOf(
            row(BorderType.ALL_SIDES, cell(" ", split = true), cell(""))
        ))).height)
    }

    @Test
    fun persianAndArabicDigitsLeaveSplitCellsTheRoomOfLatinDigits() {
        fun height(number: String) = ThermalTable().generateTable(arrayOf(listOf(
            row(BorderType.ALL_SIDES, cell(longName, split = true), cell(number))
        ))).height
        val latin = height("12345678901234567890")
        // Equal heights mean the number column leaves the wrapped name the same room whichever
        // digits it uses.
        assertEquals(latin, height("۱۲۳۴۵۶۷۸۹۰۱۲۳۴۵۶۷۸۹۰"))
        assertEquals(latin, height("١٢٣٤٥٦٧٨٩٠١٢٣٤٥٦٧٨٩٠"))
    }

    @Test
    fun columnWidthsFollowContentAndFillPrinterWidth() {
        val bitmap = ThermalTable(printerWidth = 300).generateTable(arrayOf(listOf(
            row(BorderType.ALL_SIDES, cell("a"), cell("bbbb"))
        )))
        val cells = bitmap.cells(8..20)
        assertEquals(300, bitmap.width)
        assertEquals(2, cells.size)
        // Borders are at most a few pixels wide, so the columns reach nearly edge to edge.
        assertTrue(cells.first().first <= 2 && cells.last().last >= 297)
        assertTrue(cells[1].count() > 2 * cells[0].count())
    }

    @Test
    fun printsLogoInBlackAndWhiteUnderTheTables() {
        val darkRed = Color.rgb(120, 0, 0)
        val lightGrey = Color.rgb(210, 210, 210)
        val logo = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        Canvas(logo).apply {
            drawRect(20f, 10f, 80f, 30f, Paint().apply { color = darkRed })
            drawRect(0f, 0f, 10f, 10f, Paint().apply { color = lightGrey })
        }
        val bitmap = ThermalTable().generateTable(
            arrayOf(listOf(row(BorderType.ALL_SIDES, cell("a"), cell("b")))), bottomBitmap = logo
        )
        // The height is the 31 px table, an 8 px white gap and the 40 px logo.
        assertEquals(31 + 8 + 40, bitmap.height)
        assertTrue((0 until 384).all { x -> (31 until 39).all { bitmap.isWhite(x, it) } })
        for (x in 0 until 100) for (y in 0 until 40) {
            val inShape = x in 20 until 80 && y in 10 until 30
            // 142 = (384 - 100) / 2 centres the logo, and 39 = 31 + 8. Dark red falls below the
            // midpoint and turns black; light grey is above it and turns white.
            assertEquals("($x, $y)", if (inShape) Color.BLACK else Color.WHITE, bitmap.getPixel(142 + x, 39 + y))
        }
        // The caller's logo keeps its colours.
        assertEquals(darkRed, logo.getPixel(50, 20))
    }

    @Test
    fun bottomPaddingIsWhiteWithAndWithoutLogo() {
        val rows = listOf(row(BorderType.ALL_SIDES, cell("a"), cell("b")))
        // Without a logo the height is 31 + 30 = 61; a blank, transparent 100 x 20 logo gives 31 +
        // 8 + 20 + 30 = 89, and since it is laid over white it comes out white.
        listOf(null to 61, Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888) to 89).forEach { (logo, height) ->
            val bitmap = ThermalTable().generateTable(arrayOf(rows), bottomPadding = 30, bottomBitmap = logo)
            assertEquals(height, bitmap.height)
            for (x in 0 until 384) for (y in 0 until height) {
                assertEquals(255, Color.alpha(bitmap.getPixel(x, y)))
                if (y >= height - 30) assertTrue(bitmap.isWhite(x, y))
            }
        }
    }
}
