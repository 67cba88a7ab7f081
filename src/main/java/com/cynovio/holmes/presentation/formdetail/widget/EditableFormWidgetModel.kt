package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.extensions.collection.isSameAs
import com.cynovio.holmes.commons.extensions.string.namedFormat
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.withTopic
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.formdetail.broadcast.event.ValueChangedEvent
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent.ClearError
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent.HideItem
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent.ItemChanged
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent.ShowError
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent.ShowItem
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

abstract class EditableFormWidgetModel(
        formField: Field,
        val isEditable: Boolean,
        var taskScreen: String
) : FormWidgetModel(formField) {

    /**
     * Indicates if the form widget has been modified.
     */
    private var isDirty: Boolean = false

    /**
     * Primary event bus instance.
     */
    var eventBus: EventBus = EventBusFactory.instance.eventBus

    /**
     * Indicates if the length should be limited.
     */
    open var lengthCompatEnabled: Boolean = true

    /**
     * Header ID the entry is attached to.
     */
    var headerId: Int = -1

    /**
     * The set of locks affecting the widget.
     */
    private val affectingLocks: MutableSet<FormLock> = mutableSetOf()

    /**
     * The minimum length of a field, as defined in its metadata.
     */
    private fun getMinLength(): Int? = formField.metadata?.minLength

    /**
     * The maximum length of a field.
     * Returns the length from the metadata first; if absent and [useDefault] is set,
     * returns the field's own length, or [MAX_LENGTH] when that length is 0.
     */
    open fun getMaxLength(useDefault: Boolean = true): Int? {
        val metadataMaxLength = formField.metadata?.maxLength
        return if (useDefault && metadataMaxLength == null) {
            when {
                formField.maxLength == 0 -> MAX_LENGTH
                else -> formField.maxLength
            }
        } else metadataMaxLength
    }

    /**
     * Indicates if the form field is disabled in the task screen.
     */
    val isDisabledInTaskScreen: Boolean by lazy { formField.isDisabled(taskScreen) }

    /**
     * Indicates if the form field is hidden.
     */
    val isHiddenInTaskScreen: Boolean by lazy { formField.isHidden(taskScreen) }

    /**
     * Indicates if the value is required.
     */
    val isRequired: Boolean by lazy { formField.isRequired(taskScreen) }

    /**
     * Original value of the field.
     */
    private var originalFieldValue: String? = formField.value

    /**
     * Original error of the field.
     */
    private var originalError: String? = formField.error

    /**
     * Indicates if the form field is disabled.
     */
    open val isDisabled: Boolean
        get() = isDisabledInTaskScreen || !isEditable || affectingLocks.isNotEmpty()

    /**
     * Indicates if the form field is hidden.
     */
    open val isHidden: Boolean
        get() = isHiddenInTaskScreen

    /**
     * Starts visible only when the widget is visible by default and the field is not hidden for
     * the task screen; later changes come from the setter below.
     */
    override var isDisplayed = isVisibleByDefault && !formField.isHidden(taskScreen)
        set(newValue) {
            // Repeated assignments of the same value return early, so no duplicate show or hide
            // events and no value clearing happen.
            if (field == newValue) return

            field = newValue

            // The new value is copied to a local first so the coroutine uses the value from this
            // assignment and not a later one.
            val shouldBeDisplayed = newValue
            val className = this::class.simpleName
            // Events are posted on the main scope because the setter may run on any thread.
            MainScope().launch {
                if (shouldBeDisplayed) {
                    Logger.d((className ?: "").withTopic("field_rules"), "$label should show")
                    event.value = ShowItem(this@EditableFormWidgetModel)
                } else {
                    Logger.d((className ?: "").withTopic("field_rules"), "$label should hide")
                    event.value = HideItem(this@EditableFormWidgetModel)
                    // Hiding a field clears its value; passing forItem as true makes the change
                    // reach template subscribers instead of raising ItemChanged.
                    setFormFieldValue(null, false, !shouldBeDisplayed)
                }
            }
        }

    /**
     * Indicates if the field has error or not.
     */
    val hasError: Boolean
        get() = formField.hasError()

    /**
     * Error message of the field.
     */
    val error: String?
        get() = formField.error

    /**
     * ID of the related field.
     */
    val fieldId: String
        get() = formField.fieldId ?: ""

    /**
     * ID of the related form.
     */
    val formId: Int
        get() = formField.form?.formMobileId ?: -1

    /**
     * Indicates if the attachment attached to the field is archived or not.
     */
    val isAttachmentArchived: Boolean
        get() = (formField as FormField).attachment?.isArchive ?: false

    val isUDF: Boolean
        get() = formField.isUDF


    /**
     * The lock is ignored unless it affects this widget; a matching lock disables the widget while
     * it is held.
     */
    fun onLockCreated(formLock: FormLock) {
        if (!isAffectedByLock(formLock)) return

        affectingLocks.add(formLock)
        TaskQueue.main {
            event.value = ItemChanged
        }

    }

    /**
     * Unrelated locks are ignored, and the remaining locks still keep the widget disabled.
     */
    open fun onLockRemoved(formLock: FormLock) {
        if (!isAffectedByLock(formLock)) return

        affectingLocks.remove(formLock)
        TaskQueue.main {
            event.value = ItemChanged
        }

    }

    /**
     * The error is stored on the field before it is shown, so hasError and error match what is
     * displayed.
     */
    override fun performValidation() {
        val error = validate(value)
        formField.error = error
        displayValidationResult(error)
    }

    private fun displayValidationResult(error: String?) {
        when {
            error == null -> event.value = ClearError
            else -> event.value = ShowError(error)
        }
    }

    /**
     * Validates the value.
     */
    open fun validate(value: String?): String? {
        val metadata = formField.metadata
        // The minimum defaults to 0 in the message, while a missing maximum is passed to the
        // formatter as null.
        return when (FieldFormatValidator.isValid(type, value, isRequired, metadata)) {
            is ValidationError.Required -> LocationAwareApplication.context.resources.getString(R.string.error_field_required)
            is ValidationError.Length -> LocationAwareApplication.context.resources.getString(R.string.error_invalid_length).namedFormat(
                    "min" to (metadata?.minLength ?: 0),
                    "max" to metadata?.maxLength)
            else -> null
        }
    }

    /**
     * Updates the underlying model's value.
     */
    open fun setFormFieldValue(value: String?, forTemplate: Boolean = true, forItem: Boolean = false) {
        // Values are stored without changes; equality below compares the exact string.
        val normalizedValue = value
        // Fields disabled for the task screen never change, and setting the current value again
        // does nothing, so no event is sent.
        if (isDisabledInTaskScreen || formField.value == normalizedValue) {
            return
        } else {
            formField.value = normalizedValue
        }

        // Dirty checking runs before validation, so the validation result replaces any original
        // error it restored.
        performDirtyChecking()
        performValidation()
        notifySubscribers(forTemplate, forItem)
    }

    private fun performDirtyChecking() {
        // With no original value, only a non-blank value counts as a change, so entering only
        // spaces leaves the field clean.
        isDirty = if (originalFieldValue == null) {
            value != null && value!!.isNotBlank()
        } else {
            originalFieldValue != value
        }

        // Returning to the original value brings back the field's original error.
        if (!isDirty) {
            formField.error = originalError
            displayValidationResult(originalError)
        }

        formField.isDirty = isDirty
    }

    private fun notifySubscribers(forTemplate: Boolean, forItem: Boolean) {
        val templateFieldId = formField.templateFieldId
        // Template subscribers hear about the change only when the field has a template field id.
        if (!templateFieldId.isNullOrEmpty() && (forTemplate || forItem)) {
            eventBus.post(ValueChangedEvent(templateFieldId, formattedValue, scopeId))
        }
        // The widget redraws only for direct edits; changes sent to templates or items do not
        // raise ItemChanged.
        if (!forTemplate && !forItem) {
            event.value = ItemChanged
        }
    }

    open fun updateAffectingLocks(locks: Set<FormLock>?) {
        // When the lock set is unchanged, the widget is not redrawn.
        if (isSameAs(affectingLocks, locks, true)) return

        affectingLocks.clear()
        // A null set counts as no locks, which enables the widget again unless something else
        // disables it.
        affectingLocks.addAll(locks ?: emptySet())
        TaskQueue.main {
            event.value = ItemChanged
        }
    }

    private fun isAffectedByLock(lock: FormLock): Boolean {
        // Every lock passed in must have a lockFieldType.
        val type = lock.lockFieldType!!
        // Only locking types count. They apply when the header matches, when the form matches and
        // the type ranks above HEADER, or when the type ranks above FORM.
        return type.isLocking &&
                (headerId == lock.headerId || formId == lock.formId && type.intValue > LockFieldType.HEADER.intValue ||
                type.intValue > LockFieldType.FORM.intValue)
    }

    companion object {
        private const val MIN_LENGTH = 0
        private const val MAX_LENGTH = 8000
    }
}
