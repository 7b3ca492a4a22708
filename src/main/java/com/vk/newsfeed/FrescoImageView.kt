/*
 * Displays an image picked from a list of local sizes and a list of remote sizes, sizing itself
 * through ImageMeasurer and drawing an optional background fill under a holder-owned drawable.
 * Setters only record state, raise the imageDirty or cornerStyleDirty flag, and request layout or
 * redraw. onMeasure fills measureResult, which onLayout uses to place the drawable and onDraw uses
 * to pick sizes. onDraw then builds ImageRequests and a new controller when imageDirty is set, and
 * reapplies RoundingParams when cornerStyleDirty is set. So measure must run before layout and
 * draw, and every flag is cleared by the draw that consumes it.
 */
package com.vk.newsfeed

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.controller.c
import com.facebook.drawee.drawable.n
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.b
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.vk.core.common.ImageSizes
import com.vk.core.util.Screen
import com.vk.dto.common.ImageSize
import com.vk.im.ui.R
import com.vk.im.ui.views.ImageMeasurer
import com.vk.im.ui.views.ScaleType
import com.vk.imageloader.ImageLoader
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Implements every callback of c with an empty body. All image drawing goes through the drawable
 * returned by draweeHolder.f().
 */
class FrescoImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle), c{

    /**
     * Acts only when the value changes, so reassigning the same limit triggers no relayout.
     * onMeasure throws if the suggested minimum width exceeds this.
     */
    var maximumWidth: Int = 0
        set(value){
            if (field != value) {
                field = value
                imageDirty = true
                requestLayout()
                invalidate()
            }
        }

    /**
     * Same rule as maximumWidth, checked against the suggested minimum height in onMeasure.
     */
    var maximumHeight: Int = 0
        set(value){
            if (field != value) {
                field = value
                imageDirty = true
                requestLayout()
                invalidate()
            }
        }

    private var circular: Boolean = false
    /**
     * Bit mask of rounded corners, read by onLayout and onDraw. The value 0 disables per-corner
     * rounding, and applyCornerRadius stores 15.
     */
    var cornerEdge: Int = 0
        private set
    private var cornerRadius: Int = 0
    /**
     * Arc shape from 1 to 8. It is applied only when circular is false and cornerEdge is 0.
     */
    private var arc: Int = 0


    private var requestListener: com.facebook.imagepipeline.request.c? = null
    /**
     * Both null and unlisted values map to the same hierarchy constant as FIT_XY. The image is
     * marked dirty because buildRequestBuilder chooses its resize math from this value.
     */
    var scaleType: ScaleType? = null
        set(value) {
            field = value
            when (scaleType) {
                ScaleType.CENTER_CROP -> hierarchy.a(n.b.g)
                ScaleType.CENTER_INSIDE -> hierarchy.a(n.b.f)
                ScaleType.FIT_START -> hierarchy.a(n.b.b)
                ScaleType.FIT_CENTER -> hierarchy.a(n.b.c)
                ScaleType.FIT_END -> hierarchy.a(n.b.d)
                ScaleType.FIT_XY -> hierarchy.a(n.b.a)
                else -> hierarchy.a(n.b.a)
            }
            imageDirty = true
            requestLayout()
            invalidate()
        }
    /**
     * Forwarded to ImageMeasurer on the next measure. Unlike the size limits, it does not mark the
     * image dirty.
     */
    var aspectRatio: Float = 0f
        set(value){
            field = value
            requestLayout()
            invalidate()
        }

    private var bgFillDrawable: Drawable? = null
    /**
     * Lists last passed to setImageSources. They may be this view's own localImageList or
     * remoteImageList, or a list the caller still holds.
     */
    private var localImages: List<ImageSize>? = null
    private var remoteImages: List<ImageSize>? = null

    private val decodeExecutor = com.facebook.imagepipeline.j.a(2, 1)
    private val controllerBuilder = ImageLoader.instance.newControllerBuilder()

    private val roundingParams: RoundingParams
    private val hierarchy: com.facebook.drawee.generic.a
    private val draweeHolder: b<com.facebook.drawee.generic.a>
    /**
     * Two-slot array reused on every rebuild. Slot 0 holds the request built from the remote list
     * and slot 1 the local one.
     */
    private val imageRequests = arrayOfNulls<ImageRequest>(2)

