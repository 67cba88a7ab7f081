package com.cynovio.holmes.presentation.search

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

/**
 * The task search screen: the task list with the search rule; the service group chosen as filter
 * shows under the title.
 */
class SearchActivity : TaskListActivity() {

    fun assignServiceGroup(serviceGroupName: String?) {
        supportActionBar?.subtitle = serviceGroupName
    }

    fun unassignServiceGroup() {
        supportActionBar?.subtitle = null
    }

    companion object {
        fun getDefaultIntent(context: Context): Intent = Intent(context, SearchActivity::class.java)
                .putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.SEARCH.value)
    }
}
