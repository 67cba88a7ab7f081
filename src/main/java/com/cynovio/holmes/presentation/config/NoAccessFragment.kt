/*
 * Shows the no-access screen. Its log-out button posts a LogoutEvent tagged NO_ACCESS to the event
 * bus, and this fragment does nothing further with it.
 */
package com.cynovio.holmes.presentation.config

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.presentation.LogoutEvent

class NoAccessFragment : Fragment() {
  private val eventBus = EventBusFactory.getInstance().getEventBus()
  private var noAccessView: View? = null
  private var logOutBtn: Button? = null

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    // The view is inflated only once and reused on later onCreateView calls. The button lookup and
    // click listener are applied again each time, and the new listener replaces the old one.
    if (noAccessView == null)
      noAccessView = inflater.inflate(R.layout.fragment_no_access, container, false)
    logOutBtn = noAccessView?.findViewById(R.id.btnLogOut)
    logOutBtn?.setOnClickListener { eventBus.post(LogoutEvent(LogoutEvent.Trigger.NO_ACCESS)) }
    return noAccessView
  }

}
