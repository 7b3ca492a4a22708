/*
 * Declares an activity that adds nothing of its own to FragmentWrapperActivity.
 */
package com.vk.search

import sova.x.FragmentWrapperActivity

class DiscoverSearchActivity : FragmentWrapperActivity()
