/*
 * Holds one host, which is an activity, a platform fragment or a support fragment, chosen by the
 * constructor used. It routes view lookup, context, package manager and activity launches to that
 * host. Each method tries the activity first, then the platform fragment, then the support
 * fragment, and reaches through a fragment to its activity. The exception is
 * startActivityForResult, which goes to the fragment itself so the result is delivered to that
 * fragment.
 */
package com.cynovio.holmes.commons

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.Fragment as SupportFragment
import android.view.View

abstract class ParentAware {
    var parentActivity: Activity? = null
    var parentFragment: Fragment? = null
    var parentSupportFragment: SupportFragment? = null

    constructor(activity: Activity) {
        this.parentActivity = activity
    }

    constructor(fragment: Fragment) {
        this.parentFragment = fragment
    }

    constructor(fragment: SupportFragment) {
        this.parentSupportFragment = fragment
    }

    fun findViewById(viewId: Int): View {
        parentActivity?.let {
            return it.findViewById(viewId)
        }
        return parentFragment?.let {
            it.activity.findViewById(viewId)
        } ?: parentSupportFragment!!.activity!!.findViewById(viewId)
    }

    fun getContext(): Context {
        // Only one host field is set by any constructor, so this chain resolves to the host's own
        // activity; a support fragment without an activity throws here.
        return parentActivity ?: (parentFragment?.activity ?: parentSupportFragment!!.activity!!)
    }

    fun getPackageManager(): PackageManager {
        parentActivity?.let {
            return it.packageManager
        }
        return parentFragment?.let {
            it.activity!!.packageManager
        } ?: parentSupportFragment!!.activity!!.packageManager
    }

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        parentActivity?.let {
            it.startActivityForResult(intent, requestCode)
            return
        }
        parentFragment?.let {
            it.startActivityForResult(intent, requestCode)
            return
        }

        parentSupportFragment!!.startActivityForResult(intent, requestCode)
    }
}
