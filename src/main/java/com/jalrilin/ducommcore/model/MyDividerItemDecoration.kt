/*
 * getItemOffsets reserves the divider's intrinsic height below each item, or its width to the
 * right in other orientations, and onDraw paints the drawable into that gap for every attached
 * child. With no themed divider both methods return without effect.
 */
package com.jalrilin.ducommcore.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The theme's list divider between rows, indented by margin dp from the start.
 */
class MyDividerItemDecoration(context: Context, private val orientation: Int, margin: Int) : RecyclerView.ItemDecoration() {

    /**
     * The TypedArray is recycled right after index 0 is read; the drawable stays usable
     * afterwards.
     */
    private val divider: Drawable? = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).run {
        val d = getDrawable(0)
        recycle()
        d
    }
    /**
     * Converts dp to pixels and truncates: margin 16 at density 2.0 gives 32, and margin 15 at
     * density 1.5 gives 22.
     */
    private val marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin.toFloat(),
            context.resources.displayMetrics).toInt()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == LinearLayoutManager.VERTICAL) {
                val top = child.bottom + params.bottomMargin
                // Only the left edge is indented; the line runs to the right padding, and any
                // orientation other than VERTICAL takes the unindented branch below.
                d.setBounds(parent.paddingLeft + marginPx, top, parent.width - parent.paddingRight, top + d.intrinsicHeight)
            } else {
                val left = child.right + params.rightMargin
                d.setBounds(left, parent.paddingTop, left + d.intrinsicWidth, parent.height - parent.paddingBottom)
            }
            d.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, d.intrinsicHeight)
        else outRect.set(0, 0, d.intrinsicWidth, 0)
    }
}
