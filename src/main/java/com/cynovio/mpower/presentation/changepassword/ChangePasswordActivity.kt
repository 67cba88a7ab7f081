/*
 * Shows a change-password screen that fetches a password policy, checks the typed password against
 * it on every edit, and submits the change through a use case. `onCreate` starts the policy fetch,
 * and the activity is its own callback. On success, `onSuccess` stores the policy, builds a
 * `PasswordValidator` and redraws the hint lists. Those hints enable or disable the change button.
 * Submitting runs `ChangePasswordUseCase`; success posts a `ConfigBundleDownloadEvent`, and
 * failure shows a toast and posts a `ChangePasswordFailedEvent`, which `onChangePasswordFailed`
 * turns into restoring the form. Cancel and back both post a user-initiated `LogoutEvent`.
 */
package com.cynovio.mpower.presentation.changepassword

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.broadcast.event.ShowProgressEvent
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.auth.ChangePasswordUseCase
import com.cynovio.holmes.domain.usecase.auth.GetPasswordPolicyUseCase
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.config.event.ConfigBundleDownloadEvent
import com.cynovio.holmes.util.APIExceptionHandlerUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.util.TypeFaces
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.AuthenticateActivity
import com.cynovio.mpower.presentation.changepassword.event.ChangePasswordFailedEvent

import java.text.MessageFormat
import com.google.common.eventbus.Subscribe

class ChangePasswordActivity : AuthenticateActivity(), UseCaseCallback<UseCaseResponse<AuthSetup?>> {


    /**
     * UseCase triggers a request to back end to get password policy.
     */
    val getPasswordPolicyUseCase by lazy { InjectionCore.provideGetPasswordPolicyUseCase() }

    /**
     * UseCase triggers a request to back end to change password.
     */
    val changePasswordUseCase by lazy { InjectionCore.provideChangePasswordUseCase() }

    /**
     * A [UseCaseHandler] to execute the specific usecases.
     */
    val useCaseHandler by lazy { InjectionCore.provideUseCaseHandler() }


    /**
     * Policy returned by the fetch; it stays null until `onSuccess` gets a non-null value, and
     * while it is null `generatePasswordPolicyHint` shows no rules and leaves the button dimmed
     * and unclickable.
     */
    private var passwordPolicy: AuthSetup? = null

    /**
     * Provide a user Id for which the password is being changed.
     */
    private var userId: String? = null

    /**
     * Progress/status container, shown in place of `changePasswordView` while a request is
     * running.
     */
    private var changePasswordStatusView: View? = null

    private var changePasswordView: View? = null

    private var changePasswordStatusMessageView: TextView? = null

    private var skipButton: Button? = null

    private var cancelButton: Button? = null

    private var changePasswordButton: Button? = null

    private var newPassword: EditText? = null

    private var confirmPassword: EditText? = null

    private var passwordPolicySuccess: TextView? = null

    private var passwordPolicyFailed: TextView? = null

    /**
     * Rebuilt empty at the start of every `generatePasswordPolicyHint` run; collects one formatted
     * line per satisfied rule.
     */
    private var successPolicyMessage: StringBuilder? = null

    /**
     * Collects the lines for unmet rules; if it is non-empty after a run, the change button is
     * disabled.
     */
    private var failPolicyMessage: StringBuilder? = null

    /**
     * Assigned only in `onSuccess` together with a non-null policy, which is why the `!!` uses
     * inside the `passwordPolicy?.let` block can rely on it.
     */
    private var passwordValidatorUtil: PasswordValidator? = null

    /**
     * Encrypts a candidate password before it is checked against previously used passwords.
     */
    private val aesCryptor = AESCryptor()

