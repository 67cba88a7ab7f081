/*
 * Serves as the passive view of the remarks screen. It inflates the layout, finds its widgets, and
 * forwards typing, button clicks and the home menu item to the presenter. The presenter then
 * drives the view back through the contract methods to fill the list, toggle visibility and enable
 * the add button. The presenter must be set before onCreateView runs, because start() is called at
 * the end of that method, and a null presenter silently drops every forwarded event. Widget fields
 * stay null until onCreateView, so contract calls made earlier change nothing.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.model.repo.Remark

class RemarksFragment : Fragment(), RemarksContract.View {
    override var presenter: RemarksContract.Presenter? = null

    private var preview: ImageWithBottomOverlayView? = null
    private var previewImage: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var remarksAdapter: RemarksAdapter? = null
    private var rootView: View? = null
    private var remarksInputPanel: View? = null
    private var remarksMessage: EditText? = null
    private var remarksPhotoDeleteButton: ImageView? = null
    private var addRemarksButton: ImageView? = null
    private var capturePhotoButton: ImageView? = null

    /**
     * Only afterTextChanged reports anything, and it passes the whole current text, so the
     * presenter gets a full string after each edit instead of the changed range.
     */
    private val textChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            presenter?.remarksMessageTextChanged(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Keeps the first inflated view when onCreateView runs again, so the lookups below find
        // the same widget instances.
        rootView = rootView ?: inflater.inflate(R.layout.fragment_remarks, container, false)
        recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycler_view)
        remarksInputPanel = rootView?.findViewById(R.id.remarks_input_panel)
        remarksMessage = rootView?.findViewById(R.id.ci_message)
        preview =
            rootView?.findViewById(R.id.remarksPreview_image_with_bottom_overlay)
        previewImage = preview?.imageView

        remarksMessage?.isFocusableInTouchMode = true
        remarksMessage?.requestFocus()

        remarksMessage?.addTextChangedListener(textChangedListener)

        remarksPhotoDeleteButton = rootView?.findViewById(R.id.remarks_picture_delete)
        remarksPhotoDeleteButton?.setOnClickListener{
            presenter?.deletePhotoPreview()
        }

        addRemarksButton = rootView?.findViewById(R.id.add_remarks_button)
        addRemarksButton?.setOnClickListener {
            // Sends the current text as it stands; judging whether the message is usable is left
            // to the presenter.
            val message = remarksMessage?.text.toString()
            presenter?.addRemark(message)
        }

        capturePhotoButton = rootView?.findViewById(R.id.btn_remarks_take_photo)
        capturePhotoButton?.setOnClickListener{
            presenter?.capturePhoto()
        }

        // The adapter is created and attached before presenter.start(), so remarks pushed during
        // start through setRemarks or addRemark reach a live list.
        remarksAdapter = RemarksAdapter(requireContext())
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = remarksAdapter

        presenter?.start()

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            presenter?.onHomeClicked()
        }

        // Returns true for every item, so any selected item counts as handled even when it is not
        // home.
        return true
    }

    override fun showImagePreview(image: Bitmap?) {
        previewImage?.setImageBitmap(image)
    }

    override fun setRemarks(remarks: Collection<Remark>) {
        remarksAdapter?.addRemarksList(remarks)
    }

    override fun addRemark(remark: Remark) {
        remarksAdapter?.addRemark(remark)
    }

    /**
     * Resets the draft remark. Setting empty text also fires the text watcher, so the presenter
     * receives an empty string.
     */
    override fun clearRemarkPreview() {
        remarksMessage?.setText("")
        previewImage?.setImageURI(null)
        preview?.visibility = View.GONE

        remarksPhotoDeleteButton?.visibility = View.GONE
    }

    override fun enableAddRemarkButton(enabled: Boolean) {
        addRemarksButton?.isEnabled = enabled
    }

    override fun showRemarkInputPanel(visible: Boolean) {
        remarksInputPanel?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showPhotoDeleteButton(visible: Boolean) {
        remarksPhotoDeleteButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showRemarksPhoto(visible: Boolean) {
        preview?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun hideSoftKeyboard() {
        // Does nothing when the input panel has not been found yet.
        remarksInputPanel?.let { UIUtils.hideSoftKeyboard(requireContext(), it) }
    }
}
