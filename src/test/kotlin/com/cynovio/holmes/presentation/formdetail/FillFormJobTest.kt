package com.cynovio.holmes.presentation.formdetail

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.formdetail.widget.CalculationWidget
import com.cynovio.holmes.presentation.formdetail.widget.ContactNumberWithOtpWidget
import com.cynovio.holmes.presentation.formdetail.widget.EmailWidget
import com.cynovio.holmes.presentation.formdetail.widget.FormWidget
import com.cynovio.holmes.presentation.formdetail.widget.NumberWidget
import com.cynovio.holmes.presentation.formdetail.widget.RadioWidget
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.domain.signIn
import com.cynovio.holmes.domain.until
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 2 end to end on the form screen of a downloaded task (a screen tall enough to lay out every field). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class FillFormJobTest {
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server.start(0); signIn(server).taskScreenId = "scr-my-tasks"
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        until { tasks().size >= 2 }
    }
    @After fun tearDown() { runCatching { server.stop() } }

    private fun tasks() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install", "st-repair"))
    private fun task(number: String) = tasks().first { it.taskNumber == number }

    private fun open(task: Task): ActivityController<FormDetailsActivity> {
        val from = Robolectric.buildActivity(android.app.Activity::class.java).get()
        FormDetailsActivity.startActivityFrom(from, task.mobileTaskId, true, -1, "", task.taskNumber.orEmpty(), null, 0)
        return Robolectric.buildActivity(FormDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup()
    }

    private fun ActivityController<FormDetailsActivity>.shown(label: String): FormWidget? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = get().findViewById<RecyclerView>(R.id.form_fields_recycler) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) as FormWidget }.firstOrNull { it.formWidgetModel?.label == label }
    }

    private inline fun <reified W : FormWidget> ActivityController<FormDetailsActivity>.widget(label: String): W {
        lateinit var found: W
        until { (shown(label) as? W)?.also { found = it } != null }
        return found
    }

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aFilledFormIsSavedAndReloadsAsSaved() {
        val first = open(task("FS-0001"))
        first.widget<NumberWidget>("Meter reading").input!!.setText("12.5")
        first.pause().stop().destroy()

        assertEquals("12.5", open(task("FS-0001")).widget<NumberWidget>("Meter reading").input!!.text.toString())
    }

    @Test
    fun aRuleHidesAndShowsAFieldACalculationFillsItsFieldAndABadValueIsFlagged() {
        val form = open(task("FS-0001"))
        form.widget<NumberWidget>("Meter reading").input!!.setText("12.5")
        form.widget<NumberWidget>("Quantity").input!!.setText("2")
        until { form.widget<CalculationWidget>("Total").input!!.text.toString() == "25.00" }

        fun choose(result: String) = ArrayList<View>().also { form.widget<RadioWidget>("Result").findViewsWithText(it, result, View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        form.widget<FormWidget>("Failure reason")
        choose("Passed")
        until { form.shown("Failure reason") == null }
        choose("Failed")
        form.widget<FormWidget>("Failure reason")

        val email = form.widget<EmailWidget>("E-mail")
        email.input!!.setText("not-an-address")
        assertNotNull(email.inputLayout!!.error)
        email.input!!.setText("agent@example.com")
        assertNull(email.inputLayout!!.error)
    }

    @Test
    fun aContactNumberIsConfirmedWithTheOtpTheTenantSends() {
        val mobile = open(task("FS-0001")).widget<ContactNumberWithOtpWidget>("Mobile number")
        mobile.findViewById<View>(R.id.lbl_validate_mobile_number).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog is shown (and cleared) before the user types
        dialog().findViewById<EditText>(R.id.mobile_number_input_dialog_edit_text).setText("09175550123")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { server.otpCodes["09175550123"] != null && dialog().findViewById<EditText>(R.id.txt_mobile_number_otp)?.isShown == true }
        dialog().findViewById<EditText>(R.id.txt_mobile_number_otp).setText(server.otpCodes["09175550123"])
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { mobile.input.text.toString() == "09175550123" }
        assertEquals("09175550123", mobile.formWidgetModel!!.value)
    }

    @Test
    fun aRepeatableFormIsAddedAndRemovedOnTheTaskScreen() {
        val task = task("FS-0002")
        val activity = Robolectric.buildActivity(TaskDetailActivity::class.java,
                TaskDetailActivity.createPendingIntent(app, task.mobileTaskId, task.taskNumber)).setup().get()
        fun forms() = TaskDeleteService().daoFactory!!.formDao.findByMobileTaskId(task.mobileTaskId).map { it.title }
        fun shown(id: Int): List<View> = generateSequence(listOf(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filter { it.id == id && it.isShown }.toList()
        until { shown(R.id.image_add_form).isNotEmpty() }
        shown(R.id.image_add_form)[0].performClick()
        (shadowOf(dialog()).view as EditText).setText("Second survey")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { forms().sorted() == listOf("Second survey", "Site Survey") && shown(R.id.image_remove_form).size == 2 }

        shown(R.id.image_remove_form)[1].performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { forms() == listOf("Site Survey") }
    }
}

