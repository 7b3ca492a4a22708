/*
 * Turns a link into a screen by matching the path's first segment against fixed patterns, taking
 * ids from the match groups and the query, and calling LinkOpener2 or a fragment builder. Each
 * route returns false when the link is not its kind, so a caller can try routes one after another.
 * The patterns are compiled once and there is no mutable state. Inside openUri the branches are
 * checked in order and the first one that matches decides.
 */
package com.vk.common.links

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import sova.x.fragments.WikiViewFragment
import sova.x.fragments.market.GoodFragment
import sova.x.fragments.market.MarketFragment

/**
 * The routes of LinkRouter: each returns true when it took the link (the outcome reaches the
 * listener later, see LinkOpener2), false to let the next route try.
 */
internal object UriRouter {
    /**
     * Group 1 takes an optional minus sign and group 2 does not: "wall-1_45" gives "-1" and "45",
     * which become the first two arguments of openPostByOwner.
     */
    private val wallPattern = "wall(-?\\d+)_(\\d+)".toRegex()
    private val photoPattern = "photo(-?\\d+)_(\\d+)".toRegex()
    private val videoPattern = "video(-?\\d+)_(\\d+)".toRegex()
    private val storyPattern = "story(-?\\d+)_(\\d+)".toRegex()
    /**
     * The third group is an optional hex string; when it is absent, openUri uses the access_hash
     * query parameter instead.
     */
    private val playlistPattern = "audio_playlist(-?\\d+)_(\\d+)(?:_([0-9a-f]+))?".toRegex()
    private val topicPattern = "topic(-?\\d+)_(\\d+)".toRegex()
    /**
     * The second group is optional and may be negative, as in "app123_-5".
     */
    private val appPattern = "app(\\d+)(?:_(-?\\d+))?".toRegex()
    private val callPattern = "call(\\d+)".toRegex()
    private val giftsPattern = "gifts(\\d+)".toRegex()
    private val pagePattern = "page(-?\\d+)_(\\d+)".toRegex()
    private val marketPattern = "market(-?\\d+)".toRegex()
    private val productPattern = "product(-?\\d+)_(\\d+)".toRegex()
    /**
     * Used with matches(), which needs the whole segment to fit: "abc_1.x" passes, while "abc-1"
     * fails on the hyphen.
     */
    private val screenNamePattern = "[a-zA-Z0-9_.]+".toRegex()

    /**
     * Gives null for opaque URIs such as mailto:, so callers treat them like a link without that
     * parameter.
     */
    fun getQueryParam(uri: Uri, key: String): String? =
            try {
                uri.getQueryParameter(key)
            } catch (e: UnsupportedOperationException) {
                // not a hierarchical uri
                null
            }

    fun ensureHttpScheme(url: String): String = if (url.contains("://")) url else "https://$url"

    /**
     * The app's own schemes: <scheme>://view/?<url> (vk, vkontakte, and vklink, which its screens hand to
     * LinkRedirActivity) carries a link to resolve.
     */
    fun openHostLink(context: Context, uri: Uri, options: LinkRouter.LinkOptions, listener: LinkListener?): Boolean {
        // Needs both parts: a vk scheme (or vklink) and the host "view". Any other link is left to
        // later routes.
        if (!(LinkRouter.isVkScheme(uri) || uri.scheme == "vklink") || uri.host != "view") return false
        val inner = uri.encodedQuery ?: return false
        // The decoded inner link goes through tryOpenLink again, and true is returned straight
        // away because its outcome reaches the listener.
        LinkRouter.tryOpenLink(context, Uri.decode(inner), options, listener)
        return true
    }

