/*
 * Turns a list of form fields into an ordered list of widget models, and maps a model class's
 * hashCode key to a new widget view. createFormWidgetModel picks one model class per field type.
 * It gives editable models the event bus, header id and lock setup, and registers reference-data
 * models with the ref-data manager. It then stamps each model with its position, scope and group
 * edges. createFormWidget keys on the same companion hashCode values, so a model/view pair must be
 * listed in both when blocks to render as its own widget.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.formdetail.FormLockingManager
import com.cynovio.holmes.presentation.formdetail.RefDataManager
import com.google.common.eventbus.EventBus

object FormWidgetFactory {
    private val TAG = FormWidgetFactory::class.java.simpleName

    /**
     * The when blocks are tested top to bottom, so if two model classes shared a hashCode the
     * earlier branch would win. Any key that no branch matches yields a PlainTextWidget.
     */
    fun createFormWidget(context: Context, widgetHash: Int): FormWidget {
        return when (widgetHash) {
            HeaderWidgetModel.hashCode -> HeaderWidget(context)
            LabelWidgetModel.hashCode -> LabelWidget(context)
            EmailWidgetModel.hashCode -> EmailWidget(context)
            PhotoWidgetModel.hashCode -> PhotoWidget(context)
            CalculationWidgetModel.hashCode -> CalculationWidget(context)
            RandomCodeGeneratorWidgetModel.hashCode -> RandomCodeGeneratorWidget(
                    context
            )
            CheckBoxWidgetModel.hashCode -> CheckBoxWidget(context)
            RadioWidgetModel.hashCode -> RadioWidget(context)
            DatePickerWidgetModel.hashCode -> DatePickerWidget(context)
            DateTodayWidgetModel.hashCode -> DateTodayWidget(context)
            TimePickerWidgetModel.hashCode -> TimePickerWidget(context)
            TimeNowWidgetModel.hashCode -> TimeNowWidget(context)
            AddressWidgetModel.hashCode -> AddressWidget(context)
            ParagraphWidgetModel.hashCode -> ParagraphWidget(context)
            NumberWidgetModel.hashCode -> NumberWidget(context)
            ContactNumberWidgetModel.hashCode -> ContactNumberWidget(context)
            BarcodeWidgetModel.hashCode -> BarcodeWidget(context)
            DateTimeWidgetModel.hashCode -> DateTimeWidget(context)
            SignatureWidgetModel.hashCode -> SignatureWidget(context)
            ListWidgetModel.hashCode -> ListWidget(context)
            RefDataWidgetModel.hashCode -> RefDataWidget(context)
            ContactNumberWithOtpWidgetModel.hashCode -> ContactNumberWithOtpWidget(
                    context
            )

            else -> PlainTextWidget(context)
        }
    }

    /**
     * Fields are handled in list order, and fields whose type has no branch are dropped, so
     * uiPosition counts only kept models. For example, fields [TEXT, unknown, LABEL] give the
     * LABEL model uiPosition 1.
     */
    fun createFormWidgetModel(
        fields: List<FormField>,
        taskScreen: String,
        editable: Boolean,
        lockingManager: FormLockingManager,
        refDataManager: RefDataManager,
        headerId: Int,
        eventBus: EventBus,
        permissionProvider: PermissionProvider
    ): List<FormWidgetModel> {
        val models = mutableListOf<FormWidgetModel>()
        // Holds the scopeId of the most recent header. Models before the first header get null,
        // and each later model inherits the header's scopeId.
        var currentScopeId: String? = null
        for (field in fields) {
            // headerId never changes inside the loop, so this warning repeats once per field and
            // is never logged for an empty field list.
            if (headerId == -1) {
                Logger.w(
                    TAG,
                    "Invalid header id. Signature locking may not work"
                )
            }
            // Four types choose between two models by a field flag. NUMBER and LIST become
            // RefDataWidgetModel (Numeric or Text) when hasRefData is set, CONTACTNO uses otp,
            // DATE uses isTodayOnlyEnabled and TIME uses isNowOnlyEnabled.
            val model: FormWidgetModel = when (field.type) {
                FieldType.LABEL.intValue -> LabelWidgetModel(field)

                FieldType.HEADER2.intValue -> HeaderWidgetModel(field, editable, taskScreen)

                FieldType.EMAIL.intValue -> EmailWidgetModel(field, editable, taskScreen)

                FieldType.PHOTO.intValue -> PhotoWidgetModel(
                        field,
                        editable,
                        taskScreen,
                        permissionProvider
                )

                FieldType.CALCULATION.intValue -> CalculationWidgetModel(field, taskScreen)

                FieldType.RANDOMCODEGENERATOR.intValue -> RandomCodeGeneratorWidgetModel(
                        field, editable, taskScreen
                )

                FieldType.CHECK.intValue -> CheckBoxWidgetModel(field, editable, taskScreen)

                FieldType.RADIO.intValue -> RadioWidgetModel(field, editable, taskScreen)

                FieldType.BARCODE.intValue -> BarcodeWidgetModel(field, editable, taskScreen)

                FieldType.PARAGRAPH.intValue -> ParagraphWidgetModel(field, editable, taskScreen)

                FieldType.NUMBER.intValue -> {
                    if (field.hasRefData) {
                        RefDataWidgetModel(field, editable, taskScreen, RefDataWidgetModel.RefDataType.Numeric)
                    } else {
                        NumberWidgetModel(field, editable, taskScreen)
                    }
                }

                FieldType.CONTACTNO.intValue -> {
                    if (field.otp) {
                        ContactNumberWithOtpWidgetModel(field, editable, taskScreen)
                    } else {
                        ContactNumberWidgetModel(field, editable, taskScreen)
                    }
                }

                FieldType.DATE.intValue -> {
                    if (field.isTodayOnlyEnabled) {
                        DateTodayWidgetModel(field, editable, taskScreen)
                    } else {
                        DatePickerWidgetModel(field, editable, taskScreen)
                    }
                }

                FieldType.TIME.intValue -> {
                    if (field.isNowOnlyEnabled) {
                        TimeNowWidgetModel(field, editable, taskScreen)
                    } else {
                        TimePickerWidgetModel(field, editable, taskScreen)
                    }
                }

                FieldType.ADDRESS.intValue -> AddressWidgetModel(field, editable, taskScreen)

                FieldType.DATETIME.intValue -> DateTimeWidgetModel(field, editable, taskScreen)

                FieldType.ESIGNATURE.intValue -> SignatureWidgetModel(field, editable, taskScreen)

                FieldType.LIST.intValue -> {
                    if (field.hasRefData) {
                        RefDataWidgetModel(field, editable, taskScreen, RefDataWidgetModel.RefDataType.Text)
                    } else {
                        ListWidgetModel(field, editable, taskScreen)
                    }
                }

                FieldType.TEXT.intValue -> PlainTextWidgetModel(field, editable, taskScreen)

                else -> {
                    // Leaves this iteration before any wiring, so an unknown type gets no
                    // position, scope, lock setup or ref-data registration.
                    continue
                }
            }

            // The bus and header id are assigned before initWidgetLocks runs, so they are already
            // set on the model it receives.
            if (model is EditableFormWidgetModel) {
                model.eventBus = eventBus
                model.headerId = headerId
                lockingManager.initWidgetLocks(model)
            }
            if (model is HeaderWidgetModel) {
                val lastField = models.lastOrNull()
                if (lastField != null) {
                    lastField.isLastInGroup = true
                }
                currentScopeId = field.scopeId
            }
            if (model is RefDataWidgetModel) {
                refDataManager.addModel(model)
            }
            // The list size before the add equals this model's zero-based index in the returned
            // list.
            model.uiPosition = models.size
            model.scopeId = currentScopeId
            models.add(model)
        }
        // Both calls do nothing on an empty result. Setting isFirstInSection also sets
        // isFirstInGroup through its setter, and the last model closes the final group.
        models.firstOrNull()?.isFirstInSection = true
        models.lastOrNull()?.isLastInGroup = true
        return models
    }
}