    /**
     * Reused on every measure. measureResult is also read by onLayout and onDraw, so both rely on
     * an earlier onMeasure.
     */
    private val measureState = ImageMeasurer.Params()
    private val measureResult = ImageMeasurer.Result()
    private val localImageList = ArrayList<ImageSize>()
    private val remoteImageList = ArrayList<ImageSize>()

    /**
     * Raised by any change that affects which image is requested and consumed once in onDraw.
     * cornerStyleDirty does the same for rounding.
     */
    private var imageDirty = true
    private var cornerStyleDirty = true

    /**
     * Rounding params and hierarchy must exist before setupAttrsStyle runs, because the scaleType
     * setter and the corner setters write into them.
     */
    init {
        roundingParams = RoundingParams()
        roundingParams.a(RoundingParams.RoundingMethod.BITMAP_ONLY)
        val builder = com.facebook.drawee.generic.b(context.resources)
        hierarchy = builder.a(roundingParams).s()
        draweeHolder = b.a(hierarchy, context)

        val drawable = draweeHolder.f()
        // Routes the drawable's invalidations to this view, and verifyDrawable accepts it so those
        // redraws are honoured.
        drawable.callback = this

        val ta = context.obtainStyledAttributes(attrs, R.styleable.FrescoImageView, defStyle, 0)
        // The TypedArray is read fully before it is recycled on the next line.
        setupAttrsStyle(ta)
        ta.recycle()
    }

    /**
     * Returns the hierarchy value that setFadeDuration sets, widened to Long.
     */
    val fadeDuration: Long
        get() = hierarchy.e().toLong()

    // /////////////////////////////////////////////////////////////////////////
    // // Corners
    private fun resetCornerStyle() {
        // Clears every corner mode so only one style is active. Each corner setter calls this
        // before setting its own field.
        circular = false
        cornerRadius = 0
        cornerEdge = 0
        arc = 0
    }

    private fun setupAttrsStyle(ta: TypedArray) {
        // With no attribute set, the limit defaults to Int.MAX_VALUE, which places no cap in
        // onMeasure.
        maximumWidth = ta.getDimensionPixelSize(R.styleable.FrescoImageView_maxWidth, Int.MAX_VALUE)
        maximumHeight = ta.getDimensionPixelSize(R.styleable.FrescoImageView_maxHeight, Int.MAX_VALUE)

        // Circle is read before cornerRadius. If both attributes are present, applyCornerRadius
        // resets circular, so the radius wins.
        if (ta.hasValue(R.styleable.FrescoImageView_circle)) {
            setIsCircle(ta.getBoolean(R.styleable.FrescoImageView_circle, false))
        }
        if (ta.hasValue(R.styleable.FrescoImageView_cornerRadius)) {
            applyCornerRadius(
                ta.getDimensionPixelSize(
                    R.styleable.FrescoImageView_cornerRadius,
                    Screen.dp(0f)
                )
            )
        }
        scaleType = ScaleType.fromValue(
            ta.getInt(
                R.styleable.FrescoImageView_placeholderScaleType,
                ScaleType.CENTER_INSIDE.value
            )
        )
        // Defaults to -1 when the attribute is missing, and that value is passed straight to
        // ImageMeasurer.
        aspectRatio = ta.getFloat(R.styleable.FrescoImageView_aspectRatio, -1f)
        setPlaceholder(ta.getDrawable(R.styleable.FrescoImageView_placeholder))
        setBgFillDrawable(ta.getDrawable(R.styleable.FrescoImageView_bgFillDrawable))
        setFadeDuration(ta.getInt(R.styleable.FrescoImageView_fadeDuration, 300))

        // Each view starts with no image sources, so the first draw builds no request.
        localImages = null
        remoteImages = null
    }

    public override fun verifyDrawable(who: Drawable): Boolean {
        // Accepts the holder drawable and the background fill so invalidations from either of them
        // redraw this view.
        return (who === draweeHolder.f()) || who === bgFillDrawable || super.verifyDrawable(who)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Calls b() on attach and c() on detach. The temporary-detach overrides below mirror this
        // pairing.
        draweeHolder.b()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        draweeHolder.c()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        draweeHolder.c()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        draweeHolder.b()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Marks the image dirty because onDraw skips loading while the view is not VISIBLE.
        imageDirty = true
    }

