/*
 * Shows a list of image URLs as swipeable full-screen pages, one fragment per URL, and opens on
 * the selected URL. A tap event received from the event bus toggles between two states. In one,
 * the action bar and system bars are visible. In the other, the action bar hides and, 300 ms
 * later, the status and navigation bars go into sticky immersive mode. The activity listens to the
 * bus only between onResume and onPause, and an initial hide runs 200 ms after creation.
 */
package com.cynovio.holmes.presentation.image

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.eventbus.safeUnregister
import com.google.common.eventbus.Subscribe
import android.support.v4.app.FragmentStatePagerAdapter as o_2
import java.text.MessageFormat

class ImageViewerActivity : AppCompatActivity() {

    companion object {
        private const val UI_ANIMATION_DELAY = 300
        private const val ARG_IMAGE_URL_SELECTED = "image_url_selected"
        private const val ARG_IMAGE_URL_LIST = "image_url_list"

        /**
         * The list may be null, in which case onCreate shows only the selected URL as a one-page
         * list.
         */
        fun createIntent(context: Context, selectedImage: String, list: ArrayList<String>?): Intent =
            Intent(context, ImageViewerActivity::class.java).apply {
                putStringArrayListExtra(ARG_IMAGE_URL_LIST, list)
                putExtra(ARG_IMAGE_URL_SELECTED, selectedImage)
            }
    }

    /**
     * The Handler is created without a looper, so it binds to the looper of the thread
     * constructing the activity, and all the show/hide runnables run there.
     */
    private val hideHandler = Handler()
    /**
     * This is the state that toggle() reads. show() sets it to true at once, even though the
     * action bar only appears after the delay.
     */
    private var visibleActionBar = false
    private var pager: ViewPager? = null
    private var images: List<String>? = null
    private var selectedImage: String? = null

    /**
     * hideActionBar posts this after UI_ANIMATION_DELAY. It needs pager to be assigned, which
     * happens in onCreate.
     */
    private val hideStatusNavigationRunnable = Runnable {
        pager!!.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private val showActionBarRunnable = Runnable {
        supportActionBar?.show()
    }

    private val hideActionBarRunnable = Runnable {
        hideActionBar()
    }

    /**
     * Schedules a call to hideActionBar() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing the pending callback before posting leaves at most one hide queued, so repeated
        // calls restart the delay instead of stacking.
        hideHandler.removeCallbacks(hideActionBarRunnable)
        hideHandler.postDelayed(hideActionBarRunnable, delayMillis.toLong())
    }

    @SuppressLint("InlinedApi")
    private fun show() {
        // The layout flags stay so content keeps drawing behind the bars, while the hide and
        // immersive flags are dropped so the bars come back.
        pager!!.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION


        visibleActionBar = true

        // Cancelling a bar-hide queued by an earlier hideActionBar stops it from hiding the bars
        // again after this show.
        hideHandler.removeCallbacks(hideStatusNavigationRunnable)
        hideHandler.postDelayed(showActionBarRunnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun hideActionBar() {
        supportActionBar?.hide()


        visibleActionBar = false

        // This mirrors show(): a queued action-bar show is cancelled, so it cannot reappear once
        // the bars are hidden.
        hideHandler.removeCallbacks(showActionBarRunnable)
        hideHandler.postDelayed(hideStatusNavigationRunnable, UI_ANIMATION_DELAY.toLong())

    }

    private fun toggle() =
        if (visibleActionBar) hideActionBar() else show()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        selectedImage = intent.getStringExtra(ARG_IMAGE_URL_SELECTED)
        images = intent.getStringArrayListExtra(ARG_IMAGE_URL_LIST)

        // A missing or empty list becomes a single-item list. This requires the selected-image
        // extra, because the !! below throws if it is absent.
        if (images == null || images?.isEmpty() == true) {
            images = ArrayList()
            (images as ArrayList<String>).add(selectedImage!!)
        }

        pager = findViewById(R.id.pager)
        pager!!.apply {
            adapter = ScreenSlidePagerAdapter(supportFragmentManager, images ?: emptyList())
            setPageTransformer(true, DepthPageTransformer())
            // The pager starts on the selected URL's index. The listener is attached afterwards,
            // so this first selection does not set the title.
            setCurrentItem(images!!.indexOf(selectedImage!!), true)
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    // The position is zero-based, so it is shifted by one. For example, page index
                    // 2 of 5 images formats the count string with 3 and 5.
                    supportActionBar?.setTitle(MessageFormat.format(getString(R.string.image_viewer_count), position + 1, images?.size ?: 0))
                }

                override fun onPageScrollStateChanged(state: Int) {
                }

            })
        }

        // The action bar starts out visible, so the first tap or the initial delayedHide hides it.
        visibleActionBar = true

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * This is delivered only while the activity is registered on the bus, which is from onResume
     * to onPause.
     */
    @Subscribe
    fun onImageTap(event: OnImageTapEvent) {
        toggle()
    }

    /**
     * The Up/home button closes the viewer, and other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (android.R.id.home == item.itemId) {
                true -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onPause() {
        super.onPause()
        // This undoes the register call in onResume, so taps are not delivered while paused.
        EventBusFactory.instance
                .eventBus
                .safeUnregister(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Trigger the initial hide shortly after the activity has been
        // created.
        delayedHide(200)
    }

    override fun onResume() {
        super.onResume()
        EventBusFactory.instance
                .eventBus
                .register(this)
    }


    /**
     * This adapter builds a fresh ImageSlidePagerFragment from the URL at the requested index
     * whenever the pager asks for one.
     */
    class ScreenSlidePagerAdapter(fm: FragmentManager, val images: List<String>) : o_2(fm) {

        override fun getItem(position: Int): Fragment {
            val imageUrl = images[position]
            return ImageSlidePagerFragment.create(imageUrl)
        }

        override fun getCount(): Int = images.size
    }

    /**
     * position is the page's offset from the centre: 0 is centred, -1 is one page to the left and
     * 1 is one page to the right. Pages leaving to the left slide normally. Pages on the right are
     * held in place, faded and shrunk, so the next page seems to rise from underneath.
     */
    inner class DepthPageTransformer : ViewPager.PageTransformer {

        private val MIN_SCALE = 0.75f

        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width
            when {
                position < -1 -> // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.alpha = 0f
                position <= 0 -> { // [-1,0]
                    // Use the default slide transition when moving to the left page
                    view.alpha = 1f
                    view.translationX = 0f
                    view.scaleX = 1f
                    view.scaleY = 1f
                }
                position <= 1 -> { // (0,1]
                    // Fade the page out.
                    view.alpha = 1 - position

                    // Counteract the default slide transition
                    view.translationX = pageWidth * -position

                    // Scale the page down (between MIN_SCALE and 1)
                    val scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)))
                    // For example, at position 0.5 the alpha is 0.5, translationX is minus half
                    // the width, and the scale is 0.75 + 0.25 × 0.5 = 0.875.
                    view.scaleX = scaleFactor
                    view.scaleY = scaleFactor
                }
                else -> // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.alpha = 0f
            }
        }
    }

}
