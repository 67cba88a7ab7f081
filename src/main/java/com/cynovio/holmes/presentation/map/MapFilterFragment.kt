/*
 * Builds the filter form in code from the statuses and the TaskMapFilter set before display: one
 * check box per status, then four spinners, then an apply button. Applying writes the chosen
 * values back into that same filter object and marks it applied. It then hands the filter to
 * MapActivity, which shows the map again.
 */
package com.cynovio.holmes.presentation.map

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.TaskStatus

/**
 * The map filter: statuses, service type, zip code, city and province. Applying it returns to the
 * map with the filter on.
 */
class MapFilterFragment : Fragment() {

    private var taskStatuses: List<TaskStatus> = emptyList()
    /**
     * The default filter is not marked applied until the button is pressed.
     */
    private var taskMapFilter = TaskMapFilter()

    fun setTaskStatuses(taskStatuses: List<TaskStatus>) {
        this.taskStatuses = taskStatuses
    }

    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        this.taskMapFilter = taskMapFilter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // filter refers to the object the caller passed in, not a copy, so applying changes it
        // directly.
        val filter = taskMapFilter
        val statusBoxes = taskStatuses.map { status ->
            CheckBox(context).apply {
                text = status.label
                // A status is ticked when its label is in the filter's list. A null list ticks
                // nothing.
                isChecked = filter.tasksStatus?.contains(status.label) == true
                column.addView(this)
            }
        }
        // the first entry of each list (empty) means "any"
        fun spinner(values: List<String>?, selected: String?): Spinner = Spinner(context).apply {
            val items = listOf("") + (values ?: emptyList())
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
            // For values [A, B] with nothing selected, the items are ["", A, B] and index 0 is
            // selected. A saved value missing from the list also falls back to 0, because indexOf
            // returns -1.
            setSelection(maxOf(0, items.indexOf(selected ?: "")))
            column.addView(this)
        }
        val serviceType = spinner(filter.serviceTypes, filter.serviceType)
        val zipCode = spinner(filter.zipCodeList, filter.zipCode)
        val city = spinner(filter.townCityList, filter.city)
        val province = spinner(filter.provinceList, filter.province)
        column.addView(Button(context).apply {
            setText(R.string.title_filer)
            setOnClickListener {
                // statusBoxes was built from taskStatuses in the same order, so index i pairs a
                // box with its status. Statuses without a label drop out.
                filter.tasksStatus = taskStatuses.filterIndexed { i, _ -> statusBoxes[i].isChecked }.mapNotNull { it.label }
                // The blank first entry is stored as an empty string, which MapFragment's matching
                // treats as no restriction.
                filter.serviceType = serviceType.selectedItem as String?
                filter.zipCode = zipCode.selectedItem as String?
                filter.city = city.selectedItem as String?
                filter.province = province.selectedItem as String?
                filter.isApplyMapFilter = true
                (activity as MapActivity?)?.let {
                    // The filter is set before the map is shown, so the map can apply it when it
                    // loads its tasks.
                    it.setTaskMapFilter(filter)
                    it.showMapFragment()
                }
            }
        })
        return ScrollView(context).apply { addView(column) }
    }
}
