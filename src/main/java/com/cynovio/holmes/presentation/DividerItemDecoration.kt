/*
 * Draws a divider drawable after each child of a RecyclerView and reserves space for it. The
 * drawable comes from the theme's listDivider attribute. The constructor reads the drawable and
 * validates the orientation. getItemOffsets then leaves a gap below each item (vertical list) or
 * to its right (horizontal list), and onDrawOver paints the divider into that gap through
 * drawVertical or drawHorizontal. When the theme gives no drawable, both callbacks return early,
 * so no space is reserved and nothing is drawn.
 */
package com.cynovio.holmes.presentation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

class DividerItemDecoration constructor(context: Context, orientation: Int) : RecyclerView.ItemDecoration() {

    private val divider: Drawable?
    private var orientation: Int = 0

    init {
        // Index 0 passed to getDrawable is the single entry of ATTRS; the TypedArray is recycled
        // as soon as the drawable has been read.
        val style = context.obtainStyledAttributes(ATTRS)
        this.divider = style.getDrawable(0)
        style.recycle()
        // Any value other than HORIZONTAL_LIST (0) or VERTICAL_LIST (1) throws
        // IllegalArgumentException here, so construction fails on a bad orientation.
        setOrientation(orientation)
    }

    fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.height - parent.paddingBottom

        val childCount = parent.childCount
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val left = child.right + params.rightMargin
            val right = left + divider!!.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }

    fun drawVertical(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height, spanning the parent's padded width; e.g. child bottom
            // 100, margin 8, height 2 gives top 108 and bottom 110.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider!!.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {
        if (divider == null) {
            return
        }
        // A vertical list gets a bottom inset equal to the divider's height; the horizontal
        // orientation gets a right inset equal to its width.
        if (orientation == DividerItemDecoration.VERTICAL_LIST) {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        } else {
            outRect.set(0, 0, divider.intrinsicWidth, 0)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) {
            return
        }
        if (orientation == DividerItemDecoration.VERTICAL_LIST) {
            drawVertical(c, parent)
        } else {
            drawHorizontal(c, parent)
        }
    }

    fun setOrientation(orientation: Int) {
        if (orientation != DividerItemDecoration.HORIZONTAL_LIST && orientation != DividerItemDecoration.VERTICAL_LIST) {
            throw IllegalArgumentException("invalid orientation")
        }
        this.orientation = orientation
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        val HORIZONTAL_LIST = 0
        val VERTICAL_LIST = 1
    }

}
