/*
 * Each method puts a "link" and a "title" under one of its own type codes; Sharing.share reads the
 * link but not the title.
 */
package com.vk.sharing.attachment

import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import sova.api.VideoFile
import com.vk.music.dto.Playlist
import sova.x.NewsEntry
import sova.x.audio.MusicTrack
import sova.x.data.Good

/** Makes the [AttachmentInfo] of a shared video, post, track, playlist or market item: its link. */
object AttachmentInfoFactory {
    const val TYPE_POST = 1
    const val TYPE_VIDEO = 2
    const val TYPE_AUDIO = 3
    const val TYPE_PLAYLIST = 4
    const val TYPE_GOOD = 5

    /**
     * The link comes from an AttachVideo given the video's owner id and video id; only its url is
     * used.
     */
    @JvmStatic
    fun fromVideo(video: VideoFile): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_VIDEO)
                    .put("link", AttachVideo().also { it.ownerId = video.ownerId; it.id = video.videoId }.url)
                    .put("title", video.title)
                    .build()

    /**
     * Likewise a post's link comes from an AttachWall built from owner id and post id, and the
     * post text doubles as its title.
     */
    @JvmStatic
    fun fromPost(post: NewsEntry): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_POST)
                    .put("link", AttachWall().also { it.ownerId = post.ownerId; it.postId = post.postId }.url)
                    .put("title", post.text)
                    .build()

    /** A track goes as its audio file's address (what a chat's audio attachment links to). */
    @JvmStatic
    fun fromTrack(track: MusicTrack): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_AUDIO)
                    .put("link", track.url)
                    .put("title", "${track.artist} — ${track.title}")
                    .build()

    /**
     * The playlist link is an AttachPlaylist's url for the playlist's owner id and id.
     */
    @JvmStatic
    fun fromPlaylist(playlist: Playlist): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_PLAYLIST)
                    .put("link", AttachPlaylist(ownerId = playlist.ownerId, id = playlist.id).url)
                    .put("title", playlist.title)
                    .build()

    /**
     * Built by hand rather than from an attachment model: owner id -12 and id 34 give a link
     * ending in product-12_34.
     */
    @JvmStatic
    fun fromGood(good: Good): AttachmentInfo =
            AttachmentInfo.Builder(TYPE_GOOD)
                    .put("link", "https://vk.com/product${good.ownerId}_${good.id}")
                    .put("title", good.title)
                    .build()
}
