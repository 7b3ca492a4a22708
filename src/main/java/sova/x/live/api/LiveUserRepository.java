/*
 * Wraps API requests about users and groups as observables that deliver on the UI side through
 * toUiObservable. A lazily built singleton serves the two user-fetch methods, while the group,
 * friend and permission helpers are static and keep no state. Both fetch methods ask for a single
 * uid and unwrap the first element of the returned list.
 */
package sova.x.live.api;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import sova.x.UserProfile;
import sova.api.Group;
import sova.api.VideoFile;
import sova.x.api.friends.FriendsAdd;
import sova.x.api.friends.FriendsDelete;
import sova.api.groups.GetGroupById;
import sova.api.groups.JoinGroup;
import sova.api.groups.LeaveGroup;
import sova.x.auth.AuthSession;
import sova.x.live.api.requests.UsersGet;

public class LiveUserRepository {
    
    private static volatile LiveUserRepository instance;
    
    
    private LiveUserRepository() {
    }
    
    /**
     * Same double-checked pattern as LivePollManager. The private constructor makes this the only
     * way to get an instance.
     */
    public static LiveUserRepository getInstance() {
        if (instance == null) {
            synchronized (LiveUserRepository.class) {
                if (instance == null) {
                    instance = new LiveUserRepository();
                }
            }
        }
        return instance;
    }
    
    /**
     * The raw Function casts the result to ArrayList and emits element 0. An empty result makes
     * get(0) throw, and a result of another list type makes the cast throw. In both cases RxJava
     * turns the exception into onError for the subscriber.
     */
    public final Observable<UserProfile> fetchUser(int uid) {
        return new UsersGet(
                new int[] { uid },
                new String[] { "first_name", "last_name", "photo_50", "photo_100", "photo_200", "name", "friend_status",
                        "photo_medium_rec", "photo_rec", "is_friend", "sex", "domain" })
                .toUiObservable().flatMap(new Function() {

                    @Override
                    public final Object apply(Object _arraylist) throws Exception {
                        return Observable.just(
                                ((ArrayList) _arraylist)
                                        .get(0));
                    }
                });
    }  // fetchUser()

    /**
     * Gives false when friendStatus is 3 or 1, or when the uid is the current session user.
     * Example: friendStatus 0 for another user gives true.
     */
    public static boolean isProfileAllowed(UserProfile user) {
        if ((user.friendStatus != 3) && (user.friendStatus != 1))
            return !AuthSession.isCurrentUser(user.uid);
        else
            return false;
    }
    
    /**
     * Gives false for memberStatus 1, 3 or 4, and true for any other value, for example 0 or 2.
     */
    public static boolean isGroupAvailable(Group g) {
        return (g.memberStatus != 1)
                && (g.memberStatus != 4)
                && (g.memberStatus != 3);
    }
    
    /**
     * Sends a FriendsAdd request for profile.uid with null as the second argument. The observable
     * carries that request's Integer result.
     */
    public static Observable<Integer> saveProfileVideo(UserProfile profile, VideoFile videoFile ) {
        return new FriendsAdd(profile.uid, null)
                .toUiObservable();
    }
    
    
    /**
     * Sends JoinGroup for group.id with false and null, plus the video's videoId and ownerId.
     */
    public static Observable<Boolean> saveGroupVideo(Group group, VideoFile videoFile) {
        return new JoinGroup(group.id, false, null, videoFile.videoId, videoFile.ownerId)
                .toUiObservable();
    }
    
    
    /**
     * Sends a FriendsDelete request for profile.uid.
     */
    public static Observable<Integer> getVideoCount(UserProfile profile) {
        return new FriendsDelete(profile.uid).toUiObservable();
    }
    
    
    /**
     * Sends a LeaveGroup request for group.id and returns its Boolean result.
     */
    public static Observable<Boolean> isGroupMember(Group group) {
        return new LeaveGroup(group.id).toUiObservable();
    }
    
    public static Observable<Group> fetchGroup(int gid) {
        return new GetGroupById(gid).toUiObservable();
    }  // fetchGroup()
    
    /**
     * Works like fetchUser but casts the result to List rather than ArrayList, so any List
     * implementation is accepted.
     */
    public final Observable<UserProfile> fetchUserWithFields(int uid) {
        
        // The first entry holds three comma-separated field names in one string, next to the
        // single names that follow.
        String[] fields = new String[] {
                "can_send_friend_request,sex,first_name",
                "last_name",
                "photo_50",
                "photo_100",
                "photo_200",
                "name",
                "friend_status",
                "is_video_live_notifications_blocked"
        };
        
        int[] uids = new int[] {
                uid
        };
        
        
        return new UsersGet(uids, fields)
                .toUiObservable()
                .flatMap(new Function() {

                    @Override
                    public final Object apply(Object _list) throws Exception {
                        return Observable.just(((List) _list)
                                .get(0));
                    }

                });
    }
    
}
