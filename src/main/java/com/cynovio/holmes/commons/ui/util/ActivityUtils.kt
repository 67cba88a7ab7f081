package com.cynovio.holmes.commons.ui.util

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff.Mode.SRC_IN
import android.graphics.drawable.Drawable
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.support.design.widget.NavigationView
import android.support.design.widget.NavigationView.OnNavigationItemSelectedListener
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.cynovio.holmes.commons.ui.R

/**
 * Some methods to reduce boilerplate in various activities.
 */
object ActivityUtils {


    /**
     * Add a [Fragment] to a container, with back stack enabled.
     * @param fm Gets access to the activity fragments.
     * @param containerId The layout id to add the fragment to.
     * @param fragment The fragment to add.
     * @param tag The tag used to identify the fragment.
     */
    fun addBackEnabledFragment(
            fm: FragmentManager,
            containerId: Int,
            fragment: Fragment,
            tag: String) {
        val fragmentTransaction = fm.beginTransaction()
        // The back stack entry is added before the replace, and both go into the same transaction,
        // so pressing back undoes the replacement.
        fragmentTransaction.addToBackStack(null)
        replaceContainer(containerId, fragment, tag, fragmentTransaction)
    }


    /**
     * Add a [Fragment] to a container.
     * @param fm Gets access to the activity fragments.
     * @param containerId The layout id to add the fragment to.
     * @param fragment The fragment to add.
     * @param tag The tag used to identify the fragment.
     */
    fun addFragment(
            fm: FragmentManager,
            containerId: Int,
            fragment: Fragment,
            tag: String) {
        replaceContainer(
                containerId, fragment,
                tag, fm.beginTransaction())
    }


    /**
     * Add a [Fragment] to an activity.
     * @param fragmentManager Gets access to the activity fragments.
     * @param fragment The fragment to add.
     * @param frameId The layout id to add the fragment to.
     */
    fun addFragmentToActivity(
            fragmentManager: FragmentManager,
            fragment: Fragment,
            frameId: Int) {
        val transaction = fragmentManager.beginTransaction()
        transaction.add(frameId, fragment)
        transaction.commit()
    }


    /**
     * Set the activity content from a layout resource and include a `NavigationView`.
     * @param activity The host activity.
     * @param navigationListener The listener for item selection.
     * @param toolbarId The id of the `Toolbar`.
     * @param fragmentId The id of the "child" fragment to use in the activity.
     * @param layoutResID The resource ID for an XML layout resource to inflate.
     * @param grpDrawerId The "root" ID of the drawer layout.
     * @param grpNavViewId The `NavigationView` id.
     * @param oldLayoutId The ID of the view to be replaced by the "child" layout.
     * @return [View] The `NavigationView` header view. Can be used to manipulate the header's UI.
     */
    fun addNavigationDrawer(activity: AppCompatActivity,
                            navigationListener: OnNavigationItemSelectedListener,
                            toolbarId: Int,
                            fragmentId: Int,
                            layoutResID: Int,
                            grpDrawerId: Int,
                            grpNavViewId: Int,
                            oldLayoutId: Int): View {
        activity.setContentView(layoutResID)
        // This must follow setContentView, because the placeholder being replaced is only found
        // once the layout is inflated.
        replaceChild(activity, fragmentId, oldLayoutId)
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        // The toolbar has to be the support action bar before the toggle is built, so the toggle
        // can drive its navigation icon.
        activity.setSupportActionBar(toolbar)
        val drawer = activity.findViewById<DrawerLayout>(grpDrawerId)
        val toggle = ActionBarDrawerToggle(
                activity, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        // syncState matches the toggle icon to the drawer's current open or closed state; without
        // it the icon can start out wrong.
        toggle.syncState()
        val navigationView = activity.findViewById<NavigationView>(grpNavViewId)
        navigationView.setNavigationItemSelectedListener(navigationListener)
        // Index 0 is the first header. This assumes the layout declares at least one header, or
        // the call fails.
        return navigationView.getHeaderView(0)
    }


    /**
     * Find the `DrawerLayout`.
     */
    fun findDrawerLayout(activity: Activity): DrawerLayout {
        return activity.findViewById(R.id.grp_commons_ui_drawer_layout)
    }


    /**
     * Get a color resource.
     * @param context Used to get a theme instance.
     * @param colorRes The resource ID for the color to fetch.
     * @return The resource color.
     */
    fun getColor(context: Context, colorRes: Int): Int {
        return if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // From API 23 the theme is passed so that theme-dependent color attributes resolve.
            // Older devices use the deprecated overload.
            context.resources.getColor(colorRes, context.theme)

        } else {
            @Suppress("DEPRECATION")
            context.resources.getColor(colorRes)
        }
    }


