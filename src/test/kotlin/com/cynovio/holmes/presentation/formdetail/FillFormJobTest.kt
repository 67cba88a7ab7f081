/*
 * Fills forms through the real screens under Robolectric, after TaskDownloadService has stored
 * tasks from an in-process TenantApiServer. Each test opens a task's FormDetailsActivity the way
 * the app does, then finds widgets by their label among the children the form list has attached.
 * It types and clicks as a user would, waiting with until because lists, dialogs and saves
 * complete on later looper turns. Persistence is checked by destroying the activity and opening
 * the same task again, so values must come back from storage. The last test works on
 * TaskDetailActivity instead, adding and removing a form.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import backend.TenantApiServer
import com.cynovio.holmes.R
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.formdetail.widget.AddressWidget
import com.cynovio.holmes.presentation.formdetail.widget.DatePickerWidget
import com.cynovio.holmes.presentation.formdetail.widget.PhotoWidget
import com.cynovio.holmes.presentation.formdetail.widget.SignatureWidget
import com.cynovio.holmes.presentation.formdetail.widget.SignatureWidgetModel
import com.cynovio.holmes.presentation.image.ImageViewerActivity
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
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Filling a form end to end on the form screen of a downloaded task (a screen tall enough to lay out every field). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class FillFormJobTest {
    /**
     * Built here but started in setUp, so a failing start is reported as a setup failure.
     */
    private val server = TenantApiServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The session's taskScreenId is set before the download runs.
        server.start(0); signIn(server).taskScreenId = "scr-my-tasks"
        // startCommand runs the service's work on the calling thread. until then waits for both
        // FS-0001 and FS-0002 to be stored.
        Robolectric.buildIntentService(TaskDownloadService::class.java, Intent(app, TaskDownloadService::class.java)).create().startCommand(0, 1)
        until { tasks().size >= 2 }
    }
    @After fun tearDown() {
        // runCatching stops a failure in server.stop() from hiding the test's own outcome.
        runCatching { server.stop() }
    }

    /**
     * Queries the task DAO of a TaskDeleteService for the two service types on every call, so each
     * open sees the current rows.
     */
    private fun tasks() = TaskDeleteService().daoFactory!!.taskDao.findByServiceTypeIds(listOf("st-install", "st-repair"))
    /**
     * first() throws NoSuchElementException when no stored task has that number.
     */
    private fun task(number: String) = tasks().first { it.taskNumber == number }

    private fun open(task: Task): ActivityController<FormDetailsActivity> {
        // A plain Activity starts the form screen. The intent it recorded is then taken from its
        // shadow and run through setup, which creates, starts and resumes the activity.
        val from = Robolectric.buildActivity(android.app.Activity::class.java).get()
        FormDetailsActivity.startActivityFrom(from, task.mobileTaskId, true, -1, "", task.taskNumber.orEmpty(), null, 0)
        return Robolectric.buildActivity(FormDetailsActivity::class.java, shadowOf(from).nextStartedActivity).setup()
    }

    private fun ActivityController<FormDetailsActivity>.shown(label: String): FormWidget? {
        // Each lookup first runs 100 ms of main-looper work. It returns null while the list is
        // missing or the label is not among the attached children. Every child is cast to
        // FormWidget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = get().findViewById<RecyclerView>(R.id.form_fields_recycler) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) as FormWidget }.firstOrNull { it.formWidgetModel?.label == label }
    }

    /**
     * reified W lets as? W check the type. A widget shown under the label but of another type
     * keeps the poll waiting.
     */
    private inline fun <reified W : FormWidget> ActivityController<FormDetailsActivity>.widget(label: String): W {
        lateinit var found: W
        until { (shown(label) as? W)?.also { found = it } != null }
        return found
    }

    /**
     * The cast throws when the latest dialog is the support-library AlertDialog, so those dialogs
     * are cast separately below.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aFilledFormIsSavedAndReloadsAsSaved() {
        val first = open(task("FS-0001"))
        first.widget<NumberWidget>("Meter reading").input!!.setText("12.5")
        // The month passed to updateDate is zero-based, so (2026, 11, 24) is 24 December and must
        // reload as "Dec 24, 2026".
        first.widget<DatePickerWidget>("Visit date").findViewById<View>(R.id.field_date_picker_input).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 11, 24); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        first.widget<AddressWidget>("Site address").findViewById<EditText>(R.id.city).setText("Makati")
        // Tearing the screen down is the only step between typing and reopening, so these
        // lifecycle calls must persist the values.
        first.pause().stop().destroy()

        val again = open(task("FS-0001"))
        assertEquals("12.5", again.widget<NumberWidget>("Meter reading").input!!.text.toString())
        assertEquals("Dec 24, 2026", again.widget<DatePickerWidget>("Visit date").findViewById<EditText>(R.id.field_date_picker_input).text.toString())
        assertEquals("Makati", again.widget<AddressWidget>("Site address").findViewById<EditText>(R.id.city).text.toString())
    }

    @Test
    fun aRuleHidesAndShowsAFieldACalculationFillsItsFieldAndABadValueIsFlagged() {
        val form = open(task("FS-0001"))
        // 12.5 × 2 = 25, so the calculation field must show 25.00 with two decimals. It is polled
        // because the field is filled after the inputs change.
        form.widget<NumberWidget>("Meter reading").input!!.setText("12.5")
        form.widget<NumberWidget>("Quantity").input!!.setText("2")
        until { form.widget<CalculationWidget>("Total").input!!.text.toString() == "25.00" }

        // Finds the views inside the Result widget whose text matches and clicks the first one.
        fun choose(result: String) = ArrayList<View>().also { form.widget<RadioWidget>("Result").findViewsWithText(it, result, View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        // Failure reason must be shown before any choice. Passed hides it: shown() returns null
        // once the widget is no longer attached. Failed brings it back.
        form.widget<FormWidget>("Failure reason")
        choose("Passed")
        until { form.shown("Failure reason") == null }
        choose("Failed")
        form.widget<FormWidget>("Failure reason")

        val email = form.widget<EmailWidget>("E-mail")
        // The error is read straight after setText, so both setting it and clearing it must happen
        // as the text changes.
        email.input!!.setText("not-an-address")
        assertNotNull(email.inputLayout!!.error)
        email.input!!.setText("agent@example.com")
        assertNull(email.inputLayout!!.error)
    }

    @Test
    fun aPhotoTakenForAFieldIsAttachedKeptOnSaveAndOpensInTheViewer() {
        // Camera and storage are granted up front, so the take-photo click needs no permission
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val form = open(task("FS-0001"))
        // With the gallery setting on, the photo is also inserted into the media store, which the
        // insert check below reads.
        SettingsLocalDataSource.instance.isSavePhotoToGallery = true
        fun photo() = form.widget<PhotoWidget>("Site photo")
        photo().findViewById<View>(R.id.btn_form_take_photo).performClick()
        val camera = shadowOf(form.get()).nextStartedActivityForResult // the camera stand-in answers as the device's camera app
        @Suppress("UNCHECKED_CAST")
        val result = Robolectric.buildActivity(Class.forName(app.packageManager.resolveActivity(camera.intent, 0)!!.activityInfo.name) as Class<Activity>, camera.intent).setup().get()
        camera.intent.component = null // as the app started it
        shadowOf(form.get()).receiveResult(camera.intent, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        // A taken photo shows its image and hides the take button.
        until { photo().findViewById<View>(R.id.formPhoto_image).isShown && !photo().findViewById<View>(R.id.btn_form_take_photo).isShown }
        // The attachment's mobile file name is a URI string. Its path must decode as a bitmap.
        val attached = (photo().formWidgetModel!!.formField as FormField).attachment!!.mobileFileName!!
        assertNotNull(BitmapFactory.decodeFile(Uri.parse(attached).path))
        // the gallery copy keeps the photo's own name (the media store adds the extension)
        assertEquals(File(Uri.parse(attached).path!!).nameWithoutExtension,
            shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        // Tapping the shown photo must start ImageViewerActivity.
        photo().findViewById<View>(R.id.formPhoto_image).performClick()
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(form.get()).nextStartedActivity.component!!.className)
        form.pause().stop().destroy()

        // After reopening, the same file name and a visible image show the attachment was stored
        // with the task.
        val kept = open(task("FS-0001")).widget<PhotoWidget>("Site photo")
        assertEquals(attached, (kept.formWidgetModel!!.formField as FormField).attachment!!.mobileFileName)
        assertTrue(kept.findViewById<View>(R.id.formPhoto_image).isShown)
    }

    @Test
    fun aSignatureDrawnInItsDialogIsSavedAsTheFieldsImageAndShown() {
        val form = open(task("FS-0001"))
        fun signature() = form.widget<SignatureWidget>("Customer signature")
        signature().findViewById<View>(R.id.take_signature_button).performClick()
        // Idling lets the dialog show before its canvas is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        val canvas = dialog.findViewById<View>(R.id.signature_canvas)!!
        // Five touch events, 40 ms apart, each step 30 px right and 10 px down. The stroke runs
        // from (20, 20) to (140, 60): at i = 4, 20 + 120 = 140 and 20 + 40 = 60.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 40L * i, action, 20f + 30 * i, 20f + 10 * i, 0))
        }
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled) // saving is offered once something is drawn
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { signature().findViewById<View>(R.id.signature_preview_layout).isShown && !signature().findViewById<View>(R.id.take_signature_button).isShown }
        val model = signature().formWidgetModel as SignatureWidgetModel
        // The field's value is a .jpg name, and the model's image bytes must decode as a bitmap.
        assertTrue(model.value!!.endsWith(".jpg"))
        assertNotNull(BitmapFactory.decodeByteArray(model.getSignatureImage()!!.imageBytes, 0, model.getSignatureImage()!!.imageBytes!!.size))
        form.pause().stop().destroy()

        // Reopening shows the preview, not the take button, so the signature was stored.
        assertTrue(open(task("FS-0001")).widget<SignatureWidget>("Customer signature").findViewById<View>(R.id.signature_preview_layout).isShown)
    }

    @Test
    fun aContactNumberIsConfirmedWithTheOtpTheTenantSends() {
        val mobile = open(task("FS-0001")).widget<ContactNumberWithOtpWidget>("Mobile number")
        // Tapping validate opens a dialog to enter the number. Confirming asks the server to send
        // a code, which the test reads from server.otpCodes for that number.
        mobile.findViewById<View>(R.id.lbl_validate_mobile_number).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog is shown (and cleared) before the user types
        dialog().findViewById<EditText>(R.id.mobile_number_input_dialog_edit_text).setText("09175550123")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // dialog() is fetched afresh on each use, so it reads whichever dialog is latest. The OTP
        // field must be shown before the code is typed.
        until { server.otpCodes["09175550123"] != null && dialog().findViewById<EditText>(R.id.txt_mobile_number_otp)?.isShown == true }
        dialog().findViewById<EditText>(R.id.txt_mobile_number_otp).setText(server.otpCodes["09175550123"])
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once the code is confirmed, the widget's input and its model's value both hold the
        // number.
        until { mobile.input.text.toString() == "09175550123" }
        assertEquals("09175550123", mobile.formWidgetModel!!.value)
    }

    @Test
    fun aRepeatableFormIsAddedAndRemovedOnTheTaskScreen() {
        val task = task("FS-0002")
        // The activity is built from the intent that createPendingIntent returns for the task.
        val activity = Robolectric.buildActivity(TaskDetailActivity::class.java,
                TaskDetailActivity.createPendingIntent(app, task.mobileTaskId, task.taskNumber)).setup().get()
        // Reads the titles of the stored forms for the task on every call.
        fun forms() = TaskDeleteService().daoFactory!!.formDao.findByMobileTaskId(task.mobileTaskId).map { it.title }
        // Walks the view tree one level at a time from the decor view, collecting shown views with
        // the given id. takeIf returns null on an empty level, which ends the sequence.
        fun shown(id: Int): List<View> = generateSequence(listOf(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filter { it.id == id && it.isShown }.toList()
        until { shown(R.id.image_add_form).isNotEmpty() }
        shown(R.id.image_add_form)[0].performClick()
        (shadowOf(dialog()).view as EditText).setText("Second survey")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // sorted() makes the check independent of storage order. Two remove icons must be shown,
        // one per form.
        until { forms().sorted() == listOf("Second survey", "Site Survey") && shown(R.id.image_remove_form).size == 2 }

        // The second shown remove icon is tapped. After confirming, only Site Survey may remain,
        // so that icon must belong to the added form.
        shown(R.id.image_remove_form)[1].performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { forms() == listOf("Site Survey") }
    }
}

