package com.cynovio.holmes.presentation.formdetail

import com.cynovio.holmes.domain.until
import android.app.Activity
import android.os.Looper
import android.util.SparseArray
import org.robolectric.RuntimeEnvironment
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.formdetail.widget.EditableFormWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetFactory
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import com.cynovio.holmes.util.InjectionCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormWidgetsTest {

    private fun field(id: Int, type: FieldType, label: String, formula: String? = null, metadata: String? = null) = FormField().apply {
        mobileFieldId = id; this.type = type.intValue; templateFieldId = "tf-$id"; this.label = label
        formulaString = formula; metadataString = metadata
    }


    private fun models(fields: List<FormField>): List<FormWidgetModel> {
        LocationAwareApplication.context = RuntimeEnvironment.getApplication()
        return FormWidgetFactory.createFormWidgetModel(fields, "my-tasks", true, FormLockingManager(SparseArray()),
                RefDataManager(InjectionCore.provideTemplateFieldDataSource(LocationAwareApplication.context)!!), 1,
                EventBusFactory.instance.eventBus, EasyPermissionProvider(Robolectric.buildActivity(Activity::class.java).get()))
    }

    @Test
    fun eachFieldKindBindsItsLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light)
        val kinds = listOf(FieldType.TEXT, FieldType.NUMBER, FieldType.DATE, FieldType.RADIO, FieldType.LIST, FieldType.ADDRESS,
                FieldType.ESIGNATURE, FieldType.PHOTO, FieldType.CONTACTNO, FieldType.CALCULATION)
        val models = models(kinds.mapIndexed { i, kind -> field(i + 1, kind, kind.stringValue) })
        models.forEach { FormWidgetFactory.createFormWidget(activity, it.hashCode()).bindModel(it) }
    }

    @Test
    fun theListFollowsShownAndHiddenFields() {
        val models = models(listOf(field(1, FieldType.TEXT, "Name"), field(2, FieldType.TEXT, "Notes")))
        val adapter = FormWidgetsAdapter().apply { widgetModels = models }
        assertEquals(2, adapter.itemCount)
        models[1].isDisplayed = false
        until { adapter.itemCount == 1 }
        models[1].isDisplayed = true
        until { adapter.itemCount == 2 }
    }

    @Test
    fun rulesHideAndShowCalculationsFillAndValidationFlags() {
        val fields = listOf(
                field(1, FieldType.NUMBER, "Quantity"),
                field(2, FieldType.NUMBER, "Price"),
                field(3, FieldType.CALCULATION, "Total", formula = """{"equation":[{"type":1,"value":"tf-1"},{"type":0,"value":"*"},{"type":1,"value":"tf-2"}]}"""),
                field(4, FieldType.TEXT, "Reason", metadata = """{"rules":[{"conditions":[{"field":"tf-1","operation":"eq","constant":"0"}],"actions":["hide_field"]}]}"""),
                field(5, FieldType.EMAIL, "E-mail"))
        fields[2].decimalPlaces = 2
        val form = Form().apply { this.fields = fields }
        val bus = EventBusFactory.instance.eventBus
        val models = models(fields)
        val calculations = CalculationManager(form, bus).apply { init(models); startEventListeners() }
        val rules = RulesManager(bus, form).apply { init(models); startEventListeners() }
        fun model(label: String): FormWidgetModel = models.first { it.label == label }

        (model("Quantity") as EditableFormWidgetModel).setFormFieldValue("3")
        (model("Price") as EditableFormWidgetModel).setFormFieldValue("2.5")
        assertEquals("7.50", model("Total").value)

        (model("Quantity") as EditableFormWidgetModel).setFormFieldValue("0")
        until { !model("Reason").isDisplayed }
        assertEquals("0.00", model("Total").value)
        (model("Quantity") as EditableFormWidgetModel).setFormFieldValue("1")
        until { model("Reason").isDisplayed }

        val email = model("E-mail") as EditableFormWidgetModel
        email.setFormFieldValue("not-an-address")
        assertNotNull(email.error)
        email.setFormFieldValue("agent@example.com")
        assertNull(email.error)
        assertFalse(email.hasError)

        calculations.stopEventListeners(); rules.stopEventListeners()
    }
}
