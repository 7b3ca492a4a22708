package sova.x;

import android.os.Bundle;
import android.util.SparseArray;

import com.vk.core.serialize.Serializer;
import com.vk.core.util.Screen;
import com.vk.dto.newsfeed.Owner;
import com.vk.dto.photo.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentParser;
import sova.x.attachments.PhotoAttachment;

/**
 * One entry of a feed or a wall: a post as newsfeed.get ({type, source_id, post_id, date, text ...})
 * or wall.getById / fave ({id, owner_id, from_id, date, text ...}) give it, with its author taken
 * from the answer's profiles and groups.
 */
public class NewsEntry extends Serializer.StreamParcelableAdapter {

    public static final int TYPE_POST = 0;
    /** A video shown as an entry (VideoAttachment.convertToPost): its likes are the video's. */
    public static final int TYPE_VIDEO = 2;
    /** A photo shown as an entry (a photo link opens it as a post). */
    public static final int TYPE_PHOTO = 1;
    /** The notifications block the feed shows above its entries. */
    public static final int TYPE_NOTIFICATIONS = 15;
    /** A block of the latest news articles (create(...)); groupedType is the block's type. */
    public static final int TYPE_LATEST_NEWS = 20;

    /** The user likes the entry (setFlag(8, liked) in the callers). */
    public static final int FLAG_LIKED = 8;

    public int type;
    public int ownerId;
    public int postId;
    public int sourceId;
    public int time;
    public String text;
    /** A title shown above the text (a wall post's title in a chat); null when none. */
    public String caption;
    public Owner author;
    public int numLikes;
    public int numComments;
    public int numShares;
    public int numViews;
    public int flags;
    public String trackCode;
    /** Where the entry was loaded ("news", a wall ...), for stats. */
    public String source;
    public Bundle extras = new Bundle();
    public ArrayList<Attachment> attachments = new ArrayList<>();
    /** The viewer may subscribe to the author ("can_subscribe"); cleared once subscribed. */
    public boolean canSubscribe;
    /** A grouped block's type ("block_type"), 0 for a single post. */
    public int groupedType;
    /** What the viewer's friends did with the post ("activity"); null when none. */
    public Activity activity;

    public NewsEntry() {
    }

    /** A photo as an entry: its author, text, date and counters, with the photo as its attachment. */
    public NewsEntry(Photo photo) {
        type = TYPE_PHOTO;
        ownerId = photo.ownerId;
        postId = photo.id;
        sourceId = photo.userId != 0 ? photo.userId : photo.ownerId;
        time = photo.date;
        text = photo.text;
        if (photo.user != null) {
            author = new Owner(photo.user.uid, photo.user.fullName, photo.user.photo, photo.user.verifyInfo);
        }
        numLikes = photo.likes;
        numComments = photo.comments;
        numShares = photo.reposts;
        setFlag(FLAG_LIKED, photo.liked);
        attachments.add(new PhotoAttachment(photo));
    }

