/*
 * Builds lookup tables from the "profiles", "groups", "photos", "videos" and "apps" arrays of a
 * JSON response, so that parsed items can find related objects by key. A table is null when its
 * array is absent. Otherwise it holds one entry for each object element, and elements that are not
 * objects are skipped. When two elements share a key, the later one replaces the earlier. clear()
 * empties whichever tables are present.
 */
package com.vk.dto.notifications

import com.vk.dto.photo.Photo

import org.json.JSONObject

import sova.x.UserProfile
import sova.api.Group
import sova.api.VideoFile
import sova.x.data.ApiApplication

class NotificationsRelatedData(json: JSONObject) {
    val profiles: HashMap<String, UserProfile>?
    val groups: HashMap<String, Group>?
    val photos: HashMap<String, Photo>?
    val videos: HashMap<String, VideoFile>?
    val apps: HashMap<String, ApiApplication>?

    init {
        var profileArr = json.optJSONArray("profiles")
        // The capacity is preset to the array length. A profile is keyed by its uid as a decimal
        // string, so uid 5 becomes "5".
        profiles = if (profileArr != null) HashMap<String, UserProfile>(profileArr.length()) else null
        if (profileArr != null) {
            for (i in 0..profileArr.length() - 1) {
                val profileJson = profileArr.optJSONObject(i)
                if (profileJson != null) {
                    val profile = UserProfile(profileJson)
                    profiles!!.put(profile.uid.toString(), profile)
                }
            }
        }
        var groupArr = json.optJSONArray("groups")
        // A group is keyed by its id as a decimal string.
        groups = if (groupArr != null) HashMap<String, Group>(groupArr.length()) else null
        if (groupArr != null) {
            for (i in 0..groupArr.length() - 1) {
                val groupJson = groupArr.optJSONObject(i)
                if (groupJson != null) {
                    val group = Group(groupJson)
                    groups!!.put(group.id.toString(), group)
                }
            }
        }
        // A photo is keyed by owner id and photo id joined with an underscore, so owner -10 and id
        // 42 give "-10_42".
        var photoArr = json.optJSONArray("photos")
        photos = if (photoArr != null) HashMap<String, Photo>(photoArr.length()) else null
        if (photoArr != null) {
            for (i in 0..photoArr.length() - 1) {
                val photoJson = photoArr.optJSONObject(i)
                if (photoJson != null) {
                    val photo = Photo(photoJson)
                    photos!!.put(photo.ownerId.toString() + "_" + photo.id.toString(), photo)
                }
            }
        }
        // Videos use the same owner_id key form as photos.
        var videoArr = json.optJSONArray("videos")
        videos = if (videoArr != null) HashMap<String, VideoFile>(videoArr.length()) else null
        if (videoArr != null) {
            for (i in 0..videoArr.length() - 1) {
                val videoJson = videoArr.optJSONObject(i)
                if (videoJson != null) {
                    val video = VideoFile(videoJson)
                    videos!!.put(video.ownerId.toString() + "_" + video.id.toString(), video)
                }
            }
        }
        val appArr = json.optJSONArray("apps")
        // An app is keyed by its id as a decimal string.
        apps = if (appArr != null) HashMap<String, ApiApplication>(appArr.length()) else null
        if (appArr != null) {
            for (i in 0..appArr.length() - 1) {
                val appJson = appArr.optJSONObject(i)
                if (appJson != null) {
                    val application = ApiApplication(appJson)
                    apps!!.put(application.id.toString(), application)
                }
            }
        }
    }

    /**
     * Present tables are emptied but stay non-null; absent tables stay null.
     */
    fun clear() {
        profiles?.clear()
        groups?.clear()
        photos?.clear()
        videos?.clear()
        apps?.clear()
    }
}
