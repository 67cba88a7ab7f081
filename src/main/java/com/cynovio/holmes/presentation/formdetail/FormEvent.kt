/*
 * Defines the closed set of events, each subclass carrying the field, widget model, query or URI
 * its handler needs.
 */
package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.commons.extensions.mvvm.Event
import com.cynovio.holmes.domain.usecase.task.SyncTrigger
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.formdetail.widget.BarcodeWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.PhotoWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.RefDataWidgetModel

/**
 * Being sealed, a when expression over FormEvent can be exhaustive without an else branch, so
 * adding a subclass breaks such expressions until it is handled.
 */
sealed class FormEvent : Event {

    /**
     * Subclasses are plain classes, not data classes, so two events with equal payloads never
     * compare equal and each instance stays distinct.
     */
    class AttachmentSaved(val formField: FormField, val trigger: SyncTrigger) : FormEvent()

    class AttachmentDeleted(val formField: FormField, val trigger: SyncTrigger) : FormEvent()

    class TakePhoto(val photoWidgetModel: PhotoWidgetModel) : FormEvent()

    class ScanBarcode(val barcodeWidgetModel: BarcodeWidgetModel) : FormEvent()

    class OpenGallery(val photoUri: String) : FormEvent()

    class SearchRefData(val refDtaWidgetModel: RefDataWidgetModel, val refDataQuery: RefDataQuery) : FormEvent()

    class CopyHeaderFields(val headerField: FormField) : FormEvent()

    class DeleteHeaderFields(val headerField: FormField) : FormEvent()
}
