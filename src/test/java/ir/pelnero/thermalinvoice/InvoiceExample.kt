package ir.pelnero.thermalinvoice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The library's example: plays a caller's app that renders a small invoice and a logo into one
 * bitmap and writes it to target/invoice-example.png. Robolectric runs it in place of a device;
 * surefire's default names leave it out of the test suite. Start it with
 * `mvn -B test -Dtest=InvoiceExample`.
 */
@RunWith(RobolectricTestRunner::class)
class InvoiceExample {

    @Test
    fun renderInvoice() {
        val items = listOf(
            InvoiceRowModel(
                listOf(ThermalCellContent("Item"), ThermalCellContent("Qty"), ThermalCellContent("Price")),
                BorderType.HEADER
            ),
            InvoiceRowModel(
                listOf(
                    ThermalCellContent("شیر کم چرب پاستوریزه یک لیتری با طعم وانیل", allowSplitContent = true),
                    ThermalCellContent("۲"),
                    ThermalCellContent("۱۲۰,۰۰۰")
                ),
                BorderType.ALL_SIDES
            ),
            InvoiceRowModel(
                listOf(ThermalCellContent("Bread"), ThermalCellContent("1"), ThermalCellContent("45,000")),
                BorderType.ALL_SIDES
            ),
        )
        val totals = listOf(
            InvoiceRowModel(
                listOf(ThermalCellContent("جمع کل"), ThermalCellContent("285,000")),
                BorderType.TOP_BELOW
            ),
        )
        val logo = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888)
        Canvas(logo).drawOval(0f, 0f, 120f, 60f, Paint().apply { color = Color.rgb(150, 0, 0) })

        val invoice = ThermalTable().generateTable(arrayOf(items, totals), bottomPadding = 30, bottomBitmap = logo)

        val file = File("target/invoice-example.png")
        file.outputStream().use { invoice.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}: ${invoice.width} x ${invoice.height} px")
    }
}
