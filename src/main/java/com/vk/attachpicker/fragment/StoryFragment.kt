/*
 * Shows the story entry point inside the attach picker: a steady circle and a growing circle whose
 * scale, opacity and color follow a swipe offset fed in through updateCircles. The story camera
 * opens either on click or when the swipe settles past a threshold. Opening it first requests
 * camera and storage permissions, reports the action through StoryReporter, then starts
 * CreateStoryActivity with request code 200. The gesture field records whether the camera was
 * reached by tap or swipe; it is reported with each event, saved with lastOffset across state
 * restoration, and reset to SWIPE once a result arrives.
 */
package com.vk.attachpicker.fragment

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vk.attachpicker.AttachActivity
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ColorUtils2 as ColorUtils
import com.vk.core.util.MathUtils
import com.vk.core.util.Screen
import com.vk.extensions.inflatePickerStory
import com.vk.extensions.setGuardedClick
import com.vk.permission.PermissionHelper
import com.vk.stories.CreateStoryActivity
import sova.x.R
import sova.x.ViewUtils
import sova.x.auth.AuthSession
import kotlin.math.min
import kotlin.math.sqrt

class StoryFragment : Fragment() {

    private lateinit var background: ShapeDrawable
    private lateinit var steadyCircle: ImageView
    private lateinit var growingCircle: ImageView

    /**
     * Offset from the previous updateCircles call, used to tell whether the swipe is moving toward
     * lower offsets.
     */
    private var lastOffset = 0f
    /**
     * True while the container sees a DOWN or MOVE event; an automatic camera open is only
     * scheduled when this is false.
     */
    private var touching = false
    private val handler = Handler(Looper.getMainLooper())
    private var peerId: Int = 0
    private var gesture = StoryReporter.Gesture.SWIPE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        peerId = arguments.getInt("peer_id", 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View? {
        val view = container.inflatePickerStory(R.layout.picker_story_fragment, false)

        // Returns false so the touch is not consumed and the container still handles it normally.
        container.setOnTouchListener { _, event ->
            touching = event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN
            false
        }
        background = ShapeDrawable(OvalShape())
        background.paint.color = lightGrayColor
        growingCircle = view.findViewById(R.id.growing_circle)
        steadyCircle = view.findViewById(R.id.steady_circle)
        steadyCircle.background = background
        view.setGuardedClick { dispatchTakeStory() }

        updatePadding(view)

        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        updatePadding(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable("gesture", gesture)
        outState.putFloat("lastOffset", lastOffset)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState == null) return

        gesture = savedInstanceState.getSerializable("gesture") as StoryReporter.Gesture
        lastOffset = savedInstanceState.getFloat("lastOffset")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            200 -> {
                if (resultCode == Activity.RESULT_OK) {
                    StoryReporter.reportStoryAction(StoryReporter.Action.SEND_MESSAGE,
                            StoryReporter.AttachType.STORY,
                            gesture, peerId)

                    activity.setResult(Activity.RESULT_OK, data)
                    activity.finish()
                } else {
                    closeAttachPicker()
                }
                // Reset after every result, so a tap marked by markTapGesture is reported for one
                // camera session only.
                gesture = StoryReporter.Gesture.SWIPE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending delayed dispatchTakeStory so it cannot fire after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    fun markTapGesture() {
        gesture = StoryReporter.Gesture.TAP
    }

    fun updateCircles(offset: Float, width: Int): Boolean {
        // Returns false without touching the circles when the view has not been created or was
        // already destroyed.
        view ?: return false

        // Scale shrinks linearly from 3 at offset 0 to 1 at offset 1; offset 0.5 gives 2.
        growingCircle.scaleX = 3f - 2 * offset
        growingCircle.scaleY = 3f - 2 * offset
        growingCircle.translationX = (width / 2).toFloat()
        steadyCircle.translationX = (width / 2).toFloat()

        // Fully opaque up to offset 0.75, then fading: offset 0.9 gives 0.4 and offset 1 gives 0.
        steadyCircle.alpha = min(1f, 4 * (1 - offset))
        steadyCircle.invalidate()

        // The color ratio only ramps between offsets 0.65 and 0.7: offset 0.6625 gives 0.25, which
        // the square root turns into 0.5; below 0.65 it is 0, above 0.7 it is 1.
        var linear = 20f * offset - 13f
        linear = MathUtils.clamp(linear, 0f, 1f)
        linear = sqrt(linear)

        background.paint.color = ColorUtils.blendColors(accentBlueColor, lightGrayColor, linear)

        // An unchanged offset also counts as forward.
        val forward = lastOffset - offset >= 0
        lastOffset = offset
        // Below 0.65, moving forward and untouched, the camera opens after 200 ms unless a later
        // call cancels it; any earlier pending open is replaced, and true tells the caller an open
        // was scheduled. Moving backward cancels a pending open.
        if (offset < 0.65f && forward) {
            if (!touching) {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(this::dispatchTakeStory, 200L)
                return true
            }
        } else if (!forward) {
            handler.removeCallbacksAndMessages(null)
        }

        return false
    }

    private fun closeAttachPicker() {
        (activity as AttachActivity?)?.close()
    }

    private fun dispatchTakeStory() {
        val fm = activity
        // On success the action is logged as OPEN_CAMERA and the story editor opens with the peer
        // id; a denied permission closes the whole attach picker.
        PermissionHelper.requestPermissionsWithFragment(fm, PermissionHelper.cameraStoragePermissions, R.string.permissions_intent_story, R.string.permissions_intent_story_settings,
            fun() {
                StoryReporter.reportStoryAction(StoryReporter.Action.OPEN_CAMERA,
                        StoryReporter.AttachType.STORY,
                        gesture, peerId)

                val intent = Intent(activity, CreateStoryActivity::class.java)
                intent.putExtra("open_from", "im")
                intent.putExtra("publish_from_id", AuthSession.getCurrent().userId)
                intent.putExtra("story_target", 0)
                intent.putExtra("recipient_name", peerId)
                startActivityForResult(intent, 200)

            }, fun(_: List<String>) {
                closeAttachPicker()
            })
    }

    companion object {
        /**
         * Resolved once from the application context when the class is first used, not per
         * fragment.
         */
        private val lightGrayColor = AppContextHolder.appContext.resources.getColor(R.color.light_gray)
        private val accentBlueColor = AppContextHolder.appContext.resources.getColor(R.color.accent_blue)

        private fun updatePadding(root: View) {
            // root.height is 0 before layout, so the padding is set afterwards. Top padding is
            // half of what is left of 66% of the height after subtracting Screen.dp(64).
            ViewUtils.runWhenLaidOut(root, false, Runnable {
                val totalHeight = (root.height.toDouble() * 0.66).toInt()
                val halfCirclesHeight = Screen.dp(32 + 32)
                val result = (totalHeight - halfCirclesHeight) / 2
                root.setPadding(0, result, 0, 0)
            })
        }
    }
}
