/*
 * Keeps the state of a reference-data search field. Typed text goes through searchValue, which
 * clears the current selection. It then either posts a RefDataSearchEvent on the global EventBus
 * or, when the text is shorter than listType.minChar, clears results and child fields. Results
 * come back through setSearchResultList and are cached in resultList with total, so
 * onSearchInputClicked can show them again. A choice, made by the user or programmatically, is
 * written into formField.refDataValue as a FormFieldRefData. Each step emits a FormWidgetEvent on
 * event, and most also store it in lastEvent, which searchValue reads.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import com.cynovio.holmes.broadcast.event.ClearChildEvent
import com.cynovio.holmes.broadcast.event.RefDataSearchEvent
import com.cynovio.holmes.broadcast.event.RefDataSelectedEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus

class RefDataWidgetModel(formField: Field,
                         editable: Boolean,
                         taskScreen: String,
                         val listType: RefDataType
) : EditableFormWidgetModel(formField, editable, taskScreen) {

    /**
     * Holds the last event emitted through the paths that record it; SearchComplete from
     * setSearchResultList and OnClickSearchInput do not update it.
     */
    private var lastEvent: FormWidgetEvent? = null
    private val globalEventBus: EventBus = EventBusFactory.instance.eventBus
    private var resultList: MutableList<ValueHint> = mutableListOf()
    /**
     * Total count reported with the latest results and passed along with SearchComplete.
     */
    var total: Long = 0


    /**
     * An empty or null id or value clears the selection and emits ClearSearchResult(true); in both
     * branches the text is written with setFormFieldValue, so clearing also writes the null or
     * empty value.
     */
    private fun onValueChange(valueId: String?, value: String?, singleValue: Boolean = false){
        if(valueId.isNullOrEmpty() || value.isNullOrEmpty()){
            formField.refDataValue = null
            formField.refDataValueString = null
            FormWidgetEvent.ClearSearchResult(true).also { event ->
                this.lastEvent = event
                this.event.value = event
            }
        }else {
            formField.refDataValue = FormFieldRefData().also {
                it.valueId = valueId
                it.value = value
                it.isSingleValue = singleValue
            }
        }

        setFormFieldValue(value)
    }

    fun clearSearchResultList(){
        resultList = mutableListOf()
        FormWidgetEvent.ClearSearchResult(true).also { event ->
            lastEvent = event
            this@RefDataWidgetModel.event.value = event
        }
    }

    fun clearValuesIfInvalid() {
        // && binds before ||, so this clears when there is no selection, or when the selection has
        // a value that no longer matches the field value; a selection whose value is null is kept.
        if (formField.refDataValue == null || formField.refDataValue?.value != null && formField.refDataValue?.value != formField.value) {
            setFormFieldValue("")
            formField.refDataValue = null
            formField.refDataValueString = null
            FormWidgetEvent.ClearInput.also { event ->
                lastEvent = event
                this@RefDataWidgetModel.event.value = event
            }
        }
    }

    override fun hashCode(): Int {
        return hashCode
    }

    /**
     * A value marked single-value, which setValueProgramatically does when exactly one result is
     * cached, also disables the field.
     */
    override val isDisabled: Boolean get() {
        return super.isDisabled || refDataValue?.isSingleValue == true
    }

    /**
     * If valueId or value is empty, the ClearSearchResult emitted inside onValueChange is replaced
     * at once by SearchOptionsSelected.
     */
    fun onItemValueClick(valueId: String?, value: String?){
        onValueChange(valueId, value)
        globalEventBus.post(RefDataSelectedEvent(formField))
        FormWidgetEvent.SearchOptionsSelected(value).also {
            lastEvent = it
            event.value = it
        }
    }

    fun onSearchInputClicked(){
        if (resultList.isNotEmpty()) {
            FormWidgetEvent.SearchComplete(resultList, total).also { event ->
                lastEvent = event
                this.event.value = event
            }
        }else{
            event.value = FormWidgetEvent.OnClickSearchInput
        }
    }

    fun searchStarted(){
        FormWidgetEvent.SearchStarted.also {
            lastEvent = it
            event.value = it
        }
    }

    fun searchValue(text: String?){
        // Runs only when the text differs from the selected value, and is not blank right after a
        // ClearSearchResult or ClearInput, so blank text arriving just after a clear does nothing.
        if ((text?.isNotBlank() == true || lastEvent?.run { this is FormWidgetEvent.ClearSearchResult || this is FormWidgetEvent.ClearInput } != true) && text != formField.refDataValue?.value){
            formField.refDataValue = null
            formField.refDataValueString = null
            // Null text counts as length 0; with Text (minChar 2) the text "a" has length 1, so
            // results are cleared, child fields get ClearChildEvent and the field value is left
            // unwritten.
            if ((text?.length ?: 0) < listType.minChar){
                FormWidgetEvent.ClearSearchResult(false).also { event ->
                    lastEvent = event
                    this.event.value = event
                }
                globalEventBus.post(ClearChildEvent(formField))
                return
            }

            // The text is stored as the field value before RefDataSearchEvent is posted, so a
            // listener can read the query from formField.
            setFormFieldValue(text)
            globalEventBus.post(RefDataSearchEvent(formField))

        }
    }

    val decimalPlaces: Int
        get() = formField.decimalPlaces

    val refDataValue: FormFieldRefData?
        get() = formField.refDataValue

    fun setSearchResultList(resultList: MutableList<ValueHint>?, total: Long, showMessage: Boolean){
        // Null results are stored as an empty list, which then takes the empty branch.
        this.resultList = resultList ?: mutableListOf()
        this.total = total
        // showMessage is passed to ClearSearchResult unchanged, and an empty result also clears
        // child fields.
        if (this.resultList.isEmpty()){
            FormWidgetEvent.ClearSearchResult(showMessage).also { event ->
                lastEvent = event
                this@RefDataWidgetModel.event.value = event
            }
            globalEventBus.post(ClearChildEvent(formField))
        }else{
            FormWidgetEvent.SearchComplete(this.resultList, total).also {
                event.value = it
            }
        }
    }

    fun setValueProgramatically(valueId: String?, value: String?){
        // Example: with one cached result the value is marked single-value, isDisabled becomes
        // true and the ChildAutoPopulated flag is false; with three results and an enabled field
        // the flag is true.
        onValueChange(valueId, value, resultList.size == 1)
        FormWidgetEvent.ChildAutoPopulated(value, !isDisabled && resultList.size > 1).also { event ->
            lastEvent = event
            this.event.value = event
        }
    }



    /**
     * minChar is the shortest text searchValue will search for: 2 characters for Text, 1 for
     * Numeric.
     */
    sealed class RefDataType(val minChar: Int){
        object Text: RefDataType(2)
        object Numeric: RefDataType(1)
    }

    companion object {
        /**
         * Shared by every instance, so all models of this class return the same hashCode.
         */
        val hashCode = RefDataWidgetModel::class.hashCode()
    }
}
