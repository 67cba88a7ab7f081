/*
 * A form field view that shows a stored signature and its capture details, lets the user draw a
 * new one in a dialog, and asks for confirmation before deleting it. bindModel reads the bound
 * SignatureWidgetModel and refreshes the preview, location details, button, error and label.
 * Clicks go to the model, which replies with FormWidgetEvents that onFormWidgetEvent turns into
 * the drawing dialog, the delete prompt or error changes. A saved drawing goes back to the model
 * as a Photo holding the bitmap's bytes. On screens that are not large, the activity is held in
 * landscape while the dialog is open and returns to portrait when it closes.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.extensions.view.getActivity
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.ui.widget.signature.SignatureView
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.util.FileUtil

import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.Button

class SignatureWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FormWidget(context, attrs, defStyle) {

    /**
     * Assigned each time showSignatureDialog shows a dialog; as a lateinit it throws
     * UninitializedPropertyAccessException if read before the first one.
     */
    private lateinit var currentSignatureDialog: AlertDialog

    /**
     * These getters run findViewById on every access instead of caching, so they always reflect
     * the views currently inflated under this widget.
     */
    private val preview_signature_archived get() = findViewById<View>(R.id.preview_signature_archived)
    private val img_missing_photo get() = findViewById<ImageView>(R.id.img_missing_photo)
    private val signature_preview_layout get() = findViewById<View>(R.id.signature_preview_layout)
    private val signature_delete get() = findViewById<ImageView>(R.id.signature_delete)
    private val form_signature_input_layout get() = findViewById<TextInputLayout>(R.id.form_signature_input_layout)
    private val take_signature_button get() = findViewById<Button>(R.id.take_signature_button)

    init {
        // Attaching to this widget puts the layout's views under it, which every id lookup in this
        // class depends on.
        context.inflate(R.layout.widget_form_signature, this, true)
    }

    private fun clearError() {
        form_signature_input_layout.error = null
        form_signature_input_layout.isErrorEnabled = false
    }

    /**
     * Builds a new dialog on each call, with its own SignatureView; the canvas's draw, clear and
     * cancel callbacks drive the Save button and closing.
     */
    private fun createSignatureDialog(): AlertDialog {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.widget_form_signature_dialog, null)
        val signatureCanvas = view.findViewById<SignatureView>(R.id.signature_canvas)

        val builder = AlertDialog.Builder(context)

        // Save hands the canvas to onSignatureCaptured before the dialog closes; Cancel only
        // cancels.
        builder
                .setPositiveButton(R.string.button_text_save) { _, _ -> onSignatureCaptured(signatureCanvas) }
                .setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.cancel() }
                .setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back is consumed only on the key's release, when not cancelled, while
                        // the widget is on screen and its activity is alive; otherwise returning
                        // false leaves the key to default handling.
                        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                            if (this@SignatureWidget.isShown) {
                                val activity = this@SignatureWidget.getActivity()
                                if (activity != null && !activity.isFinishing) {
                                    onBackPressedInSignatureView(dialog)
                                    return@OnKeyListener true
                                }
                            }
                        }
                    }
                    false
                })
                .setView(view)

        view.findViewById<ImageView>(R.id.clear_signature)?.setOnClickListener { signatureCanvas?.clear() }

        val signatureDialog = builder.create()
        // With cancelling turned off, back and outside touches no longer close the dialog by
        // default, so the buttons, the key listener and the canvas's cancel callback are the ways
        // out.
        signatureDialog.setCancelable(false)
        signatureDialog.setCanceledOnTouchOutside(false)
        // Saving is only possible once something has been drawn
        signatureDialog.setOnShowListener {
            // getButton returns null until the dialog is shown, so the button is disabled here
            // rather than straight after create().
            signatureDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
        }
        // Cancel leads to dismiss, so this restores portrait whether the user saved, cancelled or
        // pressed back.
        signatureDialog.setOnDismissListener({ dialog -> setOrientation(false) })

        signatureCanvas?.setOnDrawListener {
            signatureDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
        }
        signatureCanvas?.setOnClearListener {
            signatureDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
        }
        signatureCanvas?.setOnCancelListener {
            signatureDialog.cancel()
        }

        return signatureDialog
    }

    /**
     * Every preview, detail and button view gets the same flag, which is passed to setDisplayed
     * unchanged.
     */
    private fun hideFields(hide: Boolean) {
        preview_signature_archived.setDisplayed(hide)
        take_signature_button.setDisplayed(hide)
        signature_delete.setDisplayed(hide)
        signature_preview_layout.setDisplayed(hide)
        signaturePreview.setDisplayed(hide)
        signatureCapturedDatetime.setDisplayed(hide)
        signatureLatLong.setDisplayed(hide)
        signatureAccuracy.setDisplayed(hide)
        signatureLocDatetime.setDisplayed(hide)
    }

    private fun isLargeScreen(): Boolean {
        // Treated as not large when the context or its resources are null.
        return context?.resources?.getBoolean(R.bool.device_is_large) ?: false
    }

    private fun loadPreviewFromDB(photo: Photo) {
        val imageBytes = photo.imageBytes

        if (imageBytes != null) {
            // Without image bytes the preview keeps whatever it showed before; the load settings
            // match the URL load in updateSignaturePreview.
            Glide.with(context)
                    .load(imageBytes)
                    .override(500, 250)
                    .centerCrop()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .into(signaturePreview)
        }
    }

    private fun onBackPressedInSignatureView(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * With no signature model bound, nothing is saved; with no bitmap, the model still receives a
     * Photo whose imageBytes are left unset.
     */
    private fun onSignatureCaptured(signatureCanvas: SignatureView?) {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            val photoAttachmentUrl = Photo()

            signatureCanvas?.bitmap?.let { bitmap ->
                val photoFile = FileUtil.bitmapToByteArray(bitmap)

                photoAttachmentUrl.imageBytes = photoFile
            }

            it.setSignature(photoAttachmentUrl)
        }
    }

    /**
     * Copies the window's current attributes so only width and height change: full width always,
     * and height is the signature_height dimension on large screens or full height otherwise. A
     * dialog without a window is left unchanged.
     */
    private fun resizeDialog(signatureDialog: AlertDialog) {
        val lp = WindowManager.LayoutParams()
        val window = signatureDialog.window

        if (window != null) {
            lp.copyFrom(window.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            if (isLargeScreen()) {
                lp.height = resources.getDimensionPixelSize(R.dimen.signature_height)
            } else {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT
            }

            window.attributes = lp
        }
    }

    // Portrait while the dialog is closed, landscape while it is open
    private fun setOrientation(isDialogOpen: Boolean) {
        // Does nothing when no activity can be found for this view.
        getActivity()?.requestedOrientation = if (!isDialogOpen) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun showDeleteConfirmationDialog() {
        // Both answers are only reported to the model; closing the prompt any other way reports
        // nothing.
        android.app.AlertDialog.Builder(context)
                .setTitle(R.string.message_dialog_title_delete_signature)
                .setMessage(R.string.delete_signature_alert_msg)
                .setNegativeButton(context.resources.getString(R.string.dialog_no)) { _, _ ->
                    signatureWidgetModel?.deleteAttachmentCancelled()
                }.setPositiveButton(context.resources.getString(R.string.dialog_yes)) { _, _ ->
                    signatureWidgetModel?.deleteAttachmentConfirmed()
                }.show()
    }

    /**
     * The error is enabled even when the message is null.
     */
    private fun showError(message: String?) {
        form_signature_input_layout.error = message
        form_signature_input_layout.isErrorEnabled = true
    }

    private fun showSignatureDialog() {
        // The soft keyboard is hidden before the dialog opens.
        UIUtils.hideSoftKeyboard(context, take_signature_button)
        val activity = this.getActivity()

        // A dialog needs a live activity window, so nothing opens while the activity is missing or
        // finishing.
        if (activity == null || activity.isFinishing) {
            return
        }

        val signatureDialog = createSignatureDialog()
        signatureDialog.show()

        // The dialog is shown first, then oriented and resized: on a phone isLargeScreen() is
        // false, so setOrientation(true) requests landscape; on a large screen
        // setOrientation(false) keeps portrait.
        setOrientation(!isLargeScreen())
        resizeDialog(signatureDialog)

        currentSignatureDialog = signatureDialog
    }

    private fun updateAdditionalSignatureDetails() {
        // Accuracy and location time are shown only when their formatted values are non-null,
        // independent of hasLocation.
        signatureCapturedDatetime?.text = signatureWidgetModel?.capturedDateFormatted
        signatureAccuracy?.setDisplayed(signatureWidgetModel?.locationAccuracyFormatted != null)
        signatureLocDatetime?.setDisplayed(signatureWidgetModel?.locCapturedDateTimeFormatted != null)

        if (signatureWidgetModel?.hasLocation == true) {
            signatureLatLong?.text = signatureWidgetModel?.latLongFormatted
            signatureAccuracy?.text = signatureWidgetModel?.locationAccuracyFormatted
            signatureLocDatetime?.text = signatureWidgetModel?.locCapturedDateTimeFormatted
        } else {
            // Without a location, only the lat/long text is replaced; the accuracy and location
            // time texts are not rewritten.
            signatureLatLong?.text = context.getString(R.string.lbl_photo_no_location_found)
        }
    }

    private fun updateFieldLabel() {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            // The label above the field shows only once there is a value, while the input layout's
            // hint always carries it.
            findViewById<TextView>(R.id.field_label)?.text = it.label
            findViewById<TextView>(R.id.field_label)?.setDisplayed(it.hasValue)
            form_signature_input_layout?.hint = it.label
        }
    }

    private fun updateLocationStatusIndicator() {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            findViewById<LinearLayout>(R.id.status_container)?.setDisplayed(it.hasLocation)
            findViewById<ImageView>(R.id.location_status)?.setDisplayed(it.hasLocation)
        }
    }

    private fun updateRequiredText() {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            // Both the error text and whether it shows come from the model, so a bind can clear an
            // error set earlier by showError.
            form_signature_input_layout?.error = it.error
            form_signature_input_layout?.isErrorEnabled = it.hasError
        }
    }

    /**
     * An archived attachment loads no image; otherwise stored image bytes win over the attachment
     * URL, and the URL is used only when there are no bytes.
     */
    private fun updateSignaturePreview() {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            val signatureAttachmentUrl = it.attachmentUrl
            val signature = it.getSignatureImage()

            preview_signature_archived?.setDisplayed(it.isAttachmentArchived)
            img_missing_photo?.setDisplayed(it.isSignatureEmpty)
            // The preview frame needs an active URL and a non-empty signature; deleting needs an
            // attachment URL and an enabled field.
            signature_preview_layout?.setDisplayed(it.hasActiveUrl && !it.isSignatureEmpty)
            signature_delete?.setDisplayed(it.hasAttachmentUrl && !it.isDisabled)

            if (!it.isAttachmentArchived) {
                if (signature != null) {
                    loadPreviewFromDB(signature)
                } else if (signatureAttachmentUrl != null) {
                    // Loading from the URL forces the frame visible even when the rule above hid
                    // it.
                    signature_preview_layout?.setDisplayed(true)

                    Glide.with(context)
                            .load(signatureAttachmentUrl)
                            .override(500, 250)
                            .centerCrop()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .disallowHardwareConfig()
                            .into(signaturePreview)
                }
            }
        }
    }

    private fun updateTakeSignatureButtonVisibility() {
        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let {
            // The take-signature button appears only while the field has no value and is usable
            // only when the field is enabled.
            take_signature_button?.setDisplayed(!it.hasValue)
            take_signature_button?.isEnabled = !it.isDisabled
        }
    }

    /**
     * Runs after the base class binds the model; with a model of another type, none of the updates
     * or listeners below are applied.
     */
    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)

        val signatureWidgetModel = signatureWidgetModel

        signatureWidgetModel?.let { widgetModel ->
            signature_preview_layout?.setDisplayed(widgetModel.hasAttachmentUrl)

            // The preview is refreshed only when there is an attachment URL, so stored image bytes
            // without a URL are not loaded here.
            if (widgetModel.hasAttachmentUrl) {
                updateSignaturePreview()
            }

            updateLocationStatusIndicator()
            updateTakeSignatureButtonVisibility()
            updateAdditionalSignatureDetails()
            updateRequiredText()
            updateFieldLabel()

            take_signature_button?.let {
                it.setOnClickListener {
                    // While the widget is off screen, the click is dropped if its activity is
                    // missing or finishing; while it is shown, the click always reaches the model.
                    if (!isShown) {
                        val activity = this@SignatureWidget.getActivity()
                        if (activity == null || activity.isFinishing) {
                            return@setOnClickListener
                        }
                    }
                    widgetModel.takeSignatureClicked()
                }
            }

            signature_delete?.setOnClickListener { widgetModel.deleteAttachmentClicked() }
        }
    }

    override fun cleanUp() {
        // Listeners are removed before the base cleanup and are set again on the next bindModel.
        take_signature_button.setOnClickListener(null)
        signature_delete.setOnClickListener(null)

        super.cleanUp()
    }

    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        // Events with no signature meaning fall through to Unit and are ignored.
        when (event) {
            is FormWidgetEvent.ShowSignatureDialog -> showSignatureDialog()
            is FormWidgetEvent.ShowDeleteConfirmation -> showDeleteConfirmationDialog()
            is FormWidgetEvent.ShowError -> showError(event.message)
            is FormWidgetEvent.ClearError -> clearError()
            else -> Unit
        }
    }

    /**
     * Null when no model is bound or the bound model is another type, which turns every update
     * above into a no-op.
     */
    private val signatureWidgetModel: SignatureWidgetModel?
        get() = this.formWidgetModel as? SignatureWidgetModel

    private val signatureLatLong
        get() = findViewById<TextView>(R.id.signature_lat_long)

    private val signatureAccuracy
        get() = findViewById<TextView>(R.id.signature_accuracy)

    private val signatureLocDatetime
        get() = findViewById<TextView>(R.id.signature_loc_datetime)

    private val signatureCapturedDatetime
        get() = findViewById<TextView>(R.id.signature_sign_datetime)

    private val signaturePreview
        get() = findViewById<ImageView>(R.id.signature_preview)
}
