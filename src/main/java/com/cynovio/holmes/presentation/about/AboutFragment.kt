/*
 * Renders the About screen and forwards each link tap to the presenter, which is not created here
 * and starts as null. Until the presenter is assigned, every handler's ?. call makes taps do
 * nothing. The inflated layout is cached in aboutView and reused on later onCreateView calls, so
 * listeners are attached only once. showApplicationVersion and showDebugMode look up views inside
 * aboutView, so onCreateView must have run first or their !! throws.
 */
package com.cynovio.holmes.presentation.about

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.util.InjectionCore
import java.text.MessageFormat

class AboutFragment : Fragment(), AboutContract.View {

    private var aboutView: View? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Fetched on every onCreateView, even when the cached view is reused.
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()

        if (this.aboutView == null) {
            this.aboutView = inflater.inflate(R.layout.fragment_about, container, false)

            // set the TermsAndConditions Link.
            this.aboutView!!.findViewById<TextView>(R.id.link_terms_of_use).setOnClickListener {
                presenter?.showTermsAndConditions()
            }

            // set the PrivacyPolicy Link.
            val separator = this.aboutView!!.findViewById<TextView>(R.id.about_separator)
            val privacyPolicyLabel = this.aboutView!!.findViewById<TextView>(R.id.link_privacy_policy)
            privacyPolicyLabel.setOnClickListener {
                presenter?.showPrivacyPolicy()
            }
            
            // Both !! throw if the config source or its flag is null; when the flag is false, the
            // link and its separator are hidden together.
            if(!remoteConfigDataSource!!.showPrivacyPolicyLink!!) {
                privacyPolicyLabel.visibility = View.GONE
                separator.visibility = View.GONE
            }

            // set the power form Label
            val powerformLabel = this.aboutView!!.findViewById<TextView>(R.id.link_powerform)
            powerformLabel.setOnClickListener {
                presenter?.showPowerformWebsite()
            }

            // set the cormant Label
            val cormantLabel = this.aboutView!!.findViewById<TextView>(R.id.link_cormant)
            cormantLabel.setOnClickListener {
                presenter?.showCormantWebsite()
            }
        }

        return this.aboutView
    }

    override fun showApplicationVersion() {

        // show the application version
        val applicationVersion = this.aboutView!!.findViewById<TextView>(R.id.application_version)
        // The template is filled by MessageFormat: a template such as "Version {0}" with app
        // version "2.1" gives "Version 2.1".
        val version_template = requireContext().getString(R.string.about_version_template)
        val text = MessageFormat.format(version_template, DeviceManager.getAppVersion(requireContext()))
        val content = SpannableString(text)
        // The underline spans the whole text, from index 0 to its length.
        content.setSpan(UnderlineSpan(), 0, text.length, 0)
        applicationVersion.text = content
        // Each call replaces any earlier click listener on the version label.
        applicationVersion.setOnClickListener {
            presenter?.appVersionClicked()
        }

    }

    override fun showDebugMode() {
        // hide the debug text label
        val debugText = this.aboutView!!.findViewById<View>(R.id.debug_mode)
        debugText.visibility = View.GONE
    }

    override var presenter: AboutContract.Presenter? = null
}
