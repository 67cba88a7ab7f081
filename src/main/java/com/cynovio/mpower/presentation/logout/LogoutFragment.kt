/*
 * Shows the logout progress indicator and ties the presenter's lifecycle to the fragment. It
 * starts the presenter when the view is created and stops it in onStop.
 */
package com.cynovio.mpower.presentation.logout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.cynovio.mpower.R

class LogoutFragment : Fragment(), LogoutContract.View {

    private var logoutView: View? = null

    override var presenter: LogoutContract.Presenter? = null
    lateinit var statusLinearLayout: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The inflated layout is kept in logoutView and reused on later onCreateView calls instead
        // of being inflated again.
        if (logoutView == null) {
            logoutView = inflater.inflate(
                R.layout.fragment_logout, container,
                false
            )
        }

        statusLinearLayout = logoutView!!.findViewById(R.id.logout_status_progress)

        // If no presenter has been attached yet, this safe call skips start.
        presenter?.start()

        return logoutView
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    override fun showProgress(show: Boolean) {
        // The presenter may call this after the fragment is detached. Reading resources needs an
        // attached fragment, so the method returns early in that case.
        if (!isAdded) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and set again when the animation ends. Alpha animates to 1 or
        // 0 over the platform's short animation time.
        statusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
        statusLinearLayout.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha(
                (if (show) 1 else 0).toFloat()
            )
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    statusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
