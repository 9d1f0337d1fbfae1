/*
 * Turns an image source from HTML into a drawable for Html text rendering. It first looks for an
 * app drawable resource whose name equals the source. Failing that it downloads the source as a
 * URL, and as a last resort it uses the app_dark drawable. Whatever is returned is bounded to its
 * intrinsic width and height.
 */
package net.brivonor.dial.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import androidx.core.content.ContextCompat
import com.jalrilin.ducommcore.utils.Lg
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import net.brivonor.dial.R

class HtmlImageGetter(val context: Context) : Html.ImageGetter {

    private val tag = "HtmlImageGetter"
    override fun getDrawable(source: String?): Drawable? {

        var value = 0
        var drawable: Drawable? = null
        // Reflection over the generated R.drawable fields maps a name such as app_dark to its
        // resource id. A null source or a name with no match leaves value at 0, which skips the
        // resource lookup.
        var drawables = R.drawable::class.java.getFields()

        for (field in drawables) {
            if (field.name == source) {
                value = field.getInt(null) // static so object null
                break
            }
        }

        if (value != 0)
            drawable = ContextCompat.getDrawable(context, value)

        if (drawable == null)
            // Reached for any source that is not a resource name; a failed download returns null
            // and falls through to the fallback.
            drawable = drawableFromUrl(source)
        if (drawable == null)
            drawable = ContextCompat.getDrawable(context, R.drawable.app_dark)!!
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)


        return drawable
    }

    fun drawableFromUrl(source: String? = "https://stickers.example/stickers/fluffy_pack/icon.png"): BitmapDrawable? {
        var result: BitmapDrawable? = null

        try {

            // A null or malformed source makes URL throw. Any exception from connecting, reading
            // or decoding is logged and yields null.
            val connection: HttpURLConnection =
                    URL(source).openConnection() as HttpURLConnection
            try {
                connection.connect()
                val input: InputStream = connection.inputStream

                // The stream is closed after decoding, and the finally block below then
                // disconnects.
                val x: Bitmap = input.use { BitmapFactory.decodeStream(it) }

                result = BitmapDrawable(context.resources, x)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Lg.e(tag,"HTML Image can't be downloaded",e)
        }

        return result
    }


}
