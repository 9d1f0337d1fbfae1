package com.jalrilin.ducommcore.utils

import android.graphics.Bitmap
import android.util.LruCache

/**
 * In-memory cache of contact thumbnails keyed by photo data, sized to an eighth of the heap.
 */
object ImageCache {

    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun getBitmapFromMemCache(key: String?): Bitmap? = key?.let { cache.get(it) }

    fun addBitmapToCache(key: String?, bitmap: Bitmap) {
        if (key != null && cache.get(key) == null) cache.put(key, bitmap)
    }
}
