package ir.pelnero.thermalinvoice

import android.graphics.Bitmap
import android.graphics.Color

object BitmapHelper {

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which every pixel is opaque black or
     * opaque white. Each pixel is first laid over white paper, so transparent pixels come out
     * white; pixels darker than the middle of the range become black. [bitmap] stays unchanged.
     */
    fun convertToBlackAndWhite(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val alpha = Color.alpha(pixel) / 255f
            val luminance = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) +
                0.114f * Color.blue(pixel)
            val onPaper = luminance * alpha + 255f * (1 - alpha)
            pixels[i] = if (onPaper < 128f) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
