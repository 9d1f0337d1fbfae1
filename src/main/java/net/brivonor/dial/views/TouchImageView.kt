/*
 * Keeps one Matrix that holds fit, zoom and pan together and reassigns it as the image matrix
 * after each change; ScaleType.MATRIX makes the view use it as given. fit() resets it whenever the
 * drawable or the view size changes. Pinches post scaling about the focus point and drags post
 * translations, both on top of the fitted matrix.
 */
package net.brivonor.dial.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that fits its picture to the view, zooms it with a pinch (1x to 5x) and pans it
 * with a drag while zoomed.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val zoomMatrix = Matrix()
    private var scale = 1f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is trimmed so the running scale stays within 1 to 5: at scale 4 a pinch
            // factor of 2 gives 5/4 = 1.25, which leaves scale at 5.
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 5f) / scale
            scale *= factor
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            imageMatrix = zoomMatrix
            return true
        }
    })

    private val mover = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At scale 1 drags are ignored, so the fitted picture stays put.
            if (scale > 1f) {
                zoomMatrix.postTranslate(-dx, -dy)
                imageMatrix = zoomMatrix
            }
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    private fun fit() {
        val d = drawable ?: return
        // Skips the fit until the view has been laid out and the drawable reports a size, so the
        // call from whichever of the two comes last does the fit.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        zoomMatrix.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        scale = 1f
        imageMatrix = zoomMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        mover.onTouchEvent(event)
        // Consumes every event so both detectors keep receiving the whole gesture.
        return true
    }
}
