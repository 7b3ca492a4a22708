package sova.x.attachments;

import com.vk.core.serialize.Serializer;

import sova.x.NewsEntry;

/**
 * A wall post attached to a post or message ("wall" in the API's attachments, or a post shared into a chat).
 */
public class PostAttachment extends Attachment {
    public static final Serializer.Creator<PostAttachment> CREATOR = new Serializer.CreatorAdapter<PostAttachment>() {
        @Override
        public PostAttachment createFromSerializer(Serializer s) {
            return new PostAttachment(s.<NewsEntry>readStreamParcelable(NewsEntry.CREATOR));
        }

        @Override
        public PostAttachment[] newArray(int size) {
            return new PostAttachment[size];
        }
    };

    public final NewsEntry post;

    public PostAttachment(NewsEntry post) {
        this.post = post;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeStreamParcelable(post);
    }

    @Override
    public String toString() {
        return "wall" + post.ownerId + "_" + post.postId;
    }
}
