/*
 * Checks that LabelledSpinnerAdapter inflates a layout with a label TextView and a value TextView.
 * The label comes from the string resource given to the constructor, and the value comes from the
 * item at the requested position.
 */
package com.cynovio.holmes.commons.ui.widget

import android.widget.FrameLayout
import android.widget.TextView
import com.cynovio.holmes.commons.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LabelledSpinnerAdapterTest {

    @Test
    fun inflatesTheLabelledLayoutAndShowsLabelAndValue() {
        val context = RuntimeEnvironment.getApplication()
        // The label resource is the app module's app_name, so the expected label is resolved
        // through the same context.
        val adapter = LabelledSpinnerAdapter(context, listOf("North", null), com.cynovio.mpower.R.string.app_name)
        val parent = FrameLayout(context)

        val view = adapter.getView(0, null, parent)
        assertEquals(context.getString(com.cynovio.mpower.R.string.app_name),
                view.findViewById<TextView>(R.id.txt_labelled_spinner_label).text.toString())
        assertEquals("North", view.findViewById<TextView>(R.id.txt_labelled_spinner_value).text.toString())

        // a recycled view gets the new value; a null item shows as empty text
        val recycled = adapter.getView(1, view, parent)
        assertEquals("", recycled.findViewById<TextView>(R.id.txt_labelled_spinner_value).text.toString())
    }
}
