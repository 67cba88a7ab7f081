/*
 * Shows one photo field of a form from a PhotoWidgetModel and passes the user's taps back to that
 * model. bindModel is the entry point: it sets preview visibility, loads the thumbnail through
 * Glide when an attachment URL exists, then refreshes the take-photo button, location details,
 * error text and label, and wires click listeners that call the model. Events reach the widget
 * through onFormWidgetEvent and either toggle the error state or open and close a
 * delete-confirmation dialog whose buttons report back to the model. cleanUp releases the
 * listeners and the dialog.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.Button

class PhotoWidget : FormWidget {

    /**
     * Kept so that a later CloseDeleteConfirmation event or cleanUp can dismiss the dialog; it is
     * null when no dialog was created or after dismissal.
     */
    private var currentDialog: AlertDialog? = null

    /**
     * These getters call findViewById on every access, so they may return null, which is why most
     * call sites use safe calls.
     */
    private val photo_preview_archived get() = findViewById<View>(R.id.photo_preview_archived)
    private val img_missing_photo get() = findViewById<ImageView>(R.id.img_missing_photo)
    private val photo_preview_layout get() = findViewById<View>(R.id.photo_preview_layout)
    private val photo_delete get() = findViewById<ImageView>(R.id.photo_delete)
    private val field_photo_input_layout get() = findViewById<TextInputLayout>(R.id.field_photo_input_layout)
    private val field_label get() = findViewById<TextView>(R.id.field_label)
    private val btn_form_take_photo get() = findViewById<Button>(R.id.btn_form_take_photo)


    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {

        // Attaching the inflated layout to this view is what lets the findViewById getters below
        // find its children.
        context.inflate(R.layout.widget_form_photo, this, true)
    }


    /**
     * getDimension gives pixels as a float, truncated here; the two sizes are passed to Glide's
     * override so the decoded bitmap matches the thumbnail size.
     */
    private val photoWidth: Int
        get() = context.resources.getDimension(R.dimen.media_adapter_thumbnail_width).toInt()

    private val photoHeight: Int
        get() = context.resources.getDimension(R.dimen.media_adapter_thumbnail_height).toInt()


    /**
     * It is null when the bound model is absent or of another type, and then every update method
     * does nothing.
     */
    private val photoWidgetModel: PhotoWidgetModel?
        get() = formWidgetModel as? PhotoWidgetModel


    /**
     * Every flag also needs isDisplayed. For example, with hasActiveUrl true and isEmptyFile false
     * the preview shows, while isEmptyFile true with isFromWeb false shows the missing-photo image
     * instead.
     */
    private fun updatePhotoPreview() = photoWidgetModel?.let { model ->
        photo_preview_archived?.setDisplayed(model.isDisplayed && model.isAttachmentArchived)
        img_missing_photo?.setDisplayed(model.isDisplayed && model.isEmptyFile && !model.isFromWeb)
        photo_preview_layout?.setDisplayed(model.isDisplayed && model.hasActiveUrl && !model.isEmptyFile)
        // The delete icon is hidden on a disabled model, so a read-only field offers no way to
        // remove the attachment.
        photo_delete?.setDisplayed(model.isDisplayed && model.hasAttachmentUrl && !model.isDisabled)

        // Archived attachments show only the archived marker and skip loading. Otherwise Glide
        // shows a placeholder while loading and a missing-attachment drawable on failure, and it
        // decodes a centre-cropped ARGB_8888 bitmap that is not hardware-backed.
        if (model.isDisplayed && !model.isAttachmentArchived) {
            formPhotoImage?.let { imageView ->
                Glide.with(context)
                        .load(model.attachmentUrl)
                        .placeholder(R.drawable.placeholder_photo)
                        .error(R.drawable.placeholder_missing_attachment)
                        .override(photoWidth, photoHeight)
                        .centerCrop()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .disallowHardwareConfig()
                        .into(imageView)
            }
        }
    }


    private val formPhotoImage: ImageView?
        get() = findViewById(R.id.formPhoto_image)

    private val photoCapturedDatetime: TextView?
        get() = findViewById(R.id.photo_captured_datetime)


    private val photoAccuracy: TextView?
        get() = findViewById(R.id.photo_accuracy)


    private val photoLocDatetime: TextView?
        get() = findViewById(R.id.photo_loc_datetime)


    private val photoLatLong: TextView?
        get() = findViewById(R.id.photo_lat_long)


    /**
     * Whether the error shows follows hasError alone, whatever the error text is.
     */
    private fun updateRequiredText() = photoWidgetModel?.let { model ->
        field_photo_input_layout?.error = model.error
        field_photo_input_layout?.isErrorEnabled = model.hasError
    }


    /**
     * While the field is displayed, the TextView label shows once a value exists; before that, the
     * input layout shows the same label as its hint.
     */
    private fun updateFieldLabel() = photoWidgetModel?.let { model ->
        field_label.let { label ->
            label?.text = model.label

            if (label != null) {
                label.setDisplayed(model.isDisplayed && model.hasValue)
            }
        }
        field_photo_input_layout.setDisplayed(model.isDisplayed && !model.hasValue)
        field_photo_input_layout?.hint = model.label
    }


    /**
     * The capture date is always assigned, even when it is null. Accuracy and location date
     * visibility depend only on their formatted values, but their text is set only when
     * hasLocation is true; otherwise only the lat/long view changes, to a no-location message.
     */
    private fun updateAdditionalPhotoDetails() {
        photoCapturedDatetime?.apply {
            text = photoWidgetModel?.capturedDateFormatted
        }

        photoAccuracy?.apply {
            setDisplayed(photoWidgetModel?.isDisplayed == true
                    && photoWidgetModel?.locationAccuracyFormatted != null)
        }

        photoLocDatetime?.apply {
            setDisplayed(photoWidgetModel?.isDisplayed == true
                    && photoWidgetModel?.locCapturedDateTimeFormatted != null)
        }

        val model = photoWidgetModel
        if (model != null && model.hasLocation) {
            photoLatLong?.apply { text = model.latLongFormatted }
            photoAccuracy?.apply { text = model.locationAccuracyFormatted }
            photoLocDatetime?.apply {
                text = model.locCapturedDateTimeFormatted
            }
        } else {
            photoLatLong?.text = context.getString(R.string.lbl_photo_no_location_found)
        }
    }


    /**
     * bindModel calls this after updatePhotoPreview, so this rule for photo_preview_layout is the
     * one that stays.
     */
    private fun updateTakePhotoButtonVisibility() = photoWidgetModel
            ?.let { model ->
                photo_preview_layout.setDisplayed(model.isDisplayed && model.hasAttachmentUrl)

                btn_form_take_photo?.let { button ->
                    button.setDisplayed(model.isDisplayed && !model.hasValue)
                    // Disabling follows isDisabled, while visibility follows hasValue, so a
                    // disabled field with no value shows a greyed button.
                    button.isEnabled = !model.isDisabled
                }
            }


    override fun bindModel(model: FormWidgetModel) {
        // photoWidgetModel reads formWidgetModel, so the base bind runs before anything below
        // reads it.
        super.bindModel(model)


        photoWidgetModel?.let { model ->
            photo_preview_layout?.setDisplayed(model.hasAttachmentUrl)

            // The preview is requested only when an attachment URL exists; the visibility flags
            // are refreshed on every bind.
            if (model.hasAttachmentUrl) updatePhotoPreview() else {
                photo_preview_archived?.setDisplayed(false)
                img_missing_photo?.setDisplayed(false)
                photo_delete?.setDisplayed(false)
            }

            updateTakePhotoButtonVisibility()
            updateAdditionalPhotoDetails()
            updateRequiredText()
            updateFieldLabel()

            // The listeners are set again on every bind, which replaces those holding a previously
            // bound model.
            btn_form_take_photo?.setOnClickListener { model.takePhotoClicked() }
            formPhotoImage?.setOnClickListener { model.previewClicked() }
            photo_delete?.setOnClickListener { model.deleteAttachmentClicked() }
        }
    }


    // Clearing the listeners drops their captured model references. The dialog is dismissed
    // and its reference cleared.
    override fun cleanUp() {
        // The widget's own listener is cleared along with the child listeners.
        setOnClickListener(null)
        btn_form_take_photo?.setOnClickListener(null)
        formPhotoImage?.setOnClickListener(null)
        photo_delete?.setOnClickListener(null)

        currentDialog?.dismiss()
        currentDialog = null

        // The base cleanup runs last, after this widget's listeners and dialog are released.
        super.cleanUp()
    }


    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        // Events this widget does not handle are ignored.
        when (event) {
            is FormWidgetEvent.ShowError -> showError(event.message)
            is FormWidgetEvent.ClearError -> clearError()
            is FormWidgetEvent.ShowDeleteConfirmation -> showDeleteConfirmation()
            is FormWidgetEvent.CloseDeleteConfirmation -> closeDeleteConfirmation()
            else -> Unit
        }
    }


    private fun showError(message: String?) {
        field_photo_input_layout?.error = message
        // The error is enabled even when message is null.
        field_photo_input_layout?.isErrorEnabled = true
    }


    private fun clearError() {
        field_photo_input_layout?.error = null
        field_photo_input_layout?.isErrorEnabled = false

    }


    private fun showDeleteConfirmation() {
        currentDialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.title_delete))
            setMessage(R.string.application_confirm_delete_photo)

            // Neither button deletes anything here; the choice is only reported to the model.
            setNegativeButton(context.getString(R.string.dialog_no)) { _, _ ->
                photoWidgetModel?.deleteAttachmentCancelled()
            }
            setPositiveButton(context.getString(R.string.dialog_yes)) { _, _ ->
                photoWidgetModel?.deleteAttachmentConfirmed()
            }
        }.create()

        // isShown is true only when this view and all its ancestors are visible and attached.
        // Otherwise the dialog is built and stored but not shown, so a later close can still
        // dismiss it.
        if (isShown) {
            currentDialog?.show()
        }
    }


    private fun closeDeleteConfirmation() {
        currentDialog?.dismiss()
        currentDialog = null
    }
}
