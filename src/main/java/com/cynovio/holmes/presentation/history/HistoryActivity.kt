/*
 * Reuses TaskListActivity unchanged apart from setting selectedMenu to the history item. The
 * intent's screen-type extra carries the history rule's value.
 */
package com.cynovio.holmes.presentation.history

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

/** The task list with the history rule: the archived tasks. */
class HistoryActivity : TaskListActivity() {

  override var selectedMenu: Int = R.id.nav_history

  companion object {
    fun getDefaultIntent(context: Context): Intent =
        Intent(context, HistoryActivity::class.java).putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.HISTORY.value)
  }
}
