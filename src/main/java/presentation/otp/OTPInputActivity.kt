/*
 * Hosts the OTP entry screen: it shows an OtpFragment, wires it to an OtpPresenter built from
 * injected use cases and data sources, and carries out the navigation the presenter asks for
 * through RegistrationNavigator. The presenter is created in onCreate, started in onStart and
 * stopped in onStop, so it follows the activity's visible lifetime. On creation it also asks for
 * location and phone state permissions when no location permission is held.
 */
package presentation.otp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import app.otp.OtpFragment
import app.otp.OtpPresenter
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.EasyPermissionProvider
import com.cynovio.holmes.commons.ui.activity.TextReaderActivity
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.BackgroundLoginActivity
import com.cynovio.mpower.util.Injection
import unnamed.RegistrationNavigator
import unnamed.RegistrationPresenter

class OTPInputActivity: BaseActivity(false), RegistrationNavigator {

    companion object

    /**
     * Null until onCreate assigns it; onStart and onStop rely on running after onCreate when they
     * assert it non-null.
     */
    private var presenter: RegistrationPresenter? = null

    override fun showTermsAndConditions() {
        val intent = TextReaderActivity.getIntent(this, R.string.content_terms_and_conditions,
            R.string.activity_title_terms_and_conditions)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        val restoredFragment = supportFragmentManager
            .findFragmentByTag("com.cynovio.ireport.OTP_FRAGMENT") as? OtpFragment
        // On re-creation the restored fragment is reused, so the presenter below is bound to the
        // fragment actually on screen.
        val otpFragment = restoredFragment ?: OtpFragment()
        // Adds the fragment under a fixed tag unless one was restored on re-creation after a
        // configuration change.
        if (restoredFragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.otp_container, otpFragment, "com.cynovio.ireport.OTP_FRAGMENT")
            transaction.commit()
        }

        val easyPermissions = EasyPermissionProvider(this)

        // The request runs only when neither coarse nor fine location is granted; holding either
        // one skips it, including the phone state permission bundled with them.
        if (!easyPermissions.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            && !easyPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {

            val rationale = getString(R.string.rationale_location)
            val title = String.format(rationale, getString(R.string.app_name))
            val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE)
            // 302 is the request code that identifies this permission request in its result.
            easyPermissions.requestPermissions(
                String.format(title, title),
                302,
                *permissions)
        }

        presenter = OtpPresenter(
            otpFragment,
            this,
            Injection.provideRequestIReportOTP(),
            Injection.provideValidateIReportOTPUseCase(),
            Injection.provideUseCaseHandler(),
            Injection.provideIReportSessionValues(),
            InjectionCore.provideSessionValuesDataSource(),
            Injection.provideRemoteConfigDataSource())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false keeps the options menu from being shown on this screen.
        return false
    }

    override fun onStart() {
        super.onStart()
        presenter!!.start()
    }

    override fun onStop() {
        super.onStop()
        presenter!!.stop()
    }

    override fun showConfigDownloadScreen() {
        startActivity(BackgroundLoginActivity.getDefaultIntent(this))
    }

    override fun showCormantWebsite() {
        // The URL comes from the shared holmes string resources and opens in whatever app handles
        // ACTION_VIEW.
        val uri = Uri.parse(getString(com.cynovio.holmes.R.string.cormant_url))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun showPrivacyPolicyScreen() {
        val intent = TextReaderActivity.getIntent(this, R.string.content_privacy_policy,
            R.string.activity_title_privacy_policy)
        startActivity(intent)
    }
}
