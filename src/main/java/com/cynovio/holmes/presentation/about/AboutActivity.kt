/*
 * Hosts the About screen. In onCreate it builds the navigation drawer, places an AboutFragment in
 * the container and creates an AboutPresenter from that fragment and this activity, which acts as
 * the navigator. As the navigator, the activity opens the two websites, the licenses screen and
 * the privacy policy and terms screens. The presenter is started in onStart and stopped in onStop,
 * and it must exist by then because both calls dereference it with !!. While the activity is
 * resumed, a receiver listens for task sync status broadcasts and refreshes the task counts in the
 * drawer.
 */
package com.cynovio.holmes.presentation.about

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.activity.TextReaderActivity
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.util.InjectionCore
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder

class AboutActivity : BaseActivity(), AboutContract.Navigator {

    private var presenter: AboutContract.Presenter? = null
    private var drawerToggle: android.support.v7.app.ActionBarDrawerToggle? = null
    private var drawerDelegate: DrawerDelegate? = null

    /**
     * Resolved on first use, which happens only when one of the two website links is opened.
     */
    private val remoteConfigDataSource: RemoteConfigDataSource by lazy {
        InjectionCore.provideRemoteConfigDataSource()
    }

    /**
     * TaskSyncStatus broadcast message receiver. This are message triggered by the task sync service.
     */
    private val taskSyncFinishedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = ${intent.action}")
            // Each sync status broadcast re-attaches task counts to the drawer; the ?. call does
            // nothing if drawerDelegate is still null.
            drawerDelegate?.attachTaskCountToTaskScreen(this@AboutActivity)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        Logger.i(TAG, "Create Activity = About")

        drawerDelegate = DrawerDelegate(InjectionCore.provideUseCaseHandler(), InjectionCore.provideAllTaskScreenUseCase(), InjectionCore.provideGetAllUnreadMessageUseCase(applicationContext), InjectionCore.provideGetAllWebViewUseCase(), InjectionCore.provideAttachTaskCountToTaskScreenUseCase(this), SessionLocalDataSource.getInstance())
        drawerDelegate?.initializeDrawer(this, R.id.toolbar_about, R.layout.activity_about, R.id.nav_about)

        // The fragment replaces whatever is in about_container under ABOUT_TAG; commit is
        // asynchronous, so the fragment's view may not exist yet when the presenter is constructed
        // below.
        val fragment = AboutFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.about_container, fragment, ABOUT_TAG)
        transaction.commit()

        // The presenter receives the fragment as its view and this activity as its navigator, so
        // it can reach both the display and the show* methods below.
        presenter = AboutPresenter(fragment, this)
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    /**
     * The home item goes back only when the superclass reports it handled; any other item, or a
     * home item the superclass did not handle, returns false.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val superHandled = super.onOptionsItemSelected(menuItem)
        var handled = false

        if (superHandled && menuItem.itemId == android.R.id.home) {
            onBackPressed()
            handled = true
        }
        return handled
    }

    override fun onPause() {
        super.onPause()

        // unregister broadcast receiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here.
            unregisterReceiver(taskSyncFinishedBroadcastReceiver)
        } catch (ignored: Exception) {
        }

    }

    /**
     * Registration here pairs with unregistration in onPause, so broadcasts reach the drawer only
     * while the screen is resumed.
     */
    override fun onResume() {
        super.onResume()

        // register broadcast receiver
        registerReceiver(taskSyncFinishedBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
    }

    override fun onStart() {
        super.onStart()
        presenter!!.start()
    }

    override fun onStop() {
        super.onStop()
        presenter!!.stop()
    }

    override fun showCormantWebsite() {
        // The URL is read from remote config at click time rather than being stored when the
        // activity is created.
        launchBrowserWith(remoteConfigDataSource.cormantUrl)
    }

    override fun showLicenses() {
        // Opens the library licenses screen with auto-detected libraries, passing the app's string
        // resource fields for library metadata.
        LibsBuilder()
                .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withAutoDetect(true)
                .withFields(R.string::class.java.fields)
                .withActivityTitle(getString(R.string.about_licenses_title))
                .start(this)
    }

    override fun showPowerformWebsite() {
        launchBrowserWith(remoteConfigDataSource.learnMoreUrl)
    }

    override fun showPrivacyPolicyScreen() {
        // TextReaderActivity is given resource ids for the body text and the title, not the
        // resolved strings.
        startActivity(TextReaderActivity.getIntent(this, R.string.content_privacy_policy, R.string.activity_title_privacy_policy))
    }

    override fun showTermsAndConditions() {
        startActivity(TextReaderActivity.getIntent(this, R.string.content_terms_and_conditions, R.string.activity_title_terms_and_conditions))
    }

    companion object {

        private val TAG = AboutActivity::class.java.name
        /**
         * Fragment tag used when AboutFragment is placed into about_container.
         */
        private val ABOUT_TAG = "com.cynovio.holmes.ABOUT_FRAGMENT"

        /**
         * Plain intent with no extras for launching this screen.
         */
        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, AboutActivity::class.java)
        }
    }
}
