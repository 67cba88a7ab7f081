/*
 * Hosts ServiceTypeFragment and builds a ServiceTypePresenter that receives the fragment as its
 * view, this activity as its navigator, and collaborators from InjectionCore. onCreate enables the
 * icon font before super.onCreate and before any layout is inflated. The action bar is set up
 * after that, because its up icon comes from the icon helper. Choosing a service type opens task
 * detail and finishes this activity.
 */
package com.cynovio.holmes.presentation.servicetype

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.WindowManager

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.util.AndroidIconicsIconHelper
import com.cynovio.holmes.util.InjectionCore

import android.support.v4.content.ContextCompat

class ServiceTypeActivity : AppCompatActivity(), ServiceTypeContract.Navigator {
    private var iconHelper: IconHelper? = null
    /**
     * Requires setupIconFonts to have run first; otherwise iconHelper!! throws.
     */
    private fun setupActionBar() {
        val toolbar = findViewById(R.id.toolbar_service_type_list) as Toolbar
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(iconHelper!!.getDrawableIcon("clear", R.color.app_icons, R.dimen.icon_size_small_dp))
        }
        run {
            // Clears the translucent status bar. On Lollipop and later,
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect.
            this@ServiceTypeActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
            }
        }
    }

    private fun setupIconFonts() {
        val layoutInflater = layoutInflater
        val delegate = delegate

        iconHelper = AndroidIconicsIconHelper(this as Activity,
                layoutInflater, delegate)
        iconHelper?.enableIconFont()
    }

    var presenter: ServiceTypeContract.Presenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so the icon font is enabled before any
        // view is created.
        setupIconFonts()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_service_type)
        setupActionBar()
        val fragment = ServiceTypeFragment.createFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Replace swaps out any fragment already in the container instead of stacking a second
        // one.
        fragmentTransaction.replace(R.id.fragment_container, fragment,
                FRAGMENT_TAG)
        // commit is asynchronous, so the fragment's view, and its call to presenter.start(), come
        // after this method has finished.
        fragmentTransaction.commit()
        presenter = ServiceTypePresenter(fragment, this,
                InjectionCore.provideAllServiceTypeUseCase(),
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideSessionValuesDataSource(),
                InjectionCore.provideTaskDetailSessionDataSource(),
                InjectionCore.provideSyncTaskUseCase())
    }

    override fun showPreviousScreen() {
        // Calls the superclass back handling directly, which leaves this screen the same way the
        // system back key does.
        super@ServiceTypeActivity.onBackPressed()
    }

    override fun showTaskDetailScreen(requestCode: Int,
                                      serviceType: ServiceTypeViewModel) {
        TaskDetailActivity
                .startActivityForResultFrom(this,
                        requestCode, serviceType.id,
                        serviceType.groupColor, serviceType.groupName)
        // Finishing removes this screen, so backing out of task detail does not return here.
        finish()
    }

    companion object {
        private var FRAGMENT_TAG: String = "com.cynovio.holmes.SERVICE_TYPE_FRAGMENT"
        fun getDefaultIntent(context: Context): Intent = Intent(context,
                ServiceTypeActivity::class.java)
    }
}
