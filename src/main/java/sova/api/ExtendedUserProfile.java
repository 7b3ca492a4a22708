/*
 * Holds everything loaded for one user or community profile as public mutable fields, filled from
 * outside and read by callers. Only a few methods derive anything: hasStories and getCounter look
 * at the first stories container and the counters map, while hasCover and isPartiallyLoaded
 * combine the private loaded flag, set through setLoaded, with the banner and the deactivation
 * state. Nested classes hold list entries such as schools, jobs, relatives and links, and
 * ActionLink parses itself from JSON.
 */
package sova.api;

import android.graphics.RectF;
import android.support.annotation.Nullable;

import com.vk.core.util.CollectionUtils;
import com.vk.dto.common.Action;
import com.vk.dto.money.MoneyReceiverInfo;
import com.vk.dto.photo.Photo;
import com.vk.dto.photo.PhotoAlbum;
import com.vk.dto.stories.model.StoriesContainer;
import com.vk.music.dto.Playlist;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import sova.x.UserProfile;
import sova.x.api.models.GiftItem;
import sova.x.api.widget.Widget;
import sova.x.audio.MusicTrack;
import sova.x.data.Good;
import sova.x.data.VKList;
import sova.x.data.Wiki;

public final class ExtendedUserProfile {
    
    public int sortOrder = -1;
    
    /**
     * Starts false and changes only through setLoaded; hasCover and isPartiallyLoaded both return
     * false until it is set, whatever else is filled.
     */
    private boolean loaded = false;
    /**
     * Each friend array stays null until filled, so readers must check for null before use.
     */
    public @Nullable UserProfile [] topFriends = null;
    public @Nullable UserProfile [] recentFriends = null;
    public @Nullable UserProfile [] commonFriends = null;
    public @Nullable UserProfile [] onlineFriends = null;
    public @Nullable UserProfile [] bestFriends = null;
    
    public boolean isBlocked = false;
    public boolean isMuted = false;
    
    public static enum Deactivated {

        Banned,
        Deleted;

        /**
         * String.valueOf turns a null argument into the text "null", which matches neither case,
         * so null input falls to default and returns null instead of throwing from the string
         * switch. Matching is exact: "Banned" with a capital letter also yields null.
         */
        public static @Nullable Deactivated fromString (@Nullable String str) {
            switch (String.valueOf (str)) {
                case "banned":
                    return Banned;
                case "deleted":
                    return Deleted;
                default:
                    return null;
            }
        }
    }

    public String firstName;
    public String lastName;
    public String nickname;
    public String maidenName;
    public String domain;
    public String screenName;
    public String status;
    public MusicTrack statusAudio;
    public ArrayList<MusicTrack> musicTracks;
    public ArrayList<Playlist> playlists;
    public String phone;
    public String activity;
    public ArrayList<University> universities;
    public ArrayList<School> schools;
    public ArrayList<Occupation> occupations;
    public ArrayList<Contact> contacts;
    public PhotoAlbum photoAlbum;
    public VKList<Photo> photos;
    public ArrayList<VideoFile> videos;
    public ArrayList<Document> documents;
    public boolean canSendMessage;
    public String homePhone;
    public String mobilePhone;
    public boolean verified;

    public String maritalStatus;
    public int relationType;
    public boolean canPost;
    public boolean canWrite;
    public boolean canSeeWall;
    public ArrayList<BoardTopic> subscriptions;
    public Wiki wikiPage;
    public boolean canSeeGroups;
    public int followersCount;

    public ArrayList<UserProfile> followers;

    public ArrayList<String> interestList;
    public ArrayList<Relative> relatives;
    /**
     * Keyed by counter name; getCounter reads it directly, so it must be set before any lookup
     * other than "stories".
     */
    public HashMap<String, Integer> counters;
    public boolean isFavorite;
    public boolean isFriend;
    public int commonCount;
    public int photosCount;
    public int notesCount;
    public int videosCount;
    public int audiosCount;
    public int docsCount;
    public int friendsCount;
    public int giftsCount;
    public boolean isOnline;
    public long lastSeenTime;
    public String livejournal;
    public String instagram;
    public String twitter;
    public String skype;
    public String facebook;
    public String emailContact;
    public String emailAddress;
    public int smoking;
    public int alcohol;
    public String politicalViews;
    public String religion;
    public String inspiredBy;
    public String lifeMain;
    public String peopleMain;
    public String interests;
    public String quotes;
    public String about;
    public String website;
    public ArrayList<Group> groups;
    public ArrayList<UserProfile> friends;

    public Education cover;
    public boolean canSeeAudio;
    public ArrayList<StoriesContainer> stories;
    public boolean canAddFriend;
    public boolean canPostComments;
    public boolean canCall;

    public Photo avatar;
    public RectF cropRect;
    public Photo banner;
    public boolean hasMarket;
    public VKList<Good> goods;
    public Widget widget;
    public boolean isVerified;
    public String verifiedText;

