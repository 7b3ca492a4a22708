package sova.x.attachments;

import com.vk.core.serialize.Serializer;

import sova.x.NewsEntry;

/**
 * A promoted post (an entry of type 12) shared into a chat: sent like any wall post.
 */
public class PromoPostAttachment extends PostAttachment {
    public static final Serializer.Creator<PromoPostAttachment> CREATOR = new Serializer.CreatorAdapter<PromoPostAttachment>() {
        @Override
        public PromoPostAttachment createFromSerializer(Serializer s) {
            return new PromoPostAttachment(s.<NewsEntry>readStreamParcelable(NewsEntry.CREATOR));
        }

        @Override
        public PromoPostAttachment[] newArray(int size) {
            return new PromoPostAttachment[size];
        }
    };

    public PromoPostAttachment(NewsEntry post) {
        super(post);
    }
}
