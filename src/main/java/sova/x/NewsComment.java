/*
 * Holds one comment from a news feed item, built from a JSON object plus lookup tables of owners
 * and display names, and exposes it through the CommentItem getters. The raw text and its
 * formatted display form are kept together by setText. Instances travel between Android components
 * as Parcels: only the strings, ints and flags written in writeToParcel are carried, and the
 * Parcel constructor reads them back in exactly that order.
 */
package sova.x;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vk.dto.common.VerifyInfo;
import com.vk.dto.newsfeed.Owner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentParser;
import sova.x.attachments.GraffitiAttachment;

public class NewsComment implements Parcelable, CommentItem
{
    public int id;
    public String text;
    /**
     * Display form of text, derived by setText; assign text through setText so the two stay in
     * step.
     */
    public CharSequence textContent;
    public int fromId;
    public int date;
    public String replyToName;
    @NonNull
    public final VerifyInfo verifyInfo = new VerifyInfo();
    public String ownerName;
    public String ownerPhoto;
    public String displayName;
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * Id of the comment this one replies to; 0 when the JSON has no reply_to_comment, since optInt
     * defaults to 0.
     */
    public int replyToComment;

    public boolean isFlagged;

    /**
     * Parcelled alongside userLikes but not set from JSON; isLiked reads userLikes, not this
     * field.
     */
    public boolean isLikedByUser;
    public int likesCount;
    public boolean userLikes; // есть ли у пользователя лайк
    public boolean canEdit; // Может ли текущий пользователь редактировать комментарий
    public String accessKey;
    public boolean isPinned;

    /**
     * Not set by the JSON constructor; it only travels through the Parcel.
     */
    public int extraCount;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes here is the wire format: the Parcel constructor must read the same
        // fields in the same order, so a new field has to be added to both at the same position.
        // Booleans are written as the ints 1 or 0.
        dest.writeString(text);
        dest.writeString(ownerName);
        dest.writeString(displayName);
        dest.writeString(accessKey);
        dest.writeInt(date);
        dest.writeString(replyToName);
        dest.writeString(ownerPhoto);
        dest.writeInt(id);
        dest.writeInt(fromId);
        dest.writeInt(extraCount);
        dest.writeInt(replyToComment);
        dest.writeInt(isLikedByUser ? 1 : 0);
        dest.writeInt(likesCount);
        dest.writeInt(userLikes ? 1 : 0);
        dest.writeInt(isFlagged ? 1 : 0);
    }

    public NewsComment() {}

    public NewsComment(JSONObject jo, SparseArray<Owner> owners, SparseArray<String> names) throws JSONException
    {
        // getInt and getString throw JSONException when id, from_id, text or date are missing,
        // while can_edit, reply_to_comment, reply_to_user, likes and attachments are optional.
        id = jo.getInt("id");
        fromId = jo.getInt("from_id");
        setText(jo.getString("text"));
        // owners must hold an entry for fromId, because owner is dereferenced without a check.
        Owner owner = owners.get(fromId);
        ownerPhoto = owner.getPhoto();
        ownerName = owner.getName();
        displayName = names.get(fromId);
        verifyInfo.copyFrom(owner.getVerifyInfo());
        // Falls back to the owner's name when names has no entry, or an empty one, for the author.
        if (displayName == null || displayName.isEmpty())
            displayName = ownerName;
        if (jo.has("reply_to_user"))
        {
            int replyToUserId = jo.getInt("reply_to_user");
            // Negative ids mean a community and get a fixed label: -5 yields the
            // comment_to_community string, while 42 yields names.get(42), which is null if 42 was
            // not supplied.
            if (replyToUserId < 0)
                replyToName = VKApplication.appContext.getString(R.string.comment_to_community);
            else replyToName = names.get(replyToUserId);
        }
        date = jo.getInt("date");
        canEdit = jo.optInt("can_edit") == 1;
        replyToComment = jo.optInt("reply_to_comment");
        if (jo.has("likes"))
        {
            // A likes object must contain count; user_likes equal to 1 marks the current user's
            // like.
            likesCount = jo.getJSONObject("likes").getInt("count");
            userLikes = jo.getJSONObject("likes").optInt("user_likes") == 1;
        }

        if (jo.has("attachments"))
        {
            JSONArray jai = jo.getJSONArray("attachments");
            for (int i = 0; i < jai.length(); i++)
                attachments.add(AttachmentParser.parse(jai.getJSONObject(i), owners));
            // arrange is called once on the complete list, after every attachment has been parsed.
            AttachmentParser.arrange(attachments);
        }
    }

    public final void setText(String text)
    {
        this.text = text;
        // textContent is recomputed on every call, so the raw text and its prepared, formatted
        // form never drift apart.
        this.textContent = Density.format(GlobalText.prepare(this.text));
    }

    public static final Creator<NewsComment> CREATOR = new Creator<NewsComment>()
    {
        @Override
        public NewsComment[] newArray(int size)
        {
            return new NewsComment[size];
        }

        @Override
        public NewsComment createFromParcel(Parcel in)
        {
            return new NewsComment(in);
        }
    };

    public NewsComment(Parcel in)
    {
        text = in.readString();
        this.ownerName = in.readString();
        this.displayName = in.readString();
        this.accessKey = in.readString();
        date = in.readInt();
        replyToName = in.readString();
        this.ownerPhoto = in.readString();
        this.id = in.readInt();
        fromId = in.readInt();
        this.extraCount = in.readInt();
        this.replyToComment = in.readInt();
        // Any nonzero int becomes true, matching the 1 or 0 written by writeToParcel.
        isLikedByUser = in.readInt() != 0;
        likesCount = in.readInt();
        userLikes = in.readInt() != 0;
        isFlagged = in.readInt() != 0;
    }

    @Override
    public ArrayList<Attachment> getAttachments()
    {
        return attachments;
    }

    @Override
    public String getPhoto()
    {
        return ownerPhoto;
    }

    @Override
    public String getName()
    {
        return ownerName;
    }

    @Override
    public CharSequence getText()
    {
        return textContent;
    }

    @Override
    public int getTime()
    {
        return date;
    }

    @Override
    public int getUid()
    {
        return fromId;
    }

    @Override
    public int getLikes()
    {
        return likesCount;
    }

    @Override
    public boolean isLiked()
    {
        return userLikes;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getReplyTo()
    {
        return replyToName;
    }

    @Override
    public boolean isPinned()
    {
        return isPinned;
    }

    @Override
    public boolean isHighlighted()
    {
        return isHighlighted;
    }

    public boolean isHighlighted;

    /** The user blocked the comment's author. */
    public boolean authorBlocked;

    @Override
    public boolean isReported()
    {
        return isFlagged;
    }

    @Override
    public boolean isBlocked()
    {
        return authorBlocked;
    }

    /**
     * True only when canEdit is set and no attachment is a GraffitiAttachment. For example,
     * canEdit with a photo and a graffiti gives false, and canEdit with an empty list gives true.
     * The loop stops at the first graffiti it finds.
     */
    public boolean isEditableWithoutGraffiti()
    {
        if (!canEdit)
            return false;
        boolean hasGraffities = false;
        if (attachments != null)
            for (int i = 0; i < attachments.size(); i++)
            {
                Attachment a = attachments.get(i);
                if (a instanceof GraffitiAttachment)
                {
                    hasGraffities = true;
                    break;
                }
            }
        return !hasGraffities;
    }

    @Override
    @NonNull
    public VerifyInfo getVerifyInfo()
    {
        return verifyInfo;
    }

}
