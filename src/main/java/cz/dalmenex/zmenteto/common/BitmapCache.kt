/*
 * Caches bitmaps rendered from drawable resources, keyed by the drawable plus its tint, gradient,
 * layer and alpha options. getBitmap folds these options into a Long key with hash and renders a
 * bitmap only when that key is absent. Once size entries are held, the least recently used ones
 * are evicted.
 */
package cz.dalmenex.zmenteto.common

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.collection.LruCache
import timber.log.Timber

class BitmapCache(val context: Context, size: Int) {

    private val cache = LruCache<Long, Bitmap>(size)

    private fun hash(@DrawableRes drawable: Int,
                     @ColorInt color: Int? = null,
                     @ColorRes colorRes: Int? = null,
                     @ColorInt startColor: Int? = null,
                     @ColorInt endColor: Int? = null,
                     @IdRes layerId: Int? = null,
                     alpha: Float): Long {

        // Null options count as 0 and alpha counts as whole hundredths. With drawable 1, no other
        // options and alpha 1f, the key is 256·15^6+100 = 2916000100.
        return ((((((17L * 15L + drawable) * 15L + (color
                ?: 0)) * 15L + (colorRes
                ?: 0)) * 15L + (startColor ?: 0)) * 15L + (endColor
                ?: 0)) * 15L + (layerId ?: 0)) * 15L + (alpha * 100).toInt()
    }


    fun getBitmap(@DrawableRes drawable: Int,
                  @ColorRes tintColorRes: Int? = null,
                  @ColorInt tintColor: Int? = null,
                  @ColorInt gradientStartColor: Int? = null,
                  @ColorInt gradientEndColor: Int? = null,
                  @IdRes layerId: Int? = null,
                  alpha: Float = 1f,
    ): Bitmap? {
        val id = hash(drawable, tintColor, tintColorRes, gradientStartColor, gradientEndColor, layerId, alpha)
        // If rendering returns null, nothing is stored, so null is returned and the next call with
        // the same options renders again.
        if (cache[id] == null) {
            drawable.toBitmap(context, tintColorRes, tintColor, gradientStartColor, gradientEndColor, layerId, alpha)
                    ?.also {bmp ->
                        cache.put(id, bmp)
                    }
        }
        Timber.v("Hits:${cache.hitCount()} Misses:${cache.missCount()}")
        return cache[id]
    }

}