    companion object {

        internal val TAG = ChangePasswordActivity::class.java.simpleName

        const val EXTRA_USER_ID = "com.cynovio.holmes.EXTRA_USER_ID"

        const val EXTRA_SHOW_SKIP = "com.cynovio.holmes.EXTRA_SHOW_SKIP"

        /**
         * Start the activity from the input context with the model.
         *
         * @param context the Context to use to start the activity.
         * @param model   the AuthenticateModel containing the user information.
         */
        fun startActivityFrom(context: Context, model: AuthenticateModel) {
            // `model.user` may be null, in which case a null user id is put into the extra;
            // `handleChangePassword` later requires a non-null `userId`.
            val authenticatedUser = model.user
            val changePasswordActivity = Intent(context, ChangePasswordActivity::class.java)
            changePasswordActivity.putExtra(EXTRA_USER_ID, authenticatedUser?.id)
            changePasswordActivity.putExtra(EXTRA_SHOW_SKIP, model.isShowSkipButton)
            context.startActivity(changePasswordActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        /** Set the title appropriately. */
        val actionBar = supportActionBar
        actionBar?.setTitle(title)

        // The policy fetch is started before the view references below are assigned, and the
        // results come back through this activity's `onSuccess` / `onFailure`.
        useCaseHandler.execute(getPasswordPolicyUseCase, this)

        /** Get all the view references. */
        changePasswordStatusView = findViewById(R.id.change_password_status)
        changePasswordView = findViewById(R.id.change_password_view_container)
        changePasswordStatusMessageView = findViewById(R.id.change_password_status_message)

        skipButton = changePasswordView?.findViewById(R.id.skip_button)
        cancelButton = changePasswordView?.findViewById(R.id.cancel_button)
        changePasswordButton = changePasswordView?.findViewById(R.id.change_button)
        newPassword = changePasswordView?.findViewById(R.id.new_password)
        confirmPassword = changePasswordView?.findViewById(R.id.confirm_password)
        passwordPolicySuccess = changePasswordView?.findViewById(R.id.password_policy_success)
        passwordPolicyFailed = changePasswordView?.findViewById(R.id.password_policy_failed)

        passwordPolicySuccess?.typeface = TypeFaces.getFontAwesome(this)
        passwordPolicyFailed?.typeface = TypeFaces.getFontAwesome(this)

        userId = intent.getStringExtra(EXTRA_USER_ID)
        // The skip button is shown only when the caller explicitly passed `true`; a missing extra
        // defaults to false, which hides it.
        skipButton?.visibility = if (!intent.getBooleanExtra(EXTRA_SHOW_SKIP, false)) View.GONE else View.VISIBLE

        successPolicyMessage = StringBuilder()
        failPolicyMessage = StringBuilder()
        initButtonActionListeners()
    }

    /**
     * Initialize the click listeners of the buttons.
     */
    private fun initButtonActionListeners() {

        skipButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // `null` is passed as the argument, per the inline note.
                onDownloadConfigurations(null /* Not required. */)
            }
        })

        // Cancelling does not just close the screen; it posts a user-initiated logout event, the
        // same as the back button.
        cancelButton?.setOnClickListener {
            EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
        }

        newPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Each edit re-runs the full policy check with the edited field's text, so the
                // hint lists and button state track every keystroke.
                generatePasswordPolicyHint(s.toString())
            }
        })

        confirmPassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // The confirm field gets its own watcher so the match rule and the already-used
                // rule are re-evaluated when only the confirmation changes.
                generatePasswordPolicyHint(s.toString())
            }
        })


        changePasswordButton?.setOnClickListener(ChangePasswordOnClickListener())
    }

    /**
     * Variant for rules without a numeric requirement: the pattern receives only the icon as
     * argument `{0}`. The line is always appended, to the success list when satisfied and to the
     * fail list otherwise.
     */
    private fun appendPolicyMessage(isSatisfied: Boolean, policyHeaderMessage: String) {

        val icon: String = when (isSatisfied) {
            true -> resources.getString(R.string.icon_check)
            false -> resources.getString(R.string.icon_cross)
        }

        val policyMessage: String = MessageFormat.format(policyHeaderMessage, icon)
        when (isSatisfied) {
            true -> successPolicyMessage?.append(policyMessage)
            false -> failPolicyMessage?.append(policyMessage)
        }
    }

    /**
     * Variant for numeric rules: a requirement of zero or less means the policy does not enforce
     * the rule, so nothing is appended. Otherwise `{0}` gets the check or cross icon and `{1}` the
     * requirement; for example, with a requirement of 8 and `isSatisfied` false, the formatted
     * line goes to the fail list.
     */
    private fun appendPolicyMessage(isSatisfied: Boolean, requirement: Int, headerMessage: String) {
        if (requirement > 0) {

            val icon: String = when (isSatisfied) {
                true -> resources.getString(R.string.icon_check)
                false -> resources.getString(R.string.icon_cross)
            }

            val policyMessage: String = MessageFormat.format(headerMessage, icon, requirement)
            when (isSatisfied) {
                true -> successPolicyMessage?.append(policyMessage)
                false -> failPolicyMessage?.append(policyMessage)
            }
        }
    }

    /**
     * Both builders are replaced rather than cleared, so each run starts with empty success and
     * fail lists.
     */
    private fun generatePasswordPolicyHint(value: String) {
        successPolicyMessage = StringBuilder()
        failPolicyMessage = StringBuilder()

        passwordPolicy?.let {
            val minimumLength = it.passwordMinimumLength
            val maximumLength = it.passwordMaximumLength
            val minimumUpperCase = it.passwordMinimumUpperCase
            val minimumLowerCase = it.passwordMinimumLowerCase
            val minimumNumeric = it.passwordMinimumNumericCharacters
            val minimumSpecialCharacters = it.passwordMinimumSpecialCharacters
            // Retention counts as enabled only for a positive day count; zero or negative disables
            // that hint.
            val purgePassword = it.purgePasswordRetentionInDays > 0


            val isMinimumCharValid = passwordValidatorUtil!!.isMinimumCharSatisfied(value)
            val minimumCharMessage = resources.getString(R.string.policy_min_char)
            // The validator decides satisfaction, while `minimumLength` here only controls whether
            // the line is shown and the number formatted into it.
            appendPolicyMessage(isMinimumCharValid, minimumLength, minimumCharMessage)


            val maximumCharMessage = resources.getString(R.string.policy_max)
            val maximumCharValid = passwordValidatorUtil!!.isMaximumCharSatisfied(value)
            appendPolicyMessage(maximumCharValid, maximumLength, maximumCharMessage)

            val upperCharMessage = resources.getString(R.string.policy_upper_char)
            val upperCharValid = passwordValidatorUtil!!.isMinimumUpperCaseSatisfied(value)
            appendPolicyMessage(upperCharValid, minimumUpperCase, upperCharMessage)


            val lowerCharMessage = resources.getString(R.string.policy_lower_char)
            val lowerCharValid = passwordValidatorUtil!!.isMinimumLowerCaseSatisfied(value)
            appendPolicyMessage(lowerCharValid, minimumLowerCase, lowerCharMessage)


            val digitCharMessage = resources.getString(R.string.policy_num_char)
            val digitCharValid = passwordValidatorUtil!!.isMinimumNumericSatisfied(value)
            appendPolicyMessage(digitCharValid, minimumNumeric, digitCharMessage)


            val specialCharMessage = resources.getString(R.string.policy_special_char)
            val specialCharValid = passwordValidatorUtil!!.isMinimumSpecialCharSatisfied(value)
            appendPolicyMessage(specialCharValid, minimumSpecialCharacters, specialCharMessage)


            val newPassword = this.newPassword?.text.toString()
            val newPasswordMatchConfirmPassword = passwordValidatorUtil!!.isNewPasswordAndConfirmPasswordMatch(newPassword, confirmPassword?.text.toString())
            // Match rule: it compares the current contents of both fields rather than `value`, and
            // it is always listed, so empty or differing fields put it in the fail list.
            appendPolicyMessage(newPasswordMatchConfirmPassword, resources.getString(R.string.error_password_match))


            /** Password already used policy. */
            if (!TextUtils.isEmpty(this.newPassword?.text) && !TextUtils.isEmpty(this.confirmPassword?.text)) {
                if (TextUtils.equals(this.newPassword?.text, this.confirmPassword?.text)) {
                    val encryptedNewPassword = aesCryptor.encryptSimple(value)
                    if (encryptedNewPassword != null) {
                        // The result is negated: the rule is satisfied when the encrypted password
                        // is not found among already used ones.
                        appendPolicyMessage(!passwordValidatorUtil!!.isNewPasswordAlreadyUsed(encryptedNewPassword), resources.getString(R.string.policy_password_already_used))
                    }
                }
            }

            /** Password retention policy. */
            if (purgePassword) {
                val policyMessage = MessageFormat.format(resources.getString(R.string.policy_retention), it.purgePasswordRetentionInDays)
                // Retention is informational and always appended as satisfied, so it can never
                // disable the button.
                appendPolicyMessage(true, policyMessage)
            }


            passwordPolicySuccess?.text = successPolicyMessage
            passwordPolicyFailed?.text = failPolicyMessage


            // The button is enabled only when no rule landed in the fail list; alpha 0.5 gives the
            // visual disabled cue.
            if (!failPolicyMessage.isNullOrEmpty()) {
                changePasswordButton?.isEnabled = false
                changePasswordButton?.alpha = 0.5f
            } else {
                changePasswordButton?.isEnabled = true
                changePasswordButton?.alpha = 1.0f
            }
            // Returning here skips the null-policy fallback below.
            return
        }

        /** Password policy data is null, so the user cannot change the password. */
        changePasswordButton?.alpha = 0.5f
        // This path changes `isClickable`, not `isEnabled`; `onSuccess` restores clickability once
        // a policy arrives.
        changePasswordButton?.isClickable = false
    }


    @Subscribe
    fun onChangePasswordFailed(event: ChangePasswordFailedEvent) {
        // Restores the form after any change-password failure; it is reached through the event
        // posted in the inner listener's `onFailure`.
        toggleChangePasswordStatusView(false)
    }

    private fun downloadPasswordPolicy() {
        // Retries the same policy fetch with this activity as callback, so a retry flows through
        // `onSuccess` / `onFailure` again.
        useCaseHandler.execute(getPasswordPolicyUseCase, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false keeps the options menu from being shown.
        return false
    }

    override fun onBackPressed() {
        // `super.onBackPressed()` is not called, so back does not finish the activity; it only
        // posts a user-initiated logout event.
        EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
    }


    /**
     * Callback to be called when a UseCase is successful.
     */
    override fun onSuccess(response: UseCaseResponse<AuthSetup?>?) {
        // The button is made clickable before the response is inspected; if the response value is
        // null, the policy becomes null and no validator or hint refresh happens.
        changePasswordButton?.isClickable = true
        changePasswordButton?.alpha = 1.0f

        this.passwordPolicy = response?.responseValue
        this.passwordPolicy?.let {
            passwordValidatorUtil = PasswordValidator(this, it)
            // The hints are regenerated immediately so any text typed before the policy arrived is
            // evaluated at once.
            generatePasswordPolicyHint(newPassword?.text.toString())
        }
    }

    /**
     * Callback to be called when a UseCase gets failed.
     */
    override fun onFailure(error: Exception) {

        // Without a policy the user cannot proceed, so the button is dimmed and made unclickable.
        changePasswordButton?.alpha = 0.5f
        changePasswordButton?.isClickable = false

        // The snackbar stays until acted on; its action reruns the policy fetch.
        val snackbar = Snackbar.make(
                this.findViewById(android.R.id.content),
                R.string.error_unable_to_connect_to_server,
                Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.action_label, object : View.OnClickListener {
            override fun onClick(view: View?) {
                downloadPasswordPolicy()
            }
        })

        snackbar.show()
    }


    @Subscribe
    fun onShowProgressEvent(event: ShowProgressEvent) {
        // The event decides whether progress is shown or hidden.
        showProgress(event.showProgressBar())
    }

    /**
     * Shows the progress UI and hides the main form.
     */
    fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set immediately, and the alpha animation then fades the view. The end
        // listener sets visibility again so the final state matches `show` after the fade
        // completes.
        changePasswordStatusView?.visibility = if (show) View.VISIBLE else View.GONE
        changePasswordStatusView?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(
                (if (show) 1 else 0).toFloat())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                changePasswordStatusView!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })

        // The form is the mirror image of the status view: hidden when progress is shown, shown
        // otherwise, with the same fade and end-of-animation visibility reset.
        changePasswordView?.visibility = if (show) View.GONE else View.VISIBLE
        changePasswordView?.animate()?.setDuration(shortAnimTime.toLong())?.alpha(
                (if (show) 0 else 1).toFloat())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                changePasswordView?.visibility = if (show) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Change the visibility of change password status/progress view.
     */
    private fun toggleChangePasswordStatusView(show: Boolean) {
        // Switches the status view and form instantly, with no animation, unlike `showProgress`.
        if (show) {
            changePasswordStatusView?.visibility = View.VISIBLE
            changePasswordView?.visibility = View.GONE
        } else {
            changePasswordStatusView?.visibility = View.GONE
            changePasswordView?.visibility = View.VISIBLE
        }
    }

    /**
     * OnClickListener for the change password button.
     */
    inner class ChangePasswordOnClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val newPassword = this@ChangePasswordActivity.newPassword?.text.toString()
            val confirmPassword = this@ChangePasswordActivity.confirmPassword?.text.toString()

            // An empty new password sets an error on the field and sends nothing; an empty
            // confirmation is left to the match check in `handleChangePassword`.
            if (TextUtils.isEmpty(this@ChangePasswordActivity.newPassword?.text)) {
                this@ChangePasswordActivity.newPassword?.error = getString(R.string.error_field_required)
            } else {
                handleChangePassword(newPassword, confirmPassword)
            }
        }

        private fun handleChangePassword(newPassword: String, confirmPassword: String) {
            // If the validator was never created because no policy arrived, this falls back to
            // false and takes the mismatch path.
            val matchPassword = passwordValidatorUtil?.matchPasswords(newPassword, confirmPassword) ?: false
            if (matchPassword) {
                // The status view is shown before the request starts; after success it is not
                // hidden here, and on failure it is hidden through `ChangePasswordFailedEvent`.
                toggleChangePasswordStatusView(true)
                // The current password comes from `sessionPreferences.lastPassword`. Both it and
                // `userId` (from `EXTRA_USER_ID`) are required non-null here, or `!!` throws.
                val currentPassword = sessionPreferences!!.lastPassword!!
                val changePasswordRequest = ChangePasswordUseCase.Request(currentPassword, newPassword, userId!!)
                val request = UseCaseRequest(changePasswordRequest)

                this@ChangePasswordActivity.useCaseHandler.execute(changePasswordUseCase, request, object : UseCaseCallback<UseCaseResponse<Void>> {

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        /** Trigger event to download the configuration bundle
                         * after a successful change password. */
                        EventBusFactory.getInstance().eventBus.post(object : ConfigBundleDownloadEvent {})
                    }

                    override fun onFailure(error: Exception) {
                        // Failures are classified in order: an HTTP response error first, then no
                        // network, then a `NetworkException` carrying an error code, and anything
                        // else as unknown.
                        if (error.cause is HttpResponseException) {
                            val userMessage = error.cause!!.message
                            // A server message containing "complexity" is treated as outdated
                            // local policy settings, so the user is logged out with
                            // `INVALID_CONFIGURATION` instead of being allowed to retry.
                            if (userMessage != null && userMessage.contains("complexity")) {
                                ToastManager.showToast(this@ChangePasswordActivity, R.string.error_outdated_settings)
                                EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.INVALID_CONFIGURATION))
                            } else {
                                // Any other HTTP error message is shown as is; a null message
                                // shows no toast.
                                userMessage?.let {
                                    ToastManager.showToast(this@ChangePasswordActivity, it)
                                }
                            }
                        } else if (APIExceptionHandlerUtil.isNetworkNotAvailable()) {
                            ToastManager.showToast(this@ChangePasswordActivity, R.string.error_failed_to_contact_server)
                        } else if (error is NetworkException && null != error.errorCode) {
                            Logger.w(TAG, "Error changing password: " + error.errorCode)
                            ToastManager.showToast(this@ChangePasswordActivity, error.errorCode!!)
                        } else {
                            Logger.w(TAG, "Error changing password " + error.toString())
                            ToastManager.showToast(this@ChangePasswordActivity, R.string.error_unknown)
                        }
                        /** Trigger ChangePasswordFailedEvent in case of any failure. */
                        EventBusFactory.getInstance().eventBus.post(object : ChangePasswordFailedEvent {})
                    }
                })

            } else {
                // On mismatch both fields are cleared, which triggers the text watchers and
                // refreshes the hints for the empty input.
                ToastManager.showToast(this@ChangePasswordActivity, R.string.error_password_match)
                this@ChangePasswordActivity.newPassword?.setText("")
                this@ChangePasswordActivity.confirmPassword?.setText("")
            }
        }
    }


}
