/*
 * Shows the number field, the request button and a progress view, and turns the presenter's calls
 * into visible state. RegistrationPresenterImpl sets presenter from its init, so every tap goes
 * through presenter?. and does nothing until then. showProgress and hideProgress switch the
 * progress view and the button together, so the button stays disabled while a request runs.
 * Messages and the retry action appear in a Snackbar on the activity's content view.
 */
package app.registration

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.otp.OtpType
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.mpower.R
import unnamed.RegistrationPresenter
import unnamed.RegistrationView

/**
 * The mobile-number entry of the registration; taps go to the presenter.
 */
class RegistrationFragment : Fragment(), RegistrationView {

    override var presenter: RegistrationPresenter? = null

    private var numberInput: EditText? = null
    private var requestButton: Button? = null
    private var progressView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_registration, container, false)
        numberInput = root.findViewById(R.id.mobile_number_input)
        requestButton = root.findViewById(R.id.btn_request_otp)
        progressView = root.findViewById(R.id.registration_status_progress)
        // Passes the raw text, which can be null; requestOtp trims it and does the checks.
        requestButton?.setOnClickListener {
            UIUtils.hideSoftKeyboard(context, it)
            presenter?.requestOtp(numberInput?.text?.toString())
        }
        root.findViewById<TextView>(R.id.link_terms_of_use).setOnClickListener { presenter?.showTermsAndConditions() }
        root.findViewById<TextView>(R.id.link_privacy_policy).setOnClickListener { presenter?.showPrivacyPolicy() }
        root.findViewById<TextView>(R.id.link_cormant).setOnClickListener { presenter?.showCormantWebsite() }
        return root
    }

    override fun showProgress() {
        progressView?.visibility = View.VISIBLE
        requestButton?.isEnabled = false
    }

    override fun hideProgress() {
        progressView?.visibility = View.GONE
        requestButton?.isEnabled = true
    }

    override fun showPhoneError(message: String) {
        numberInput?.error = message
    }

    override fun showMessage(message: String) {
        // Returns when the fragment is not attached, because a late use-case callback may call in
        // after the screen has gone.
        if (!isAdded) return
        activity?.let { Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show() }
    }

    /**
     * Resets the screen for a fresh entry: clears any earlier field error and re-enables the
     * button.
     */
    override fun showNumberEntry() {
        numberInput?.error = null
        hideProgress()
    }

    override fun showRetry() {
        if (!isAdded) return
        activity?.let {
            // The action calls continueRegistration, which resends the number the presenter
            // already stored, not what the field holds now.
            Snackbar.make(it.findViewById(android.R.id.content), R.string.reg_msg_otp_request_failed, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_label) { presenter?.continueRegistration() }.show()
        }
    }

    override fun showOtpRequestResult(success: Boolean, message: OtpType?) {
        // Only success clears the error; after a failure the presenter follows with a field error,
        // a message or a retry.
        if (success) numberInput?.error = null
    }

    override fun showPermissionRationale() {
        // Shown after a refused permission; another tap on the request button asks for the
        // permission again.
        showMessage(getString(R.string.rationale_phone_state))
    }
}
