/*
 * Hosts a single web page screen. onCreate reads the page name, url and id from the launching
 * intent, builds the navigation drawer, reuses or adds the view fragment and creates a presenter
 * for it. onStart hands that presenter to the view before starting it, and onStop stops it, so the
 * presenter runs only between those two callbacks. getDefaultIntent writes the extras that
 * onCreate reads.
 */
package com.cynovio.holmes.presentation.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.WebView
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.util.InjectionCore
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.Iconics

class WebViewActivity : AppCompatActivity(), WebViewContract.Navigator {

    /**
     * Both stay null until onCreate runs, which is why onStart and onStop reach them through safe
     * calls.
     */
    private var presenter: WebViewContract.Presenter? = null
    private var view: WebViewContract.View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.i(TAG, "Create Activity = WebView")

        setContentView(R.layout.activity_webview)

        // Register the Google Material icon font
        val typeface = GoogleMaterial()
        // The font is registered before the drawer is built, because the drawer icons use its
        // mapping prefix.
        // registerFont keys the font by its mapping prefix, so lookups by prefix find it.
        Iconics.registerFont(typeface)

        // Defaults to 0 when the extra is absent; the value is passed on to initializeDrawer.
        val activityId = intent.getIntExtra(EXTRA_WEB_VIEW_ID, 0)

        val toolbarId = R.id.toolbar_webview

        val useCaseHandler = InjectionCore.provideUseCaseHandler()
        val drawerDelegate = DrawerDelegate(useCaseHandler,
                InjectionCore.provideAllTaskScreenUseCase(),
                InjectionCore.provideGetAllUnreadMessageUseCase(this),
                InjectionCore.provideGetAllWebViewUseCase(),
                InjectionCore.provideAttachTaskCountToTaskScreenUseCase(this),
                SessionLocalDataSource.getInstance())
        drawerDelegate.initializeDrawer(this, toolbarId, R.layout.activity_webview, activityId)

        // After a configuration change the fragment manager restores the fragment, so it is looked
        // up first; the safe cast yields null if the container holds a fragment of another type.
        view = supportFragmentManager.findFragmentById(R.id.webView_container) as? WebViewContract.View
        if (view == null) {
            view = WebViewFragment()
            // The fragment is added only when none was restored after a configuration change.
            ActivityUtils.addFragmentToActivity(supportFragmentManager, view as Fragment, R.id.webView_container)
        }


        // getStringExtra returns null for a missing extra, so name and url can be null here.
        val name = intent.getStringExtra(EXTRA_WEB_VIEW_NAME)
        val url = intent.getStringExtra(EXTRA_WEB_VIEW_URL)

        val webView = WebView()
        webView.name = name
        webView.url = url

        // view cannot be null at this point, because the branch above assigns it whenever the
        // lookup fails.
        presenter = WebViewPresenter(view!!, this, webView)
    }


    override fun onStart() {
        super.onStart()
        val shownView = view
        if (shownView != null)
            // Assigned before presenter.start(), so the view already holds its presenter when
            // starting begins.
            shownView.presenter = presenter

        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }


    /**
     * Because super is not called, pressing back does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    companion object {
        private val TAG = WebViewActivity::class.java.simpleName
        const val EXTRA_WEB_VIEW_NAME = "com.cynovio.holmes.WEB_VIEW_NAME"
        const val EXTRA_WEB_VIEW_URL = "com.cynovio.holmes.WEB_VIEW_URL"
        const val EXTRA_IS_WEB_VIEW = "com.cynovio.holmes.EXTRA_IS_WEB_VIEW"
        const val EXTRA_WEB_VIEW_ID = "com.cynovio.holmes.EXTRA_WEB_VIEW_ID"


        /**
         * Builds an explicit intent whose extras match the keys onCreate reads, plus
         * EXTRA_IS_WEB_VIEW set to true.
         */
        fun getDefaultIntent(context: Context, webView: WebView): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_IS_WEB_VIEW, true)
            intent.putExtra(EXTRA_WEB_VIEW_NAME, webView.name)
            intent.putExtra(EXTRA_WEB_VIEW_URL, webView.url)
            intent.putExtra(EXTRA_WEB_VIEW_ID, webView.id)
            return intent
        }
    }
}
