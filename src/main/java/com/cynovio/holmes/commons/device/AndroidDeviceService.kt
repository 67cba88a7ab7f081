/*
 * Opens the messaging app with recipient and body prefilled; the user still sends it.
 */
package com.cynovio.holmes.commons.device

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidDeviceService : DeviceService {
    override fun sendSMS(context: Context, message: String, recipient: String) {
        val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:$recipient"))
        smsIntent.putExtra("sms_body", message)
        // The new-task flag lets a non-Activity context start it.
        smsIntent.flags = smsIntent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(smsIntent)
    }
}