    /** mailto: and tel: links go to the mail and phone apps. */
    fun openContactLink(context: Context, url: String): Boolean {
        // A URL that is neither mailto: nor tel: leaves the method with false at the else branch.
        val action = when {
            url.startsWith("mailto:") -> Intent.ACTION_SENDTO
            url.startsWith("tel:") -> Intent.ACTION_DIAL
            else -> return false
        }
        try {
            // NEW_TASK is added because the context may not be an Activity.
            context.startActivity(Intent(action, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }

    /** Mini apps: app<id> or app<id>_<owner>, resolved like a screen name. */
    fun openJobsLink(context: Context, uri: Uri, options: LinkRouter.LinkOptions, listener: LinkListener?, fragmentParams: Bundle?): Boolean {
        if (!(LinkRouter.isVkUri(uri) || LinkRouter.isVkScheme(uri)) || options.forceBrowser) return false
        val w = UriWrapper(uri, uri.pathSegments.toTypedArray())
        if (!w.matchPattern(appPattern)) return false
        // A missing or non-numeric owner becomes 0. For "app123_-5" the owner is -5, and the whole
        // segment is still passed as the screen name.
        val ownerId = w.group(2)?.toIntOrNull() ?: 0
        return LinkOpener2.openScreenName(context, w.segments[0], uri, ownerId, listener)
    }

    /** Short chat links: <host>/<screen name>. */
    fun openProfileLink(context: Context, uri: Uri, listener: LinkListener?, options: LinkRouter.LinkOptions): Boolean {
        val segments = uri.pathSegments
        // Only a single path segment qualifies: "/abc" is accepted, while "/abc/def" returns
        // false.
        if (segments.size != 1 || !screenNamePattern.matches(segments[0])) return false
        return LinkOpener2.openScreenName(context, segments[0], uri, 0, listener)
    }

    /** Short links that point at the help center. */
    fun openHelpLink(context: Context, uri: Uri): Boolean {
        val segments = uri.pathSegments
        if (segments.isEmpty() || segments[0] != "support") return false
        // Only the first segment is checked; openHelp receives the whole URI.
        return LinkOpener2.openHelp(context, uri, false)
    }

    fun openUri(context: Context, uri: Uri, listener: LinkListener?, options: LinkRouter.LinkOptions): Boolean {
        if (options.forceBrowser) return false
        val w = UriWrapper(uri, uri.pathSegments.toTypedArray())
        // A link with no path, such as just a host, stops here; this also guards segments[0] in
        // the later branches.
        if (w.segments.isEmpty()) return false
        return when {
            w.matchPattern(wallPattern) ->
                LinkOpener2.openPostByOwner(context, w.groupAsInt(1), w.groupAsInt(2), w.resolve("hash"), w.resolve("feed_from")?.toIntOrNull(), listener)
            w.matchPattern(photoPattern) ->
                LinkOpener2.openPhoto(context, w.requireGroup(1), w.resolve("feed_from"), w.requireGroup(2), listener)
            w.matchPattern(videoPattern) ->
                LinkOpener2.openVideo(context, w.groupAsInt(1), w.groupAsInt(2), w.resolve("feed") ?: "", w.resolve("feed_from"), w.resolve("access_key") ?: "", listener)
            // The story, playlist, page, market and product branches call onFinish themselves and
            // always return true, whatever the opener does.
            w.matchPattern(storyPattern) -> {
                LinkOpener2.openStory(context, w.requireGroup(1), w.requireGroup(2), w.hasParams("reply"))
                listener?.onFinish()
                true
            }
            w.matchPattern(playlistPattern) -> {
                LinkOpener2.openPlaylist(context, w.groupAsInt(1), w.groupAsInt(2), w.group(3) ?: w.resolve("access_hash"))
                listener?.onFinish()
                true
            }
            w.matchPattern(topicPattern) ->
                LinkOpener2.openBoardTopic(context, Math.abs(w.groupAsInt(1)), w.groupAsInt(2), w.parseIntParam("post"), listener)
            w.matchPattern(callPattern) ->
                LinkOpener2.openUserCall(context, w.groupAsInt(1), uri.encodedQuery ?: "", listener)
            w.matchesSegment("im") && w.hasParams("sel") -> {
                val sel = w.resolve("sel")!!
                // "c5" gives 2000000005 and "12" gives 12; a value that parses to 0, such as
                // "abc", makes the && stop before openChat and the branch returns false.
                val peer = if (sel.startsWith("c")) 2000000000 + (sel.substring(1).toIntOrNull() ?: 0) else sel.toIntOrNull() ?: 0
                peer != 0 && LinkOpener2.openChat(context, peer, false, linkListener = listener)
            }
            w.matchPattern(giftsPattern) -> LinkOpener2.openGiftsUser(context, w.requireGroup(1), listener)
            // For a /gifts/<id> path, the second segment is passed as the id string.
            w.matchesSegment("gifts") && w.segments.size > 1 -> LinkOpener2.openGiftsUser(context, w.segments[1], listener)
            w.matchPattern(pagePattern) -> {
                WikiViewFragment.Builder().setOwnerId(w.groupAsInt(1)).setPageId(w.groupAsInt(2)).setLinkMode(true).show(context)
                listener?.onFinish()
                true
            }
            w.matchPattern(marketPattern) -> {
                MarketFragment.Builder(w.groupAsInt(1)).go(context)
                listener?.onFinish()
                true
            }
            w.matchPattern(productPattern) -> {
                GoodFragment.Builder(GoodFragment.Builder.Source.link, w.groupAsInt(1), w.groupAsInt(2)).go(context)
                listener?.onFinish()
                true
            }
            w.matchesSegment("support") -> LinkOpener2.openHelp(context, uri, false)
            // A first segment starting with "@" opens as an article, using the full link text.
            w.segments[0].startsWith("@") -> LinkOpener2.openArticle(context, uri.toString(), listener)
            // The fallback treats a lone segment as a screen name, as openProfileLink does; any
            // other shape falls through to false.
            w.segments.size == 1 && screenNamePattern.matches(w.segments[0]) ->
                LinkOpener2.openScreenName(context, w.segments[0], uri, 0, listener)
            else -> false
        }
    }
}
