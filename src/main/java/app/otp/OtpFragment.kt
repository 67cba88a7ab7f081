/*
 * Runs the one-time-password screen and passes user actions to a RegistrationPresenter set from
 * outside. The presenter calls back the RegistrationView methods here to change the input error,
 * show snackbars and toggle the progress overlay. onCreateView inflates the layout once and keeps
 * references to the input, the overlay and its message. The validate button, the resend link and
 * three web links all forward to the presenter. Callbacks that need the activity or resources
 * return early when the fragment is not added, so results that arrive after detach are dropped.
 */
package app.otp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import unnamed.RegistrationPresenter
import unnamed.RegistrationView

class OtpFragment : Fragment(), RegistrationView {

    private var rootView: View? = null

    private var otpInput: EditText? = null

    private var progressView: View? = null

    private var progressMessage: TextView? = null
    /**
     * OtpPresenter's constructor sets this. It is null until then, and every use goes through a
     * safe call, so taps before that do nothing.
     */
    override var presenter: RegistrationPresenter? = null

    override fun showProgress() {
        // Clears any error left on the OTP field; the presenter calls this before it validates a
        // non-empty code.
        otpInput?.error = null
    }

    override fun showPhoneError(message: String) {
        if (!isAdded) {
            return
        }
        activity?.let {
            Snackbar.make(it.findViewById(android.R.id.content), message,
                    Snackbar.LENGTH_LONG).show()
        }
    }

    override fun showMessage(message: String) {
        if (!isAdded) {
            return
        }
        activity?.let {
            Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                    .show()
        }
    }

    override fun hideProgress() {
        if (!isAdded) {
            return
        }
        // The presenter calls this when the entered OTP is empty, so the field shows the empty-OTP
        // message and no request is sent.
        otpInput?.error = getString(R.string.error_empty_otp)
    }

    override fun showNumberEntry() {
        // Runs after a new OTP was requested successfully, so the old code is removed from the
        // field.
        otpInput?.text?.clear()
    }

    override fun showRetry() {
        if (!isAdded) {
            return
        }

        activity?.let {
            val snackbar = Snackbar.make(it.findViewById(android.R.id.content), R.string.otp_invalid, Snackbar.LENGTH_LONG)
            // Lets the user ask for a fresh code from the invalid-code notice, through
            // continueRegistration, the same path as the resend link.
            snackbar.setAction(com.cynovio.mpower.R.string.btn_label_request_new_otp, {
                presenter?.continueRegistration()
            })
            snackbar.show()
        }
    }

    override fun showOtpRequestResult(visible: Boolean, type: OtpType?) {
        if (!isAdded) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        progressView?.visibility = if (visible) View.VISIBLE else View.GONE
        // Any type other than VALIDATE, null included, selects the new-OTP message.
        if (OtpType.VALIDATE == type) {
            progressMessage?.setText(com.cynovio.mpower.R.string.reg_lbl_progress_validate_otp)
        } else {
            progressMessage?.setText(com.cynovio.mpower.R.string.reg_lbl_progress_new_otp)
        }

        // Fades the overlay to full or zero opacity over the platform's short animation time, then
        // sets visibility again when the fade ends.
        progressView?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(
                if (visible) 1f else 0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progressView?.visibility = if (visible) View.VISIBLE else View.GONE
            }
        })
    }

    override fun showPermissionRationale() {
        if (!isAdded) {
            return
        }
        activity?.let {
            // Shown for the otp_expired server code; its action requests a new OTP, as the
            // invalid-code notice does.
            val snackbar = Snackbar.make(it.findViewById(android.R.id.content), R.string.otp_expired, Snackbar.LENGTH_LONG)
            snackbar.setAction(com.cynovio.mpower.R.string.btn_label_request_new_otp, {
                presenter?.continueRegistration()
            })
            snackbar.show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflated tree is kept, so later calls return it without inflating again or adding
        // listeners again.
        if (rootView == null) {
            rootView = inflater.inflate(com.cynovio.mpower.R.layout.fragment_otp, container, false)
            otpInput = rootView?.findViewById(com.cynovio.mpower.R.id.otp_input) as EditText
            rootView?.findViewById<View>(com.cynovio.mpower.R.id.form_layout)
            progressView = rootView?.findViewById(com.cynovio.mpower.R.id.registration_status_progress)
            progressMessage = progressView
                    ?.findViewById(com.cynovio.mpower.R.id.reg_txt_progress_message) as TextView

            val continueRegistration = rootView?.findViewById(com.cynovio.mpower.R.id.btn_validate) as Button?
            continueRegistration?.setOnClickListener { view ->
                // Dismiss the keyboard
                UIUtils.hideSoftKeyboard(context, continueRegistration)
                presenter?.requestOtp(otpInput?.text.toString())
            }

            (rootView?.findViewById(com.cynovio.mpower.R.id.btn_resend_otp) as TextView?)
                    ?.setOnClickListener(OtpClickListener(0, this))

            (rootView?.findViewById(com.cynovio.mpower.R.id.link_terms_of_use) as TextView?)
                    ?.setOnClickListener(OtpClickListener(1, this))

            (rootView?.findViewById(com.cynovio.mpower.R.id.link_privacy_policy) as TextView?)
                    ?.setOnClickListener(OtpClickListener(2, this))

            (rootView?.findViewById(com.cynovio.mpower.R.id.link_cormant) as TextView?)
                    ?.setOnClickListener(OtpClickListener(3, this))
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Maps a fixed kind code to a presenter call: 0 resends the OTP, 1 opens terms, 2 opens the
     * privacy policy and 3 opens the website; other values do nothing. Each tap casts the fragment
     * argument to OtpFragment, so it must be one.
     */
    class OtpClickListener(private val kind: Int, private val fragment: Any) : View.OnClickListener {
        override fun onClick(view: View?) {
            val presenter = (fragment as OtpFragment).presenter

            when (kind) {
                0 -> presenter?.continueRegistration()
                1 -> presenter?.showTermsAndConditions()
                2 -> presenter?.showPrivacyPolicy()
                3 -> presenter?.showCormantWebsite()
            }
        }
    }
}
