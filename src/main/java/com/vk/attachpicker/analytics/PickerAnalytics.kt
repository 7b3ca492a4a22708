/*
 * PickerAnalytics gathers picker usage in singleton state: how each selected URI was picked, which
 * URIs were opened in full view, and the latest edit. sendStatistics flushes all of it as tracker
 * events and then resets it. Each batch goes out twice: once with dotted upper-case names to two
 * trackers, and once with names rewritten by statlogMapper to a third. The fields are plain
 * mutable collections with no locking, so callers share one state.
 */
package com.vk.attachpicker.analytics

import android.net.Uri
import android.support.v4.util.ArraySet
import android.util.ArrayMap
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.attachpicker.apifilter.ApiFilterWrapper
import com.vk.attachpicker.stickers.ImageSticker
import com.vk.attachpicker.stickers.StickersState
import com.vk.attachpicker.stickers.text.TextSticker

object PickerAnalytics {
    private val identityMapper: (String) -> String = { it }
    /**
     * For example, "UI.PICKER.EDIT" becomes "ui_picker_edit".
     */
    private val statlogMapper: (String) -> String = { it.replace(".", "_").toLowerCase() }

    private var forIm = false
    /**
     * Keyed by Uri, so picking the same item again replaces its earlier state.
     */
    private val selections = ArrayMap<Uri, SelectionState>()
    /**
     * A set, so opening the same URI repeatedly counts once.
     */
    private val fullViewUris = ArraySet<Uri>()
    private var editState: EditState? = null

    @JvmStatic
    fun setForIm(chatId: Int?) {
        // A null, zero or negative chat id gives false.
        forIm = (chatId ?: 0) > 0
    }

    @JvmStatic
    fun putFullViewSelection(pos: Int, isQuick: Boolean, value: Uri) {
        selections[value] = SelectionState(
            fromFullView = true,
            quick = isQuick,
            position = pos
        )
    }

    @JvmStatic
    fun putQuickSelection(pos: Int, fromFullView: Boolean, value: Uri) {
        // Unlike putFullViewSelection, quick is always true here and fromFullView comes from the
        // caller.
        selections[value] = SelectionState(
            fromFullView = fromFullView,
            quick = true,
            position = pos
        )
    }

    @JvmStatic
    fun removeSelection(value: Uri) {
        selections.remove(value)
    }

    @JvmStatic
    fun addFullViewUri(value: Uri) {
        fullViewUris.add(value)
    }

    @JvmStatic
    fun resetEdit(result: Uri) {
        // The result argument is not used. The all-false EditState still counts as edit state, so
        // the next flush sends an EDIT event with saved=false.
        editState = EditState()
    }

    @JvmStatic
    fun recordEdit(
        camera: Boolean,
        stickersState: StickersState,
        drawing: Boolean,
        filter: ApiFilterWrapper,
        relX: Float
    ) {
        // Only ImageSticker counts as stickers and only TextSticker as text. filters is true for
        // any filter id other than "FILTER_ID_ORIGINAL", and autoEnhance only when relX is
        // positive.
        editState = EditState(
            saved = true,
            drawing = drawing,
            stickers = stickersState.stickers.any { it is ImageSticker },
            text = stickersState.stickers.any { it is TextSticker },
            filters = filter.id != "FILTER_ID_ORIGINAL",
            camera = camera,
            autoEnhance = relX > 0f
        )
    }

    fun sendStatistics() {
        // With nothing recorded, this returns without sending events or touching state.
        if (selections.isEmpty() && editState == null && fullViewUris.isEmpty())
            return

        sendEvents(identityMapper, listOf("FabricTracker", "LoggingTracker"))
        sendEvents(statlogMapper, listOf("StatlogTracker"))

        // Clearing happens only after both sends, so both tracker groups see the same data.
        selections.clear()
        fullViewUris.clear()
        editState = null
    }

    @JvmStatic
    private fun sendEvents(
        mapper: (String) -> String,
        classNames: List<String>
    ) {
        // Sends one SELECTION event per selected URI.
        selections.values.forEach { selection ->
            VkTracker.track(
                Event.Builder()
                    .setName(mapper("UI.PICKER.SELECTION"))
                    .putBoolean("for_im", forIm)
                    .putNumber("position", selection.position)
                    .putBoolean("full_view", selection.fromFullView)
                    .putBoolean("quick", selection.quick)
                    .setTrackers(classNames)
                    .build()
            )
        }
        editState?.let { editState ->
            VkTracker.track(
                Event.Builder()
                    .setName(mapper("UI.PICKER.EDIT"))
                    .putBoolean("for_im", forIm)
                    .putBoolean("saved", editState.saved)
                    .putBoolean("camera", editState.camera)
                    .putBoolean("drawing", editState.drawing)
                    .putBoolean("stickers", editState.stickers)
                    .putBoolean("text", editState.text)
                    .putBoolean("filters", editState.filters)
                    .putBoolean("auto_enhance", editState.autoEnhance)
                    .setTrackers(classNames)
                    .build()
            )
        }
        // FULL_VIEW is sent whenever there is no edit state or the edit did not come from the
        // camera, even with a count of 0. For example, a single recorded selection still yields
        // FULL_VIEW with count 0.
        if (editState?.camera != true) {
            VkTracker.track(
                Event.Builder()
                    .setName(mapper("UI.PICKER.FULL_VIEW"))
                    .putBoolean("for_im", forIm)
                    .putNumber("count", fullViewUris.size)
                    .setTrackers(classNames)
                    .build()
            )
        }
    }

    /**
     * Hand-written value equality over all three fields, in the shape of a data class.
     */
    private class SelectionState(
        val fromFullView: Boolean,
        val quick: Boolean,
        val position: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SelectionState) return false

            if (fromFullView != other.fromFullView) return false
            if (quick != other.quick) return false
            if (position != other.position) return false

            return true
        }

        /**
         * For fromFullView=true, quick=false and position 2: 1, then 31*1+0=31, then 31*31+2=963.
         */
        override fun hashCode(): Int {
            var result = if (fromFullView) 1 else 0
            result = 31 * result + (if (quick) 1 else 0)
            result = 31 * result + position
            return result
        }

        override fun toString(): String {
            return "Selection(fromFullView=$fromFullView, quick=$quick, pos=$position)"
        }
    }

    /**
     * All defaults are false, which is the state resetEdit installs.
     */
    private class EditState(
        val saved: Boolean = false,
        val drawing: Boolean = false,
        val stickers: Boolean = false,
        val text: Boolean = false,
        val filters: Boolean = false,
        val camera: Boolean = false,
        val autoEnhance: Boolean = false
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EditState) return false

            if (saved != other.saved) return false
            if (drawing != other.drawing) return false
            if (stickers != other.stickers) return false
            if (text != other.text) return false
            if (filters != other.filters) return false
            if (camera != other.camera) return false
            if (autoEnhance != other.autoEnhance) return false

            return true
        }

        /**
         * Folds the seven flags in declaration order with the multiplier 31, so equal states hash
         * equally.
         */
        override fun hashCode(): Int {
            var result = if (saved) 1 else 0
            result = 31 * result + (if (drawing) 1 else 0)
            result = 31 * result + (if (stickers) 1 else 0)
            result = 31 * result + (if (text) 1 else 0)
            result = 31 * result + (if (filters) 1 else 0)
            result = 31 * result + (if (camera) 1 else 0)
            result = 31 * result + (if (autoEnhance) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Edit(saved=$saved, drawing=$drawing, stickers=$stickers, text=$text, filters=$filters, camera=$camera, autoEnhance=$autoEnhance)"
        }
    }
}
