/*
 * FrameLayout that inflates a fixed layout holding an image and an overlay container aligned to
 * the bottom, and moves the child views declared in XML into that overlay. Each constructor runs
 * init first so the inner views exist. The attribute-taking constructors then call processAttrs,
 * which reads the XML attributes into ViewAttributes and applies gravity, scale type, image and
 * size to the inner views. The overridden addView keeps the inflated layout's own views on this
 * view and sends every other child to the overlay container.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.cynovio.holmes.commons.ui.R

class ImageWithBottomOverlayView : FrameLayout {
    /**
     * Read-only outside the class so callers can load images into it; it is null if the inflated
     * layout has no view with that id.
     */
    var imageView: ImageView? = null
        private set

    private var rootContainer: View? = null
    private var overlayContainer: RelativeLayout? = null


    private fun init(context: Context) {
        val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootContainer = layoutInflater.inflate(R.layout.view_image_with_bottom_overlay, this, true).findViewById<View>(R.id.view_image_with_bottom_overlay_root)
        imageView = rootContainer?.findViewById<ImageView>(R.id.view_image_with_bottom_overlay_image)
        overlayContainer = rootContainer?.findViewById<RelativeLayout>(R.id.view_image_with_bottom_overlay_overlay_container)
    }

    private fun initImageViewAttrs(attrs: ViewAttributes) {
        imageView?.scaleType = attrs.scaleType

        // Uses the same XML width and height as the outer view, which rootContainer also gets in
        // processAttrs.
        resetViewDimensions(attrs, imageView)
        // -1 means imageSource was not set, so the image keeps whatever the layout gives it.
        if (attrs.resourceId != NON_EXISTING_RESOURCE) {
            imageView?.setImageResource(attrs.resourceId)
        }

    }


    private fun processAttrs(context: Context, attrs: AttributeSet) {
        val attributes = ViewAttributes(context, attrs)
        setBottomOverlayGravity(attributes.isOverlayAlignStart)
        initImageViewAttrs(attributes)
        resetViewDimensions(attributes, rootContainer)
    }

    private fun resetViewDimensions(attributes: ViewAttributes, view: View?) {
        view?.layoutParams?.let {
            it.height = attributes.height
            it.width = attributes.width
        }
    }

    private fun setBottomOverlayGravity(isOverlayAlignStart: Boolean?) {
        // true gives START|BOTTOM and false gives END|BOTTOM; a null value aligns only to the
        // bottom.
        val gravity =
                isOverlayAlignStart?.let { if (it) Gravity.START or Gravity.BOTTOM else Gravity.END or Gravity.BOTTOM }
                        ?: Gravity.BOTTOM

        overlayContainer?.gravity = gravity
    }

    // Views of the own layout are added to this view, all other children go into the overlay container
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // During inflation in init, overlayContainer is still null, so the layout's own views must
        // match these ids or they are dropped. XML children are added after the constructor and
        // end up in the overlay.
        when (child.id) {
            R.id.view_image_with_bottom_overlay_image,
            R.id.view_image_with_bottom_overlay_root,
            R.id.view_image_with_bottom_overlay_overlay_container -> {
                super.addView(child, index, params)
            }
            else -> {
                overlayContainer?.addView(child, index, params)
            }
        }
    }

    /**
     * Views built in code skip processAttrs, so they keep the layout's own size, scale type and
     * gravity.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
        processAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
        processAttrs(context, attrs)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
        processAttrs(context, attrs)
    }

    class ViewAttributes(context: Context, attrs: AttributeSet) {
        val resourceId: Int
        val isOverlayAlignStart: Boolean
        val scaleType: ImageView.ScaleType
        val width: Int
        val height: Int

        init {
            context.obtainStyledAttributes(attrs, R.styleable.ImageWithBottomOverlayView).apply {
                resourceId = getResourceId(R.styleable.ImageWithBottomOverlayView_imageSource, NON_EXISTING_RESOURCE)
                isOverlayAlignStart = getBoolean(R.styleable.ImageWithBottomOverlayView_overlay_align_start, true)
                // The enum value is an index into SCALE_TYPES; the default 5 picks CENTER. A value
                // outside 0–7 would throw.
                scaleType = SCALE_TYPES[getInt(R.styleable.ImageWithBottomOverlayView_imageScaleType, DEFAULT_SCALE_TYPE)]
                recycle()
            }

            context.obtainStyledAttributes(attrs, ANDROID_ATTRS_ARRAY).apply {
                // The indices must follow the order of ANDROID_ATTRS_ARRAY; a missing size falls
                // back to MATCH_PARENT.
                width = getLayoutDimension(ATTR_LAYOUT_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT)
                height = getLayoutDimension(ATTR_LAYOUT_HEIGHT, ViewGroup.LayoutParams.MATCH_PARENT)
                recycle()
            }
        }

        companion object {
            private val SCALE_TYPES = arrayOf(
                    ImageView.ScaleType.MATRIX,
                    ImageView.ScaleType.FIT_XY,
                    ImageView.ScaleType.FIT_START,
                    ImageView.ScaleType.FIT_CENTER,
                    ImageView.ScaleType.FIT_END,
                    ImageView.ScaleType.CENTER,
                    ImageView.ScaleType.CENTER_CROP,
                    ImageView.ScaleType.CENTER_INSIDE
            )

            private var DEFAULT_SCALE_TYPE = 5
        }
    }

    companion object {
        val ATTR_LAYOUT_WIDTH = 0
        var ATTR_LAYOUT_HEIGHT = 1
            private set

        var NON_EXISTING_RESOURCE = -1
            private set
        private val ANDROID_ATTRS_ARRAY = intArrayOf(
                android.R.attr.layout_width,
                android.R.attr.layout_height
        )
    }

}
