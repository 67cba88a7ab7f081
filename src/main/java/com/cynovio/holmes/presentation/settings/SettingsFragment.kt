package com.cynovio.holmes.presentation.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.util.ToastManager

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Passive view for the settings screen. Every update from the presenter is dropped once the
 * fragment is no longer added, so late async results never touch a detached view.
 */
class SettingsFragment : Fragment(), SettingsContract.View {

    companion object {

        private val TAG = SettingsFragment::class.java.simpleName
    }

    override var presenter: SettingsContract.Presenter? = null

    private var rootView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The inflated view is cached and returned again on later calls, so the same widgets and
        // their current state survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false)
        }
        return rootView
    }

    /**
     * Let the presenter know we're ready to rumble
     *
     * @param view [View]
     * @param savedInstanceState [Bundle]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached here, after onCreateView has returned, so that the fragment's
        // view is set and the non-null assertion holds.
        this.view!!.findViewById<Button>(R.id.btnCheckUpdate)?.setOnClickListener {
            presenter?.checkForUpdates()
        }

        this.view!!.findViewById<Button>(R.id.btnUpdateNow)?.setOnClickListener {
            presenter?.updateConfig()
        }

        // Let the presenter do its initialization
        presenter?.start()
    }

    override fun setButtonCheckingInProgressLabel() {
        // This has no isAdded guard, unlike the other view methods, so it must only be called
        // while the fragment is attached.
        view!!.findViewById<Button>(R.id.btnCheckUpdate)?.setText(R.string.txt_settings_btn_checking_updates)
    }

    override fun setConfigBundleLastModifiedDate(date: String) {
        // Presenter callbacks may arrive after the fragment is detached. Without this guard, the
        // view lookup would fail.
        if (!isAdded) {
            return
        }

        // If parsing fails, this is an empty string, and the label is cleared rather than left
        // unchanged.
        val updateDate = removeDateGMT(date)

        // Update the config bundle modified date
        view!!.findViewById<TextView>(R.id.lastSuccessfulDownloadDate)?.text = updateDate
    }

    /**
     * Toggle the visibility of the check for updates button.
     *
     * @param visible true if visible, otherwise false
     */
    override fun showCheckForUpdatesButton(visible: Boolean) {
        if (!isAdded) {
            return
        }
        view!!.findViewById<Button>(R.id.btnCheckUpdate)?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            view!!.findViewById<Button>(R.id.btnCheckUpdate)?.setText(R.string.txt_settings_btn_check_updates)
        }
    }

    override fun showNoAccessMessage() {
        if (!isAdded) {
            return
        }
        ToastManager.showToast(requireContext(), R.string.txt_settings_user_no_access_to_mobile)
    }

    /**
     * Show download progress
     *
     * @param show true if visible, otherwise false
     */
    override fun showProgress(show: Boolean) {
        if (!isAdded) {
            return
        }
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the buttons
        // do not shift while checking.
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Show up to date label when a user has the latest config
     *
     * @param show true if visible, otherwise false
     */
    override fun showUpToDateLabel(show: Boolean) {
        if (!isAdded) {
            return
        }
        view!!.findViewById<TextView>(R.id.labelConfigUpToDate)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Show mutually exclusive 'update now' button based on the ref data or config update flag
     *
     * @param visible true if visible, otherwise false
     */
    override fun showUpdateNowButton(visible: Boolean) {
        if (!isAdded) {
            return
        }
        view!!.findViewById<Button>(R.id.btnUpdateNow)?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            view!!.findViewById<Button>(R.id.btnUpdateNow)?.setText(R.string.txt_settings_btn_update_now)
        }
    }

    /**
     * Take out GMT timezone from source date string
     *
     * @param date date string
     * @return [String] date
     */
    private fun removeDateGMT(date: String) = try {
        // Expects input such as "Mon Jan 05 10:30:00 GMT+00:00 2015". Parsing uses the default
        // locale, so day and month names must match it.
        val format = SimpleDateFormat("EEE MMM dd hh:mm:ss 'GMT'z yyyy")
        val dateUpdate: Date = format.parse(date)

        // The output drops the zone and moves the year forward, using a 24-hour clock, e.g. "Mon
        // Jan 05 2015 10:30:00".
        val newFormat = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss")
        newFormat.format(dateUpdate)
    } catch (e: Exception) {
        // Any parse failure is only logged, and the caller receives an empty string.
        Logger.w(TAG, "Error encountered while formatting last modified config date. ")
        ""
    }
}
