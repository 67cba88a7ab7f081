/*
 * Lets a form field take a mobile number only after it has been verified with a one-time code.
 * Tapping the label opens a number-input dialog, and submitting it asks the model for a code. The
 * model answers through onFormWidgetEvent with events that open either the code-entry dialog
 * directly or a list dialog offering SMS or manual entry. The dialogs, their cached child views
 * and one shared countdown timer are fields used by every handler. bindModel must run
 * bindListeners before any event arrives, because the handlers only show dialogs that
 * bindListeners has built.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.CountDownTimer
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.commons.ui.widget.extensions.view.TextWatcher
import com.cynovio.holmes.commons.ui.widget.extensions.view.getActivity
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed

import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Needed because every dialog layout here is inflated with a null parent; dialogs have no parent
 * view to inflate into.
 */
@SuppressLint("InflateParams")
class ContactNumberWithOtpWidget(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextWidget(context, attrs, defStyleAttr) {

    /**
     * Code-entry dialog, built in bindListeners and shown by the manual, online and SMS paths.
     */
    private var mobileNumberOtpDialog: AlertDialog? = null
    private var layoutMobileNumberOtpDialog: View? = null
    /**
     * Holds the number being verified. The code-entry dialog reads it for its message and passes
     * it to validateOtp, so it must keep its text until verification ends.
     */
    private var mobileNumberInputEditText: EditText? = null
    private var mobileNumberOtpTxt: EditText? = null
    private var requestNewOtpBtn: TextView? = null
    private var otpTimerLbl: TextView? = null
    private var otpRequestMessageLbl: TextView? = null
    private var mobileNumberInputDialog: AlertDialog? = null
    private var mobileNumberOtpInputLayout: TextInputLayout? = null
    private var mobileNumberOtpOfflineDialog: AlertDialog? = null
    /**
     * At most one timer runs, because setLabelOtpTimer cancels the previous one before starting
     * another.
     */
    private var countDownTimer: CountDownTimer? = null

    init {
        // Attaches the layout to this view, so the getters below can find its children with
        // findViewById on every access.
        context.inflate(R.layout.widget_form_mobile_no, this, true)
    }

    override val input: EditText
        get() = findViewById<EditText>(R.id.field_edit)

    override val inputLayout: TextInputLayout
        get() = findViewById<TextInputLayout>(R.id.field_edit_input_layout)

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        contactNumberWithOtpWidgetModel?.let {
            // With no key listener the field cannot be typed into; its text changes only through
            // handleOTPValidated or the clearing calls in the dialogs.
            input.keyListener = null
            input.isEnabled = !it.isDisabled
            // A null model value leaves any text already in the field.
            it.value?.let { value ->
                input.setText(value)
            }
            editMobileNoLbl.isEnabled = !it.isDisabled
            mobileNumberOtpWidgetInputLayout.hint = model.label
            editMobileNoLbl.setDisplayed(it.isDisplayed)
            // Runs on every bind, so each bind builds fresh dialogs and views and replaces the
            // references held in the fields.
            bindListeners()
        }
    }

    /**
     * Events not matched here are ignored.
     */
    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
            is FormWidgetEvent.ShowRequestOtpOnlineDialog -> {
                handleShowRequestOtpOnlineDialog(event.validityTimeFromSecToMilli)
            }
            is FormWidgetEvent.ShowRequestOtpOfflineDialog -> {
                handleShowRequestOtpOfflineDialog(
                        event.otpHasSmsFeature,
                        event.otpRequestRecipient,
                        event.otpTimeStepInMillis,
                        event.otpRequestModel
                )
            }
            is FormWidgetEvent.ShowOtpDialog -> {
                handleShowOtpDialog(event.validityTimeFromSecToMilli)
            }
            is FormWidgetEvent.OTPValidated -> {
                handleOTPValidated(event.mobileNumber)
            }
            is FormWidgetEvent.ShowInvalidOtpError -> {
                handleShowInvalidOtpError()
            }
            is FormWidgetEvent.HideMobileNumberInputError -> {
                showMobileInputError(false)
            }
            is FormWidgetEvent.ShowMobileNumberInputError -> {
                showMobileInputError(true, event.message)
            }
            else -> Unit
        }
    }

    override fun cleanUp() {
        // Detaches the label's click handler, so a tap after cleanup no longer opens the input
        // dialog built for the old model.
        editMobileNoLbl.setOnClickListener(null)
        super.cleanUp()
    }

    /**
     * Null when the bound model is another type, which makes every model call in this class do
     * nothing.
     */
    private val contactNumberWithOtpWidgetModel: ContactNumberWithOtpWidgetModel?
        get() = formWidgetModel as? ContactNumberWithOtpWidgetModel

    private fun bindListeners() {
        mobileNumberInputDialog = createMobileNumberInputDialog()
        editMobileNoLbl.setOnClickListener {
            mobileNumberInputDialog?.show()
        }

        // Validates whatever text is left when the dialog opens, then clears it. The clear fires
        // the text watcher, which validates the empty text again.
        mobileNumberInputDialog?.setOnShowListener {
            contactNumberWithOtpWidgetModel?.validateNumber(mobileNumberInputEditText?.text?.toString())
            mobileNumberInputEditText?.text?.clear()
        }

        layoutMobileNumberOtpDialog = View.inflate(context, R.layout.layout_mobile_no_otp_dialog, null)

        mobileNumberOtpTxt = layoutMobileNumberOtpDialog?.findViewById(R.id.txt_mobile_number_otp)
        otpTimerLbl = layoutMobileNumberOtpDialog?.findViewById(R.id.lbl_otp_timer)
        requestNewOtpBtn = layoutMobileNumberOtpDialog?.findViewById(R.id.btn_request_new_otp)
        otpRequestMessageLbl = layoutMobileNumberOtpDialog?.findViewById(R.id.lbl_otp_request_message)
        mobileNumberOtpInputLayout = layoutMobileNumberOtpDialog?.findViewById(R.id.txt_mobile_number_otp_input_layout)
        mobileNumberOtpDialog = createMobileNumberOtpDialog()

        // Runs on every show, so a code from an earlier attempt is wiped and the message names the
        // number currently in the input dialog.
        mobileNumberOtpDialog?.setOnShowListener {
            mobileNumberOtpTxt?.text?.clear()
            otpRequestMessageLbl?.text = MessageFormat.format(
                    context.resources.getString(R.string.dialog_message_otp),
                    mobileNumberInputEditText?.text?.toString()
            )

            // Buttons exist only once the dialog is shown, so they are wired here. Replacing the
            // click handler stops the dialog from closing on submit, which keeps it open to show
            // an invalid-code error.
            val positiveButton = mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setOnClickListener {
                mobileNumberInputEditText?.text?.toString()?.let {
                    contactNumberWithOtpWidgetModel?.validateOtp(it, mobileNumberOtpTxt?.text.toString())
                }
            }

            // Replaces the builder's cancel handler. Cancelling clears the field and the form
            // value, and cancel() also runs the cancel listener below, which clears the value
            // again.
            val negativeButton = mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.setOnClickListener {
                input.text.clear()
                contactNumberWithOtpWidgetModel?.setFormFieldValue(null)
                mobileNumberOtpDialog?.cancel()
            }

            // Lets a tap outside cancel the dialog; the cancel listener then clears the form
            // value.
            mobileNumberOtpDialog?.setCanceledOnTouchOutside(true)
            mobileNumberOtpDialog?.setOnCancelListener {
                contactNumberWithOtpWidgetModel?.setFormFieldValue(null)
            }
        }

        mobileNumberOtpTxt?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Submit stays enabled only while a code has been entered; a missing text counts
                // as empty.
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                        mobileNumberOtpTxt?.text?.isEmpty()?.not() ?: false
            }
        })

        requestNewOtpBtn?.setOnClickListener {
            // Clears the code, stops the timer and asks for a new code; the model's reply restarts
            // the timer.
            initMobileNumberOtpDialog()
        }

        // Pressing Done on the keyboard with a non-empty code submits it, as the submit button
        // does. Returning false lets the keyboard's default Done handling go on.
        mobileNumberOtpTxt?.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && mobileNumberOtpTxt?.text?.isNotEmpty() == true) {
                mobileNumberInputEditText?.text?.toString()?.let {
                    contactNumberWithOtpWidgetModel?.validateOtp(it, mobileNumberOtpTxt?.text.toString())
                }
            }
            false
        })

    }

    private fun createMobileNumberInputDialog(): AlertDialog {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_mobile_number_input_dialog, null)
        mobileNumberInputEditText = view.findViewById(R.id.mobile_number_input_dialog_edit_text)
        // Opens the phone keypad for entering the number.
        mobileNumberInputEditText?.inputType = InputType.TYPE_CLASS_PHONE or InputType.TYPE_NUMBER_FLAG_SIGNED
        // Input filters come from the model; without a matching model this is null.
        mobileNumberInputEditText?.filters = contactNumberWithOtpWidgetModel?.filters
        // Each edit is sent to the model, which answers with the show or hide error events that
        // turn the submit button off or on.
        mobileNumberInputEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                contactNumberWithOtpWidgetModel?.validateNumber(mobileNumberInputEditText?.text.toString())
            }
        })

        // Not cancelable, so only the two buttons close it. Cancel stops any running timer and
        // clears the number; submit closes the dialog and requests a code for the typed number.
        return AlertDialog.Builder(context)
                .setTitle(R.string.dialog_mobile_number_dialog_title)
                .setNegativeButton(R.string.dialog_button_cancel) { _, _ ->
                    countDownTimer?.cancel()
                    mobileNumberInputEditText?.text?.clear()
                }
                .setPositiveButton(R.string.dialog_button_submit) { dialog, _ ->
                    dialog?.dismiss()
                    contactNumberWithOtpWidgetModel?.requestNewOtp(mobileNumberInputEditText?.text.toString())
                }
                .setCancelable(false)
                .setView(view)
                .create()
    }

    /**
     * The submit handler is null here on purpose: the real one is attached in the show listener,
     * so a submit does not close the dialog.
     */
    private fun createMobileNumberOtpDialog(): AlertDialog {
        return AlertDialog.Builder(context)
                .setTitle(R.string.dialog_validate_otp)
                .setView(layoutMobileNumberOtpDialog)
                .setNegativeButton(R.string.dialog_button_cancel) { _, _ -> countDownTimer?.cancel() }
                .setPositiveButton(R.string.dialog_button_submit, null)
                .setCancelable(false)
                .create()
    }

    private fun handleShowRequestOtpOfflineDialog(
            otpHasSmsFeature: Boolean,
            otpRequestRecipient: String?,
            otpTimeStepInMillis: Long,
            otpRequestModel: MobileNumberOtpRequestModel
    ) {
        // Read before the dialog is built; it fills the first format argument of the message.
        val mobileNumber = mobileNumberInputEditText?.text.toString()
        val builder = AlertDialog.Builder(context)
        // Undoes the disabling left by an earlier timer expiry.
        mobileNumberOtpTxt?.isEnabled = true
        builder.setTitle(R.string.dialog_otp_title)
        // The chosen string is formatted with the number as the first argument and the recipient
        // as the second.
        builder.setMessage(
                String.format(
                        when (otpHasSmsFeature) {
                            true -> context.getString(R.string.dialog_otp_message_has_sms_feature)
                            else -> context.getString(R.string.dialog_otp_message_has_no_sms_feature)
                        },
                        mobileNumber,
                        otpRequestRecipient
                )
        )

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout = inflater.inflate(R.layout.layout_mobile_num_manual_otp_list_view_dialog, null)
        val listView = dialogLayout.findViewById<ListView>(R.id.list_view)
        // The positions depend on the SMS feature. With it, the rows are [this device, another
        // device, cancel], so row 0 requests an SMS, row 1 is manual entry and row 2 cancels.
        // Without it, the rows are [requested, cancel], so row 0 is manual entry, row 1 cancels
        // and no row sends an SMS.
        val modeCancel: Int
        val modeManual: Int
        val items: Array<String>
        when (otpHasSmsFeature) {
            true -> {
                modeCancel = 2
                modeManual = 1
                items = arrayOf(
                        context.getString(R.string.dialog_otp_request_using_this_device),
                        context.getString(R.string.dialog_otp_requested_on_another_device),
                        context.getString(R.string.dialog_button_cancel)
                )
            }
            else -> {
                modeCancel = 1
                modeManual = 0
                items = arrayOf(
                        context.getString(R.string.dialog_otp_requested),
                        context.getString(R.string.dialog_button_cancel)
                )
            }
        }

        // Looks up the same list view as listView, so the adapter and the click handler end up on
        // one list.
        val listView2 = dialogLayout.findViewById<ListView>(R.id.list_view)
        val adapter = ArrayAdapter(
                context,
                R.layout.layout_mobile_otp_manual_list_item_dialog, R.id.button, items
        )
        listView2.adapter = adapter
        listView.divider = null
        builder.setView(dialogLayout)
        mobileNumberOtpOfflineDialog = builder.create()
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (position == modeCancel) {
                // The cancel listener clears the form value; the field's text is cleared here as
                // well.
                mobileNumberOtpOfflineDialog?.cancel()
                input.text.clear()
            } else if (position == modeManual) {
                // Starts the expiry countdown before opening code entry. The dialog is not shown
                // on a finishing activity, to avoid showing a window there.
                setLabelOtpTimer(otpTimeStepInMillis)
                getActivity()?.takeUnless {
                    it.isFinishing
                }?.run {
                    mobileNumberOtpDialog?.show()
                }
            } else {
                // Only reachable with the SMS feature, at row 0. This dialog stays open until
                // handleShowOtpDialog dismisses it.
                contactNumberWithOtpWidgetModel?.requestMobileNumberOtpViaSmsUseCase(otpRequestModel)
            }
        }

        mobileNumberOtpOfflineDialog?.setCanceledOnTouchOutside(true)
        mobileNumberOtpOfflineDialog?.setOnCancelListener {
            contactNumberWithOtpWidgetModel?.setFormFieldValue(null)
        }

        // Shown only while this widget's field is actually on screen.
        if (mobileNumberOtpWidgetInputLayout.isShown) {
            mobileNumberOtpOfflineDialog?.show()
        }
    }

    private fun handleShowRequestOtpOnlineDialog(millisInFuture: Long) {
        getActivity()?.takeUnless {
            it.isFinishing
        }?.run {
            mobileNumberOtpDialog?.show()
            // Re-enables code entry after an earlier expiry disabled it.
            mobileNumberOtpTxt?.isEnabled = true
            setLabelOtpTimer(millisInFuture)
        }
    }

    private fun handleShowOtpDialog(millisInFuture: Long) {
        getActivity()?.takeUnless {
            it.isFinishing
        }?.run {
            mobileNumberOtpDialog?.show()
            // Closes the offline list dialog once the SMS path has produced a code.
            mobileNumberOtpOfflineDialog?.dismiss()
            setLabelOtpTimer(millisInFuture)
        }
    }

    private val mobileNumberOtpWidgetInputLayout: TextInputLayout
        get() = findViewById(R.id.field_edit_input_layout)

    private fun initMobileNumberOtpDialog() {
        mobileNumberOtpTxt?.text?.clear()
        countDownTimer?.cancel()
        contactNumberWithOtpWidgetModel?.requestNewOtp(mobileNumberInputEditText?.text.toString())
    }

    private fun setLabelOtpTimer(millisInFuture: Long) {
        // UTC keeps the formatter from adding a zone offset, so the remaining milliseconds print
        // as a duration. For example, 90000 ms prints as 00:01:30.
        val timerFormatter = SimpleDateFormat("HH:mm:ss")
        timerFormatter.timeZone = TimeZone.getTimeZone("UTC")
        var iteration = 0

        countDownTimer?.cancel()
        // Ticks once every 1000 ms.
        countDownTimer = object : CountDownTimer(millisInFuture, 1000) {
            override fun onFinish() {
                // On expiry, submit and code entry stay off until a new code is requested through
                // the online path, which re-enables entry.
                otpTimerLbl?.text = context.resources.getString(R.string.dialog_otp_expired)
                mobileNumberOtpDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
                mobileNumberOtpTxt?.text?.clear()
                mobileNumberOtpTxt?.isEnabled = false
            }

            override fun onTick(duration: Long) {
                iteration++
                val formattedTime = timerFormatter.format(Date(duration))
                otpTimerLbl?.text = MessageFormat.format(
                        context.resources.getString(R.string.dialog_otp_timer),
                        formattedTime
                )
            }
        }
        countDownTimer?.start()
    }

    private fun handleShowInvalidOtpError() {
        // The error stays on the layout until something else clears it. The clear below fires the
        // text watcher, which disables submit.
        mobileNumberOtpInputLayout?.error = context.resources.getString(R.string.dialog_otp_incorrect_otp)
        mobileNumberOtpInputLayout?.isErrorEnabled = true
        mobileNumberOtpTxt?.text?.clear()
    }

    private fun handleOTPValidated(mobileNumber: String) {
        // The verified number becomes the field's text; then both dialogs close and the countdown
        // stops.
        input.setText(mobileNumber)
        mobileNumberOtpOfflineDialog?.dismiss()
        mobileNumberOtpDialog?.dismiss()
        countDownTimer?.cancel()
    }

    private val editMobileNoLbl: TextView
        get() = findViewById<Button>(R.id.lbl_validate_mobile_number)

    /**
     * Shows or clears the validation error on the mobile number input dialog and
     * disables or enables its submit button accordingly.
     */
    private fun showMobileInputError(showError: Boolean, message: String? = null) {
        // Before the dialog has first been shown these lookups can return null; the safe calls
        // then make this method do nothing.
        val okButton = mobileNumberInputDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        val textInputLayout = mobileNumberInputDialog?.findViewById<TextInputLayout>(R.id.mobile_number_input_dialog_layout)
        if (showError) {
            textInputLayout?.isErrorEnabled = true
            textInputLayout?.error = message
            okButton?.isEnabled = false
        } else {
            textInputLayout?.isErrorEnabled = false
            textInputLayout?.error = null
            okButton?.isEnabled = true
        }
    }
}
