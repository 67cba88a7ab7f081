/*
 * Builds FormWidgetModels from bare FormFields through FormWidgetFactory and checks two things:
 * every listed field kind binds to a widget, and a time-picker model returns a chosen time
 * unchanged outside UTC.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.util.SparseArray
import org.robolectric.RuntimeEnvironment
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetFactory
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetEvent
import com.cynovio.holmes.presentation.formdetail.widget.FormWidgetModel
import com.cynovio.holmes.presentation.formdetail.widget.TimePickerWidgetModel
import com.cynovio.holmes.util.InjectionCore
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormWidgetsTest {

    /**
     * Each field gets its own mobile id, a template id "tf-<id>", the type's int value and a
     * label.
     */
    private fun field(id: Int, type: FieldType, label: String) = FormField().apply {
        mobileFieldId = id; this.type = type.intValue; templateFieldId = "tf-$id"; this.label = label
    }


    private fun models(fields: List<FormField>): List<FormWidgetModel> {
        // The application context is assigned before the factory call, which reads it from
        // LocationAwareApplication to build the template-field data source.
        LocationAwareApplication.context = RuntimeEnvironment.getApplication()
        // The locking manager starts from an empty SparseArray.
        return FormWidgetFactory.createFormWidgetModel(fields, "my-tasks", true, FormLockingManager(SparseArray()),
                RefDataManager(InjectionCore.provideTemplateFieldDataSource(LocationAwareApplication.context)!!), 1,
                EventBusFactory.instance.eventBus, EasyPermissionProvider(Robolectric.buildActivity(Activity::class.java).get()))
    }

    @Test
    fun eachFieldKindBindsItsLayout() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // An AppCompat theme is set on the activity before any widget is created and bound.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light)
        val kinds = listOf(FieldType.TEXT, FieldType.NUMBER, FieldType.DATE, FieldType.RADIO, FieldType.LIST, FieldType.ADDRESS,
                FieldType.ESIGNATURE, FieldType.PHOTO, FieldType.CONTACTNO, FieldType.CALCULATION)
        val models = models(kinds.mapIndexed { i, kind -> field(i + 1, kind, kind.stringValue) })
        // There is no assertion: the test passes when every createFormWidget and bindModel call
        // returns without throwing.
        models.forEach { FormWidgetFactory.createFormWidget(activity, it.hashCode()).bindModel(it) }
    }

    @Test
    fun aChosenTimeReopensAtTheSameClockTimeOutsideUtc() {
        val deviceZone = TimeZone.getDefault()
        // Singapore is UTC+8 with no daylight saving, so a time wrongly handled as UTC comes back
        // eight hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"))
        try {
            val model = models(listOf(field(1, FieldType.TIME, "Arrival"))).single() as TimePickerWidgetModel
            // 9:30 goes through setWebTimeFormat and showTimePicker. The calendar in the
            // ShowTimePicker event must still read hour 9, minute 30.
            model.showTimePicker(model.setWebTimeFormat(9, 30))
            val picker = (model.event.value as FormWidgetEvent.ShowTimePicker).calendar
            assertEquals(listOf(9, 30), listOf(picker.get(Calendar.HOUR_OF_DAY), picker.get(Calendar.MINUTE)))
        } finally {
            // The default zone is restored in finally, so a failing assertion does not leave the
            // changed zone for later tests.
            TimeZone.setDefault(deviceZone)
        }
    }
}
