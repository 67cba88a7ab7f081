/*
 * Runs the login screen as the view half of a presenter contract, turning user input into
 * presenter calls and presenter callbacks back into screen changes. onCreateView inflates the
 * layout once, caches the widgets in fields and wires the sign-in button, the password keyboard
 * action, the forgot-password link and the footer links. Each action checks its fields first and
 * then forwards them to the presenter, together with the current network availability. The
 * presenter in turn drives progress, errors, status text and a one-time-password dialog, which is
 * kept in otpDialog so that listeners and later callbacks can reach it. Most callbacks return
 * early when the fragment is not visible or not attached.
 */
package com.cynovio.mpower.presentation.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R

import java.text.MessageFormat

class LoginFragment: BaseFragment(), LoginContract.View {

    /**
     * Null until promptOtp builds a dialog, and replaced by each new prompt. The editor listener,
     * the show listener, the list-item and resend handlers and hideOtpDialog/showOtpError all read
     * this same field.
     */
    internal var otpDialog: android.app.AlertDialog? = null

    private var loginView: View? = null
    private var loginFormView: View? = null
    private var userNameView: EditText? = null
    private var passwordView: EditText? = null
    private var txtInputLayoutUserName: TextInputLayout? = null
    private var txtInputLayoutPassword: TextInputLayout? = null
    private var loginStatusView: View? = null
    private var loginStatusTextView: TextView? = null

