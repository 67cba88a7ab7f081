package com.cynovio.holmes.domain.model

import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.repo.Task

class UserLocationModel(val eventStatus: EventStatus?) {
    //TODO: could add date of completion and manage messages more elegantly, perhaps not in this layer but the PO should probably be enhanced to provide a list of messages
    var actionString: String? = null
    /**
     * Mutable and publicly replaceable; addTask appends without checking for duplicates.
     */
    var tasks: MutableList<Task> = ArrayList()

    fun addTask(src: Task) {
        tasks.add(src)
    }
}