    /**
     * Get a drawable resource.
     * @param context Used to get a theme instance.
     * @param drawable The resource ID for the drawable to fetch.
     * @return The resource drawable.
     */
    fun getDrawable(context: Context, drawable: Int): Drawable {
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // From API 21 the themed overload is used; the version check keeps the deprecated call
            // on older devices only.
            return context.resources.getDrawable(drawable, context.theme)

        } else {
            @Suppress("DEPRECATION")
            return context.resources.getDrawable(drawable)
        }
    }


    /**
     * Tell if an [Activity] is in fullscreen mode.
     * @param activity The activity in question.
     * @return `true` if in fullscreen mode, `false` otherwise.
     */
    fun isFullScreen(activity: Activity): Boolean {
        // Only the fullscreen window flag is checked. Immersive modes set through system UI
        // visibility are not detected here.
        return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
    }


    /**
     * "Replace" one child in a [ViewGroup] with another.
     * It is mostly used whenever the activity wants to use another layout instead.
     * @param activity The host activity for the replacement to happen.
     * @param newChildId The resource ID for the [View] to be used as a replacement.
     * @param oldLayoutId The resource ID for the [View] to be replaced.
     */
    fun replaceChild(activity: AppCompatActivity, newChildId: Int, oldLayoutId: Int) {
        val view = activity.findViewById<View>(oldLayoutId)
        // The old view must have a ViewGroup parent, or the cast throws.
        val viewGroup = view.parent as ViewGroup
        // The index is captured before removal, so the new child goes back into the same slot.
        val index = viewGroup.indexOfChild(view)
        viewGroup.removeView(view)
        val inflater = activity.layoutInflater
        // Passing the parent with attachToRoot false keeps its layout params while addView sets
        // the position.
        viewGroup.addView(inflater.inflate(newChildId, viewGroup, false), index)
    }


    /**
     * Set the "home as up" indicator on an activity.
     * @param activity The host activity.
     * @param drawableRes The resource ID for the drawable.
     * @param colorRes The resource ID for the color used to tint the drawable.
     */
    fun setHomeAsUpIndicator(activity: Activity, drawableRes: Int, colorRes: Int) {
        val backArrow = getDrawable(activity, drawableRes)
        // SRC_IN tints every opaque pixel with the color and keeps the drawable's alpha.
        backArrow.setColorFilter(getColor(activity, colorRes), SRC_IN)
        // The cast throws for any activity that is not an AppCompatActivity, even though the
        // parameter accepts any Activity.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setHomeAsUpIndicator(backArrow)
    }


    /**
     * Set the activity content to the library's drawer layout and set up its `NavigationView`.
     * @return The drawer toggle attached to the drawer layout.
     */
    fun addNavigationDrawer(activity: AppCompatActivity,
                            navigationListener: OnNavigationItemSelectedListener,
                            toolbarId: Int,
                            fragmentId: Int,
                            menuRes: Int,
                            headerRes: Int): ActionBarDrawerToggle {
        activity.setContentView(R.layout.activity_commons_ui_drawer)
        // The fixed placeholder id comes from the library's drawer layout, so the caller's
        // fragmentId layout takes its place.
        replaceChild(activity, fragmentId, R.id.grp_commons_ui_activity_placeholder)
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        activity.setSupportActionBar(toolbar)
        val drawer = findDrawerLayout(activity)
        val toggle = ActionBarDrawerToggle(
                activity, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        // Unlike the other overload, no syncState is called here, so the caller should call it on
        // the returned toggle, for example in onPostCreate.
        drawer.addDrawerListener(toggle)

        val navigationView = activity.findViewById<NavigationView>(R.id.grp_commons_ui_nav_view)
        navigationView.inflateMenu(menuRes)
        navigationView.inflateHeaderView(headerRes)
        navigationView.setNavigationItemSelectedListener(navigationListener)

        return toggle
    }


    /**
     * Replace the content of an activity "container" view with a [Fragment] and commit.
     * @param frameId The ID of the container whose content is replaced.
     * @param fragment The fragment to replace the container's content with.
     * @param fragmentTag The fragment tag to use.
     * @param transaction The transaction used for the replacement.
     */
    private fun replaceContainer(
            frameId: Int,
            fragment: Fragment,
            fragmentTag: String,
            transaction: FragmentTransaction) {
        transaction.replace(frameId, fragment, fragmentTag)
        // The commit is scheduled, not immediate, and throws if it happens after the activity
        // state is saved.
        transaction.commit()
    }


}
