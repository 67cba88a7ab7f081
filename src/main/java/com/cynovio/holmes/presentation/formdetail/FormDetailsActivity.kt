/*
 * Shows one task's form as tabbed pages. It reads the launch extras, colours the action bar,
 * status bar and tabs with the service group colour, builds a FormPagerAdapter over a
 * RefDataManager, and then loads the task asynchronously. When the task arrives it is handed to
 * the adapter, which is initialised, refreshed and given running event listeners, and an optional
 * field id moves the pager to the matching page. Listeners stop in onPause and restart in
 * onResume, onDestroy releases the reference data and the adapter, and back presses and menu items
 * first let the adapter handle leaving the page.
 */
package com.cynovio.holmes.presentation.formdetail

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.DefaultCameraAppWrapper
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseRequest
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCaseResponse
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.TaskBaseActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import java.text.MessageFormat

class FormDetailsActivity : TaskBaseActivity() {

    private var tabLayout: TabLayout? = null
    private var formPagerAdapter: FormPagerAdapter? = null
    private var formPager: ViewPager? = null
    /**
     * Null until the load callback succeeds, and onOptionsItemSelected ignores every item while it
     * is null.
     */
    private var task: Task? = null

    private var cameraWrapper: CameraWrapper? = null

    private var isArchived: Boolean = false

    /**
     * Stays null when no template field data source is provided, and then no adapter is built, so
     * every formPagerAdapter call below does nothing.
     */
    private var refDataManager: RefDataManager? = null

