/*
 * Passive view for the background login, driven by a presenter that the host activity sets. The
 * layout is inflated on the first onCreateView and reused afterwards, and presenter start is
 * called on every view creation. The message methods, except the version message, return early
 * when the fragment is not added, because they need its context or resources. showProgress fades
 * the login status view in or out.
 */
package com.cynovio.mpower.presentation.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R

class BackgroundLoginFragment : BaseFragment(), BackgroundLoginContract.View {

    /**
     * Cached inflated layout, kept so that later onCreateView calls return the same view.
     */
    private var loginView: View? = null
    override var presenter: BackgroundLoginContract.Presenter? = null
    private var loginStatusView: View? = null

    override fun handleInvalidLogin() {
        // Resources and context are unavailable once detached, so the toast is skipped.
        if (!isAdded) {
            return
        }

        val message = getString(R.string.toast_invalid_username_password)
        context?.let {
            ToastManager.showToast(it, message)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        if (loginView == null) {
            loginView = inflater.inflate(R.layout.fragment_background_login, container, false)
            // The progress indicator that showProgress shows and hides.
            loginStatusView = loginView?.findViewById(R.id.login_status)
        }

        // Skipped while no presenter has been assigned, and repeated each time the view is
        // created.
        presenter?.start()

        return loginView
    }

    override fun showConfigDownloadError(message: String) {
        if (!isAdded) {
            return
        }

        // Shown as a dialog with the application error title.
        AlertManager.showMessageDialog(context, resources.getString(R.string.error_title_application), message)
    }

    override fun showErrorMessage(message: String) {
        if (!isAdded) {
            return
        }
        context?.let {
            ToastManager.showToast(it, message)
        }
    }

    /**
     * Needs no isAdded guard: it relies only on a non-null activity, and the log line is written
     * even without one.
     */
    override fun showMobileVersionNotCompatibleMessage() {
        val activity = activity
        if (activity != null) {
            Snackbar.make(activity.findViewById(android.R.id.content), this.resources.getString(R.string.msg_all_version_compatibility), Snackbar.LENGTH_INDEFINITE).show()
        }
        Logger.i(TAG, "Web and Mobile version incompatible")
    }

    override fun showProgress(show: Boolean) {
        if (!isAdded) {
            return
        }
        // The fade duration is the platform short animation time.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        loginStatusView?.visibility = if (show) View.VISIBLE else View.GONE
        // The end listener applies the final visibility again once the fade finishes, so the view
        // ends VISIBLE at alpha 1 or GONE at alpha 0.
        loginStatusView?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(if (show) 1f else 0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                loginStatusView?.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    companion object {
        private val TAG = BackgroundLoginFragment::class.java.simpleName
    }

}
