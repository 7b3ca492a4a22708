/*
 * Turns the JSON of a profile-page API call into an ExtendedUserProfile wrapped in a Result2.
 * parse hands the raw reply to parseProfile, which reads the sections shared by users and
 * communities: app buttons, cover, flags, counters, and lists of groups, photos, goods, audio,
 * videos, docs, topics and subscriptions. When ownerId is negative, parseCommunity then replaces
 * the profile's user with the community and adds community-only fields. On a normal run the
 * subclass hook parseExtra comes last, so it sees every field set above. A missing "response"
 * object yields a Result2 with a null profile, while any exception thrown along the way is logged
 * and turns the result into null.
 */
package sova.api.execute;

import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtKt;
import com.vk.dto.money.MoneyReceiverInfo;
import com.vk.dto.photo.Photo;
import com.vk.dto.photo.PhotoAlbum;
import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.music.dto.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.Document;
import sova.api.ExtendedUserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.api.ErrorMessages;
import sova.api.BoardTopic;
import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.Friends;
import sova.x.data.Good;
import sova.x.data.VKList;
import sova.x.data.Wiki;
import sova.app.utils.L;
import sova.x.api.widget.Widget;

/**
 * Abstract base for requests whose reply is a profile page; subclasses choose the API method
 * through the constructor and add their own fields in parseExtra.
 */
public abstract class UserProfileParser extends ApiRequest2 {
    /**
     * The sign picks the branch in parseProfile: below zero it is a community, above zero a user
     * whose friend_status is read.
     */
    int ownerId;

    @Override
    public Object parse(JSONObject json) throws Exception {
        // Callers of parse get a Result2 object, or null when parsing failed.
        return parseProfile(json);
    }

    /**
     * The method name goes to ApiRequest2 unchanged; ownerId is only kept for parsing the reply.
     */
    public UserProfileParser(int ownerId, String method) {
        super(method);
        this.ownerId = ownerId;
    }

