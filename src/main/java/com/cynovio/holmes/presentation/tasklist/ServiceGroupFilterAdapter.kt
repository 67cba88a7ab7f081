/*
 * Spinner adapter for service group filter entries. The closed spinner shows only each entry's
 * prefix, while the open drop-down shows both the prefix and the service group name. It also
 * exposes a selection listener built over the same item list, which maps a selected position back
 * to its entry and forwards it to a callback set by the caller. Both callbacks are optional and
 * are ignored until set.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.function.Consumer
import com.cynovio.holmes.presentation.tasklist.domain.TaskListFiltersViewModel

class ServiceGroupFilterAdapter(
        context: Context,
        resourceId: Int,
        items: List<TaskListFiltersViewModel>
) : ArrayAdapter<TaskListFiltersViewModel>(context, resourceId, items) {

    val onItemSelectedListener = ServiceGroupFilterSelectedListener(items)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given; otherwise it inflates the drop-down layout
        // without attaching it to a parent.
        val view = convertView ?: View.inflate(context, R.layout.item_tasklist_service_group_dropdown, null)

        val serviceGroupPrefix = view.findViewById<TextView>(R.id.item_service_group_prefix)
        val serviceGroupName = view.findViewById<TextView>(R.id.item_service_group)

        val item = getItem(position)
        if (item != null) {
            serviceGroupPrefix.text = item.prefix
            serviceGroupName.text = item.serviceGroup
        }

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: View.inflate(context, R.layout.item_tasklist_service_group_spinner, null)

        val item = getItem(position)
        // The spinner layout's root view must be a TextView, or the cast below throws.
        if (item != null) {
            (view as TextView).text = item.prefix
        }

        return view
    }

    class ServiceGroupFilterSelectedListener constructor(
            private val items: List<TaskListFiltersViewModel>
    ) : AdapterView.OnItemSelectedListener {

        private var onItemSelectedCallback: Consumer<TaskListFiltersViewModel>? = null
        private var onNothingSelectedCallback: Runnable? = null

        fun setOnItemSelectedCallback(onItemSelectedCallback: Consumer<TaskListFiltersViewModel>) {
            this.onItemSelectedCallback = onItemSelectedCallback
        }

        fun setOnNothingSelectedCallback(onNothingSelectedCallback: Runnable) {
            this.onNothingSelectedCallback = onNothingSelectedCallback
        }

        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // Looks up the entry by position in the list passed at construction, so positions must
            // line up with that list; an out-of-range position throws.
            onItemSelectedCallback?.accept(items[position])
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            onNothingSelectedCallback?.run()
        }

    }
}
