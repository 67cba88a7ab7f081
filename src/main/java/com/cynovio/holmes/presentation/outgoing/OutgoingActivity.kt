/*
 * Opens the shared task list screen in its outgoing form by putting the outgoing list type into
 * the screen-type extra and selecting the outgoing navigation entry.
 */
package com.cynovio.holmes.presentation.outgoing

import android.content.Context
import android.content.Intent
import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule

class OutgoingActivity : TaskListActivity() {

  override var selectedMenu: Int = R.id.nav_outgoing

  companion object {
    fun getDefaultIntent (context: Context): Intent {
      val intent = Intent(context, OutgoingActivity::class.java)
      // The task list screen reads this extra key, so the string must stay identical there.
      intent.putExtra("com.cynovio.holmes.EXTRA_SCREEN_TYPE", TaskListTypeRule.OUTGOING.value)
      return intent
    }
  }

}