    /**
     * All six callbacks of c are left empty, so registering this view in onDraw adds no behaviour.
     */
    override fun a(id: String?) {
        // doNothing
    }

    override fun a(id: String?, data: Any?) {
        // doNothing
    }

    override fun a(id: String?, data: Any?, animatable: Animatable?) {
        // doNothing
    }

    override fun a(id: String?, throwable: Throwable?) {
        // doNothing
    }

    override fun b(id: String?, data: Any?) {
        // doNothing
    }

    override fun b(id: String?, throwable: Throwable?) {
        // doNothing
    }

    // /////////////////////////////////////////////////////////////////////////
    // // View stuff
    /**
     * Changes if we want the image to be circular
     *
     * @param flag *true* or *false*
     */
    fun setIsCircle(flag: Boolean) {
        // Resets the other modes first, so a circle replaces any radius or arc. The change takes
        // effect on the next onDraw.
        resetCornerStyle()
        circular = flag
        cornerStyleDirty = true
        invalidate()
    }

    /**
     * Sets the corner radius
     *
     * @param cornerRadius Corner radius
     */
    fun setCornerRadius(cornerRadius: Int) {
        applyCornerRadius(cornerRadius)
    }

    /**
     * @return the radius of the cornes
     */
    fun getCornerRadius(): Int {
        return cornerRadius
    }

    /**
     * @return the arc of the image
     */
    fun getArc(): Int {
        return arc
    }

    /**
     * Sets the arc for the image
     *
     * @param arc Arc style, 1 to 8
     */
    fun setArc(arc: Int) {
        // Clears radius and circle. Values outside 1 to 8 end up as zero rounding in onDraw.
        resetCornerStyle()
        this.arc = arc
        cornerStyleDirty = true
        invalidate()
    }

    /**
     * Sets the fade duration
     *
     * @param durationMs fade duration, in milliseconds
     */
    fun setFadeDuration(durationMs: Int) {
        hierarchy.a(durationMs)
    }

    /**
     * Applies a color filter to the image drawable
     *
     * @param colorFilter color filter
     */
    fun setColorFilter(colorFilter: ColorFilter) {
        val drawable = draweeHolder.f()
        drawable.colorFilter = colorFilter
        invalidate()
    }

    /**
     * Sets the placeholder by resource id
     *
     * @param resId drawable resource id
     */
    fun setPlaceholder(resId: Int) {
        hierarchy.b(resId)
    }

    /**
     * Sets the placeholder from the drawable
     *
     * @param drawable Drawable for placeholder
     */
    fun setPlaceholder(drawable: Drawable?) {
        hierarchy.b(drawable)
    }

    /**
     * Sets the background fill drawable
     *
     * @param drawable Drawable
     */
    fun setBgFillDrawable(drawable: Drawable?) {
        // Unschedules the old drawable and detaches its callback so it can no longer invalidate
        // this view.
        if (bgFillDrawable != null) {
            unscheduleDrawable(bgFillDrawable)
            bgFillDrawable?.callback = null
        }
        bgFillDrawable = drawable
        if (bgFillDrawable != null) {
            bgFillDrawable?.callback = this
        }
        requestLayout()
        invalidate()
    }

    /**
     * Sets the local image to display
     *
     * @param image Local image source
     */
    fun setLocalImage(image: ImageSize?) {
        // Reuses localImageList, so localImages then points at that list, and the next call's
        // clear() changes it.
        localImageList.clear()
        if (image == null) {
            setImageSources(null, remoteImages)
        } else {
            localImageList.add(image)
            setImageSources(localImageList, remoteImages)
        }
    }

    /**
     * Sets list of images
     *
     * @param images List of images
     */
    fun setLocalImage(images: List<ImageSize>?) {
        // Stores the caller's list itself rather than a copy, and the earlier clear() has no
        // effect on it.
        localImageList.clear()
        if (images == null) {
            setImageSources(null, remoteImages)
        } else {
            setImageSources(images, remoteImages)
        }
    }

    /**
     * Sets the remote image to load from the source
     *
     * @param image Remote image source
     */
    fun setRemoteImage(image: ImageSize?) {
        // Same pattern as the single local setter, using remoteImageList.
        remoteImageList.clear()
        if (image == null) {
            setImageSources(localImages, null)
        } else {
            remoteImageList.add(image)
            setImageSources(localImages, remoteImageList)
        }
    }

