package com.cynovio.holmes.model

import com.cynovio.holmes.model.view.AuthSetup

/**
 * Every setting group is nullable and stays null when absent from the source.
 */
class Setup {

    // authentication settings
    val authSetup: AuthSetup? = null

    // settings to configure how maps is used in the app
    val mapSettings: MapSettings? = null

    // one time password (OTP) settings
    val otpSettings: OtpSettings? = null

    // app related settings
    val mobileSetup: MobileSetup? = null

    // task related settings
    val taskSetup: TaskSetup? = null

    // data purge related settings
    val purgeSetup: PurgeSetup? = null
}
