/*
 * Wraps a Uri to support path matching and query lookup during routing. Callers fill segments,
 * then call matchPattern to bind a regex Matcher to one segment. Later group calls read that
 * match's captures. Query lookups delegate to UriRouter.getQueryParam.
 */
package com.vk.common.links

import android.net.Uri
import com.vk.extensions.parseIntOrZero
import java.net.URLDecoder
import java.util.regex.Matcher
import kotlin.text.Regex

/**
 * By default segments holds the whole path as one element, an empty string if the path is null.
 * matcher stays null until matchPattern runs.
 */
internal class UriWrapper(val uri: Uri,
                          var segments: Array<String> = arrayOf(uri.path ?: ""),
                          private var matcher: Matcher? = null) {

    val section: String? = resolve("section")
    // Decoded copy of the uri with "c[name]=" query keys rewritten to "c_name="
    val fixed by lazy { UriWrapper(Uri.parse(URLDecoder.decode(uri.toString()).replace("c\\[([a-z]+)\\]=".toRegex(), "c_$1="))) }
    fun resolve(key: String) = UriRouter.getQueryParam(uri, key)
    /**
     * Only the first two keys are consulted. The second is read only when the first resolves to
     * null.
     */
    fun resolveFirst(vararg keys: String) = resolve(keys[0]) ?: resolve(keys[1])
    fun parseIntParam(key: String) = resolve(key).parseIntOrZero()
    /**
     * True when no keys are given. Fails on any key that is missing or resolves to an empty value.
     */
    fun hasParams(vararg keys: String): Boolean {
        return !keys.any { resolve(it).isNullOrEmpty() }
    }
    /**
     * Needs a prior matchPattern call that matched.
     */
    fun requireGroup(index: Int): String = matcher!!.group(index)
    fun group(index: Int): String? {
        return when {
            // Group 0 is the whole match, so the valid range is 0 through groupCount().
            index < 0 || index > matcher!!.groupCount() -> null
            else -> matcher!!.group(index)
        }
    }
    fun groupAsInt(index: Int): Int = requireGroup(index).parseIntOrZero()
    fun segment(index: Int): String? {
        return when {
            index >= 0 && segments.size > index -> segments[index]
            else -> null
        }
    }
    fun matchesSegment(segment: String, index: Int = 0): Boolean {
        return segments.size > index && segments[index] == segment
    }

    /**
     * pattern is the index of the segment to test. An out-of-range index returns false and leaves
     * any earlier matcher in place. If pattern3 also matches the segment, the match is rejected.
     */
    fun matchPattern(pattern1: Regex, pattern2: Regex = pattern1, pattern3: Regex? = null, pattern: Int = 0): Boolean {
        if (pattern >= 0 && pattern < segments.size) {
            matcher = pattern1.toPattern().matcher(segments[pattern])
            // The matcher always runs so its groups are available; a distinct pattern2 decides the result
            val matched = if (pattern1 !== pattern2) {
                matcher!!.matches()
                pattern2.matches(segments[pattern])
            } else {
                matcher!!.matches()
            }
            if (matched) {
                return when (pattern3) {
                    null -> true
                    else -> !(pattern3.matches(segments[pattern]))
                }
            }
        }
        return false
    }
}
