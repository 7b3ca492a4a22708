/*
 * Shows one image from a list of preview and full-size candidates in a custom View that hosts a
 * Fresco DraweeHolder directly instead of using a Drawee view. Setters only record state and set
 * two flags: needsRefresh, which makes onDraw rebuild the image requests and controller, and
 * hierarchyDirty, which makes onDraw reapply the circle or corner rounding. onMeasure runs
 * ScaleFitUtils into the shared measureOutput, which onLayout uses to place the drawable and
 * onDraw uses to size requests and arc radii, so the usual measure, layout, draw order matters.
 * The holder's attach and detach calls follow the view's window lifecycle, including temporary
 * detaches.
 */
package com.vk.im.ui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.DraweeHolder
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.imagepipeline.request.Postprocessor
import com.vk.core.util.Screen
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.ui.R
import com.vk.imageloader.FrescoCacheHolder

class FrescoImageView : View, ControllerListener<Any> {
    /**
     * The equality check skips a request rebuild and relayout when the value is unchanged;
     * attributes default this to Integer.MAX_VALUE, which leaves the width unbounded.
     */
    var maximumWidth: Int = 0
        set(value) {
            if (field != value) {
                field = value
                needsRefresh = true
                requestLayout()
                invalidate()
            }
        }

    var maximumHeight: Int = 0
        set(value) {
            if (field != value) {
                field = value
                needsRefresh = true
                requestLayout()
                invalidate()
            }
        }

