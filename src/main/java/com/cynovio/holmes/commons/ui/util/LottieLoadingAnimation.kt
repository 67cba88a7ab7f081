/*
 * The views and dialog are built once in init. A null context leaves them null, so later calls
 * show nothing. playAnimation shows the dialog, starts the endless animation and restarts the
 * message cycle, which posts itself again every 2 seconds. The dialog cannot be cancelled, so only
 * stopAnimation or onDestroy removes it.
 */
package com.cynovio.holmes.commons.ui.util

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/**
 * A full-screen loading overlay: the Lottie animation from the assets file [animationFilename]
 * over [backgroundColor], with the loading messages shown in turn below it.
 */
class LottieLoadingAnimation(
    context: Context?,
    animationFilename: String,
    backgroundColor: Int?,
    private val loadingMessage: List<String>,
    textColor: Int?
) {
    /**
     * The main looper runs the message updates on the UI thread, whichever thread calls play.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val animationView: LottieAnimationView?
    private val messageView: TextView?
    private val dialog: Dialog?
    private var messageIndex = 0

    private val nextMessage = object : Runnable {
        override fun run() {
            // An empty list posts nothing, so there is no cycle to stop.
            if (loadingMessage.isEmpty()) return
            // messageIndex keeps counting across plays, so with three messages the indices run 0,
            // 1, 2, 0 and a restart continues the cycle.
            messageView?.text = loadingMessage[messageIndex++ % loadingMessage.size]
            handler.postDelayed(this, MESSAGE_MILLIS)
        }
    }

    init {
        if (context == null) {
            animationView = null
            messageView = null
            dialog = null
        } else {
            animationView = LottieAnimationView(context).apply {
                setAnimation(animationFilename)
                repeatCount = LottieDrawable.INFINITE
            }
            messageView = TextView(context).apply {
                gravity = Gravity.CENTER
                textColor?.let { setTextColor(it) }
            }
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(animationView)
                addView(messageView)
            }
            dialog = Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen).apply {
                setContentView(content)
                setCancelable(false)
                backgroundColor?.let { window?.setBackgroundDrawable(ColorDrawable(it)) }
            }
        }
    }

    fun playAnimation() {
        dialog?.show()
        animationView?.playAnimation()
        // Drops a pending post first, so playing twice does not run two cycles.
        handler.removeCallbacks(nextMessage)
        nextMessage.run()
    }

    fun stopAnimation() {
        // Removed first so no update is posted after the dialog is dismissed.
        handler.removeCallbacks(nextMessage)
        animationView?.cancelAnimation()
        dialog?.dismiss()
    }

    fun onDestroy() = stopAnimation()

    companion object {
        private const val MESSAGE_MILLIS = 2000L
    }
}