    private val permissionProvider by lazy { EasyPermissionProvider(this) }
    private val useCaseHandler by lazy { InjectionCore.provideUseCaseHandler() }
    private val taskUpdateUseCase by lazy { InjectionCore.provideTaskUpdateUseCase(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_task_form_details)

        Logger.i(TAG, "Create activity = Form Details ( $title ) ")

        // A missing extra gives task id 0, which is still passed to the load use case.
        val taskId: Int = intent.getIntExtra(EXTRA_TASK_ID, 0)
        // -1 means no field page was requested, and the pager is then left on its first page
        // (checked in the load callback).
        val headerMobileID: Int = intent.getIntExtra(EXTRA_MOBILE_FORM_FIELD_ID, -1)
        val headerLabel = intent.getStringExtra(EXTRA_MOBILE_FORM_FIELD_LABEL)
        val editable: Boolean = intent.getBooleanExtra(EXTRA_EDITABLE, false)
        val title: String? = intent.getStringExtra(EXTRA_TITLE_HEADER)
        // -1 is the default when no colour was sent.
        val serviceGroupColor: Int = intent.getIntExtra(EXTRA_SERVICEGROUP_COLOR, -1)
        val taskType: Int = intent.getIntExtra(EXTRA_TASK_TYPE, 0)
        isArchived = intent.getBooleanExtra(EXTRA_IS_ARCHIVED, false)

        cameraWrapper = DefaultCameraAppWrapper(this)

        InjectionCore.provideTemplateFieldDataSource(this)?.let { dataSource ->
            refDataManager = RefDataManager(dataSource)
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(title)
            setBackgroundDrawable(ColorDrawable(serviceGroupColor))
        }

        // The status bar keeps its own colour only when the default -1 came through, while the
        // action bar and tabs take the value either way.
        if (serviceGroupColor != -1)
            window.setStatusBarColorCompat(serviceGroupColor)

        // A read-only form keeps the soft keyboard hidden.
        if (!editable)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        tabLayout = findViewById(R.id.tabs)
        tabLayout?.visibility = View.VISIBLE

        tabLayout?.setBackgroundColor(serviceGroupColor)

        // The adapter needs the reference data manager, so it is created only when one exists.
        refDataManager?.let {
            formPagerAdapter = FormPagerAdapter(useCaseHandler, taskUpdateUseCase, supportFragmentManager, this, it, taskType)
            formPagerAdapter?.setFormEditable(editable)
        }

        // The screen URL is passed only when a task screen is set.
        if (taskScreen != null)
            formPagerAdapter?.setTaskScreenUrl(taskScreen?.url)

        formPager = findViewById(R.id.form_details_pager)
        formPager?.adapter = formPagerAdapter
        // Linking after the adapter is assigned lets the tabs be built from the adapter's pages.
        tabLayout?.setupWithViewPager(formPager)

        // Step 1 : Load task information
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideLoadTaskUseCase(this), UseCaseRequest(LoadTaskUseCaseRequest(taskId, isArchived)), object : UseCaseCallback<UseCaseResponse<LoadTaskUseCaseResponse>> {
            override fun onSuccess(response: UseCaseResponse<LoadTaskUseCaseResponse>?) {
                // A null response, value or task leaves the activity open with an empty pager and
                // no message.
                response?.responseValue?.task?.let { task ->
                    this@FormDetailsActivity.task = task

                    // With an id and an action bar the title is the uppercased task number (for
                    // example "ab12" becomes "AB12"). Otherwise a saved task gets the edit title
                    // and an unsaved one gets the new title.
                    when {
                        task.id != null && supportActionBar != null -> {
                            val taskNumber = task.taskNumber
                            supportActionBar?.apply {
                                setDisplayHomeAsUpEnabled(true)
                                setTitle(taskNumber?.toUpperCase() as CharSequence?)
                            }
                        }
                        task.isSaved -> setTitle(R.string.title_edit_application)
                        else -> setTitle(R.string.title_new_application)
                    }

                    // The task must be set before init, and notifyDataSetChanged makes the pager
                    // rebuild its pages from the initialised adapter.
                    formPagerAdapter?.setTask(task)
                    formPagerAdapter?.init()

                    formPagerAdapter?.notifyDataSetChanged()

                    // Listeners start here as well as in onResume, because the task arrives
                    // asynchronously.
                    formPagerAdapter?.startEventListeners()

                    if (headerMobileID != -1 && formPagerAdapter != null) {
                        // Posting waits until the pager has handled the new pages before the
                        // adapter maps the field id and label to a page index and the pager
                        // scrolls there.
                        formPager?.post {
                            formPager?.setCurrentItem(formPagerAdapter!!.getSelectedPosition(headerMobileID, headerLabel), true)
                        }
                    }
                }

            }

            override fun onFailure(e: Exception) {
                // MessageFormat puts taskId into the string's placeholder and formats it as a
                // number, so 12345 shows as "12,345" in an English locale.
                val errorTaskNotExistMessage = MessageFormat.format(applicationContext.getString(R.string.toast_task_not_exist), taskId)
                ToastManager.showToast(this@FormDetailsActivity, errorTaskNotExistMessage)
                // The activity closes, because a form cannot be shown without its task.
                this@FormDetailsActivity.finish()
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Times the whole back handling, including the adapter's page-leave work and the super
        // call, and logs it afterwards.
        val durationCalculator = DurationCalculator()
        formPagerAdapter?.handleOnNavigatePage()
        super.onBackPressed()
        Logger.d("PerformanceLogger", "$TAG.onBackPressed: ${durationCalculator.end().formattedTime}")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is forwarded so the permission provider can finish the request it started.
        permissionProvider.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {

        private val TAG = FormDetailsActivity::class.java.simpleName
        private const val RC_PICTURE_CAMERA = 300
        private const val RC_PICTURE_WRITE_EXTERNAL = 301

        private const val CAMERA_PIC_REQUEST = 1126

        private const val EXTRA_EDITABLE = "com.cynovio.holmes.EXTRA_EDITABLE"
        private const val EXTRA_TASK_ID = "com.cynovio.holmes.EXTRA_TASK_ID"
        private const val EXTRA_MOBILE_FORM_FIELD_ID = "com.cynovio.holmes.EXTRA_MOBILE_FORM_FIELD_ID"
        private const val EXTRA_MOBILE_FORM_FIELD_LABEL = "com.cynovio.holmes.EXTRA_MOBILE_FORM_FIELD_LABEL"
        private const val EXTRA_TITLE_HEADER = "com.cynovio.holmes.EXTRA_TITLE_HEADER"
        private const val EXTRA_SERVICEGROUP_COLOR = "com.cynovio.holmes.EXTRA_SERVICEGROUP_COLOR"
        private const val EXTRA_TASK_TYPE = "com.cynovio.holmes.EXTRA_TASK_TYPE"
        private const val EXTRA_IS_ARCHIVED = "com.cynovio.holmes.EXTRA_IS_ARCHIVED"

        /**
         * Packs every value that onCreate reads into extras. isArchived defaults to false, which
         * matches the default onCreate uses.
         */
        fun startActivityFrom(context: Context, taskId: Int, isEditable: Boolean, mobileFormFieldId: Int, formHeaderLabel:String, titleHeader: String, serviceGroupColor: Int?, taskType: Int, isArchived: Boolean = false) {
            val intent = Intent(context, FormDetailsActivity::class.java)
            intent.putExtra(EXTRA_TASK_ID, taskId)
            intent.putExtra(EXTRA_EDITABLE, isEditable)
            intent.putExtra(EXTRA_MOBILE_FORM_FIELD_ID, mobileFormFieldId)
            intent.putExtra(EXTRA_MOBILE_FORM_FIELD_LABEL, formHeaderLabel)
            intent.putExtra(EXTRA_TITLE_HEADER, titleHeader)
            intent.putExtra(EXTRA_SERVICEGROUP_COLOR, serviceGroupColor)
            intent.putExtra(EXTRA_TASK_TYPE, taskType)
            intent.putExtra(EXTRA_IS_ARCHIVED, isArchived)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reference data is cleared and the adapter is cleaned up, then nulled so that later
        // callbacks skip it.
        refDataManager?.clear()
        formPagerAdapter?.cleanUp()
        formPagerAdapter = null
    }

    override fun onPause() {
        super.onPause()
        // Listeners run only while the activity is in the foreground, paired with the restart in
        // onResume.
        formPagerAdapter?.stopEventListeners()
    }

    override fun onResume() {
        super.onResume()
        // Before the task loads, this reaches an adapter that has no task set yet.
        formPagerAdapter?.startEventListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false shows no options menu, but onOptionsItemSelected still receives other
        // items such as the home button.
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Items are consumed without action until the task has loaded.
        if (task == null)
            return true

        // The current page handles leaving before any cancel or navigation runs.
        formPagerAdapter?.handleOnNavigatePage()

        when (item.itemId) {
            // Only the cancel item gets its own handling, and every other item, including home,
            // goes to navigate.
            R.id.action_cancel_application -> task?.let { cancelApplication(it) }
            else -> {
                navigate(item)
            }
        }
        return true
    }

}
