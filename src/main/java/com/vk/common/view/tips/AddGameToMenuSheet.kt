/*
 * Bottom sheet that asks whether to add a game to the menu, showing the game's title inside a
 * formatted heading and its photo in a round image. TipBottomSheet wraps the view from createView
 * with the action button labelled by getActionText. newInstance is the way to create it, because
 * createView reads title and photo back from the fragment arguments.
 */
package com.vk.common.view.tips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.imageloader.view.VKCircleImageView
import sova.x.R

class AddGameToMenuSheet : TipBottomSheet() {
    companion object {
        private const val ARG_PHOTO = "arg_photo"
        private const val ARG_TITLE = "arg_title"

        @JvmStatic
        fun newInstance(title: String?, photo: String?): AddGameToMenuSheet {
            return AddGameToMenuSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_PHOTO, photo)
                }
            }
        }
    }

    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        val view = inflater.inflate(R.layout.bottom_sheet_add_game_to_menu, group, false)
        // The title argument fills the placeholder of the format string. A null title is replaced
        // with an empty string.
        view.findViewById<TextView>(R.id.title).text = getString(R.string.game_add_to_menu_title, arguments?.getString(ARG_TITLE) ?: "")
        view.findViewById<VKCircleImageView>(R.id.photo).load(arguments?.getString(ARG_PHOTO))
        return view
    }

    override fun getActionText(): String {
        return getString(R.string.game_add_to_menu)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Hides the system bars each time the sheet resumes. Any exception is swallowed,
            // including the one from !! when the dialog has no window, so the sheet still shows.
            dialog.window!!.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } catch (ignored: Exception) {
        }

    }
}