    public boolean hasPhoto;
    public String city;
    public String country;
    public int cityId;
    public int countryId;
    public String homeTown;
    public double latitude, longitude;
    public int age;
    public ArrayList<Location2> locations;
    public int followObjectsCount;
    public String followCategory;
    public UserProfile owner;
    public String language;
    public MoneyReceiverInfo moneyReceiverInfo;
    /**
     * Null for an active profile; isDeactivated and isPartiallyLoaded test only whether it is
     * null.
     */
    public Deactivated deactivation;
    public boolean isCompany;
    public String bio;
    public UserProfile user;
    public String bdate;
    public ActionLink primaryLink, secondaryLink;
    public int likes, comments, reposts, views, rating;
    public boolean isPromoted;
    public boolean isHiddenFromFeed;
    public boolean canUploadVideo;
    @Nullable public VKList<GiftItem> gifts;
    public int unreadCount;

    // A community's own data: type 0 group, 1 event, 2 page; member status as Group's; accessType
    // 0 open, 1 closed, 2 private; wallMode 0 off, 1 open, 2 limited, 3 closed.
    public int type;
    public int memberStatus;
    public int adminLevel;
    public int accessType;
    public int eventStartTime, eventEndTime;
    public int wallMode;
    public boolean canSeeAllPosts;
    public boolean showAllPosts;
    public boolean canSuggestPost;
    public UserProfile inviter;
    public ArrayList<Link> links;
    public BanInfo banInfo;

    public boolean hasWidget () {
        return widget != null;
    }

    /**
     * Only the first container counts: the list must be non-empty and that container must report
     * stories of its own, so an empty list or a first container without stories gives false even
     * if later ones have some.
     */
    public boolean hasStories () {
        return CollectionUtils.isNotEmpty (stories) && stories.get (0).hasStories ();
    }

    /**
     * The name "stories" is answered from the first stories container's list size, never from the
     * map. Every other name is looked up in counters, with 0 for an absent key; for example, with
     * counters {photos=12}, "photos" gives 12 and "videos" gives 0.
     */
    public int getCounter (String counterName) {
        if ("stories".equals (counterName)) {
            if (hasStories ())
                return stories.get (0).stories.size ();
            return 0;
        }
        // Checking the key first keeps get from returning null, which would throw when unboxed to
        // int.
        if (!counters.containsKey (counterName))
            return 0;
        return counters.get (counterName);
    }

    /**
     * True when either action link is present, so a profile with only a secondary link still
     * counts.
     */
    public boolean hasExtraInfo () {
        return primaryLink != null || secondaryLink != null;
    }

    public boolean hasCover () {
        // The parser keeps the cover's "enabled" flag in loaded.
        return loaded && banner != null;
    }

    public boolean isDeactivated () {
        return deactivation != null;
    }

    /**
     * True only once loaded is set and the profile is neither banned nor deleted; a deleted
     * profile gives false even after setLoaded(true).
     */
    public boolean isPartiallyLoaded () {
        return loaded && !isDeactivated ();
    }

    /**
     * The only way to change loaded from outside; the class never sets it itself.
     */
    public void setLoaded (boolean isLoaded) {
        this.loaded = isLoaded;
    }

    public static final class Education {
        public String name;
        public int startYear, endYear;
    }

    public static final class Career {
        public String company;
        public int startYear, endYear;
    }

    /**
     * Each location groups a list of Career entries under an id and title.
     */
    public static final class Location2 {
        public int id;
        public String title;
        public ArrayList<Career> cities;
    }

    public static final class Contact {
        public UserProfile user;
        public String role;
        public String name;
        public String email;
        public String phone;
    }

    public static final class Relative {
        public String relation;
        public String relationName;
        public String relationType;
        public UserProfile user;
    }

    public static final class University {
        public String name;
        public String city;
        public String chair;
        public String faculty;
        public int graduationYear;
    }

    public static final class School {
        public String city;
        public String name;
        public int yearTo, yearFrom;
        public int classCount;
        public String specialty;
        public String type;
        public String classLetter;
    }

    public static final class Occupation {
        public String city;
        public String note;
        public String position;
        public Group group;
        public int fromYear, toYear;
    }

    public static final class Link {
        public String title;
        public String description;
        public String url;
        public String photo;
    }

    public static final class BanInfo {
        public int reason;
        public int endDate;
        public String comment;
    }

    public static final class ActionLink {
        public String title;
        public Action action;
        public String url;

        /**
         * Absent "title" and "url" keys fall back to optString's default rather than throwing; an
         * absent "action" key makes optJSONObject yield null, which is handed to
         * Action.Companion.fromJson as is.
         */
        public static ActionLink fromJson (JSONObject o) {
            ActionLink link = new ActionLink ();
            link.title = o.optString ("title");
            link.action = Action.Companion.fromJson (o.optJSONObject ("action"));
            link.url = o.optString ("url");
            return link;
        }
    }

}
