/*
 * Runs the phone-number registration screen and ties its parts together. onCreate puts a
 * RegistrationFragment in the container, or reuses one already there, and builds a
 * RegistrationPresenterImpl from that fragment, this activity, an EasyPermissionProvider and
 * injected dependencies. Permission results go from the framework to the provider. The granted and
 * denied callbacks pass only request code 301 on to the presenter. The presenter starts and stops
 * with onStart and onStop, so onCreate must run first.
 */
package presentation.register

import app.registration.ExternalLinks
import app.registration.PermissionPresenter
import app.registration.RegistrationFragment
import app.registration.RegistrationPresenterImpl
import app.registration.RegistrationRouter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.commons.ui.activity.TextReaderActivity
import com.cynovio.mpower.R
import com.cynovio.mpower.util.Injection
import android.support.v4.app.FragmentTransaction
import presentation.otp.OTPInputActivity
import pub.devrel.easypermissions.EasyPermissions

class NumberRegistrationActivity : BaseActivity(false), RegistrationRouter, ExternalLinks,
        EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * The fully qualified class name, used as the log tag for the permission callbacks.
         */
        val TAG = NumberRegistrationActivity::class.java.name
    }

    /**
     * Assigned in onCreate; the permission callbacks and onStop dereference it with !!.
     */
    private var presenter: PermissionPresenter? = null
    private var permissionProvider: PermissionProvider? = null

    override fun showTermsAndConditions() {
        // Opens the text reader with the string resource IDs for the content and the title.
        startActivity(TextReaderActivity.getIntent(this, R.string.content_terms_and_conditions,
                R.string.activity_title_terms_and_conditions))
    }

    override fun showOtpInputScreen() {
        startActivity(Intent(this, OTPInputActivity::class.java))
    }

    override fun showCormantWebsite() {
        // The URL comes from a string resource in the holmes module and opens in whatever app
        // handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(com.cynovio.holmes.R.string.cormant_url))))
    }

    override fun showPrivacyPolicyScreen() {
        startActivity(TextReaderActivity.getIntent(this, R.string.content_privacy_policy,
                R.string.activity_title_privacy_policy))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_registration)

        // Built before the presenter, because the presenter's constructor takes it.
        permissionProvider = EasyPermissionProvider(this)
        // After the activity is recreated, the fragment manager restores the fragment with this
        // tag, so reusing it stops a second copy from being added; the tag must match the one used
        // in add below.
        val existing = supportFragmentManager.findFragmentByTag("com.cynovio.ireport.REGISTRATION_FRAGMENT") as? RegistrationFragment
        val fragment = existing ?: RegistrationFragment()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // When the fragment is reused, the transaction commits with nothing added.
        if (existing == null) transaction.add(R.id.registration_container, fragment, "com.cynovio.ireport.REGISTRATION_FRAGMENT")
        transaction.commit()

        val useCase = Injection.provideRequestIReportOTP()
        val useCaseHandler = Injection.provideUseCaseHandler()
        val dataSource = Injection.provideRemoteConfigDataSource()

        // A new presenter is built on each onCreate and bound to whichever fragment is now in the
        // container.
        presenter = RegistrationPresenterImpl(fragment, this, permissionProvider!!, this,
                useCase, useCaseHandler, dataSource)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false means no options menu is shown.
        return false
    }

    // 301 is the request code of the permission request made during registration
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.w(TAG, "onPermissionsDenied:$requestCode:$perms")
        // Other request codes are only logged.
        if (301 == requestCode) presenter!!.onPermissionResult(false)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.i(TAG, "onPermissionsGranted:$requestCode:$perms")
        if (301 == requestCode) presenter!!.onPermissionResult(true)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the raw result to the provider created in onCreate.
        permissionProvider!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        // Unlike onStart, this uses !!, so it depends on onCreate having set the presenter.
        presenter!!.stop()
    }
}
