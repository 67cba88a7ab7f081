/*
 * Prepares a form's fields for the form detail screen and receives that screen's capture and
 * navigation callbacks. It is built from the screen's view, navigator and permission hooks and a
 * starting index. Its private helpers build a synthetic HEADER1 field that stands for the form
 * itself, check whether a field collection already opens with such a header, and order fields by
 * sequence number.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FormUtil

import java.util.Collections

class FormDetailPresenter(view: FormDetailContract.View,
                          navigator: FormDetailContract.Navigator,
                          permission: FormDetailContract.Permission,
                          index: Int) : FormDetailContract.Presenter {
    fun init(forms: List<Form>) {}

    /**
     * Always returns a field, never null. Both id and templateFieldId hold the form's mobile id as
     * text, and the label is the form title.
     */
    private fun createDummyHeader1(form: Form): FormField? {
        val formTitle = form.title
        val headerField = FormField()
        headerField.form = form
        val formId = form.formMobileId.toString()
        headerField.id = formId
        headerField.label = formTitle
        headerField.type = FieldType.HEADER1.intValue
        headerField.templateFieldId = formId
        val fields = form.fields
        // If the form has no data fields then there no need to create a dummy header ID
        if (null != fields && !fields.isEmpty()) {
            val dummyHeaderId = FormUtil.generateDummyHeaderId(form, formTitle)
            headerField.mobileFieldId = dummyHeaderId
        }

        return headerField
    }

    /**
     * True for an empty collection, so an empty field list still counts as needing a header.
     * Otherwise true only when the first element in iteration order is not HEADER1.
     */
    private fun isFirstElementNotHeader1(collection: Collection<FormField>): Boolean {
        return collection.isEmpty() || collection.iterator().next().type != FieldType.HEADER1.intValue
    }

    private fun sortFields(list: List<FormField>) {
        // Sorts in place in ascending order of sequence, so the list must be mutable at runtime.
        // For example, sequences 3, 1, 2 end as 1, 2, 3, and equal sequences keep their original
        // order.
        Collections.sort(list, Comparator { lhs, rhs -> lhs.sequence - rhs.sequence }
        )
    }

    private fun sortCalcFields() {}

    private fun groupFieldsByHeader(form: Form, list: List<Form>, index: Int) {}

    private fun populateCalcFields(form: Form) {}

    override fun showSelectedForm(index: Int) {
    }


    override fun capturePhoto() {
    }

    override fun captureSignature() {
    }

    override fun onSignatureCaptureCancelled() {
    }

    override fun onSignatureCaptureSuccess(value: String, attachment: TaskAttachment) {
    }

    override fun onSignatureCaptureFail(exception: Exception) {
    }

    override fun onPhotoCaptureSuccess(resultUri: String) {
    }

    override fun onPhotoCaptureFail(exception: Exception?) {
    }

    override fun start() {
    }

    override fun stop() {
    }

    /**
     * Returns a new ArrayList in the same order, so changes to it leave the caller's list
     * untouched.
     */
    private fun addLockedHeaderIdToForm(list: List<String>): List<String> {
        val newArray = ArrayList<String>(list)
        return newArray
    }

}
