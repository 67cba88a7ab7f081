/*
 * Declares the remarks screen's contract. The presenter handles message edits, adding a remark,
 * and capturing or deleting an attached photo. It drives a View that lists remarks and toggles the
 * input panel, the photo preview and the add button. Permission and Navigator hooks cover camera
 * and storage permissions and leaving the screen.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.graphics.Bitmap
import android.net.Uri

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.Remark

interface RemarksContract {

    interface View : BaseView<Presenter> {

        fun addRemark(remark: Remark)

        fun showRemarkInputPanel(show: Boolean)

        fun showRemarksPhoto(show: Boolean)

        fun showPhotoDeleteButton(show: Boolean)

        fun hideSoftKeyboard()

        fun enableAddRemarkButton(enable: Boolean)

        /**
         * Takes a whole collection, unlike addRemark, which adds a single remark.
         */
        fun setRemarks(remarks: Collection<Remark>)

        fun showImagePreview(imageUri: Bitmap?)

        fun clearRemarkPreview()
    }

    interface Presenter : BasePresenter {

        fun deletePhotoPreview()

        fun remarksMessageTextChanged(message: String)

        fun addRemark(message: String)

        fun capturePhoto()

        fun onPhotoCaptured(photoUri: Uri)

        open fun onHomeClicked()
    }

    interface Permission {

        fun requestRemarkPictureWriteExternal(vararg permissions: String)

        fun requestRemarkPictureCamera(vararg permissions: String)

        fun revokeUriPermissionsForCamera()
    }

    interface Navigator {

        fun showPreviousScreen()

        fun captureRemarkPhoto()
    }
}
