/*
 * Abstract RecyclerView adapter base that holds the current task rows and the display settings
 * that subclasses read when binding. updateListView replaces the whole list and triggers a full
 * redraw. If no display settings were assigned, they are created lazily on first read with map and
 * checkbox both off.
 */
package com.cynovio.holmes.presentation.tasklist

import android.support.v7.widget.RecyclerView
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import java.util.Collections

/**
 * Base adapter for the task list RecyclerView.
 */
abstract class BaseTaskListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as the shared empty list, so it is never null before the first update.
     */
    var taskList: List<TaskListItemViewModel> = Collections.EMPTY_LIST as List<TaskListItemViewModel>
    private var displaySettingsValue: DisplaySettings? = null

    var displaySettings: DisplaySettings
        get() {
            // Defaults are created only on the first read that finds nothing assigned; a later
            // setter call replaces them.
            if (null == displaySettingsValue) {
                displaySettingsValue = DisplaySettingsBuilder().buildDefault()
            }
            return this.displaySettingsValue as DisplaySettings
        }
        set(displaySettings) {
            this.displaySettingsValue = displaySettings
        }

    fun updateListView(taskList: List<TaskListItemViewModel>) {
        this.taskList = taskList
        // A full refresh with no diffing, so every visible row is rebound even if only one item
        // changed.
        notifyDataSetChanged()
    }

    /**
     * Simple helper class to enable or disable various controls on Task List adapter
     */
    class DisplaySettings internal constructor(builder: DisplaySettingsBuilder) {
        val isDisplayCheckbox: Boolean
        val isMapEnabled: Boolean

        init {
            this.isMapEnabled = builder.mapEnabled
            this.isDisplayCheckbox = builder.displayCheckbox
        }
    }

    /**
     * Builder class to enable or disable various controls on Task List adapter
     */
    class DisplaySettingsBuilder {
        var mapEnabled: Boolean = false
        var displayCheckbox: Boolean = false

        fun mapEnabled(mapEnabled: Boolean): DisplaySettingsBuilder {
            this.mapEnabled = mapEnabled
            return this
        }

        fun displayCheckbox(displayCheckbox: Boolean): DisplaySettingsBuilder {
            this.displayCheckbox = displayCheckbox
            return this
        }

        fun build(): DisplaySettings {
            return DisplaySettings(this)
        }

        fun buildDefault(): DisplaySettings {
            // Resets both flags on this builder as well, overwriting any values set earlier before
            // building.
            mapEnabled = false
            displayCheckbox = false
            return build()
        }
    }

}
