/*
 * A form field that searches reference data as the user types and lists matches in an autocomplete
 * dropdown. bindModel connects the input to a RefDataWidgetModel: it sets the keyboard type, the
 * enabled and visible state, focus and click handlers, and an adapter whose SearchFilter passes
 * each typed prefix to the model's searchValue. The model answers later through FormWidgetEvents
 * handled in onFormWidgetEvent: SearchStarted shows the spinner, SearchComplete fills the adapter
 * and opens the dropdown, and the other events reset text and state. bindModel must run before
 * search events arrive, because the adapter and listeners are created there.
 */
package com.cynovio.holmes.presentation.formdetail.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.Filter
import android.widget.ProgressBar
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.ui.util.hideSoftKeyboard
import com.cynovio.holmes.commons.ui.widget.extensions.view.inflate
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.commons.ui.widget.util.SearchAutoCompleteAdapter
import com.cynovio.holmes.commons.ui.widget.util.action.ActionItemClickListener

class RefDataWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextWidget(context, attrs, defStyleAttr), ActionItemClickListener {

    init {
        // The layout is attached to this widget, which the findViewById getters below depend on.
        context.inflate(R.layout.widget_form_search_autocomplete, this, true)
    }

    override val inputLayout: TextInputLayout
        get() = findViewById(R.id.field_edit_input_layout)

    private var autoCompleteAdapter: SearchAutoCompleteAdapter? = null

    /**
     * The safe cast gives null when the bound model is another type, so every use below becomes a
     * no-op.
     */
    private val referenceDataWidgetModel: RefDataWidgetModel?
        get() = formWidgetModel as? RefDataWidgetModel

    override val input: DelayAutoCompleteTextView?
        get() = findViewById(R.id.simple_search_autocomplete_item)

    override fun bindModel(model: FormWidgetModel) {
        super.bindModel(model)
        // Numeric lists get a number keyboard: decimalPlaces 0 allows signed integers only, any
        // other value also allows a decimal point. Other list types keep the input type set by the
        // base class.
        if (referenceDataWidgetModel?.listType == RefDataWidgetModel.RefDataType.Numeric) {
            if (referenceDataWidgetModel?.decimalPlaces == 0) {
                input?.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                input?.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_DECIMAL or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
            }
        }

        val value = referenceDataWidgetModel?.refDataValue?.value
        val valueId = referenceDataWidgetModel?.refDataValue?.valueId

        // For UDF fields that already hold both an id and a value, binding passes that selection
        // back to the model.
        if (referenceDataWidgetModel?.isUDF == true && valueId != null && value != null) {
            referenceDataWidgetModel?.onItemValueClick(valueId, value)
        }

        // Typing starts a search only after minChar characters; with no list type the threshold is
        // 0.
        input?.minimumCharacterThreshold = referenceDataWidgetModel?.listType?.minChar ?: 0
        // A null isDisabled also disables the input, because only false enables it.
        input?.isEnabled = referenceDataWidgetModel?.isDisabled == false
        input?.setDisplayed(referenceDataWidgetModel?.isDisplayed ?: false)
        input?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    referenceDataWidgetModel?.onSearchInputClicked()
                } else {
                    hideSoftKeyboard(v, context)
                }
                // This runs both when focus is gained and when it is lost.
                referenceDataWidgetModel?.clearValuesIfInvalid()
            }
        }
        input?.setOnClickListener {
            referenceDataWidgetModel?.clearValuesIfInvalid()
            referenceDataWidgetModel?.onSearchInputClicked()
        }
        // Without a templateFieldId no adapter is made, so the input gets a null adapter and later
        // results are not shown.
        autoCompleteAdapter = referenceDataWidgetModel?.templateFieldId?.let {
            SearchAutoCompleteAdapter(context, this, SearchFilter(), it, model.label)
        }
        input?.setAdapter(autoCompleteAdapter)
        // The spinner starts hidden and is handed to the input, so showLoadingIndicator can toggle
        // it.
        findViewById<ProgressBar>(R.id.refDataSearchLoadingIndicator).setDisplayed(false)
        input?.setLoadingIndicator(findViewById(R.id.refDataSearchLoadingIndicator))
    }

    override fun cleanUp() {
        input?.setOnClickListener(null)
        super.cleanUp()
    }

    override fun onFormWidgetEvent(event: FormWidgetEvent) {
        when (event) {
            is FormWidgetEvent.ClearSearchResult -> {
                if (event.shouldClearInput) input?.setText("")
                input?.dismissDropDown()
                input?.showLoadingIndicator(false)
                input?.isEnabled = referenceDataWidgetModel?.isDisabled == false
                autoCompleteAdapter?.clear()
            }
            is FormWidgetEvent.ClearInput -> input?.setText("")
            is FormWidgetEvent.SearchComplete -> {
                input?.showLoadingIndicator(false)
                // Enabled only when a model is bound and not disabled. The dropdown opens only if
                // the user is still focused on the field.
                input?.isEnabled = referenceDataWidgetModel != null && referenceDataWidgetModel?.isDisabled == false
                if (input?.isEnabled == true && input?.hasFocus() == true) {
                    input?.showDropDown()
                }
                // addAll appends, so earlier results stay until ClearSearchResult or
                // SearchOptionsSelected clears the adapter.
                autoCompleteAdapter?.totalResult = event.total
                autoCompleteAdapter?.addAll(event.resultList)
                autoCompleteAdapter?.notifyDataSetChanged()
            }
            is FormWidgetEvent.ChildAutoPopulated -> {
                // Both null and blank values clear the text.
                if (event.value.isNullOrBlank()) {
                    input?.setText("")
                } else {
                    input?.setText(event.value)
                }
                input?.showLoadingIndicator(false)
                input?.isEnabled = event.isEnabled
            }
            is FormWidgetEvent.SearchOptionsSelected -> {
                input?.setText(event.value)
                input?.dismissDropDown()
                input?.showLoadingIndicator(false)
                input?.let { hideSoftKeyboard(it, context) }
                autoCompleteAdapter?.clear()
            }
            is FormWidgetEvent.SearchStarted -> {
                input?.showLoadingIndicator(true)
            }
            is FormWidgetEvent.OnClickSearchInput -> {
                input?.showDropDown()
            }
            else -> super.onFormWidgetEvent(event)
        }
    }

    override fun onItemValueClick(valueId: String, value: String?) {
        referenceDataWidgetModel?.onItemValueClick(valueId, value)
    }

    inner class SearchFilter : Filter() {
        override fun performFiltering(prefix: CharSequence?): Filter.FilterResults {
            // performFiltering runs on the Filter's worker thread, so the search is posted to the
            // main thread, and an empty result returns at once.
            TaskQueue.main {
                referenceDataWidgetModel?.searchValue(prefix?.toString())
            }
            // the dataset is not modified here; results arrive through SearchComplete
            return Filter.FilterResults()
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            // isEnabled here is this widget's own state, so a disabled widget skips the refresh.
            if (isEnabled) {
                TaskQueue.main {
                    // just notify that the list has changed. Does not do any actual filtering
                    autoCompleteAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
