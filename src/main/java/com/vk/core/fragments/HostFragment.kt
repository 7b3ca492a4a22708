package com.vk.core.fragments

/**
 * A fragment a navigation host shows as one of its screens; the host hands it to the parts that
 * work on the shown screen (its lists' layout managers, presenters).
 */
open class HostFragment : com.vk.common.fragment.BaseFragment()