    /**
     * Sets list of images
     *
     * @param images List of images
     */
    fun setRemoteImage(images: List<ImageSize>?) {
        remoteImageList.clear()
        if (images == null) {
            setImageSources(localImages, null)
        } else {
            setImageSources(localImages, images)
        }
    }

    /**
     * Drops requestListener and marks the image dirty, so the next draw builds fresh requests
     * against the new lists.
     */
    private fun setImageSources(localImages: List<ImageSize>?, remoteImages: List<ImageSize>?) {
        this.localImages = localImages
        this.remoteImages = remoteImages
        imageDirty = true
        requestListener = null
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wPadding = paddingLeft + paddingRight
        val hPadding = paddingTop + paddingBottom
        val minWidth = suggestedMinimumWidth
        val minHeight = suggestedMinimumHeight

        // Enforces min ≤ max before measuring. The two checks throw different exception types.
        if (minWidth > maximumWidth) {
            throw IllegalStateException("minWidth is greater than maxWidth")
        }
        if (minHeight > maximumHeight) {
            throw IllegalArgumentException("minHeight is greater than maxHeight")
        }

        // Local sizes take precedence. The remote default is used only when no local default
        // exists, and with neither, zero image dimensions are passed on.
        var closestSize: ImageSize? = ImageSizes.pickDefault(localImages)
        if (closestSize == null) {
            closestSize = ImageSizes.pickDefault(remoteImages)
        }

        measureState.imageWidth = closestSize?.width ?: 0
        measureState.imageHeight = closestSize?.height ?: 0
        measureState.widthSpec = widthMeasureSpec
        measureState.heightSpec = heightMeasureSpec
        measureState.minWidth = minWidth
        measureState.minHeight = minHeight
        measureState.maxWidth = maximumWidth
        measureState.maxHeight = maximumHeight
        measureState.paddingHorizontal = wPadding
        measureState.paddingVertical = hPadding
        measureState.scaleType = scaleType
        measureState.aspectRatio = aspectRatio
        // Fills measureResult, including the content size that onLayout and onDraw read later.
        ImageMeasurer.measure(measureState, measureResult)

        setMeasuredDimension(measureResult.width, measureResult.height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Layout the image according to the scale mode

        var l = paddingLeft
        var t = paddingTop
        // The edges are converted to view-local coordinates by subtracting left and top.
        var r = right - left - paddingRight
        var b = bottom - top - paddingBottom
        val cx = l + (r - l) / 2
        val cy = t + (b - t) / 2
        val w = measureResult.contentWidth
        val h = measureResult.contentHeight

        // The fill covers the whole padded area, and only when measureResult does not report that
        // the image fills the view.
        if (bgFillDrawable != null && !measureResult.fillsView()) {
            bgFillDrawable?.setBounds(l, t, r, b)
        }

        // Only rounded corners need the drawable fitted to the image itself
        if (cornerEdge != 0 && cornerRadius > 0) {
            // With rounded corners the bounds shrink to the content. Example: a 400x300 view with
            // no padding and 200x150 content under CENTER_INSIDE gives cx=200 and cy=150, so the
            // bounds are 100,75 to 300,225.
            if (scaleType == ScaleType.CENTER_INSIDE || scaleType == ScaleType.FIT_CENTER) {
                l = cx - w / 2
                t = cy - h / 2
                r = l + w
                b = t + h
            } else if (scaleType == ScaleType.FIT_START) {
                r = l + w
                b = t + h
            } else if (scaleType == ScaleType.FIT_END) {
                // FIT_END anchors the content at the bottom right. In the same example the bounds
                // become 200,150 to 400,300.
                l = r - w
                t = b - h
                r = l + w
                b = t + h
            }
        }

        // Every other case keeps the full padded box.
        draweeHolder.f().setBounds(l, t, r, b)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Loading needs a dirty flag, a positive content size and visibility. Without the size
        // check, the division in buildRequestBuilder would use a zero-sized target.
        if (imageDirty && measureResult.contentWidth > 0 && measureResult.contentHeight > 0 && visibility == VISIBLE) {
            val width = measureResult.width
            val height = measureResult.height
            val hasLocal = !localImages.isNullOrEmpty()
            val hasRemote = !remoteImages.isNullOrEmpty()

            if (hasLocal || hasRemote) {
                // Built from whichever local size is nearest the measured view size.
                val localRequest = buildRequestBuilder(pickClosestSize(localImages, width, height), width, height)
                    ?.a(requestListener)
                    ?.o()
                // Despite its name, this request is built from the remote list's nearest size, at
                // MEDIUM priority.
                val localPreviewRequest = buildRequestBuilder(pickClosestSize(remoteImages, width, height), width, height)
                    ?.a(requestListener)
                    ?.a(Priority.MEDIUM)
                    ?.o()
                // Uses the remote list's low-resolution pick at HIGH priority, with decodeExecutor
                // attached.
                val remoteRequest = buildRequestBuilder(
                    remoteImages?.let { ImageSizes.pickLowRes(it) },
                    width, height
                )
                    ?.a(decodeExecutor)
                    ?.a(Priority.HIGH)
                    ?.o()

                val oldController = draweeHolder.d()
                // The previous controller is handed to the builder before any requests are set.
                val ctrlBuilder = controllerBuilder.b().a(oldController)
                // When both requests exist, they go in as an array with the remote-based one
                // first. Otherwise whichever single request exists is used.
                if (localRequest != null && localPreviewRequest != null) {
                    imageRequests[0] = localPreviewRequest
                    imageRequests[1] = localRequest
                    ctrlBuilder.a(imageRequests)
                } else if (localRequest != null) {
                    ctrlBuilder.b(localRequest)
                } else if (localPreviewRequest != null) {
                    // When b() of the low-res request differs from the preview's, both requests
                    // are set, the low-res one through c(). When they match, only the preview is
                    // set.
                    if (localPreviewRequest.b() != remoteRequest?.b()) {
                        ctrlBuilder.b(localPreviewRequest)
                        ctrlBuilder.c(remoteRequest)
                    } else {
                        ctrlBuilder.b(localPreviewRequest)
                    }
                }
                // Passes this view with its empty callbacks and a null value, then hands the
                // result of f() to the holder.
                ctrlBuilder.a(this).a(null as Any?)
                draweeHolder.a(controllerBuilder.f())
            }
        }
        // Cleared even when loading was skipped, so a skipped draw retries only after a setter or
        // setVisibility raises the flag again.
        imageDirty = false

        if (cornerStyleDirty) {
            val width = measureResult.contentWidth
            val height = measureResult.contentHeight
            // The order of checks sets precedence: circle first, then the corner mask, then arc,
            // then no rounding.
            if (circular) {
                setupCornerStyleCircle(circular)
            } else if (cornerEdge != 0) {
                // Edge bits: 1 top left, 2 top right, 4 bottom left, 8 bottom right; 15 is all of them
                if (cornerEdge == 15) {
                    // A mask of 15 applies one radius uniformly instead of four separate values.
                    roundingParams.a(false)
                    roundingParams.a(cornerRadius.toFloat())
                    hierarchy.a(roundingParams)
                } else if (cornerEdge != 0) {
                    // Each set bit gives its corner the full radius. Example: mask 5 (1 and 4)
                    // rounds only topLeft and botLeft.
                    val topLeft = if (cornerEdge and 1 != 0) cornerRadius.toFloat() else 0f
                    val topRight = if (cornerEdge and 2 != 0) cornerRadius.toFloat() else 0f
                    val botRight = if (cornerEdge and 8 != 0) cornerRadius.toFloat() else 0f
                    val botLeft = if (cornerEdge and 4 != 0) cornerRadius.toFloat() else 0f
                    roundingParams.a(false)
                    roundingParams.a(topLeft, topRight, botRight, botLeft)
                    hierarchy.a(roundingParams)
                } else {
                    roundingParams.a(false)
                    roundingParams.a(0f)
                    hierarchy.a(roundingParams)
                }
            } else if (arc != 0) {
                roundingParams.a(false)
                when (arc) {
                    1 -> {
                        // The radius is the larger content side. With 200x100 content it is 200,
                        // and arc 1 places it in the same argument slot as topLeft in the mask
                        // branch.
                        val radius = max(width, height).toFloat()
                        roundingParams.a(radius, 0f, 0f, 0f)
                    }
                    2 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(0f, radius, 0f, 0f)
                    }
                    3 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(0f, 0f, radius, 0f)
                    }
                    4 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(0f, 0f, 0f, radius)
                    }
                    5 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(radius, radius, 0f, 0f)
                    }
                    6 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(0f, radius, radius, 0f)
                    }
                    7 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(0f, 0f, radius, radius)
                    }
                    8 -> {
                        val radius = max(width, height).toFloat()
                        roundingParams.a(radius, 0f, 0f, radius)
                    }
                    else -> {
                        // Any arc value outside 1 to 8 falls back to zero rounding.
                        roundingParams.a(0f)
                    }
                }
                hierarchy.a(roundingParams)
            } else {
                // No style is set, so rounding is reset to zero and the hierarchy is updated.
                roundingParams.a(0f)
                roundingParams.a(false)
                hierarchy.a(roundingParams)
            }
        }
        // Cleared once so rounding is not rebuilt on later draws until a corner setter raises the
        // flag.
        cornerStyleDirty = false

        if (!measureResult.fillsView()) {
            // The fill is drawn before the image so it sits underneath.
            bgFillDrawable?.draw(canvas)
        }

        // Drawn last, using the bounds set in onLayout.
        draweeHolder.f().draw(canvas)
    }

    /**
     * The radius is zeroed before the flag is applied, then the params are pushed to the
     * hierarchy.
     */
    private fun setupCornerStyleCircle(circular: Boolean) {
        roundingParams.a(0f)
        roundingParams.a(circular)
        hierarchy.a(roundingParams)
    }

    private fun buildRequestBuilder(image: ImageSize?, width: Int, height: Int): ImageRequestBuilder? {
        if (image == null) {
            return null
        }

        // The request is keyed by the parsed image url.
        val builder = ImageRequestBuilder.a(Uri.parse(image.url))
        val scaleType = scaleType
        var resizeOptions: com.facebook.imagepipeline.common.d? = null

        // Compares the source area with the target area. Example: area 500000 against a 400x300
        // target (120000) gives about 4.17, which crosses the 1.3 threshold, so the image is
        // resized.
        val density = image.area.toFloat() / (width * height)
        if (density >= 1.3f) { // Resize sources noticeably larger than the target
            val iw = image.width
            val ih = image.height
            if (scaleType == ScaleType.CENTER_CROP) {
                // The scale covers both sides. A 1000x500 source into 400x300 gives max(0.4, 0.6)
                // = 0.6, so the resize is 600x300.
                val sc = max(width / iw.toFloat(), height / ih.toFloat())
                resizeOptions = com.facebook.imagepipeline.common.d(Math.round(iw * sc), Math.round(ih * sc))
            } else if (scaleType == ScaleType.CENTER_INSIDE ||
                scaleType == ScaleType.FIT_START ||
                scaleType == ScaleType.FIT_CENTER ||
                scaleType == ScaleType.FIT_END
            ) {
                // The scale fits inside both sides. The same source gives min(0.4, 0.6) = 0.4, so
                // the resize is 400x200.
                val sc = min(width / iw.toFloat(), height / ih.toFloat())
                resizeOptions = com.facebook.imagepipeline.common.d(Math.round(iw * sc), Math.round(ih * sc))
            } else {
                // FIT_XY and null scale types resize to the exact target size.
                resizeOptions = com.facebook.imagepipeline.common.d(width, height)
            }
        }

        // Below the threshold, resizeOptions stays null.
        return builder.a(resizeOptions)
    }

    private fun pickClosestSize(images: List<ImageSize>?, width: Int, height: Int): ImageSize? {
        var bestImage: ImageSize? = null
        if (images != null && !images.isEmpty()) {
            // Scores each size by Manhattan distance and keeps the first minimum. Example: for a
            // 400x300 target, 320x240 scores 140 and 640x480 scores 420, so 320x240 wins.
            var dist = Integer.MAX_VALUE
            for (img in images) {
                val d = abs(width - img.width) + abs(height - img.height)
                if (d < dist) {
                    bestImage = img
                    dist = d
                }
            }
        }
        if (bestImage != null) {
            return bestImage
        }
        // Fallback
        return if (images != null) {
            ImageSizes.pickDefault(images)
        } else null
    }

    // Rounds all four corners (edge mask 15)
    private fun applyCornerRadius(cornerRadius: Int) {
        // Resets the circle and arc, then rounds all four corners with the same radius on the next
        // draw.
        resetCornerStyle()
        this.cornerRadius = cornerRadius
        cornerEdge = 15
        cornerStyleDirty = true
        invalidate()
    }
}
