/*
 * Declares what a form field exposes: identifiers, label, numeric type, value and mobile value,
 * validation error, options and layout hints. Metadata, formula and reference data are each held
 * both as an object and as a string property.
 */
package com.cynovio.holmes.widget

import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.repo.Option
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData

interface Field {
    var id: String?
    var templateFieldId: String?
    var fieldId: String?
    var label: String
    var type: Int
    var value: String?
    var mobileValue: String?
    var error: String?
    var options: Collection<Option>?
    var maxLength: Int

    var weight: Int

    var isUDF: Boolean

    var isVisible:Boolean

    var decimalPlaces: Int

    var metadata: Metadata?

    var isDirty: Boolean

    var refData: TemplateFieldRefData?
    var refDataValue: FormFieldRefData?

    var helpText: String?


    var formula: FormFieldFormula?

    var metadataString:String?
    var formulaString:String?
    var refDataValueString:String?

    var form: Form?

    var columnSpan:Int
    var otp:Boolean
    var isSpan2Columns:Boolean

    /**
     * Read-only, so implementations derive these flags rather than take them from callers.
     */
    val isNowOnlyEnabled: Boolean
    val isTodayOnlyEnabled: Boolean

    var rounding: Int

    var isFieldMissing: Boolean

    var indicator:Int

    val hasRefData: Boolean

    fun hasError():Boolean

    /**
     * Required, disabled and hidden are asked per section name, so one field can answer
     * differently in each section.
     */
    fun isRequired(sectionName:String):Boolean

    fun isDisabled(sectionName:String):Boolean

    fun isHidden(sectionName:String):Boolean

    fun shouldRetainOriginalImage():Boolean
}
