package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.WindowManager

import com.cynovio.holmes.commons.ui.widget.EqualSpacingItemDecoration

/**
 * A RecyclerView.Adapter than is enhanced adapter to support variable columns grid layouts.
 * Need a minimum width to be specified in pixels, dp, or through an Android resource.
 * Calculates the number of fixed width columns that would fit inside the RecyclerView.
 * The number of colums include the column spacing. Afterwards calculates the space between
 * these columns to space them evenly. The number of columns and the spacing is used to then
 * set a GridLayoutManager with a Spacing ItemDecorator.
 *
 * @param [itemWidthInPx] the min width in pixels
 * @param [itemWidthDp] the min width in dp
 * @param [itemWidthRes] the min width in a dimension resource
 */
abstract class EqualSpaceVerticalRecyclerGridAdapter<T : RecyclerView.ViewHolder>(private var itemWidthInPx: Int = -1,
                                                                         itemWidthDp: Int = -1,
                                                                         itemWidthRes: Int = -1,
                                                                         val context: Context) : RecyclerView.Adapter<T>() {
    private val dm = DisplayMetrics()
    private var decoratorIndex = -1

    init {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getMetrics(dm)
        // An explicit pixel width wins over dp, and dp wins over a resource; at least one must be
        // given or construction fails.
        itemWidthInPx = if (itemWidthInPx != -1)
            itemWidthInPx
        else {
            if (itemWidthDp != -1)
                // Converts dp to pixels, e.g. 100 dp at density 2.0 gives 200 px.
                itemWidthDp * dm.density
            else if (itemWidthRes != -1)
                context.resources.getDimension(itemWidthRes)
            else
                throw IllegalArgumentException("One of the itemWidth parameters must be supplied")
        }.toInt()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val minGap = 8f * dm.density
        // Before layout the RecyclerView has no width yet, so the screen width stands in for it.
        val recyclerWidth = if (recyclerView.width > 0) recyclerView.width else dm.widthPixels
        // Each column needs the item width plus an 8 dp gap, e.g. width 1080, item 300, gap 24 at
        // density 3 gives 3 columns. There is always at least 1 column.
        val columns = (recyclerWidth  / (itemWidthInPx + minGap)).toInt().coerceAtLeast(1)
        // Free space is taken from the RecyclerView width, e.g. 1080 - 900 =
        // 180, split into columns + 1 gaps of 45.
        val leftSpace = recyclerWidth - (itemWidthInPx * columns)
        val spaceBetweenItems = leftSpace / (columns + 1)
        recyclerView.layoutManager = GridLayoutManager(context, columns)
        // Remembers the position the decoration is about to take so detaching removes this same
        // decoration.
        decoratorIndex = recyclerView.itemDecorationCount
        recyclerView.addItemDecoration(EqualSpacingItemDecoration(spaceBetweenItems, columns))
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (decoratorIndex != -1)
            recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(decoratorIndex))
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
