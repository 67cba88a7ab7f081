/*
 * Draws the theme's list divider after each child of a RecyclerView and reserves room for it. The
 * constructor reads the drawable from the listDivider attribute, then checks the orientation.
 * getItemOffsets then leaves space below each item (vertical) or to its right (horizontal), and
 * onDrawOver paints the divider into that space. If the theme gives no drawable, both methods
 * return early, so nothing is reserved or drawn.
 */
package com.cynovio.holmes.presentation.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

class DividerItemDecoration(context: Context, listOrientation: Int) : RecyclerView.ItemDecoration() {
    private val divider: Drawable?
    private var orientation = 0

    init {

        // Index 0 of the styled attributes matches the single entry in ATTRS. recycle must come
        // only after the drawable has been read.
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
        setOrientation(listOrientation)
    }

    fun setOrientation(orientation: Int) {
        // Any value other than the two constants throws. Because init calls this, a bad
        // constructor argument fails construction.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw IllegalArgumentException("invalid orientation")
        }
        this.orientation = orientation
    }

    fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child
                .getLayoutParams() as RecyclerView.LayoutParams

            // The divider starts just past the child's bottom margin. For example, child bottom
            // 100, margin 8 and drawable height 2 give bounds from 108 to 110.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider!!.intrinsicHeight

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(canvas)
        }
    }

    fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.height - parent.paddingBottom

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child
                .getLayoutParams() as RecyclerView.LayoutParams

            val left = child.right + params.rightMargin
            val right = left + divider!!.intrinsicHeight

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(canvas)
        }
    }

    @Override
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                       state: RecyclerView.State) {
        if (divider == null) return
        if (orientation == VERTICAL_LIST) {
            // Kotlin's indexed set on Rect is set(left, top, right, bottom), so only the bottom
            // inset gets the divider height.
            outRect[0, 0, 0] = divider!!.intrinsicHeight
        } else {
            outRect[0, 0, divider!!.intrinsicWidth] = 0
        }
    }

    /**
     * onDrawOver runs after the children are drawn, so dividers paint on top of any item content
     * that overlaps them.
     */
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) return
        if (orientation == VERTICAL_LIST) {
            drawVertical(canvas, parent)
        } else {
            drawHorizontal(canvas, parent)
        }
    }

    companion object {

        private val ATTRS = intArrayOf(android.R.attr.listDivider)

        val HORIZONTAL_LIST = RecyclerView.HORIZONTAL
        var VERTICAL_LIST = RecyclerView.VERTICAL
    }
}
