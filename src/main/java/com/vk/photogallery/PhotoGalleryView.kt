/*
 * Hosts a photo grid: init reads styling attributes and builds the adapter, grid layout manager
 * and selection controller, then onFinishInflate inflates the recycler and progress wheel and
 * wires them to those objects. onMeasure sets the column count from the measured width, and
 * setData hands state to the adapter and swaps the progress wheel for the grid. Because recycler
 * and progress are lateinit, setData and any access to them must wait until onFinishInflate has
 * run.
 */
package com.vk.photogallery

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.pnikosis.materialishprogress.ProgressWheel
import com.vk.mediastore.MediaStoreEntry
import com.vk.photoviewer.PhotoViewer
import kotlin.math.roundToInt

class PhotoGalleryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var itemPadding: Int = 0
    private var preferredItemSize: Int = 0
    private var accentColor = Color.WHITE
    private var checkColor = Color.BLACK

    private val adapter: PhotoGalleryAdapter
    private val layoutManager: GridLayoutManager
    private val selectionController: SelectionController

    init {

        // Keeps 111 when no attribute set is given or the attribute is absent.
        var mediaType = 111

        if (attrs != null) {
            val t = context.obtainStyledAttributes(attrs, R.styleable.PhotoGalleryView)

            itemPadding = t.getDimensionPixelSize(R.styleable.PhotoGalleryView_itemPadding, 0)
            // Falls back to 120dp in pixels, for example 360 px at density 3. Without attrs this
            // block is skipped, preferredItemSize stays 0 and onMeasure never changes the span
            // count.
            preferredItemSize = t.getDimensionPixelSize(
                    R.styleable.PhotoGalleryView_preferredItemSize,
                    (120f * context.resources.displayMetrics.density).roundToInt())
            accentColor = t.getColor(R.styleable.PhotoGalleryView_accentColor, accentColor)
            checkColor = t.getColor(R.styleable.PhotoGalleryView_checkColor, checkColor)

            mediaType = t.getInt(R.styleable.PhotoGalleryView_mediaType, 111)

            // Must come after every read, since the TypedArray is unusable once recycled.
            t.recycle()
        }

        adapter = PhotoGalleryAdapter(context, accentColor, checkColor, preferredItemSize)
        // One column is only a starting value, replaced on each measure pass while
        // preferredItemSize is positive.
        layoutManager = GridLayoutManager(context, 1)
        selectionController = SelectionController(this, preferredItemSize, mediaType)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        LayoutInflater.from(context).inflate(R.layout.lg_layout, this, true)
        recycler = findViewById(R.id.lg_recycler)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.itemAnimator = null
        recycler.clipToPadding = false
        // Negative padding of half the item padding on every side, with clipToPadding off, lets
        // content reach that far past the recycler's own bounds.
        recycler.addItemDecoration(SpacingItemDecoration(itemPadding / 2))
        recycler.setPadding(-itemPadding / 2, -itemPadding / 2, -itemPadding / 2, -itemPadding / 2)
        progress = findViewById(R.id.lg_progress)
        progress.barColor = accentColor
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // Width 1000 with size 360 gives 2.78, rounded to 3 columns; width 100 gives 0 and is
        // raised to 1. This is set before super.onMeasure so children measure with the new span.
        if (preferredItemSize > 0) layoutManager.spanCount = (width / preferredItemSize.toFloat()).roundToInt().coerceAtLeast(1)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun refreshItem(position: Int) = adapter.notifyItemChanged(position)
    internal fun setAdapterListener(listener: PhotoGalleryAdapter.AdapterListener) = adapter.setListener(listener)
    internal fun setData(data: PhotoGalleryState) {
        adapter.setData(data)

        // Only the first reveal, or one after the recycler was hidden, fades in; later updates
        // swap data without animating.
        val needToAnimate = recycler.visibility != View.VISIBLE

        progress.visibility = View.INVISIBLE

        recycler.visibility = View.VISIBLE
        if (needToAnimate) {
            recycler.alpha = 0f
            recycler.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
        }
    }

    val selection: List<MediaStoreEntry> get() = selectionController.selection
    val state: PhotoGalleryState get() = adapter.data.copy()

    fun setCallback(callback: ViewFactory) {
        selectionController.setCallback(callback)
    }

    lateinit var recycler: RecyclerView
    lateinit var progress: ProgressWheel

    val photoViewer: PhotoViewer get() = selectionController.photoViewer

    /**
     * Supplied through setCallback and passed to the selection controller.
     */
    interface ViewFactory {
        fun createView(parent: ViewGroup): View
        fun getLabel(value: Int, itemType: Int): String?
        fun createLayoutParams(): WindowManager.LayoutParams
    }
}
