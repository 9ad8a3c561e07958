/*
 * Lazily decodes one image asset into five equal-width portrait bitmaps on the first get call,
 * then keeps them for the life of the process and serves them by index. If loading throws or
 * returns null, the cache stays empty, so the next get tries the whole load again.
 */
package com.zenretec.magicaldance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// The five characters come from a single sprite sheet (decoded once, subsampled,
// cropped + recycled). Degrades to null if the asset fails.
internal object PortraitCache {
    private var portraits: List<ImageBitmap>? = null

    /**
     * Synchronized so that two callers arriving together cannot both decode the sheet.
     */
    @Synchronized
    fun get(context: Context, index: Int): ImageBitmap? {
        if (portraits == null) portraits = runCatching { load(context) }.getOrNull()
        // Any index outside 0..4 yields null rather than throwing.
        return portraits?.getOrNull(index)
    }

    private fun load(context: Context): List<ImageBitmap>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.assets.open("portraits/cast.png").use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample size until both scaled sides fit. For example, a 9000-pixel-wide
        // sheet gives 4500 at 2, which is still over 4000, and 2250 at 4, so sample becomes 4.
        while (bounds.outHeight / sample > 1600 || bounds.outWidth / sample > 4000) sample *= 2
        val sheet = context.assets.open("portraits/cast.png")
            .use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: return null
        // Each boundary is computed as width*index/5, so the rounding remainders spread across the
        // slices and no columns are lost. For example, width 1002 gives lefts 0, 200, 400, 601 and
        // 801, and slice widths 200, 200, 201, 200 and 201.
        val cast = List(5) { index ->
            val left = sheet.width * index / 5
            Bitmap.createBitmap(sheet, left, 0, sheet.width * (index + 1) / 5 - left, sheet.height).asImageBitmap()
        }
        sheet.recycle()
        return cast
    }
}
