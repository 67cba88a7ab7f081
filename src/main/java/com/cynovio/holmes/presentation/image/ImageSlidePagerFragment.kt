/*
 * create stores the image URL in the fragment arguments. onCreateView then builds a plain
 * ImageView that Glide fills from that URL. Every page posts the same OnImageTapEvent on a tap, so
 * a receiver gets no page identity.
 */
package com.cynovio.holmes.presentation.image

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory

/**
 * One page of the image viewer: shows the image of its URL; a tap is posted as [OnImageTapEvent].
 */
class ImageSlidePagerFragment : Fragment() {

    companion object {
        private const val ARG_IMAGE_URL = "image_url"

        /**
         * Keeping the URL in the arguments lets the platform recreate the fragment with it.
         */
        fun create(imageUrl: String): ImageSlidePagerFragment =
            ImageSlidePagerFragment().apply { arguments = Bundle().apply { putString(ARG_IMAGE_URL, imageUrl) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val imageView = ImageView(inflater.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener { EventBusFactory.instance.eventBus.post(OnImageTapEvent) }
        Glide.with(this).load(arguments?.getString(ARG_IMAGE_URL)).into(imageView)
        return imageView
    }
}
