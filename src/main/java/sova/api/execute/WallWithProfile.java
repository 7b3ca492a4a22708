package sova.api.execute;

import android.util.SparseArray;

import com.vk.dto.newsfeed.Owner;

import org.json.JSONObject;

import sova.api.ExtendedUserProfile;
import sova.x.NewsEntry;
import sova.x.data.VKList;

/**
 * The answer of GetWallWithProfile: the owner's profile and one page of its wall.
 */
public final class WallWithProfile {

    public static final class Result {
        /** The owner; null when the answer brought none. */
        public ExtendedUserProfile profile;
        /** The page of the wall, newest first; getTotal(): the posts the wall has. */
        public final VKList<NewsEntry> wall = new VKList<>();
    }

    /** Makes the entry a wall post is shown as (null: the post is left out); owners: the posts' authors by id. */
    public interface Creator {
        NewsEntry create(JSONObject post, SparseArray<Owner> owners);
    }
}
