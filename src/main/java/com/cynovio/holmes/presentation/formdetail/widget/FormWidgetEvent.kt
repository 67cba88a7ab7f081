/*
 * Closed set of messages that flow through a form widget model's event stream to
 * FormWidget.onFormWidgetEvent and other handlers. Payload-free signals are objects and signals
 * with data are classes, and being sealed lets a when over them be exhaustive.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.commons.extensions.mvvm.Event
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.FormField
import java.util.Calendar

/**
 * Implementing Event lets these values be sent through the addHandler and removeHandler
 * extensions.
 */
sealed class FormWidgetEvent : Event {
    class ToggleVisibility(val shouldShow: Boolean) : FormWidgetEvent()
    class ShowError(val message: String) : FormWidgetEvent()
    object ClearError : FormWidgetEvent()
    class ToggleEnabled(val isEnabled: Boolean) : FormWidgetEvent()
    /**
     * Photo, barcode and reference-data requests carry their own widget model, so a handler can
     * reply to the widget that asked.
     */
    class TakePhoto(val photoWidgetModel: PhotoWidgetModel) : FormWidgetEvent()
    class ScanBarcode(val barcodeWidgetModel: BarcodeWidgetModel) : FormWidgetEvent()
    object ItemChanged : FormWidgetEvent()
    class ShowItem(val model: FormWidgetModel) : FormWidgetEvent()
    class HideItem(val model: FormWidgetModel) : FormWidgetEvent()

    /**
     * This event and AttachmentDeleted are the only open subclasses here, so they can be extended
     * further; each carries the field and a SyncTrigger.
     */
    open class AttachmentSaved(val formField: FormField, val trigger: SyncTrigger) :
        FormWidgetEvent()

    open class AttachmentDeleted(
        val formField: FormField,
        val trigger: SyncTrigger,
        val isTriggeredByHiding: Boolean
    ) : FormWidgetEvent()

    class OpenGallery(val photoUri: String) : FormWidgetEvent()
    object ShowDeleteConfirmation : FormWidgetEvent()
    object CloseDeleteConfirmation : FormWidgetEvent()
    class ShowDatePicker(val calendar: Calendar) : FormWidgetEvent()
    class ShowTimePicker(val calendar: Calendar) : FormWidgetEvent()
    object ShowSignatureDialog : FormWidgetEvent()
    /**
     * ClearInput clears only the input, while this also clears results and uses shouldClearInput
     * to decide whether the input goes too.
     */
    class ClearSearchResult(val shouldClearInput: Boolean) : FormWidgetEvent()
    object ClearInput : FormWidgetEvent()
    class SearchOptionsSelected(val value: String?) : FormWidgetEvent()
    /**
     * total is carried apart from resultList, so it need not equal the list's size.
     */
    class SearchComplete(val resultList: MutableList<ValueHint>, val total: Long) : FormWidgetEvent()
    class ChildAutoPopulated(val value: String?, val isEnabled: Boolean) : FormWidgetEvent()
    object SearchStarted : FormWidgetEvent()
    class SearchRefData(val refDataWidgetModel: RefDataWidgetModel, val refDataQuery: RefDataQuery) : FormWidgetEvent()
    class ShowRequestOtpOnlineDialog(val validityTimeFromSecToMilli: Long) : FormWidgetEvent()
    /**
     * This offline variant carries its own request model, a nullable recipient and a time step in
     * milliseconds. The online variant and ShowOtpDialog carry only a validity value.
     */
    class ShowRequestOtpOfflineDialog(val otpHasSmsFeature: Boolean, val otpRequestRecipient: String?, val otpTimeStepInMillis: Long, val otpRequestModel: MobileNumberOtpRequestModel) : FormWidgetEvent()
    class ShowOtpDialog(val validityTimeFromSecToMilli: Long) : FormWidgetEvent()
    object ShowInvalidOtpError : FormWidgetEvent()
    class ShowMobileNumberInputError(val message: String): FormWidgetEvent()
    object HideMobileNumberInputError: FormWidgetEvent()
    class OTPValidated(val mobileNumber: String): FormWidgetEvent()
    object OnClickSearchInput : FormWidgetEvent()
    /**
     * Header copy and delete events carry the header FormField they act on.
     */
    class CopyHeaderClicked(val headerField: FormField) : FormWidgetEvent()
    class DeleteHeaderConfirmed(val headerField: FormField) : FormWidgetEvent()
}