    private val otpViewEditorListener = object: TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView?,
                                    actionId: Int, event: KeyEvent?): Boolean {
            // Either the Go or the Next key on the OTP keyboard submits the code, and then the
            // keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                val inputOtp = otpDialog?.findViewById<EditText>(R.id.input_otp)
                presenter?.validateOtp(inputOtp?.text.toString())
                UIUtils.hideSoftKeyboard(requireContext(), inputOtp!!)
                return true
            }
            return false
        }
    }

    private val passwordViewEditorListener = object: TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // IME_NULL is the action id reported for a hardware Enter key, so Enter in the
            // password field also signs in.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                doAuthenticate()
                return true
            }
            return false
        }
    }

    private val signinButtonOnclickListener = object: View.OnClickListener {
        private fun hideSoftKeyboard() {
            // Uses the user name field to reach the window whose soft keyboard is hidden before
            // the login attempt.
            userNameView?.let { UIUtils.hideSoftKeyboard(requireContext(), it) }
        }
        override fun onClick(view: View) {
            hideSoftKeyboard()
            doAuthenticate()
        }
    }

    /**
     * The positive button is created with a null listener, and AlertDialog would dismiss on any
     * plain button click. Replacing the button's own click listener once the dialog is shown keeps
     * the dialog open after Validate, so showOtpError can mark the field and the user can retry.
     * getButton only returns the button after show, which is why this runs in onShow.
     */
    private class OtpDialogShowListener(private val mFragment: LoginFragment?):
            DialogInterface.OnShowListener {

        override fun onShow(dialogInterface: DialogInterface) {
            val b = mFragment?.otpDialog
                    ?.getButton(DialogInterface.BUTTON_POSITIVE) as Button
            b.setOnClickListener {
                val inputOtp = mFragment?.otpDialog
                        ?.findViewById<EditText>(R.id.input_otp) as EditText
                mFragment?.presenter?.validateOtp(inputOtp.text.toString())
            }
        }
    }

    /**
     * Recovery needs only the user name. An empty field sets an error and moves focus there
     * without calling the presenter.
     */
    private fun attemptRecoverPassword() {
        val userName = userNameView?.text?.toString()
        if (userName == null || userName.isEmpty()) {
            txtInputLayoutUserName?.error = getString(R.string.error_field_required)
            userNameView?.requestFocus()
        } else {
            presenter?.recoverPassword(userName, DeviceManager.isNetworkAvailable(requireContext()))
        }
    }

    private fun doAuthenticate() {
        val userName = userNameView?.text?.toString()
        val password = passwordView?.text?.toString()
        // The check returns true only when both values are non-null and non-empty, so the non-null
        // assertions on the next line hold.
        if (isAllowedToClickSignInButton(userName, password)){
            presenter?.login(userName!!, password!!, DeviceManager.isNetworkAvailable(requireContext()))
        }
    }


    private fun initFooter() {
        val termsAndCondition = loginView?.findViewById<View>(R.id.link_terms_and_conditions)
        termsAndCondition?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                presenter?.showTermsAndCondition()
            }
        })
        termsAndCondition?.visibility = View.VISIBLE

        val privacyPolicy = loginView?.findViewById<TextView>(R.id.link_privacy_policy)
        privacyPolicy?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                presenter?.showPrivacyPolicy()
            }
        })

        val cormantLink = loginView?.findViewById<View>(R.id.link_cormant)
        cormantLink?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                presenter?.goToCormantSite()
            }
        })
        cormantLink?.visibility = View.VISIBLE
    }

    /**
     * Returns false if either field is empty, marking every empty field. The password is checked
     * first, so when both are empty the later user-name check overwrites focusView and focus lands
     * on the user name. Example: user "a", password "" gives cancel = true, focus on the password,
     * false. User "", password "x" leaves cancel false, but the user-name error is non-null, so
     * the result is still false.
     */
    private fun isAllowedToClickSignInButton(userName: String?, password: String?): Boolean {
        var cancel = false
        var focusView: View? = null

        // Clears errors from a previous attempt, so a field that is now filled loses its old
        // message.
        txtInputLayoutUserName?.error = null
        txtInputLayoutPassword?.error = null


        if (password == null || password.isEmpty()) {
            txtInputLayoutPassword?.error = getString(R.string.error_field_required)
            focusView = passwordView
            cancel = true
        }

        if (userName == null || userName.isEmpty()) {
            txtInputLayoutUserName?.error = getString(R.string.error_field_required)
            focusView = userNameView
        }

        if (cancel || txtInputLayoutUserName?.error != null) {
            focusView?.requestFocus()
            Logger.w(TAG, "Login failed. User Name or Password cannot be null.")
            return false
        }

        return true
    }

    override var presenter: LoginContract.Presenter? = null


    /**
     * Only the user name is restored. The password argument is ignored, and an empty name leaves
     * the field as it is.
     */
    override fun autoPopulateLastUserNameOrPassword( userName: String, password: String?) {
        if (userName.length > 0) {
            userNameView?.setText(userName)
        }
    }

    override fun hideOtpDialog() {
        if (!isVisible) return
        otpDialog?.dismiss()
    }

    /**
     * Hides both the separator and the privacy-policy link, so no separator is left beside a
     * missing link.
     */
    override fun hidePrivacyLinks() {
        loginView?.findViewById<TextView>(R.id.link_separator)?.setDisplayed(false)
        loginView?.findViewById<TextView>(R.id.link_privacy_policy)?.setDisplayed(false)
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The inflated view is cached in loginView and reused on later onCreateView calls.
        // Listeners and typed text therefore survive, and this setup block runs once per fragment
        // instance.
        if (loginView == null) {
            loginView = inflater.inflate(R.layout.fragment_login, container, false)

            loginFormView = loginView?.findViewById(R.id.login_form)
            userNameView = loginView?.findViewById<EditText>(R.id.user_name)
            passwordView = loginView?.findViewById<EditText>(R.id.password)

            txtInputLayoutUserName = loginView?.findViewById(R.id.txt_input_layout_user_name)
            txtInputLayoutPassword = loginView?.findViewById(R.id.txt_input_layout_password)
            txtInputLayoutUserName?.isErrorEnabled = true
            txtInputLayoutPassword?.isErrorEnabled = true

            val signInButton = loginView?.findViewById<Button>(R.id.sign_in_button)
            signInButton?.setOnClickListener(signinButtonOnclickListener)

            loginStatusView = loginView?.findViewById(R.id.login_status)
            loginStatusTextView = loginView?.findViewById(R.id.login_status_message)

            passwordView?.setOnEditorActionListener(passwordViewEditorListener)

            val recoverPasswordView = loginView?.findViewById<TextView>(R.id.forgot_password_link)
            recoverPasswordView?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    attemptRecoverPassword()
                }
            })

            initFooter()
        }

        // If the login fragment is display, it means that the user is no longer login.
        sessionPreferences.isLoggedIn = false
        // start runs here and again in onStart, so a first display calls it twice.
        presenter?.start()
        return loginView
    }

    override fun onDestroy() {
        // Dropping the presenter makes every later presenter?. call in this fragment a no-op.
        presenter = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Each start begins with the progress area hidden.
        loginStatusView?.visibility = View.GONE
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        // Turns progress off when the fragment leaves the screen, so the form reappears when it
        // returns.
        showRequestProgress(false)
    }

    override fun promptOtp(otpLength: Int, refNumber: String, userKey: String,
                           alternateUserKeys: List<LoginPresenter.UserKey>?) {
        // When not visible no dialog is built, and otpDialog keeps any earlier dialog.
        if (!isVisible) return
        val activity = activity
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater
            val dialogView = inflater.inflate(R.layout.login_otp_alert_dialog, null)
            val otpEditText = dialogView.findViewById<EditText>(R.id.input_otp)
            if (otpEditText != null) {
                // The length filter is appended to the existing filters rather than replacing
                // them. Example: otpLength 6 caps input at six characters and sets the hint
                // "6-digit OTP".
                val fa = otpEditText.filters
                otpEditText.filters = fa?.toMutableList()
                        ?.apply { add(InputFilter.LengthFilter(otpLength)) }
                        ?.toTypedArray()
            }
            otpEditText.setOnEditorActionListener(otpViewEditorListener)
            otpEditText.hint = "$otpLength-digit OTP"

            // A null listener here; the real handler is attached in OtpDialogShowListener once the
            // dialog is shown.
            builder.setPositiveButton(R.string.btn_label_validate, null)
            builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

            val userKeyListView = dialogView.findViewById<ListView>(R.id.user_keys_list)
            val userKeyListLabel = dialogView.findViewById<TextView>(R.id.user_keys_list_label)
            // The alternate-key list and its label are only shown when at least one alternate key
            // exists. Picking one passes that key's id to the presenter and closes the dialog.
            if (alternateUserKeys != null && alternateUserKeys.isNotEmpty()) {
                userKeyListView.setDisplayed(true)
                userKeyListLabel.setDisplayed(true)
                val listAdapter = UserKeyAdapter(requireContext(),
                        R.layout.login_otp_user_key_item, alternateUserKeys)
                userKeyListView.adapter = listAdapter
                userKeyListView.setOnItemClickListener(object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, itemId: Long) {
                        val userKey = alternateUserKeys[position].id
                        presenter?.changeUserKey(userKey)
                        otpDialog?.dismiss()
                    }
                })
            }

            // Resend asks the presenter for a new code and closes this dialog.
            dialogView.findViewById<TextView>(R.id.resend_otp_link)
                    .setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View) {
                            presenter?.resendOtp()
                            otpDialog?.dismiss()
                        }
                    })


            builder.setView(dialogView)
            // With the dialog not cancelable, back and outside taps do nothing. It closes only
            // through Cancel, resend, an alternate key or hideOtpDialog.
            builder.setCancelable(false)
            builder.setMessage("Enter the OTP sent to $userKey. \n\n[Reference No. $refNumber]")

            otpDialog = builder.create()
        } else {
            // Without an activity the field is cleared, so the listener and show calls below do
            // nothing.
            otpDialog = null
        }

        // The show listener must be registered before show so that onShow fires and wires the
        // Validate button.
        otpDialog?.setOnShowListener(OtpDialogShowListener(this))
        otpDialog?.show()
    }

    override fun setStatus(statusResId: Int) {
        if (!isVisible) return
        loginStatusTextView?.setText(statusResId)
    }

    override fun showApplicationError(message: String) {
        // Checks only isAdded, not visibility, so an application error is still shown while the
        // fragment is attached but hidden.
        if (!isAdded) return
        AlertManager.showMessageDialog(requireContext(),
                resources.getString(R.string.error_title_application),
                message)
    }

    override fun showCannotConnectToUrlError(url: String) {
        // MessageFormat fills the resource's pattern placeholders with the URL, and the result is
        // shown like any other login error.
        val message = MessageFormat.format(getString(
                R.string.toast_can_not_connect_url), url)
        showLoginError(message)
    }

    override fun showGooglePlayServicesError() {
        AlertManager.showMessageDialog(requireContext(),
                getString(R.string.error_title_warning),
                getString(R.string.unavailable_google_play_service))
    }


    override fun showLoginError(message: String) {
        if (!isVisible) return
        ToastManager.showToast(requireContext(), message)
    }

    override fun showOtpError(message: String) {
        if (!isVisible) return
        // Sets the error on the field inside the still-open dialog. With no dialog it does
        // nothing.
        val txtOtp = otpDialog?.findViewById<EditText>(R.id.input_otp)
        txtOtp?.error = message
    }


    override fun showRequestProgress(show: Boolean) {
        // Needs only attachment, since it uses the context and resources. The keyboard is hidden
        // first so it does not cover the progress view.
        if (!isAdded) return
        if (loginView != null) {
            UIUtils.hideSoftKeyboard(requireContext(), loginView!!)
        }
        val shortAnimTime = resources
                .getInteger(android.R.integer.config_shortAnimTime)
        // Cross-fades the progress view and the form in opposite directions. Visibility is set
        // both before the fade and in onAnimationEnd, so each view ends up displayed according to
        // show. Example: with show true, the status view goes to alpha 1 while the form goes to
        // alpha 0 and is hidden.
        loginStatusView?.setDisplayed(show)
        loginStatusView?.animate()
                ?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (show) 1 else 0).toFloat())
                ?.setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        loginStatusView?.setDisplayed(show)
                    }
                })

        loginFormView?.setDisplayed(!show)
        loginFormView?.animate()
                ?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (show) 0 else 1).toFloat())
                ?.setListener(object: AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        loginFormView?.setDisplayed(!show)
                    }
                })
    }

    override fun showSnackBarMessage(messageResId: Int) {
        // An indefinite snackbar stays on screen until it is dismissed or replaced. It is attached
        // to the activity's content view, not to this fragment's layout.
        Snackbar.make(requireActivity().findViewById(android.R.id.content)
                , resources.getString(messageResId)
                ,Snackbar.LENGTH_INDEFINITE)
                .show()
    }


    /**
     * Resolves the string resource and delegates to the String overload, which repeats the
     * visibility check.
     */
    override fun showLoginError(messageResId: Int) {
        if (!isVisible) return
        showLoginError(getString(messageResId))
    }

    companion object {
        /**
         * Tag used by Logger, for example in the failed-validation warning.
         */
        private val TAG = LoginFragment::class.java.simpleName
    }


    /**
     * The row layout must be a TextView, because each row is cast to one. Each row shows the key's
     * key text, while the click handler in promptOtp passes its id to the presenter.
     */
    class UserKeyAdapter( context: Context, layoutResId: Int,
                          userKeys: List<LoginPresenter.UserKey>): ArrayAdapter<LoginPresenter.UserKey>(
            context, layoutResId, userKeys) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = super.getView(position, convertView, parent)
            val userKey = getItem(position)
            if (userKey != null) {
                val txtView = row as TextView
                txtView.text = userKey.key
            }
            return row
        }
    }


}
