/*
 * Stacks an image view as child 0 and a text view as child 1 in a ViewSwitcher. Each setter fills
 * one child and switches displayedChild to it, so the setter that ran last decides what shows. The
 * coloured circles are oval ShapeDrawables set as a child's background, so their shape follows the
 * view's bounds.
 */
package net.brivonor.dial.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

/**
 * A round contact avatar: either a picture (a photo, or an icon on a coloured circle) or a text,
 * usually the first letter of the name, on a coloured circle.
 */
class CircularContactView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewSwitcher(context, attrs) {

    private val imageView = ImageView(context)
    val textView = TextView(context)

    init {
        textView.gravity = Gravity.CENTER
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageBitmap(bitmap: Bitmap) {
        imageView.setImageDrawable(RoundedBitmapDrawableFactory.create(resources, bitmap).apply { isCircular = true })
        // A photo has no circle behind it, so any circle left by an earlier setImageResource is
        // removed.
        imageView.background = null
        displayedChild = 0
    }

    fun setImageResource(resId: Int, backgroundColor: Int) {
        imageView.setImageResource(resId)
        imageView.background = circle(backgroundColor)
        displayedChild = 0
    }

    fun setTextAndBackgroundColor(text: CharSequence, backgroundColor: Int) {
        textView.text = text
        textView.background = circle(backgroundColor)
        displayedChild = 1
    }

    private fun circle(color: Int) = ShapeDrawable(OvalShape()).apply { paint.color = color }
}
