/*
 * Shows the state of a configuration download: a progress layout visible from creation, an error
 * layout with a relogin button, device setting error text, a retry snackbar on failure and a toast
 * on success. The presenter set through the View contract drives it by calling these methods. Each
 * method returns at once when the fragment is not added, so calls that arrive while it is detached
 * change nothing. Progress and error layouts are shown or hidden with a short alpha fade.
 */
package com.cynovio.holmes.presentation.config

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.collection.isSameAs
import com.cynovio.holmes.commons.ui.activity.extensions.android_content
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.ToastManager

class ConfigDownloadFragment : Fragment(), ConfigDownloadContract.View {
    private val TAG = ConfigDownloadFragment::class.java.simpleName
    var configView: View? = null
    override var presenter: ConfigDownloadContract.Presenter? = null
    var errorLayout: View? = null
    var configStatusLinearLayout: LinearLayout? = null
    var reloginBtn: Button? = null

    /**
     * Obtained from EventBusFactory, and the relogin button posts its logout event here.
     */
    private val eventBus = EventBusFactory.getInstance().getEventBus()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        configView = inflater.inflate(R.layout.fragment_config_download, container, false)
        configStatusLinearLayout = configView?.findViewById(R.id.config_download_status_progress)
        errorLayout = configView?.findViewById(R.id.config_download_error)
        reloginBtn = configView?.findViewById(R.id.btnLogOut)

        // Tapping relogin posts a LogoutEvent with the NO_ACCESS trigger instead of going through
        // the presenter.
        reloginBtn?.setOnClickListener {
            eventBus.post(LogoutEvent(LogoutEvent.Trigger.NO_ACCESS))
        }

        // The progress layout starts visible before the presenter has asked for it.
        configStatusLinearLayout?.visibility = View.VISIBLE
        return configView
    }

    /**
     * Only one message is shown, chosen in this order: rooted device, then the
     * manualDateTimeAndLocationDisabled list, then manual date/time, then disabled location. For
     * [LocationDisabled, RootedDevice] the rooted text wins. When nothing matches, including an
     * empty list, the current text stays.
     */
    override fun setErrorMessage(deviceSettingErrors: List<DeviceSettingError>) {
        if (!isAdded) {
            return
        }
        if (deviceSettingErrors.contains(DeviceSettingError.RootedDevice)) {
            view!!.findViewById<TextView>(R.id.error_message).setText(R.string.error_msg_rooted_device)
            return
        }
        // Checked before the single cases, so a list matching manualDateTimeAndLocationDisabled
        // gets its combined message instead of one of the single messages below.
        if (deviceSettingErrors.isSameAs(DeviceSettingError.manualDateTimeAndLocationDisabled)) {
            view!!.findViewById<TextView>(R.id.error_message).setText(R.string.error_msg_config_download_manual_date_time_loaction_disabled)
            return
        }
        if (deviceSettingErrors.contains(DeviceSettingError.ManualDateTime)) {
            view!!.findViewById<TextView>(R.id.error_message).setText(R.string.error_msg_config_download_manual_date_time)
            return
        }
        if (deviceSettingErrors.contains(DeviceSettingError.LocationDisabled)) {
            view!!.findViewById<TextView>(R.id.error_message).setText(R.string.error_msg_config_download_location_disabled)
        }
    }

    override fun showDownloadFailedMessage() {
        if (!isAdded) {
            return
        }
        activity?.android_content?.apply {
            val res = R.string.error_unable_to_connect_to_server
            // The snackbar stays until dismissed. Its action retries through
            // presenter.downloadConfig, and it does nothing if no presenter is set.
            val snackbar = Snackbar.make(this, resources.getText(res), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.action_label) {
                presenter?.downloadConfig()
            }
            snackbar.show()
        }
    }

    override fun showDownloadSuccessMessage() {
        if (!isAdded) {
            return
        }
        activity?.apply {
            ToastManager.showToast(this, R.string.config_updated, 10)
        }
    }

    override fun showErrorView(show: Boolean) {
        if (!isAdded) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        // Visibility is set at once and set again when the fade ends, so the layout finishes in
        // the state given by this call's show value.
        errorLayout?.visibility = if (show) View.VISIBLE else View.GONE
        errorLayout?.animate()
            ?.setDuration(shortAnimTime.toLong())
            ?.alpha(if (show) 1f else 0f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    errorLayout?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    override fun showProgress(show: Boolean) {
        if (!isAdded) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        // This follows the pattern of showErrorView: visibility changes at once, alpha fades to 1
        // or 0 over the platform short animation time, and the visibility is applied again on end.
        configStatusLinearLayout?.visibility = if (show) View.VISIBLE else View.GONE
        configStatusLinearLayout?.animate()
            ?.setDuration(shortAnimTime.toLong())
            ?.alpha(if (show) 1f else 0f)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    configStatusLinearLayout?.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