    /** A grouped block of the latest news (its articles are shown from the block's own list). */
    public static NewsEntry create(int blockType, int blockId, String trackCode, ArrayList<LatestNewsEntry> articles) {
        NewsEntry e = new NewsEntry();
        e.type = TYPE_LATEST_NEWS;
        e.groupedType = blockType;
        e.postId = blockId;
        e.trackCode = trackCode;
        if (articles != null && !articles.isEmpty()) e.time = articles.get(0).getDate();
        return e;
    }

    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }

    /** The post's text with its links as LinkSpans; mentionLinks also turns "[id1|Name]" mentions into links. */
    public CharSequence parseText(String text, boolean mentionLinks) {
        return GlobalText.formatLinks(text, mentionLinks ? 2 : 0);
    }

    /** The entry in one line (the first line of its text), or null when it has no text. */
    public String getSummary() {
        if (text == null || text.trim().length() == 0) return null;
        String t = text.trim();
        int nl = t.indexOf('\n');
        return nl < 0 ? t : t.substring(0, nl);
    }

    /** The width in px that a post's content (text, attachments) takes: the feed fills the screen's width. */
    public static int getContentWidth() {
        return Screen.getWidth();
    }

    public NewsEntry(JSONObject json, String source, SparseArray<Owner> owners) {
        this.source = source;
        type = TYPE_POST;
        ownerId = json.has("source_id") ? json.optInt("source_id") : json.optInt("owner_id");
        postId = json.has("post_id") ? json.optInt("post_id") : json.optInt("id");
        sourceId = json.has("from_id") ? json.optInt("from_id") : ownerId;
        time = json.optInt("date");
        text = json.optString("text", "");
        trackCode = json.optString("track_code", null);
        canSubscribe = json.optInt("can_subscribe") == 1;
        JSONObject act = json.optJSONObject("activity");
        if (act != null) activity = new Activity(act);
        if (owners != null) {
            author = owners.get(sourceId);
            if (author == null) author = owners.get(ownerId);
        }
        JSONObject likes = json.optJSONObject("likes");
        if (likes != null) {
            numLikes = likes.optInt("count");
            setFlag(FLAG_LIKED, likes.optInt("user_likes") == 1);
        }
        JSONObject comments = json.optJSONObject("comments");
        if (comments != null) {
            numComments = comments.optInt("count");
        }
        JSONObject reposts = json.optJSONObject("reposts");
        if (reposts != null) {
            numShares = reposts.optInt("count");
        }
        JSONObject views = json.optJSONObject("views");
        if (views != null) {
            numViews = views.optInt("count");
        }
        JSONArray atts = json.optJSONArray("attachments");
        for (int i = 0; atts != null && i < atts.length(); i++) {
            JSONObject att = atts.optJSONObject(i);
            Attachment a = att != null ? AttachmentParser.parse(att, owners) : null;
            if (a != null) attachments.add(a);
        }
        AttachmentParser.arrange(attachments);
    }

    protected NewsEntry(Serializer s) {
        type = s.readInt();
        ownerId = s.readInt();
        postId = s.readInt();
        sourceId = s.readInt();
        time = s.readInt();
        text = s.readString();
        author = (Owner) s.readStreamParcelable(Owner.class.getClassLoader());
        numLikes = s.readInt();
        numComments = s.readInt();
        numShares = s.readInt();
        numViews = s.readInt();
        flags = s.readInt();
        trackCode = s.readString();
        source = s.readString();
        extras = s.readBundle(NewsEntry.class.getClassLoader());
        if (extras == null) extras = new Bundle();
        attachments = s.readStreamParcelableList(Attachment.class.getClassLoader());
        canSubscribe = s.readBoolean();
        groupedType = s.readInt();
        activity = (Activity) s.readStreamParcelable(Activity.class.getClassLoader());
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(type);
        s.writeInt(ownerId);
        s.writeInt(postId);
        s.writeInt(sourceId);
        s.writeInt(time);
        s.writeString(text);
        s.writeStreamParcelable(author);
        s.writeInt(numLikes);
        s.writeInt(numComments);
        s.writeInt(numShares);
        s.writeInt(numViews);
        s.writeInt(flags);
        s.writeString(trackCode);
        s.writeString(source);
        s.writeBundle(extras);
        s.writeStreamParcelableList(attachments);
        s.writeBoolean(canSubscribe);
        s.writeInt(groupedType);
        s.writeStreamParcelable(activity);
    }

    public static final Serializer.Creator<NewsEntry> CREATOR = new Serializer.CreatorAdapter<NewsEntry>() {
        @Override
        public NewsEntry createFromSerializer(Serializer s) {
            return new NewsEntry(s);
        }

        @Override
        public NewsEntry[] newArray(int size) {
            return new NewsEntry[size];
        }
    };

    /** Blocks the feed shows besides the posts (they do not take part in its order). */
    public static boolean isServiceType(int type) {
        return type == TYPE_NOTIFICATIONS;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag, boolean value) {
        if (value) flags |= flag;
        else flags &= ~flag;
    }

    /** The friends' activity on a post: its kind (0: they commented), a line of text and the friends. */
    public static class Activity extends Serializer.StreamParcelableAdapter {
        public int type;
        public String text;
        public ArrayList<UserProfile> profiles = new ArrayList<>();

        Activity(JSONObject json) {
            type = json.optInt("type");
            text = json.optString("text", "");
            JSONArray users = json.optJSONArray("profiles");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null) profiles.add(new UserProfile(u));
            }
        }

        Activity(Serializer s) {
            type = s.readInt();
            text = s.readString();
            profiles = s.readStreamParcelableList(UserProfile.class.getClassLoader());
        }

        @Override
        public void serializeTo(Serializer s) {
            s.writeInt(type);
            s.writeString(text);
            s.writeStreamParcelableList(profiles);
        }

        public static final Serializer.Creator<Activity> CREATOR = new Serializer.CreatorAdapter<Activity>() {
            @Override
            public Activity createFromSerializer(Serializer s) {
                return new Activity(s);
            }

            @Override
            public Activity[] newArray(int size) {
                return new Activity[size];
            }
        };
    }
}
