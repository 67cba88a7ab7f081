/*
 * Item decoration for grid-style RecyclerViews that splits spacing so outer edges and inner column
 * gaps match; only the first row gets top spacing, and every item gets bottom spacing.
 */
package com.cynovio.holmes.commons.ui.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/*
* Utility class to create equal spacing for grid items inside a recycler view
* */
class EqualSpacingItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)

        if (itemPosition >= 0) {
            val column = itemPosition % spanCount
            // With spacing 12 and spanCount 3, the columns get left/right 12/4, 8/8 and 4/12, so
            // each inner gap adds up to 12.
            outRect.left = spacing - (column * spacing / spanCount)
            outRect.right = (column + 1) * spacing / spanCount
            if (itemPosition < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            outRect.left = 0
            outRect.right = 0
            outRect.top = 0
            outRect.bottom = 0
        }

    }
}
