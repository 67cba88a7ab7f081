package com.cynovio.holmes.presentation.formdetail

import android.util.SparseArray
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.collection.forEach
import com.cynovio.holmes.commons.extensions.collection.put
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.LockFieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockCreatedEvent
import com.cynovio.holmes.presentation.formdetail.broadcast.event.LockRemovedEvent
import com.cynovio.holmes.presentation.formdetail.widget.EditableFormWidgetModel
import com.cynovio.holmes.presentation.taskdetail.model.FormLock
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

/**
 * Keeps track of the form locks per form section and notifies the form widgets
 * when locks are created or removed.
 */
class FormLockingManager(formSections: SparseArray<FormSectionModel>) {

    private val eventBus: EventBus
    private val formLocks = hashMapOf<String, FormLockCollection>()
    private val formWidgets = SparseArray<MutableList<EditableFormWidgetModel>>()

    /**
     * Every collection must exist before the second pass, because locks are only added to
     * collections already in the map.
     */
    init {
        eventBus = EventBusFactory.getInstance().eventBus
        formSections.forEach { _, formSectionModel ->
            val field = formSectionModel.formFields?.firstOrNull() ?: return@forEach
            // The map key is formId and headerId as text joined by "_", e.g. form 7 with header 3
            // gives "7_3".
            field.form?.let { form -> formLocks[(FormLockCollection(form.formMobileId, formSectionModel.headerId)).key] = FormLockCollection(form.formMobileId, formSectionModel.headerId) } ?: return@forEach
            formWidgets.put(formSectionModel.headerId, mutableListOf())
        }
        formSections.forEach { _, formSectionModel ->
            retrieveFormSectionLocks(formSectionModel)
        }
    }

    /**
     * Checks if a field has a signature with a value.
     */
    private fun isSignatureWithValue(field: FormField) = FieldType.ESIGNATURE.intValue == field.type && (!field.mobileValue.isNullOrEmpty() || !field.value.isNullOrEmpty())

    /**
     * Performs a lock operation on all affected lock collections.
     */
    private fun performFormLockOperation(formLock: FormLock, operation: (FormLockCollection) -> Unit) {

        // A HEADER lock hits the collections with its header, a FORM lock those with its form, and
        // any type valued above FORM hits every collection.
        formLocks.values.forEach { formCollection ->

            if (((LockFieldType.HEADER == formLock.lockFieldType && formCollection.headerId == formLock.headerId) ||
                        (LockFieldType.FORM == formLock.lockFieldType && formCollection.formId == formLock.formId) ||
                        formLock.lockFieldType!!.intValue > LockFieldType.FORM.intValue)
            ) {
                operation.invoke(formCollection)
            }
        }
    }

    /**
     * Retrieves and sets form locks for a form section.
     */
    private fun retrieveFormSectionLocks(formSectionModel: FormSectionModel) {

        formSectionModel.formFields?.forEach { field ->

            val lockFieldType = LockFieldType.fromInt(field.lockFieldType)

            // Only a signature that holds a value, on a field whose lock type locks, creates a
            // lock at start-up.
            val isLockingType = isSignatureWithValue(field) && lockFieldType.isLocking

            if (isLockingType) {

                field.form?.let { form ->
                    val formLock = FormLock.Builder()
                        .setFormId(form.formMobileId)
                        .setHeaderId(formSectionModel.headerId)
                        .setLockFieldType(lockFieldType)
                        .build()

                    performFormLockOperation(formLock) { formCollection -> formCollection.addLock(formLock) }
                }
            }
        }
    }

    /**
     * Initializes the locks of a given form widget.
     */
    fun initWidgetLocks(formWidget: EditableFormWidgetModel) {

        // Passes null when no collection exists for the widget's form and header.
        formWidget.updateAffectingLocks(formLocks[FormLockCollection.getKey(formWidget.formId, formWidget.headerId)]?.formLocks)
        // Registering the widget lets later lock events reach it.
        formWidgets.put(formWidget.headerId, formWidget)
    }

    /**
     * Event handler for lock created event.
     */
    @Subscribe
    fun onLockCreatedEvent(event: LockCreatedEvent) {

        val formLock = event.formLock

        // Updates to the collections and widget notifications run under one lock, so the two
        // handlers never interleave.
        synchronized(formLocks) {
            performFormLockOperation(formLock) { formCollection -> formCollection.addLock(formLock) }
            // Every registered widget is told of the lock, whatever its section; each widget
            // decides whether the lock affects it.
            formWidgets.forEach { _, formSectionWidgets ->
                formSectionWidgets.forEach { model -> model.onLockCreated(event.formLock) }
            }
        }
    }

    /**
     * Event handler for lock removed event.
     */
    @Subscribe
    fun onLockRemovedEvent(event: LockRemovedEvent) {

        val formLock = event.formLock

        synchronized(formLocks) {
            performFormLockOperation(formLock) { formCollection -> formCollection.removeLock(formLock) }
            formWidgets.forEach { _, formSectionWidgets ->
                formSectionWidgets.forEach { model -> model.onLockRemoved(event.formLock) }
            }
        }
    }

    /**
     * Starts listening for lock events.
     */
    internal fun startEventListeners() {
        // No events arrive until this is called.
        eventBus.register(this)
    }

    /**
     * Stops listening for lock events.
     */
    internal fun stopEventListeners() {
        eventBus.safeUnregister(this)
    }

    /**
     * Class for a collection of locks.
     */
    class FormLockCollection(val formId: Int, val headerId: Int) {

        val key: String
            get() = getKey(formId, headerId)
        /**
         * A set, so adding the same lock twice keeps one entry and removing it once clears it.
         */
        val formLocks = hashSetOf<FormLock>()

        /**
         * Adds a form lock to the collection.
         */
        fun addLock(formLock: FormLock) {
            formLocks.add(formLock)
        }

        /**
         * Removes a form lock from the collection.
         */
        fun removeLock(formLock: FormLock) {
            formLocks.remove(formLock)
        }

        companion object {
            /**
             * Gets the key for storing the collection.
             */
            fun getKey(formId: Int?, headerId: Int) = formId.toString() + "_" + headerId.toString()
        }
    }
}
