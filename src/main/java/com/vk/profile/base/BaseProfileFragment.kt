package com.vk.profile.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.imageloader.view.VKImageView
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationArgs
import com.vk.profile.ui.ProfileFragment
import me.brasavel.appkit.fragments.LoaderFragment
import sova.api.ApiRequest2
import sova.api.ResultListener
import sova.x.R

/**
 * The profile screen of the owner given by the "id" argument (negative for a community): the
 * subclass sends the request in a() through load(...) and shows the answer with showHeader.
 */
abstract class BaseProfileFragment : LoaderFragment(R.layout.profile_fragment) {

    protected var uid = 0
        private set
    private var photoView: VKImageView? = null
    private var nameView: TextView? = null
    private var request: ApiRequest2<*>? = null
    private var name: String? = null
    private var photo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getInt(NavigationArgs.ID_KEY) ?: 0
    }

    override fun a(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.a(inflater, container, savedInstanceState)
        photoView = view.findViewById(R.id.profile_photo)
        nameView = view.findViewById(R.id.profile_name)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view made again after the load shows what was loaded; the first one starts the load.
        if (ak) bindHeader() else M()
    }

    override fun onDestroyView() {
        photoView = null
        nameView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        request?.cancel()
        super.onDestroy()
    }

    /**
     * Sends the request; its result goes to onLoaded, an error to the error view (a tap there
     * loads again). A request still running is cancelled first.
     */
    protected fun <T> load(req: ApiRequest2<T>, onLoaded: (T) -> Unit) {
        request?.cancel()
        request = req.setCallback(object : ResultListener<T> {
            override fun onResult(result: T) {
                request = null
                onLoaded(result)
            }

            override fun onError(apiError: ApiRequest2.ApiError) {
                request = null
                onError(ApiRequest2.errorMessage(apiError.code))
            }
        }).exec()
    }

    protected fun showHeader(name: String?, photo: String?) {
        this.name = name
        this.photo = photo
        bindHeader()
        b()
    }

    private fun bindHeader() {
        setTitle(name)
        nameView?.text = name
        if (photo.isNullOrEmpty()) photoView?.clear() else photoView?.load(photo)
    }

    /**
     * Opens the profile of a user (id > 0) or a community (id < 0).
     */
    open class ProfileArgs(id: Int) : FragmentLauncher(ProfileFragment::class.java) {
        init {
            args.putInt(NavigationArgs.ID_KEY, id)
        }

        /** requestInfo: what the screen was opened for (a friend request's message and the like). */
        constructor(id: Int, requestInfo: String?) : this(id) {
            args.putString("request_info", requestInfo)
        }

        /** Where the profile was opened from, for the statistics. */
        fun setRef(ref: String?): ProfileArgs {
            args.putString("ref", ref)
            return this
        }
    }
}
