/*
 * Shows a tip bubble over a full-screen dialog whose dim layer leaves a cut-out around an anchor
 * rectangle. showTip picks the tail side from the half of the screen the anchor is in, hands the
 * anchor and the tail drawable to TipAnchorView inside the inflated layout, then shows an undimmed
 * AlertDialog. On the first pre-draw, a listener clears every ancestor background, installs a
 * touch handler that closes the dialog, and sets BubbleDrawable as the window background.
 * BubbleDrawable draws the dim layer as one path: the hole built by PathFactory, joined to a frame
 * that covers the screen.
 */
package com.vk.common.view.tips

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import com.vk.common.view.BubbleTailDrawable
import com.vk.core.util.Screen
import com.vk.hints.HintsManager.InfoBubbleBuilder.BackgroundStyle
import sova.x.AlertDialogs
import sova.x.R
import kotlin.math.sqrt

class TipDialogs {
    companion object {
        fun showTip(
                activity: Activity,
                title: String?,
                description: String?,
                anchorRect: RectF,
                style: BackgroundStyle,
                cornerRadius: Int,
                clickListener: View.OnClickListener?
        ): AlertDialog {
            val context: Context = activity
            val arrow = BubbleTailDrawable(context,
                    R.drawable.bg_tip_tail_left,
                    R.drawable.bg_tip_tail_top_center,
                    R.drawable.bg_tip_tail_bottom_center,
                    R.drawable.bg_tip_tail_right
            ).apply {
                // Tints the tail drawable with the tip background color by multiplying its pixels.
                setColorFilter(ContextCompat.getColor(context, R.color.tip_background), PorterDuff.Mode.MULTIPLY)
                setPaddingEnabled(false)
            }
            //Определяем положение вью на экране
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Example: on a display 1920 px tall, an anchor centred at y = 1200 is past 960 and
            // gets a bottom tail. An anchor centred at y = 400 gets a top tail.
            val isHintOnBottomHalfScreen = displayMetrics.heightPixels / 2 < anchorRect.centerY()
            if (isHintOnBottomHalfScreen) {
                arrow.showBottomTail()
            } else {
                arrow.showTopTail()
            }

            val tipView = LayoutInflater.from(context).inflate(R.layout.tip_bubble, null, false)
            val titleView = tipView.findViewById<TextView?>(R.id.title)
            if (titleView != null) {
                // Null and empty titles both hide the title view; the text is assigned either way.
                if (title.isNullOrEmpty()) {
                    titleView.visibility = View.GONE
                } else {
                    titleView.visibility = View.VISIBLE
                }
                titleView.text = title
            }
            val bg: View = tipView.findViewById(R.id.bg)
            val textView = tipView.findViewById<TextView>(R.id.description)
            textView?.text = description
            bg.background = arrow
            bg.setPadding(0, 0, 0, 0)

            val maxWidth: Int
            // On tablets the bubble width is limited to Dimens.dp(480f). Elsewhere 1_000_000 leaves it
            // effectively unlimited.
            maxWidth = if (Screen.isTablet(context)) {
                me.brasavel.appkit.utils.Dimens.dp(480f)
            } else {
                1_000_000
            }
            // Because offset is negative, the rect given to the anchor view has its top increased
            // and its bottom decreased by Dimens.dp(2f).
            val offset = -me.brasavel.appkit.utils.Dimens.dp(2f).toFloat()

            val anchorView = tipView.findViewById<TipAnchorView>(R.id.anchor)
            anchorView.setAnchor(RectF(anchorRect.left, anchorRect.top - offset, anchorRect.right, anchorRect.bottom + offset), isHintOnBottomHalfScreen, arrow, 0.72f, maxWidth)

            val dialog = AlertDialogs.AlertDialogBuilder(context).setView(tipView).create()
            // The platform dim is cleared because BubbleDrawable draws its own dim layer with a
            // hole. The translucent status flag and transparent status bar let that layer reach
            // the top edge.
            dialog.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.window.statusBarColor = Color.TRANSPARENT
            }
            dialog.show()
            // A tap on the bubble itself reports to clickListener with the view that was tapped,
            // then closes the tip.
            bg.setOnClickListener {
                clickListener?.onClick(it)
                dialog.dismiss()
            }
            dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tipView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first, so the setup below runs only once, on the
                    // first draw after the dialog views are attached.
                    tipView.viewTreeObserver.removeOnPreDrawListener(this)
                    var curView = tipView
                    var parent = tipView.parent
                    // Walks up to the outermost View in the window and makes each ancestor
                    // transparent, so only the window background, the dim layer, is visible around
                    // the bubble.
                    while (parent is View) {
                        curView = parent
                        curView.setBackgroundColor(Color.TRANSPARENT)
                        parent = curView.parent
                    }
                    // Returns true for every event, so the first touch anywhere, even ACTION_DOWN,
                    // closes the dialog. A touch whose coordinates fall inside anchorRect first
                    // reports a click on bg.
                    curView.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View, event: MotionEvent): Boolean {
                            val dialogContentClicked = anchorRect.contains(event.x, event.y)
                            if (dialogContentClicked) {
                                clickListener?.onClick(bg)
                            }
                            dialog.dismiss()
                            return true
                        }
                    })
                    val background = BubbleDrawable(anchorRect, 0x3d000000, style, cornerRadius)
                    dialog.window.setBackgroundDrawable(background)
                    return true
                }
            })
            return dialog
        }
    }

    /**
     * Full-window translucent layer with a hole over the anchor, shaped by style: Circle, Rect
     * with optional rounded corners, or None, which draws nothing.
     */
    private class BubbleDrawable(rect: RectF, backgroundColor: Int, private val style: BackgroundStyle, private val cornerRadius: Int) : Drawable() {

        companion object {
            /**
             * Shared by every instance; buildPath keeps no state between calls.
             */
            private val pathFactory = PathFactory()
        }

        private val bounds: RectF
        private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var path: Path? = null

        init {
            paint.color = backgroundColor
            if (style == BackgroundStyle.Rect && cornerRadius > 0) {
                // Grows the hole by r(1 - √2/2) on each side, so the arc of each rounded corner
                // passes exactly through a corner of the anchor and no part of the anchor is
                // covered. Example: cornerRadius 20 gives about 5.86 px.
                val expandX = cornerRadius * (1 - sqrt(2.0).toFloat() / 2)
                val expandY = cornerRadius * (1 - sqrt(2.0).toFloat() / 2)
                bounds = RectF(rect.left - expandX, rect.top - expandY, rect.right + expandX, rect.bottom + expandY)
            } else {
                bounds = rect
            }
        }

        override fun draw(canvas: Canvas) {
            if (style == BackgroundStyle.None) return
            // The path is built on the first draw and cached. onBoundsChange rebuilds it whenever
            // the drawable gets new bounds.
            var path = path
            if (path == null) {
                path = pathFactory.buildPath(bounds, getBounds(), style, cornerRadius.toFloat())
                this.path = path
            }
            canvas.drawPath(path, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            path = pathFactory.buildPath(this.bounds, bounds, style, cornerRadius.toFloat())
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity(): Int {
            return if (style == BackgroundStyle.None) PixelFormat.TRANSPARENT else PixelFormat.TRANSLUCENT
        }

        private class PathFactory {
            fun buildPath(area: RectF, rect: Rect, style: BackgroundStyle, cornerRadius: Float): Path {
                val path = Path()
                // The radius is half the diagonal of area, so the circle passes through the
                // corners of area. Example: a 60 by 80 area has diagonal 100 and radius 50.
                val radius = (sqrt(area.height() * area.height() + area.width() * area.width()) / 2).toFloat()
                // Each frame edge lies at least twice the radius from the centre and never inside
                // the drawable bounds, so the frame fully surrounds the hole.
                val left = Math.min(rect.left.toFloat(), area.centerX() - radius * 2)
                val top = Math.min(rect.top.toFloat(), area.centerY() - radius * 2)
                val right = Math.max(rect.right.toFloat(), area.centerX() + radius * 2)
                val bottom = Math.max(rect.bottom.toFloat(), area.centerY() + radius * 2)
                when (style) {
                    BackgroundStyle.Circle -> {
                        // Sweeps a positive, and so clockwise on screen, 359° arc from the
                        // rightmost point. The lineTo below closes the remaining gap.
                        path.moveTo(area.centerX() + radius, area.centerY())
                        path.arcTo(
                                RectF(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius, area.centerY() + radius),
                                0f,
                                359f,
                                false
                        )
                        path.lineTo(area.centerX() + radius, area.centerY())
                    }
                    BackgroundStyle.Rect -> {
                        path.addRoundRect(area,
                                floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius),
                                Path.Direction.CW)
                    }
                    BackgroundStyle.None -> {
                    }
                }
                //соединяем границы view с границами экрана,т.е. получаем непрозрачную вью на весь экран с прозрачным отверстием
                path.lineTo(right, top)
                path.lineTo(left, top)
                path.lineTo(left, bottom)
                path.lineTo(right, bottom)
                path.lineTo(right, top)
                path.close()
                return path
            }
        }
    }
}
