package sova.x.api.wall;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

/**
 * likes.getList: the users who liked an item (filter "likes") or shared it (filter "copies"). A comment's
 * type names its parent: a comment under a photo is a "photo_comment", under a post a plain "comment".
 */
public class LikesGetList extends ParsedRequest<UserProfile> {

    public enum Type {
        POST("post"), COMMENT("comment"), PHOTO("photo"), VIDEO("video"), AUDIO("audio"), NOTE("note"),
        MARKET("market"), TOPIC("topic"), SITEPAGE("sitepage");

        final String name;

        Type(String name) {
            this.name = name;
        }
    }

    public LikesGetList(Type type, Type parentType, int ownerId, int itemId, int offset, int count, boolean friendsOnly, String filter) {
        super("likes.getList", UserProfile.PARSER);
        String typeName = type.name;
        if (type == Type.COMMENT && parentType != null && parentType != Type.POST) {
            typeName = parentType.name + "_comment";
        }
        addParam("type", typeName);
        addParam("owner_id", ownerId).addParam("item_id", itemId);
        addParam("offset", offset).addParam("count", count);
        if (friendsOnly) {
            addParam("friends_only", 1);
        }
        if (filter != null) {
            addParam("filter", filter);
        }
        addParam("extended", 1);
        addParam("fields", "name,photo_50,photo_100,photo_200,online,verified");
    }
}
