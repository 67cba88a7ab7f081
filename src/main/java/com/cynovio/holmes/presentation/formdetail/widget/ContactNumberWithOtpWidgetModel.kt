/*
 * Holds the state and actions behind a mobile-number form field that must be confirmed with a
 * one-time password (OTP). Each action runs a use case through useCaseHandler. Each callback
 * reports back only by setting event.value to a FormWidgetEvent, which the view observes to open
 * dialogs or show errors. The usual order is: validateNumber checks the typed number, then
 * requestNewOtp or requestMobileNumberOtpViaSmsUseCase asks for a code, and validateOtp checks it.
 * Only a successful validateOtp writes the number into the form field.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.R
import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.extensions.string.namedFormat
import com.cynovio.holmes.commons.ui.util.MobileNumberInputFilter
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.InvalidOtpServerResponseException
import com.cynovio.holmes.domain.usecase.RequestMobileNumberOtpOnlineUseCase
import com.cynovio.holmes.domain.usecase.ValidateMobileNumberOtpUseCase
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError

/**
 * The use cases, handler and settings source default to InjectionCore or singleton instances, so
 * tests can pass their own in place of these defaults.
 */
class ContactNumberWithOtpWidgetModel(
        formField: FormField,
        required: Boolean,
        taskScreen: String,
        val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
        val requestMobileNumberOtpViaSmsUseCase:
        UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>> =
                InjectionCore.provideRequestMobileNumberOtpViaSmsUseCase(),
        val requestMobileNumberOtpOnlineUseCase: RequestMobileNumberOtpOnlineUseCase =
                InjectionCore.provideRequestMobileNumberOtpOnlineUseCase(),
        val validateMobileNumberOtpUseCase: ValidateMobileNumberOtpUseCase =
                InjectionCore.provideValidateMobileNumberOtpUseCase(),
        val settingsPreferences: SettingsDataSource = SettingsLocalDataSource.instance
) : EditableFormWidgetModel(formField, required, taskScreen) {


    /*
    ------------------------------------------------------------------------------------------------
    Mutator methods
    ------------------------------------------------------------------------------------------------
     */

    override fun hashCode(): Int = hashCode

    /**
     * Requests an OTP token via SMS.
     */
    fun requestMobileNumberOtpViaSmsUseCase(phoneNumberOtpRequestModel: MobileNumberOtpRequestModel) {

        // The SMS route. A success opens the OTP entry dialog, and a failure stores an error on
        // formField before emitting ShowInvalidOtpError.
        useCaseHandler.execute(
                requestMobileNumberOtpViaSmsUseCase,
                UseCaseRequest(phoneNumberOtpRequestModel),
                object : UseCaseCallback<UseCaseResponse<MobileNumberOtpResponseModel>> {
                    override fun onSuccess(response: UseCaseResponse<MobileNumberOtpResponseModel>?) {

                        // A null response emits no event, so no dialog opens.
                        response?.let {
                            // Multiplies by 1000L to give a Long count of milliseconds, so an
                            // expiresIn of 120 becomes 120000.
                            val expiresInMillis = it.responseValue.expiresIn * 1000L

                            event.value = FormWidgetEvent.ShowOtpDialog(expiresInMillis)
                        }
                    }

                    override fun onFailure(error: Exception) {

                        when (error) {
                            is InvalidOtpServerResponseException -> {
                                // A malformed server reply gets its own fixed message, not the
                                // exception text.
                                formField.error = (
                                        LocationAwareApplication.getContext()
                                                .resources
                                                .getString(
                                                        R.string.mobile_number_otp_dialog_invalid_server_response
                                                )
                                )
                            }
                            else -> {

                                // An exception with a null or empty message falls back to the
                                // string resource. Any other message is shown as it is.
                                formField.error = (
                                        if (error.message.isNullOrEmpty()) {
                                            LocationAwareApplication.getContext()
                                                    .resources
                                                    .getString(
                                                            R.string.mobile_number_otp_dialog_error_enable_otp_in_web
                                                    )
                                        } else {
                                            error.message
                                        }
                                )
                            }
                        }

                        // The error event is emitted after formField.error is set, so observers
                        // that read the field see the new message.
                        event.value = FormWidgetEvent.ShowInvalidOtpError
                    }
                })
    }

    /**
     * Requests an OTP token to the backend endpoint directly.
     */
    fun requestNewOtp(mobileNumber: String) {

        // The model is built once, before the call, because the failure callback passes this same
        // instance on in the offline event.
        val phoneNumberOtpRequestModel = MobileNumberOtpRequestModel(
                phoneNumber = mobileNumber
        )

        useCaseHandler.execute(
                requestMobileNumberOtpOnlineUseCase,
                UseCaseRequest(phoneNumberOtpRequestModel),
                object : UseCaseCallback<UseCaseResponse<MobileNumberOtpResponseModel>> {
                    override fun onSuccess(response: UseCaseResponse<MobileNumberOtpResponseModel>?) {

                        response?.let {
                            val expiresInMillis = it.responseValue.expiresIn * 1000L

                            // Unlike the SMS route, an online success emits
                            // ShowRequestOtpOnlineDialog.
                            event.value = FormWidgetEvent.ShowRequestOtpOnlineDialog(expiresInMillis)
                        }
                    }

                    override fun onFailure(error: Exception) {

                        // Any failure of the online request, whatever its cause, falls back to the
                        // offline dialog. That dialog carries the stored OTP settings and the
                        // original request model, so whoever receives the event has everything
                        // needed to try another route.
                        event.value = FormWidgetEvent.ShowRequestOtpOfflineDialog(
                                settingsPreferences.otpHasSmsFeature,
                                settingsPreferences.otpRequestRecipient,
                                settingsPreferences.otpTimeStepInMillis,
                                phoneNumberOtpRequestModel
                        )
                    }
                }
        )
    }

    /**
     * Checks the input against the field's type, required flag and metadata. It emits either a
     * show-error or a hide-error event and never changes the stored value.
     */
    fun validateNumber(mobileNumberInputValue: String?) {

        val metadata = formField.metadata
        val error = FieldFormatValidator.isValid(
                formField.type,
                mobileNumberInputValue,
                isRequired,
                metadata
        )

        val errorMessage: String? = when (error) {
            // The named placeholders "min" and "max" take the metadata limits, for example 8 and
            // 12. If metadata is null, both values passed are null.
            ValidationError.Length -> {
                LocationAwareApplication.getContext().resources.getString(R.string.error_invalid_length)
                        .namedFormat("min" to metadata?.minLength, "max" to metadata?.maxLength)
            }
            ValidationError.Format ->
                LocationAwareApplication.getContext().resources
                        .getString(R.string.error_invalid_mobile_format)
            ValidationError.Required ->
                LocationAwareApplication.getContext().resources
                        .getString(R.string.error_field_required)
            // A null result from the validator means the input passed.
            null -> null
        }

        event.value = when {
            errorMessage != null -> {
                FormWidgetEvent.ShowMobileNumberInputError(errorMessage)
            }
            else -> FormWidgetEvent.HideMobileNumberInputError
        }
    }

    fun validateOtp(
            mobileNumberInputValue: String,
            mobileNumberOtpTxt: String
    ) {

        // Sends the number and the typed code together in one request model.
        useCaseHandler.execute(
                validateMobileNumberOtpUseCase,
                UseCaseRequest(
                        MobileNumberOtpRequestModel(
                                phoneNumber = mobileNumberInputValue,
                                code = mobileNumberOtpTxt
                        )
                ),
                object : UseCaseCallback<UseCaseResponse<Void>> {
                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        // The number is stored as the field value before OTPValidated is emitted.
                        // A failed check leaves the field value unchanged.
                        setFormFieldValue(mobileNumberInputValue)
                        event.value = FormWidgetEvent.OTPValidated(mobileNumberInputValue)
                    }

                    override fun onFailure(error: Exception) {
                        event.value = FormWidgetEvent.ShowInvalidOtpError
                    }

                }
        )

    }

    /*
    ------------------------------------------------------------------------------------------------
    Helper methods
    ------------------------------------------------------------------------------------------------
     */
    val filters : Array<MobileNumberInputFilter>
        get() = arrayOf(MobileNumberInputFilter(formField.metadata?.maxLength ?: DEFAULT_MAX_LENGTH))

    /*
    ------------------------------------------------------------------------------------------------
    Companion object
    ------------------------------------------------------------------------------------------------
     */

    companion object {

        val hashCode = ContactNumberWithOtpWidgetModel::class.hashCode()

        // Public to read but with a private setter, so only the companion can change it.
        var DEFAULT_MAX_LENGTH = 8000
            private set
    }

}
