/*
 * Checks that ORMLite stores and reads back a whole task graph. A Task is created, then a Form
 * that references it, with one FormField pointing at a TaskAttachment. Reading the task back by
 * mobileTaskId must bring back the form, its field, the field's attachment and the task's own
 * attachment list.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrmLiteDaoFactoryTest {

    @Test
    fun taskWithFormFieldAndAttachmentIsReadBack() {
        val daoFactory = OrmLiteDaoFactory.getInstance(RuntimeEnvironment.getApplication(), "agent-1")!!
        val task = Task().apply { id = "T-1"; taskNumber = "TN-1" }
        // Only the task and the form are created explicitly; the field and the attachment are
        // expected to be stored along with the form.
        daoFactory.getTaskDao()!!.create(task)
        val attachment = TaskAttachment(task = task, fileName = "meter.jpg", mimeType = "image/jpeg")
        val form = Form().apply {
            id = "F-1"; objectId = "FO-1"; title = "Inspection"; this.task = task
            fields = listOf(FormField().apply { label = "Meter"; fieldId = "f-1"; value = "42"; this.attachment = attachment })
        }
        daoFactory.getFormDao()!!.create(form)

        val loaded = daoFactory.getTaskDao()!!.get(task.mobileTaskId)
        val loadedForm = loaded.forms!!.single()
        assertEquals("Inspection", loadedForm.title)
        val field = loadedForm.fields.single()
        assertEquals("42", field.value)
        assertEquals("meter.jpg", field.attachment!!.fileName)
        // The attachment is reachable both through the field and through the task's attachments.
        assertEquals("meter.jpg", loaded.attachments!!.single().fileName)
        // No row was created with this id here, so find returns null rather than throwing.
        assertNull(daoFactory.getTaskDao()!!.find(task.mobileTaskId + 1))
    }
}
