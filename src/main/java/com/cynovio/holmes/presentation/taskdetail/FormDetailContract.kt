/*
 * Declares the form detail screen's contract: a View that shows one form section, a Presenter that
 * takes user actions and photo and signature capture results, and Permission and Navigator hooks
 * for camera and storage access. Capture outcomes come back to the presenter as success, fail or
 * cancel calls.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.repo.TaskAttachment

interface FormDetailContract {

    interface View : BaseView<Presenter> {

        fun loadFormSection(sectionIndex: Int, scrollToFirstEmptyField: Boolean)
    }

    interface Presenter : BasePresenter {
        fun capturePhoto()

        fun onPhotoCaptureSuccess(resultUri: String)

        fun onSignatureCaptureSuccess(value: String, attachment: TaskAttachment)

        fun onSignatureCaptureFail(exception: Exception)

        /**
         * Unlike the signature failure callback, this one accepts a null exception.
         */
        fun onPhotoCaptureFail(exception: Exception?)

        fun showSelectedForm(index: Int)

        fun captureSignature()

        fun onSignatureCaptureCancelled()
    }

    interface Permission {
        fun requestFormPictureWriteExternal()

        fun requestFormPictureCamera(vararg permissions: String)
    }

    interface Navigator {

        fun openFormCamera()
    }
}
