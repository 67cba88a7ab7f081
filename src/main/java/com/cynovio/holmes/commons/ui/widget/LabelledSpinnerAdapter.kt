package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.support.annotation.StringRes
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import com.cynovio.holmes.commons.ui.R
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.function.BiConsumer

class LabelledSpinnerAdapter<T>(context: Context, objects: List<T>, @StringRes labelRes: Int)
    : ArrayAdapter<T>(context, android.support.design.R.layout.support_simple_spinner_dropdown_item, objects) {

    val onItemSelectedListener: OnItemSelectedListener<T>

    init {
        // The listener keeps the same list passed to the adapter, so selection positions map to
        // items only while both stay in sync.
        onItemSelectedListener = OnItemSelectedListener<T>(objects)
    }

    private val spinnerLabel: String = context.getString(labelRes)


    /**
     * Null items show as HolmesPreferences.EMPTY_STRING instead of the text "null".
     */
    fun getItemDisplayValue(position: Int): String =
            getItem(position)?.toString() ?: HolmesPreferences.EMPTY_STRING

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The label is set only when a view is first inflated; recycled views keep the label they
        // already show, and only the value is refreshed.
        val view = convertView ?: View.inflate(context, R.layout
                .layout_labelled_spinner, null)!!.apply {
            findViewById<TextView>(R.id.txt_labelled_spinner_label).text = spinnerLabel
        }

        val itemDisplayValue = getItemDisplayValue(position)
        view.findViewById<TextView>(R.id.txt_labelled_spinner_value).text = itemDisplayValue

        return view
    }

    interface OnItemSelectedCallback<T> : BiConsumer<T, Int> {
        override fun accept(item: T, position: Int)
    }

    /**
     * Listener that will call a callback whenever an item is selected from the spinner
     */
    class OnItemSelectedListener<T>(private val items: List<T>) : AdapterView.OnItemSelectedListener {
        private var onItemSelectedCallback: ((T, Int) -> Unit)? = null
        private var onNothingSelectedCallback: Runnable? = null

        /**
         * Positions come straight from the spinner, so items[position] throws if the list has
         * shrunk without the adapter being refreshed.
         */
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            onItemSelectedCallback?.invoke(items[position], position)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            onNothingSelectedCallback?.run()
        }

        /**
         * Set callback that will be called whenever an item is selected form the spinner
         *
         * @param onItemSelectedCallback callback to call when an item is selected
         */
        fun setOnItemSelectedCallback(onItemSelectedCallback: ((T, Int) -> Unit)?): OnItemSelectedListener<T> {
            this.onItemSelectedCallback = onItemSelectedCallback
            return this
        }

        /**
         * Set callback that will be called whenever no item is selected form the spinner
         *
         * @param onNothingSelectedCallback callback to call when no item is selected
         */
        fun setOnNothingSelectedCallback(onNothingSelectedCallback: Runnable): OnItemSelectedListener<T> {
            this.onNothingSelectedCallback = onNothingSelectedCallback
            return this
        }
    }
}