    /**
     * Unlike the size bounds, this has no equality check, so any assignment reloads. Null or any
     * value not listed falls back to Fresco's FIT_XY.
     */
    var scaleType: ScaleType? = null
        set(value) {
            field = value
            when (field) {
                ScaleType.FIT_XY -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                ScaleType.FIT_START -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START)
                ScaleType.FIT_CENTER -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                ScaleType.FIT_END -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_END)
                ScaleType.CENTER_INSIDE -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                ScaleType.CENTER_CROP -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                else -> hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
            }
            needsRefresh = true
            requestLayout()
            invalidate()
        }

    /**
     * Circle, cornerRadius with cornerEdge, and arc are exclusive styles: each setter calls
     * resetCornerStyle first, and onDraw checks them in the order circle, corner edges, arc.
     */
    private var isCircle: Boolean = false
    private var cornerRadius: Int = 0
    /**
     * Bit mask of rounded corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right, so 15
     * rounds all four and 3 rounds only the top two.
     */
    var cornerEdge: Int = 0
        private set
    /**
     * Codes 1 to 8 pick one or two corners that onDraw rounds with a radius equal to the larger
     * measured side; 0 means no arc.
     */
    private var arc: Int = 0
    private var bgFillDrawable: Drawable? = null
    var aspectRatio: Float = 0.toFloat()
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
    private var previewImages: List<Image>? = null
    private var fullImages: List<Image>? = null
    /**
     * Postprocessor added to the preview and full requests; updateImages clears it, so it survives
     * only if set after the images.
     */
    private var callerContext: Postprocessor? = null

    /**
     * Box blur applied only to the low-resolution request built from the last full image.
     */
    private val resizeOptions = IterativeBoxBlurPostProcessor(2, 1)

    /**
     * The same builder is reused for every load, so onDraw calls reset() before configuring it.
     */
    private val controllerBuilder: PipelineDraweeControllerBuilder = FrescoCacheHolder.encodedCache
    private val roundingParams: RoundingParams
    private val draweeHolder: DraweeHolder<GenericDraweeHierarchy>
    private val hierarchy: GenericDraweeHierarchy

    /**
     * Reused array for setFirstAvailableImageRequests, filled as full request first, then preview.
     */
    private val imageRequests = arrayOf<ImageRequest?>(null, null)
    /**
     * Both objects are reused across measure passes; measureOutput also carries the fitted size
     * into onLayout and onDraw.
     */
    private val measureInput = ScaleFitUtils.ScaleParams()
    private val measureOutput = ScaleFitUtils.FitResult()
    /**
     * Backing lists for the single-image setters; updateImages stores the list reference itself,
     * so clearing these also empties the list stored from the previous single-image call.
     */
    private val localImages = ArrayList<Image>()
    private val remoteImages = ArrayList<Image>()
    /**
     * Set by every setter that changes what or how large to load; onDraw consumes it and rebuilds
     * the controller.
     */
    private var needsRefresh: Boolean = false
    /**
     * Set by the rounding setters; onDraw consumes it and pushes roundingParams into the
     * hierarchy.
     */
    private var hierarchyDirty: Boolean = false

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        roundingParams = RoundingParams().apply { setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY) }
        hierarchy = GenericDraweeHierarchyBuilder(context.resources).setRoundingParams(roundingParams).build()
        draweeHolder = DraweeHolder.create(hierarchy, context)
        needsRefresh = true
        hierarchyDirty = true
        // The callback lets the drawable invalidate this view during fades and animations;
        // verifyDrawable must accept the same drawable for that to work.
        draweeHolder.topLevelDrawable.callback = this

        val ta = context.obtainStyledAttributes(attrs, R.styleable.FrescoImageView, defStyleAttr, 0)
        setupAttrsStyle(ta)
        ta.recycle()
    }

    private fun setupAttrsStyle(a: TypedArray) {
        // Assigning through the property setters also raises needsRefresh and requests layout,
        // which is harmless during construction.
        maximumWidth = a.getDimensionPixelSize(R.styleable.FrescoImageView_android_maxWidth, Integer.MAX_VALUE)
        maximumHeight = a.getDimensionPixelSize(R.styleable.FrescoImageView_android_maxHeight, Integer.MAX_VALUE)

        if (a.hasValue(R.styleable.FrescoImageView_vkim_isCircle)) {
            setIsCircle(a.getBoolean(R.styleable.FrescoImageView_vkim_isCircle, false))
        }

        if (a.hasValue(R.styleable.FrescoImageView_vkim_cornerRadius)) {
            val cornerRadius = a.getDimensionPixelSize(R.styleable.FrescoImageView_vkim_cornerRadius, Screen.dp(0f))
            // If both attributes are present this runs after setIsCircle and its resetCornerStyle
            // wins, so the corner radius replaces the circle.
            setCornerRadiusAndEdge(cornerRadius, 15)
        }

        scaleType = ScaleType.fromTypeAsInt(a.getInt(R.styleable.FrescoImageView_vkim_scaleType, ScaleType.CENTER_INSIDE.typeAsInt))
        aspectRatio = a.getFloat(R.styleable.FrescoImageView_vkim_aspectRatio, -1f)
        setPlaceholder(a.getDrawable(R.styleable.FrescoImageView_vkim_placeholderDrawable))
        setBgFillDrawable(a.getDrawable(R.styleable.FrescoImageView_vkim_bgFillDrawable))
        setFadeDuration(a.getInt(R.styleable.FrescoImageView_vkim_fadeDuration, 300))

        // The image lists start empty, so the first draw installs no controller until an image
        // setter is called.
        previewImages = null
        fullImages = null
    }

    /**
     * Android only lets the view invalidate for drawables it reports here, so both the holder
     * drawable and the background fill must be listed.
     */
    public override fun verifyDrawable(dr: Drawable): Boolean {
        return dr === draweeHolder.topLevelDrawable || dr === bgFillDrawable || super.verifyDrawable(dr)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // DraweeHolder loads only while attached and releases its image on detach, so both calls
        // must mirror the view's window state.
        draweeHolder.onAttach()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.onDetach()
    }

    /**
     * Temporary detaches, as in recycled list rows, are treated like full detaches so the holder
     * does not keep an image while the view is off screen.
     */
    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.onDetach()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.onAttach()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // onDraw skips loading while the view is not VISIBLE, so showing it again must force a
        // rebuild.
        needsRefresh = true
    }

    /**
     * Only marks the hierarchy dirty; rounding is applied on the next onDraw.
     */
    fun setIsCircle(value: Boolean) {
        resetCornerStyle()
        isCircle = value
        hierarchyDirty = true
        invalidate()
    }

    fun getCornerRadius(): Int = cornerRadius

    /**
     * e defaults to 15, rounding all four corners with radius r in pixels.
     */
    fun setCornerRadiusAndEdge(r: Int, e: Int = 15) {
        resetCornerStyle()
        cornerRadius = r
        cornerEdge = e
        hierarchyDirty = true
        invalidate()
    }

    fun getArc(): Int = arc

    fun setArc(a: Int) {
        resetCornerStyle()
        arc = a
        hierarchyDirty = true
        invalidate()
    }

    /**
     * Clears all three rounding styles so that only the one set afterwards applies.
     */
    private fun resetCornerStyle() {
        isCircle = false
        cornerRadius = 0
        cornerEdge = 0
        arc = 0
    }

    fun setFadeDuration(fadeDuration: Int) = hierarchy.setFadeDuration(fadeDuration)

    fun getFadeDuration(): Long = hierarchy.fadeDuration.toLong()

    /**
     * Filters the whole top-level drawable, placeholder included, not only the loaded image.
     */
    fun setColorFilter(colorFilter: ColorFilter?) {
        val localDrawable = draweeHolder.topLevelDrawable
        localDrawable.setColorFilter(colorFilter)
        invalidate()
    }

    fun setPlaceholder(placeholderResourceId: Int) = hierarchy.setPlaceholderImage(placeholderResourceId)

    fun setPlaceholder(placeholderDrawable: Drawable?) = hierarchy.setPlaceholderImage(placeholderDrawable)

    /**
     * The previous drawable is unscheduled and unhooked before replacement so it can no longer
     * invalidate this view.
     */
    fun setBgFillDrawable(bgFillDrawable: Drawable?) {
        this.bgFillDrawable?.let {
            unscheduleDrawable(it)
            it.callback = null
        }
        this.bgFillDrawable = bgFillDrawable
        this.bgFillDrawable?.callback = this
        requestLayout()
        invalidate()
    }

    /**
     * Replaces only the preview side; the full images already set stay as they are.
     */
    fun setLocalImage(image: Image?) {
        localImages.clear()
        if (image == null) {
            updateImages(null, fullImages)
            return
        }

        localImages.add(image)
        updateImages(localImages, fullImages)
    }

    /**
     * Stores the caller's list itself, so later changes to it are seen on the next refresh.
     */
    fun setLocalImage(images: List<Image>?) {
        localImages.clear()
        if (images == null) {
            updateImages(null, fullImages)
            return
        }
        updateImages(images, fullImages)
    }

    fun setLocalImage(images: ImageList?) = setLocalImage(images?.list)

    /**
     * The context is assigned after setRemoteImage because updateImages clears callerContext;
     * swapping these two lines would drop the postprocessor.
     */
    fun setRemoteImageWithContext(image: Image, callerContext: Postprocessor?) {
        setRemoteImage(image)
        this.callerContext = callerContext
    }

    fun setRemoteImage(image: Image?) {
        remoteImages.clear()
        if (image == null) {
            updateImages(previewImages, null)
            return
        }

        remoteImages.add(image)
        updateImages(previewImages, remoteImages)
    }

    fun setRemoteImage(images: List<Image>?) {
        remoteImages.clear()
        if (images == null) {
            updateImages(previewImages, null)
            return
        }
        updateImages(previewImages, images)
    }

    fun setRemoteImage(images: ImageList?) = setRemoteImage(images?.list)

    /**
     * Central sink for every image setter: records both lists, drops any postprocessor and
     * schedules a remeasure and a request rebuild.
     */
    private fun updateImages(previewImages: List<Image>?, fullImages: List<Image>?) {
        this.previewImages = previewImages
        this.fullImages = fullImages
        needsRefresh = true
        callerContext = null
        requestLayout()
        invalidate()
    }

    /**
     * Controller events are received but ignored; the view is registered as listener in onDraw.
     */
    override fun onSubmit(id: String?, callerContext: Any?) {}
    override fun onFinalImageSet(id: String, imageInfo: Any?, animatable: Animatable?) {}
    override fun onFailure(id: String, throwable: Throwable) {}
    override fun onRelease(id: String) {}
    override fun onIntermediateImageSet(id: String, imageInfo: Any?) {}
    override fun onIntermediateImageFailed(id: String, throwable: Throwable) {}

    /**
     * Source size comes from the first preview image, else the first full image, else 0 by 0.
     * setMeasuredDimension takes measureOutput.left and measureOutput.top, while width and height
     * are read later by onLayout and onDraw.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val paddings = paddingLeft + paddingRight
        val paddingt = paddingTop + paddingBottom
        val minw = suggestedMinimumWidth
        val minh = suggestedMinimumHeight
        val maxw = maximumWidth
        val maxh = maximumHeight
        val scaleType = scaleType
        val aspectRatio = aspectRatio
        // Construction leaves maximumWidth and maximumHeight at Integer.MAX_VALUE unless
        // attributes set them, so these throw only for explicit bounds below the suggested
        // minimum.
        if (minw > maxw) {
            throw IllegalStateException("minWidth is greater than maxWidth")
        }
        if (minh > maxh) {
            throw IllegalArgumentException("minHeight is greater than maxHeight")
        }
        val image = previewImages?.firstOrNull() ?: fullImages?.firstOrNull()
        measureInput.sourceWidth = image?.width ?: 0
        measureInput.sourceHeight = image?.height ?: 0
        measureInput.widthSpec = widthMeasureSpec
        measureInput.heightSpec = heightMeasureSpec
        measureInput.maxWidth = minw
        measureInput.maxHeight = minh
        measureInput.boundWidth = maxw
        measureInput.boundHeight = maxh
        measureInput.paddingLeft = paddings
        measureInput.paddingTop = paddingt
        measureInput.scaleType = scaleType
        measureInput.aspectRatio = aspectRatio
        ScaleFitUtils.computeFit(measureInput, measureOutput)
        setMeasuredDimension(measureOutput.left, measureOutput.top)
    }

    override
    /**
     * By default the holder drawable fills the padded content box; with rounded corners it shrinks
     * to the fitted size so the rounding follows the image edges instead of the view edges.
     */
    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val myLeft = paddingLeft
        val myTop = paddingTop
        val myRight = right - left - paddingRight
        val myBottom = bottom - top - paddingBottom
        val mid_x = (myRight - myLeft) / 2 + myLeft
        val mid_y = (myBottom - myTop) / 2 + myTop
        var l = myLeft
        var t = myTop
        var r = myRight
        var b = myBottom
        val w = measureOutput.width
        val h = measureOutput.height
        // The background fill gets bounds only in the same invalid-measure case in which onDraw
        // draws it.
        if (!measureOutput.isValid) {
            bgFillDrawable?.setBounds(myLeft, myTop, myRight, myBottom)
        }
        if (cornerEdge != 0 && cornerRadius > 0) {
            if (scaleType === ScaleType.CENTER_INSIDE || scaleType === ScaleType.FIT_CENTER) {
                // Example: padded content 400 by 300 at the origin and fitted 300 by 300 give
                // mid_x 200 and mid_y 150, so bounds 50, 0, 350, 300.
                l = mid_x - w / 2
                t = mid_y - h / 2
                r = l + w
                b = t + h
            } else if (scaleType === ScaleType.FIT_START) {
                l = myLeft
                t = myTop
                r = myLeft + w
                b = myTop + h
            } else if (scaleType === ScaleType.FIT_END) {
                r = myRight
                b = myBottom
                l = myRight - w
                t = myBottom - h
            } else {
                l = myLeft
                t = myTop
                r = myRight
                b = myBottom
            }
        }

        val holderDrawable = draweeHolder.topLevelDrawable
        holderDrawable.setBounds(l, t, r, b)
    }

    override
    /**
     * Image requests are built here rather than in the setters, so they use the final measured
     * size and are rebuilt at most once per refresh.
     */
    fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var normalWidth = 0
        var normalHeight = 0
        // The empty branches skip loading for a zero measured size or a hidden view; needsRefresh
        // is still cleared below, so only a later setter or setVisibility starts the load.
        if (needsRefresh) {
            when {
                measureOutput.width <= 0 -> {
                }
                measureOutput.height <= 0 -> {
                }
                visibility != View.VISIBLE -> {
                }
                else -> {
                    normalWidth = measureOutput.left
                    normalHeight = measureOutput.top
                    val hasPreview = !previewImages.isNullOrEmpty()
                    val hasFull = !fullImages.isNullOrEmpty()
                    if (hasPreview || hasFull) {
                        // Preview and full candidates are each chosen as the entry closest to the
                        // measured size.
                        val previewImage = previewImages.findClosestBy(normalWidth, normalHeight)
                        val previewReq = buildRequest(previewImage, normalWidth, normalHeight)
                                ?.setPostprocessor(callerContext)
                                ?.build()
                        val fullImage = fullImages.findClosestBy(normalWidth, normalHeight)
                        val fullReq = buildRequest(fullImage, normalWidth, normalHeight)
                                ?.setPostprocessor(callerContext)
                                ?.setRequestPriority(Priority.MEDIUM)
                                ?.build()
                        // The last full image is used as a blurred low-resolution source with HIGH
                        // priority.
                        val maxImage = fullImages?.lastOrNull()
                        val maxReq = buildRequest(maxImage, normalWidth, normalHeight)
                                ?.setPostprocessor(resizeOptions)
                                ?.setRequestPriority(Priority.HIGH)
                                ?.build()

                        // setOldController lets Fresco reuse the current controller instead of
                        // allocating a new one.
                        val controller = controllerBuilder.reset()
                                .setOldController(draweeHolder.controller)
                                .setControllerListener(this)
                                .setCallerContext(null)
                        // Preview only: just the preview is loaded. Full only: the blurred last
                        // image is added as the low-res stage unless it has the same URI as the
                        // chosen full image.
                        if (previewReq == null || fullReq == null) {
                            if (previewReq != null) {
                                controller.setImageRequest(previewReq)
                            } else if (fullReq != null) {
                                if (fullReq.sourceUri != maxReq?.sourceUri) {
                                    controller.setImageRequest(fullReq)
                                    controller.setLowResImageRequest(maxReq)
                                } else {
                                    controller.setImageRequest(fullReq)
                                }
                            }
                        } else {
                            // With both requests present Fresco shows the first one it can supply,
                            // full before preview; the blurred request is then unused.
                            imageRequests[0] = fullReq
                            imageRequests[1] = previewReq
                            controller.setFirstAvailableImageRequests(imageRequests)
                        }

                        draweeHolder.setController(controllerBuilder.build())
                    } else {
                        // With no images left the controller is removed, so the hierarchy falls
                        // back to its placeholder.
                        draweeHolder.setController(null)
                    }
                }
            }
        }
        needsRefresh = false

        if (hierarchyDirty) {
            val fw = measureOutput.width
            val fh = measureOutput.height
            if (isCircle) {
                setupCornerStyleCircle(isCircle)
            } else if (cornerEdge != 0) {
                val radius = cornerRadius
                val edges = cornerEdge
                // 15 means all four corners, set with one radius; other masks map each bit to its
                // own corner.
                if (edges == 15) {
                    roundingParams.setRoundAsCircle(false)
                    roundingParams.setCornersRadius(radius.toFloat())
                    hierarchy.setRoundingParams(roundingParams)
                } else if (edges != 0) {
                    // Example: edges 5 with radius 12 gives radii 12, 0, 0, 12, rounding top-left
                    // and bottom-left.
                    val a = if ((edges and 1) != 0) radius.toFloat() else 0f
                    val b = if ((edges and 2) != 0) radius.toFloat() else 0f
                    val c = if ((edges and 8) != 0) radius.toFloat() else 0f
                    val d = if ((edges and 4) != 0) radius.toFloat() else 0f
                    roundingParams.setRoundAsCircle(false)
                    roundingParams.setCornersRadii(a, b, c, d)
                    hierarchy.setRoundingParams(roundingParams)
                } else {
                    roundingParams.setRoundAsCircle(false)
                    roundingParams.setCornersRadius(0f)
                    hierarchy.setRoundingParams(roundingParams)
                }
            } else if (arc != 0) {
                // Example: a fitted size of 200 by 100 gives radius 200; codes 5 to 8 round the
                // top, right, bottom and left pairs of corners.
                val position = arc
                roundingParams.setRoundAsCircle(false)
                when (position) {
                    1 -> roundingParams.setCornersRadii(Math.max(fw, fh).toFloat(), 0f, 0f, 0f)
                    2 -> roundingParams.setCornersRadii(0f, Math.max(fw, fh).toFloat(), 0f, 0f)
                    3 -> roundingParams.setCornersRadii(0f, 0f, Math.max(fw, fh).toFloat(), 0f)
                    4 -> roundingParams.setCornersRadii(0f, 0f, 0f, Math.max(fw, fh).toFloat())
                    5 -> roundingParams.setCornersRadii(Math.max(fw, fh).toFloat(), Math.max(fw, fh).toFloat(), 0f, 0f)
                    6 -> roundingParams.setCornersRadii(0f, Math.max(fw, fh).toFloat(), Math.max(fw, fh).toFloat(), 0f)
                    7 -> roundingParams.setCornersRadii(0f, 0f, Math.max(fw, fh).toFloat(), Math.max(fw, fh).toFloat())
                    8 -> roundingParams.setCornersRadii(Math.max(fw, fh).toFloat(), 0f, 0f, Math.max(fw, fh).toFloat())
                    else -> roundingParams.setCornersRadius(0f)
                }
                hierarchy.setRoundingParams(roundingParams)
            } else {
                roundingParams.setCornersRadius(0f)
                roundingParams.setRoundAsCircle(false)
                hierarchy.setRoundingParams(roundingParams)
            }
        }
        hierarchyDirty = false

        // The background fill shows only when ScaleFitUtils reports an invalid fit; the holder
        // drawable is always drawn on top.
        if (!measureOutput.isValid) {
            bgFillDrawable?.draw(canvas)
        }
        draweeHolder.topLevelDrawable.draw(canvas)
    }

    /**
     * The corner radius is zeroed first so a previous corner style does not apply together with
     * the circle.
     */
    private fun setupCornerStyleCircle(isCircle: Boolean) {
        roundingParams.setCornersRadius(0f)
        roundingParams.setRoundAsCircle(isCircle)
        hierarchy.setRoundingParams(roundingParams)
    }

    /**
     * Returns null for a null image; otherwise a builder whose resize target is set only when the
     * image is well above the view size.
     */
    private fun buildRequest(image: Image?, width: Int, height: Int): ImageRequestBuilder? {
        var resizeOptions: ResizeOptions?
        if (image == null) {
            return null

        }
        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image.url))
        val scaleType = scaleType
        // Example: an image of area 800000 sized 1000 by 800 in a 400 by 300 view gives ratio
        // about 6.67, well above 1.3.
        val ratio = image.area.toFloat() / (width * height)
        if (ratio >= 1.3f) {
            // Image area is at least 30% larger than the view -> downscale it
            val h = image.height
            val w = image.width
            if (scaleType === ScaleType.CENTER_CROP) {
                // Crop covers the view: max(0.4, 0.375) = 0.4 gives 400 by 320; the fitting types
                // below use min and give 375 by 300.
                val div = Math.max(width / w.toFloat(), height / h.toFloat())
                resizeOptions = ResizeOptions(Math.round(w * div), Math.round(h * div))
            } else if (scaleType === ScaleType.CENTER_INSIDE || scaleType === ScaleType.FIT_CENTER || scaleType === ScaleType.FIT_START || scaleType === ScaleType.FIT_END) {
                val div = Math.min(width / w.toFloat(), height / h.toFloat())
                resizeOptions = ResizeOptions(Math.round(w * div), Math.round(h * div))
            } else {
                // FIT_XY and any other scale type are resized to exactly the view size, ignoring
                // the image's aspect ratio.
                resizeOptions = ResizeOptions(width, height)
            }
        } else {
            resizeOptions = null
        }
        builder.setResizeOptions(resizeOptions)
        return builder
    }

    /**
     * Picks the image whose size is closest to the given one, falling back to the first image.
     */
    private fun List<Image>?.findClosestBy(width: Int, height: Int): Image? {
        var bestImage: Image? = null
        if (!isNullOrEmpty()) {
            var bestMagnitude = Integer.MAX_VALUE
            for (image in this!!) {
                // Distance is the sum of width and height differences; for a 300 by 300 target,
                // 400 by 300 (100) beats 200 by 200 (200).
                val magnitude = Math.abs(width - image.width) +
                        Math.abs(height - image.height)
                // Strict comparison keeps the earlier image on ties, so list order decides between
                // equally close sizes.
                if (magnitude < bestMagnitude) {
                    bestMagnitude = magnitude
                    bestImage = image
                }
            }
        }
        // Reached for a non-empty list only when no distance was below Integer.MAX_VALUE; a null
        // or empty list returns null.
        if (bestImage == null) {
            bestImage = this?.firstOrNull()
        }
        return bestImage
    }

    /**
     * Rounds all four corners, same as setCornerRadiusAndEdge with edge mask 15.
     */
    fun setCornerRadius(cornerRadius: Int) = setCornerRadiusAndEdge(cornerRadius, 15)
}
