/*
 * Computes the values of calculation widgets from their formula items. init copies every form
 * field's value into a map and calls calculate for each calculation widget. Once
 * startEventListeners registers with the event bus, each ValueChangedEvent updates that map. It
 * then reruns only the calculations whose formula references the changed field. Each result is
 * written onto the widget model, and an ItemChanged event is set through the main task queue.
 */
package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldFormulaItemType
import com.cynovio.holmes.model.RoundingType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.formdetail.broadcast.event.ValueChangedEvent
import com.cynovio.holmes.presentation.formdetail.widget.CalculationWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import com.cynovio.holmes.util.CalculationItem
import com.cynovio.holmes.util.CalculationUtil
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import java.math.BigDecimal

/**
 * Log tag used for calculation messages.
 */
val Logger.TAG_CALCULATION: String get() = "Calculation"

/**
 * Fills the calculation fields of a form from their formulas, and again whenever a field they use
 * changes. Values are keyed like the rules' values: by template field id and HEADER2 scope.
 */
class CalculationManager(private val form: Form, private val eventBus: EventBus) {

    /**
     * Calculation widgets from the last init; onValueChanged only looks for dependents among
     * these.
     */
    private val calculations = mutableListOf<CalculationWidgetModel>()
    /**
     * Latest raw value for each field and scope, with null stored as an empty string.
     */
    private val values = LinkedHashMap<DependencyKey, String>()

    fun init(formWidgetModels: List<FormWidgetModel>) {
        calculations.clear()
        values.clear()
        // Holds the scope of the most recent HEADER2 field, so fields before any header are keyed
        // with a null scope.
        var scopeId: String? = null
        form.fields.orEmpty().forEach {
            if (it.type == FieldType.HEADER2.intValue) scopeId = it.scopeId
            // A later field with the same id and scope overwrites an earlier one.
            values[DependencyKey(it.templateFieldId.orEmpty(), scopeId)] = it.value ?: ""
        }
        calculations.addAll(formWidgetModels.filterIsInstance<CalculationWidgetModel>())
        calculations.toList().forEach { calculate(it) }
    }

    /**
     * Template field ids referenced by the formula, in formula order; field items with a null
     * value are dropped.
     */
    private fun fieldIds(model: CalculationWidgetModel): List<String> = model.formField.formula?.equation.orEmpty()
            .filter { it.type == FormFieldFormulaItemType.Field.value }.mapNotNull { it.value }

    private fun calculate(model: CalculationWidgetModel) {
        val variables = HashMap<String, BigDecimal>()
        var index = 0
        // Template field ids are not names the parser reads, so each field becomes v0, v1, ...
        val formula = model.formField.formula?.equation.orEmpty().joinToString(" ") { item ->
            if (item.type != FormFieldFormulaItemType.Field.value) return@joinToString item.value.orEmpty()
            // The index grows only for field items, so in "A + B" field A is v0 and B is v1, and a
            // repeated field gets two names.
            val name = "v${index++}"
            val id = item.value.orEmpty()
            // For id "A" in scope "s1", the lookup tries (A, s1), then (A, null) for a field
            // outside any header, and falls back to an empty string.
            val value = values[DependencyKey(id, model.scopeId)] ?: values[DependencyKey(id, null)] ?: ""
            // A value that is not a number is left out, so the calculation reports it as invalid.
            runCatching { CalculationUtil.convertStringToDecimal(value) }.getOrNull()?.let { variables[name] = it }
            name
        }
        // An empty or missing equation leaves the widget's value unchanged.
        if (formula.isBlank()) return
        val item = CalculationItem.Builder().formula(formula).decimalPlaces(model.formField.decimalPlaces)
                .roundingMode(RoundingType.getMode(model.formField.rounding)).build()
        val result = CalculationUtil.performCalculation(LocationAwareApplication.context, item, variables)
        Logger.d(Logger.TAG_CALCULATION, "${model.label} = $result")
        model.setFormFieldValue(result)
        // Event bus handlers can call calculate, so the widget event is set through the main task
        // queue.
        TaskQueue.main { model.event.value = FormWidgetEvent.ItemChanged }
    }

    @Subscribe
    fun onValueChanged(event: ValueChangedEvent) {
        // Events flagged to skip calculation neither update values nor rerun anything.
        if (event.shouldSkipCalculation) return
        values[DependencyKey(event.templateFieldId, event.contextId)] = event.value ?: ""
        // An event with a null contextId reruns every dependent calculation in any scope;
        // otherwise only calculations with a matching scopeId are rerun.
        calculations.filter { event.templateFieldId in fieldIds(it) && (event.contextId == null || event.contextId == it.scopeId) }
                .forEach { calculate(it) }
    }

    /**
     * ValueChangedEvents reach onValueChanged only after this registration.
     */
    internal fun startEventListeners() {
        eventBus.register(this)
    }

    /**
     * Stops event delivery to this instance.
     */
    internal fun stopEventListeners() {
        eventBus.safeUnregister(this)
    }
}