    /**
     * Builds the profile in one pass over the "response" object, creating each list up front so
     * that an absent section leaves it empty rather than null.
     */
    public Result2 parseProfile(JSONObject json) {
        try {
            JSONObject resp = json.optJSONObject("response");
            // A reply without a "response" object, for example an error reply, is not treated as a
            // failure: the caller gets a Result2 whose profile is null.
            if (resp == null) {
                return new Result2();
            }
            ExtendedUserProfile profile = new ExtendedUserProfile();
            profile.locations = new ArrayList<ExtendedUserProfile.Location2>();
            // Each app button becomes a Location2 holding the app id and title, and its images
            // become Career entries in its cities list.
            JSONArray app_buttons = resp.optJSONArray("app_buttons");
            if (app_buttons != null) {
                for (int i = 0; i < app_buttons.length(); ++i) {
                    ExtendedUserProfile.Location2 loc;
                    (loc = new ExtendedUserProfile.Location2())
                            .id = app_buttons.getJSONObject(i).optInt("app_id");
                    loc.title = app_buttons.getJSONObject(i).optString("title");
                    loc.cities = new ArrayList<ExtendedUserProfile.Career>();
                    JSONArray img = app_buttons.getJSONObject(i).optJSONArray("images");
                    if (img != null) {
                        for (int j = 0; j < img.length(); ++j) {
                            ExtendedUserProfile.Career c = new ExtendedUserProfile.Career();
                            // Image url goes into company, width into startYear and height into
                            // endYear; getString and getInt throw when an image lacks one of
                            // these, which ends the whole parse with null.
                            c.company = img.getJSONObject(j).getString("url");
                            c.startYear = img.getJSONObject(j).getInt("width");
                            c.endYear = img.getJSONObject(j).getInt("height");
                            loc.cities.add(c);
                        }
                    }
                    profile.locations.add(loc);
                }
            }
            JSONObject cover = resp.optJSONObject("cover");
            if (cover != null) {
                JSONArray images = cover.optJSONArray("images");
                if (images != null && images.length() > 0) {
                    // The banner and the loaded flag are only set when the cover has at least one
                    // image; an empty images array leaves banner untouched, whatever "enabled"
                    // says.
                    profile.setLoaded((cover.optInt("enabled", 0) != 0));
                    profile.banner = new Photo();
                    for (int i = 0; i < images.length(); ++i) {
                        JSONObject imJ = images.getJSONObject(i);
                        Photo.Image im = new Photo.Image();
                        im.height = imJ.getInt("height");
                        im.width = imJ.getInt("width");
                        im.url = imJ.getString("url");
                        profile.banner.sizes.add(im);
                    }
                }
            }
            // An empty placeholder here; for communities parseCommunity swaps it for one built
            // from the group.
            profile.user = new UserProfile();
            // Without screen_name the fallback is "id" plus the owner id, e.g. "id42" for owner
            // 42, or "id-5" for owner -5.
            profile.maritalStatus = resp.optString("screen_name", "id" + ownerId);
            profile.isFavorite = resp.optInt("is_favorite") == 1;
            profile.canPostComments = resp.optInt("is_subscribed") == 1;
            profile.canAddFriend = resp.optInt("can_send_friend_request") == 1;
            profile.canUploadVideo = resp.optInt("can_upload_video") == 1;
            // a user's friend status (3 friends, 1 request sent), which the call rule below reads
            if (ownerId > 0) profile.commonCount = resp.optInt("friend_status");
            // The key must be present and non-null; any other non-object value makes getJSONObject
            // throw.
            if(resp.has("video_live")){
                if(!resp.isNull("video_live")) {
                    JSONObject video_live = resp.getJSONObject("video_live");
                    if(ownerId < 0)
                        profile.canCall = video_live.optInt("enabled", 0) != 0;
                    else
                        profile.canCall = (video_live.optInt("enabled", 0) != 0 && (profile.commonCount == 3 || profile.commonCount == 1));
                    // canSeeWall stays true unless is_notifications_blocked is non-zero.
                    profile.canSeeWall = video_live.optInt("is_notifications_blocked", 0) == 0;
                }
            }
            profile.isHiddenFromFeed = resp.optInt("is_hidden_from_feed") == 1;
            profile.hasPhoto = resp.optInt("has_photo") == 1;

            // Every key of "counters" is copied as is.
            profile.counters = new HashMap<String, Integer>();
            JSONObject cnt = resp.optJSONObject("counters");
            if (cnt != null) {

                Iterator<String> iter = cnt.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // getInt throws when a counter is not numeric, so the whole parse ends with
                    // null.
                    profile.counters.put(key, cnt.getInt(key));
                }
            }

            // Communities always get members and friends_members entries, set to 0 when the fields
            // are absent.
            if (ownerId < 0) {
                profile.counters.put("members", resp.optInt("members_count"));
                profile.counters.put("friends_members", resp.optInt("friends_members_count"));
            } else
                if (cnt != null) {
                    // For users the subscriptions counter also includes followed pages
                    profile.counters.put("_subscriptions", profile.counters.get("subscriptions"));
                    // E.g. subscriptions 5 and pages 3 give _subscriptions 5 and subscriptions 8;
                    // with no "subscriptions" counter, _subscriptions is stored as null.
                    profile.counters.put("subscriptions", cnt.optInt("pages") + cnt.optInt("subscriptions"));
                }

            // Groups, like photos, goods, videos, docs and topics below, are only read when the
            // key holds the expected JSON type; other types leave the list empty.
            profile.groups = new ArrayList<Group>();
            if (resp.has("groups")) {
                if(resp.optJSONArray("groups")!=null) {
                    JSONArray groups = resp.getJSONArray("groups");
                    for (int i = 0; i < groups.length(); ++i) {
                        Group g = new Group(groups.getJSONObject(i));
                        profile.groups.add(g);
                    }
                }
            }

            profile.photos = new VKList<Photo>();
            if (resp.has("photos")) {
                if(resp.optJSONObject("photos")!=null) {
                    // Photos come wrapped in an object; ErrorMessages.parseItems takes its items
                    // array out, and a null items array is skipped.
                    JSONArray items = ErrorMessages.parseItems(resp, "photos").items;
                    if (items != null) {
                        for (int i = 0; i < items.length(); ++i) {
                            Photo p = new Photo(items.getJSONObject(i));
                            profile.photos.add(p);
                        }
                    }
                }
            }


            if (resp.has("market")) {
                if(!resp.isNull("market")) {
                    // The market wiki page is only built when "wiki" is present and non-null.
                    JSONObject market = resp.getJSONObject("market");
                    if (market.has("wiki")) {
                        if (!market.isNull("wiki")) {
                            JSONObject wiki = market.getJSONObject("wiki");
                            profile.wikiPage = new Wiki(wiki);

                        }
                    }
                    // sortOrder stays -1 when the market has no main_album_id.
                    profile.sortOrder = market.optInt("main_album_id", -1);
                }
            }
            profile.goods = new VKList<Good>();
            if (resp.has("goods")) {
                if(resp.optJSONObject("goods")!=null) {
                    // Goods use the same items wrapper as photos.
                    JSONArray items2 = ErrorMessages.parseItems(resp, "goods").items;
                    if (items2 != null) {
                        for (int i = 0; i < items2.length(); ++i) {
                            Good p = new Good(items2.getJSONObject(i));
                            profile.goods.add(p);
                        }
                    }
                }
            }
            profile.musicTracks = new ArrayList<MusicTrack>();
            // Audios and playlists are read whenever the key holds an array, without a separate
            // has() check.
            if (resp.optJSONArray("audios") != null) {
                JSONArray items = resp.getJSONArray("audios");
                for (int i = 0; i < items.length(); ++i) {
                    profile.musicTracks.add(new MusicTrack(items.getJSONObject(i)));
                }
            }
            profile.playlists = new ArrayList<Playlist>();
            if (resp.optJSONArray("playlists") != null) {
                JSONArray items = resp.getJSONArray("playlists");
                for (int i = 0; i < items.length(); ++i) {
                    profile.playlists.add(new Playlist(items.getJSONObject(i)));
                }
            }
            profile.videos = new ArrayList<VideoFile>();
            if (resp.has("videos")) {
                if(resp.optJSONArray("videos")!=null) {
                    JSONArray videos = resp.getJSONArray("videos");
                    // Collects each distinct video owner other than profile.user; contains() keeps
                    // each id in the list only once.
                    ArrayList<Integer> need = new ArrayList<Integer>();
                    for (int i = 0; i < videos.length(); ++i) {
                        VideoFile video = new VideoFile(videos.getJSONObject(i));
                        // profile.user here is still the placeholder made above, not the community
                        // user that parseCommunity sets later, so the comparison is against the
                        // placeholder's uid.
                        if (video.ownerId == profile.user.uid) {
                            video.photo = profile.user.photo;
                            video.photoBig = profile.user.photo;
                        } else {
                            if (!need.contains(video.ownerId))
                                need.add(video.ownerId);
                        }
                        profile.videos.add(video);
                    }
                    // Owner profiles are fetched with Friends.getUsersBlocking, one call for all
                    // collected ids; nothing is fetched when every video belongs to profile.user.
                    if (need.size() > 0) {
                        ArrayList<UserProfile> users = Friends.getUsersBlocking(need);
                        SparseArray<UserProfile> affected = new SparseArray<UserProfile>();
                        for (UserProfile up : users)
                            affected.put(up.uid, up);
                        for (VideoFile video : profile.videos) {
                            // Videos whose owner was not returned by the lookup keep the photo
                            // fields they were built with.
                            if (SparseArrayExtKt.containsKey(affected, video.ownerId)) {
                                UserProfile af = affected.get(video.ownerId);
                                video.photo = af.photo;
                                video.photoBig = af.photo;
                            }
                        }
                    }
                }
            }

            profile.documents = new ArrayList<Document>();
            if (resp.has("docs")) {
                if(resp.optJSONArray("docs")!=null) {
                    JSONArray docs = resp.getJSONArray("docs");
                    for (int i = 0; i < docs.length(); ++i)
                        profile.documents.add(new Document(docs.getJSONObject(i)));
                }
            }
            profile.subscriptions = new ArrayList<BoardTopic>();
            if (resp.has("topics")) {
                if(resp.optJSONArray("topics")!=null){
                    JSONArray topics = resp.getJSONArray("topics");
                    for (int i = 0; i < topics.length(); ++i)
                        profile.subscriptions.add(new BoardTopic(topics.getJSONObject(i)));
                }
            }
            profile.followers = new ArrayList<UserProfile>();
            if (resp.has("subscriptions")) {
                if(resp.optJSONArray("subscriptions")!=null){
                        JSONArray topics = resp.getJSONArray("subscriptions");
                        for (int i = 0; i < topics.length(); ++i) {
                            // Each subscription is built as a plain user when type is "profile";
                            // any other type goes through Group first. A missing type throws and
                            // ends the parse.
                            if (topics.getJSONObject(i).getString("type").equals("profile"))
                                profile.followers.add(new UserProfile(topics.getJSONObject(i)));
                            else
                                profile.followers.add(new UserProfile(new Group(topics.getJSONObject(i))));
                        }

                }
            }
            // Unlike the other sections, "status" must be an object here: if it is absent,
            // getJSONObject throws and the whole parse returns null.
            if (resp.getJSONObject("status").has("audio")) {
                JSONObject audio = resp.getJSONObject("status").getJSONObject("audio");
                profile.statusAudio = new MusicTrack(audio);
                // E.g. artist "A" and title "B" give about "A - B"; for communities a non-empty
                // description replaces this later.
                profile.about = profile.statusAudio.artist + " - " + profile.statusAudio.title;
            }

            // Only the story list of the parsed response is kept.
            if (resp.has("stories")) {
                JSONObject storiesJson = resp.optJSONObject("stories");
                if (storiesJson != null) {
                    profile.stories = new GetStoriesResponse(storiesJson).stories;
                }
            }

            if (resp.has("music_awards")) {
                // music_awards fills primaryLink and valentines_day fills secondaryLink; if the
                // key holds no object, optJSONObject passes null to fromJson.
                ExtendedUserProfile.ActionLink music = ((ExtendedUserProfile.ActionLink) null).fromJson(resp.optJSONObject("music_awards"));
                profile.primaryLink = music;
            }

            if (resp.has("valentines_day")) {
                ExtendedUserProfile.ActionLink valentines = ((ExtendedUserProfile.ActionLink) null).fromJson(resp.optJSONObject("valentines_day"));
                profile.secondaryLink = valentines;
            }

            if(resp.has("can_upload_story")){
                // isPromoted is true only for a positive can_upload_story and stays as it was when
                // the key is absent.
                profile.isPromoted = resp.optInt("can_upload_story", 0) > 0;
            }
            if (resp.has("money")) {
                // The money block must be an object, or getJSONObject throws.
                profile.moneyReceiverInfo = MoneyReceiverInfo.fromJson(resp.getJSONObject("money"));
            }

            if (ownerId < 0) {
                // Runs after the shared sections so its values win over them, e.g. for user,
                // hasPhoto, isHiddenFromFeed and about.
                parseCommunity(profile, resp);
            }

            // Always runs last for both users and communities; a JSONException from it is caught
            // below.
            parseExtra(profile, resp);
            Result2 res = new Result2();
            res.profile = profile;
            return res;
        } catch (Exception e) {
            // Every failure ends here: it is logged and the method returns null rather than a
            // partial profile.
            L.d("vk", e);
        }
        return null;
    }

    /**
     * A community's own fields, read from the same response object (the groups.getById fields of the
     * community and its place, links, contacts, ban_info, invited_by and main_album {id, owner_id, title, size}).
     */
    private static void parseCommunity(ExtendedUserProfile profile, JSONObject resp) throws JSONException {
        // The community is read from the response root itself, not from a nested object.
        Group group = new Group(resp);
        profile.user = new UserProfile(group);
        profile.hasPhoto = group.photo != null;
        String type = resp.optString("type", "group");
        // "event" maps to 1 and "page" to 2; "group", a missing type and anything else map to 0.
        profile.type = "event".equals(type) ? 1 : "page".equals(type) ? 2 : 0;
        profile.memberStatus = group.memberStatus;
        // adminLevel is 0 for non-admins, whatever level the group carries.
        profile.adminLevel = group.isAdmin ? group.adminLevel : 0;
        profile.accessType = group.isClosed;
        profile.isHiddenFromFeed = group.isHidden;
        profile.deactivation = ExtendedUserProfile.Deactivated.fromString(group.deactivated);
        profile.activity = group.activity;
        profile.eventStartTime = resp.optInt("start_date");
        profile.eventEndTime = resp.optInt("finish_date");
        profile.wallMode = resp.optInt("wall");
        profile.canPost = resp.optInt("can_post") == 1;
        profile.canSeeAllPosts = resp.optInt("can_see_all_posts") == 1;
        profile.showAllPosts = profile.canSeeAllPosts;
        profile.canSuggestPost = resp.optInt("can_suggest") == 1;
        JSONObject album = resp.optJSONObject("main_album");
        if (album != null) {
            profile.photoAlbum = new PhotoAlbum();
            profile.photoAlbum.id = album.optInt("id");
            // With no owner_id the album owner is the negated group id, e.g. group 7 gives -7.
            profile.photoAlbum.ownerId = album.optInt("owner_id", -group.id);
            profile.photoAlbum.title = album.optString("title");
            profile.photoAlbum.count = album.optInt("size");
        }
        String description = resp.optString("description");
        // An empty description keeps about as set earlier, e.g. the status audio text.
        if (description.length() > 0) {
            profile.about = description;
        }
        profile.website = resp.optString("site");
        JSONObject city = resp.optJSONObject("city");
        if (city != null) {
            profile.city = city.optString("title");
        }
        // -9000 marks unknown coordinates; each coordinate keeps it when the place does not give
        // one.
        profile.latitude = profile.longitude = -9000;
        JSONObject place = resp.optJSONObject("place");
        if (place != null) {
            // A place title overrides the city title, while a place without a title keeps the city
            // title.
            profile.city = place.optString("title", profile.city);
            profile.latitude = place.optDouble("latitude", -9000);
            profile.longitude = place.optDouble("longitude", -9000);
        }
        // Profiles are indexed by uid so that invited_by and contact user ids can be resolved
        // below.
        SparseArray<UserProfile> users = new SparseArray<UserProfile>();
        JSONArray profiles = resp.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); ++i) {
                UserProfile u = new UserProfile(profiles.getJSONObject(i));
                users.put(u.uid, u);
            }
        }
        profile.friends = new ArrayList<UserProfile>();
        JSONArray friends = resp.optJSONArray("friends");
        if (friends != null) {
            for (int i = 0; i < friends.length(); ++i)
                profile.friends.add(new UserProfile(friends.getJSONObject(i)));
        }
        if (resp.has("invited_by")) {
            // An inviter id not found among the profiles gives a null inviter, as SparseArray.get
            // returns null for unknown keys.
            profile.inviter = users.get(resp.optInt("invited_by"));
        }
        profile.links = new ArrayList<ExtendedUserProfile.Link>();
        JSONArray links = resp.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); ++i) {
                JSONObject l = links.getJSONObject(i);
                ExtendedUserProfile.Link link = new ExtendedUserProfile.Link();
                link.title = l.optString("name");
                link.description = l.optString("desc");
                link.url = l.optString("url");
                // Prefers photo_100, falls back to photo_50, and leaves the photo null when the
                // link has neither.
                link.photo = l.optString("photo_100", l.optString("photo_50", null));
                profile.links.add(link);
            }
        }
        profile.contacts = new ArrayList<ExtendedUserProfile.Contact>();
        JSONArray contacts = resp.optJSONArray("contacts");
        if (contacts != null) {
            for (int i = 0; i < contacts.length(); ++i) {
                JSONObject c = contacts.getJSONObject(i);
                ExtendedUserProfile.Contact contact = new ExtendedUserProfile.Contact();
                // Resolved against the profiles array; an unknown or missing user_id leaves user
                // null.
                contact.user = users.get(c.optInt("user_id"));
                contact.role = c.optString("desc");
                contact.phone = c.optString("phone");
                contact.email = c.optString("email");
                profile.contacts.add(contact);
            }
        }
        JSONObject ban = resp.optJSONObject("ban_info");
        if (ban != null) {
            // banInfo is only created when ban_info is present, so it stays null for communities
            // without one.
            profile.banInfo = new ExtendedUserProfile.BanInfo();
            profile.banInfo.reason = ban.optInt("reason");
            profile.banInfo.endDate = ban.optInt("end_date");
            profile.banInfo.comment = ban.optString("comment");
        }
        // optJSONObject passes null to Widget.fromJson when there is no widget object.
        profile.widget = Widget.fromJson(resp.optJSONObject("widget"));
    }

    /**
     * Holder returned by parse; profile is null when the reply had no "response" object.
     */
    public static final class Result2 {
        public ExtendedUserProfile profile;
    }

    /**
     * Subclass hook that adds fields specific to its request after all shared and community
     * parsing is done; throwing makes parseProfile return null.
     */
    public abstract void parseExtra(ExtendedUserProfile profile, JSONObject response) throws JSONException;
}
