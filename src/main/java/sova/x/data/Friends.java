/*
 * Keeps the process-wide, static state for the signed-in user's friends: the friend list, their
 * ids, the friend lists (requests) and a bounded profile cache, all guarded by one lock. reload
 * runs on the network executor. It fills that state from the local Cache, or from
 * GetFriendsRequest when the cache is skipped or empty, then saves it back to Cache and broadcasts
 * FRIEND_LIST_CHANGED. Loading the class starts the first reload. Readers such as fillFriends and
 * getFriends may start a reload through reloadIfNeeded, then copy the data out under the lock.
 * getUsersWithCase resolves user and group ids in three tiers (memory cache, database, then the
 * API with retries) and reports through UserListCallback.
 */
package sova.x.data;

import android.content.Intent;
import android.support.annotation.GuardedBy;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseIntArray;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.thread.ThreadPools;
import com.vk.dto.common.LabelHolder;
import com.vk.lists.ObservableList;
import com.vk.im.engine.internal.futures.ConvertResultHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sova.x.BroadcastUtils;
import sova.x.Counters;
import sova.x.NetworkStateReceiver;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.ResultListener;
import sova.api.GetFriendsRequest;
import sova.api.users.GetUsersAndGroupsMethod;
import sova.x.auth.AuthSession;
import sova.app.cache.Cache;
import sova.app.utils.ActivityUtils;

public final class Friends {
	/** getUserName's case of the first name in the dative. */
	public static final int CASE_DAT_FIRST = 12;

	/**
	 * Kind of counter reported by sendFriendCounterChanged, where it travels as the type extra.
	 */
	public enum Request {
		IN,
		OUT,
		SUGGEST
	}

	/**
	 * Single monitor for friends, friendIds, requests and friendsObservable; most profileCache
	 * access also happens under it.
	 */
	private static final Object lock = new Object();

	@GuardedBy("LOCK")
	private static final List<UserProfile> friends = new ArrayList<UserProfile>();
	@GuardedBy("LOCK")
	private static final List<Integer> friendIds = new ArrayList<Integer>();
	@GuardedBy("LOCK")
	private static final List<LabelHolder> requests = new ArrayList<LabelHolder>();
	/**
	 * Holds at most 200 profiles. Friend entries are keyed by plain uid, while getUsersWithCase
	 * keys by uid | (nameCase << 24), so case 0 lookups also hit friend entries.
	 */
	private static final LruCache<Integer, UserProfile> profileCache = new LruCache<Integer, UserProfile>(200);

	/**
	 * Holds the current user's own profile first, followed by the friends;
	 * refreshFriendsObservable cuts it back to that first entry.
	 */
	@GuardedBy("LOCK")
	private static final ObservableList<UserProfile> friendsObservable = new ObservableList<UserProfile>();

	private static final ExecutorService executor = ThreadPools.networkExecutor;
	/**
	 * True only after a network reload succeeded; a network error or clearCache sets it back,
	 * which lets reloadIfNeeded(true) try the network again.
	 */
	private static volatile boolean loadedFromNetwork;
	/**
	 * Set inside the task and cleared on each exit path, including the request callbacks, so it
	 * stays true until a response or failure is handled.
	 */
	private static volatile boolean reloading;
	@Nullable
	private static volatile Future<?> reloadFuture;

	static {
		reload(false);
	}

	/**
	 * Returns at once if a reload is marked running; otherwise submits a task. With skipCache
	 * false, a non-empty cache result replaces the state and ends the task with no network call.
	 * An empty cache, or skipCache true, leads to GetFriendsRequest, whose error path installs the
	 * cached data anyway.
	 */
	public static void reload(final boolean skipCache) {
		new StringBuilder("reload ").append(skipCache);
		if (reloading) {
			return;
		}
		reloadFuture = executor.submit(new Runnable() {
			public void run() {
				reloading = true;
				try {
					if (!skipCache) {
						final List<UserProfile> data = Cache.getFriendsInHintsOrder();
						final ArrayList<LabelHolder> reqs = Cache.getFriendLists();
						if (!data.isEmpty()) {
							synchronized (lock) {
								// Old online values are kept by uid so they survive the swap; a
								// zero is never copied back. E.g. uid 7 that was online 1 keeps 1
								// even if the cached copy says 0.
								SparseIntArray onlineArr = new SparseIntArray();
								for (UserProfile user : friends)
									onlineArr.put(user.uid, user.online);
								friends.clear();
								friends.addAll(data);
								for (UserProfile u : friends)
									profileCache.put(u.uid, u);
								Cache.saveFriends(data, true);
								for (UserProfile u : friends)
									if (onlineArr.get(u.uid) != 0) u.online = onlineArr.get(u.uid);
								requests.clear();
								requests.addAll(reqs);
								Cache.saveFriendLists(requests, true);

								// friendIds is rebuilt in the order of the new list, which drops
								// any positions addFriend chose earlier.
								friendIds.clear();
								for (UserProfile user : data)
									friendIds.add(user.uid);
								// The observable becomes the own profile followed by the full
								// friend list.
								refreshFriendsObservable();
								friendsObservable.appendAll(friends);
							}
							// Sent outside the lock; only receivers holding the ACCESS_DATA
							// permission get it.
							VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.FRIEND_LIST_CHANGED"), "sova.x.permission.ACCESS_DATA");
							reloading = false;
							return;
						}
					}
					new GetFriendsRequest(AuthSession.current().getUid()).setCallback(new ResultListener() {
						public void onResult(Object o) {
							GetFriendsRequest.FriendsResponse res = (GetFriendsRequest.FriendsResponse) o;
							// Online values are zeroed first, so the snapshot below holds only
							// zeros and each friend keeps the online value the response carries.
							clearOnlineStatus();
							synchronized (lock) {
								SparseIntArray onlineArr = new SparseIntArray();
								for (UserProfile user : friends)
									onlineArr.put(user.uid, user.online);
								friends.clear();
								friends.addAll(res.friends);
								for (UserProfile u : friends)
									profileCache.put(u.uid, u);
								Cache.saveFriends(res.friends, true);
								for (UserProfile u : friends)
									if (onlineArr.get(u.uid) != 0) u.online = onlineArr.get(u.uid);
								requests.clear();
								requests.addAll(res.lists);
								Cache.saveFriendLists(requests, true);

								friendIds.clear();
								for (UserProfile user : res.friends)
									friendIds.add(user.uid);
								refreshFriendsObservable();
								friendsObservable.appendAll(friends);
							}

							VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.FRIEND_LIST_CHANGED"), "sova.x.permission.ACCESS_DATA");
							loadedFromNetwork = true;
							reloading = false;
						}

						public void onError(ApiRequest2.ApiError err) {
							// On an API error the cached list is installed even when it is empty,
							// and loadedFromNetwork is reset so a later forced check tries the
							// network again.
							List<UserProfile> data = Cache.getFriendsInHintsOrder();
							ArrayList<LabelHolder> reqs = Cache.getFriendLists();
							synchronized (lock) {
								SparseIntArray onlineArr = new SparseIntArray();
								for (UserProfile user : friends)
									onlineArr.put(user.uid, user.online);
								friends.clear();
								friends.addAll(data);
								for (UserProfile u : friends)
									profileCache.put(u.uid, u);
								Cache.saveFriends(data, true);
								for (UserProfile u : friends)
									if (onlineArr.get(u.uid) != 0) u.online = onlineArr.get(u.uid);
								requests.clear();
								requests.addAll(reqs);
								Cache.saveFriendLists(requests, true);

								friendIds.clear();
								for (UserProfile user : data)
									friendIds.add(user.uid);
								refreshFriendsObservable();
								friendsObservable.appendAll(friends);
							}
							VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.FRIEND_LIST_CHANGED"), "sova.x.permission.ACCESS_DATA");
							loadedFromNetwork = false;
							reloading = false;
						}
					}).exec();
				} catch (Throwable t) {
					// Any failure while reading the cache or starting the request clears the flag
					// so a later reload can run.
					reloading = false;
					VkTracker.INSTANCE.logException(t);
				}
			}
		});
	}

	/**
	 * Must run under lock. Leaves only the current user's profile; callers that want the friends
	 * listed append them afterwards.
	 */
	private static void refreshFriendsObservable() {
		friendsObservable.clear();
		friendsObservable.append(AuthSession.current().getProfile());
	}

	@Deprecated
	public static void getFriends(ArrayList<UserProfile> friends) {
		reloadIfNeeded(true);
		synchronized (lock) {
			friends.addAll(Friends.friends);
		}
	}

	/**
	 * A negative limit copies every friend. Otherwise at most limit friends are copied (fewer when
	 * the list is shorter).
	 */
	public static void fillFriends(List<UserProfile> friends, int limit, boolean fromCache) {
		// Starts a cache-first reload only when the list is empty. It then passes the latest
		// reload future to ConvertResultHelper.convert, ignoring anything thrown, before copying.
		reloadIfNeeded(false);
		if (reloadFuture != null) {
			try {
				ConvertResultHelper.convert(reloadFuture);
			} catch (Exception ignored) {
			}
		}
		synchronized (lock) {
			if (limit < 0) {
				friends.addAll(Friends.friends);
			} else {
				// E.g. limit 5 with 2 friends copies both; limit 0 copies nothing.
				for (int i = 0; i < Math.min(limit, Friends.friends.size()); ++i) {
					friends.add(Friends.friends.get(i));
				}
			}
		}
	}

	/**
	 * force asks for a network reload, but only if no network load has succeeded and the device is
	 * connected. Otherwise an empty list with no reload running triggers a cache-first reload.
	 */
	private static void reloadIfNeeded(boolean force) {
		if (force && !loadedFromNetwork && NetworkStateReceiver.isConnected()) {
			reload(true);
		} else if (friends.isEmpty() && !reloading) {
			reload(false);
		}
	}

	/**
	 * Profiles with a negative uid, as built for groups in getUsersWithCase, always get fullName.
	 * caseId 0-5 select full-name forms and 10-15 first-name forms from extra; e.g. 12 reads
	 * first_name_dat. Any other value yields null.
	 */
	public static String getUserName(UserProfile user, int caseId) {
		if (user.uid < 0) return user.fullName;
		switch (caseId) {
			case 0:
				return user.fullName;
			case 1:
				return user.extra.getString("name_gen");
			case 2:
				return user.extra.getString("name_dat");
			case 3:
				return user.extra.getString("name_acc");
			case 4:
				return user.extra.getString("name_ins");
			case 5:
				return user.extra.getString("name_abl");
		}
		switch (caseId) {
			case 10:
				return user.firstName;
			case 11:
				return user.extra.getString("first_name_gen");
			case CASE_DAT_FIRST:
				return user.extra.getString("first_name_dat");
			case 13:
				return user.extra.getString("first_name_acc");
			case 14:
				return user.extra.getString("first_name_ins");
			case 15:
				return user.extra.getString("first_name_abl");
		}
		return null;
	}

	@Nullable
	public static UserProfile getCachedProfile(int uid) {
		synchronized (lock) {
			return profileCache.get(uid);
		}
	}

	public static void addFriend(UserProfile profile) {
		synchronized (lock) {
			// A profile already among the friend ids is treated as already added.
			if (friendIds.contains(profile.uid)) return;
			// The profile goes to the end of friends and of the observable, while friendIds gets
			// it near the front.
			friends.add(profile);
			profileCache.put(profile.uid, profile);
			// E.g. with 10 ids the uid lands at index 4; with 2 ids it lands at index 2, the end.
			friendIds.add(Math.min(friendIds.size(), 4), profile.uid); //ADD at 5-th place
			friendsObservable.append(profile);
			Cache.saveFriends(Collections.singletonList(profile), false);
		}
		VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.FRIEND_LIST_CHANGED"), "sova.x.permission.ACCESS_DATA");
	}

	public static void removeFriend(int id) {
		synchronized (lock) {
			profileCache.remove(id);
			// Removes at most the first profile with this uid.
			for (int i = 0, count = friends.size(); i < count; ++i) {
				if (friends.get(i).uid == id) {
					friends.remove(i);
					break;
				}
			}
			// The cast makes this remove the Integer value rather than the element at index id.
			friendIds.remove((Integer) id);
			refreshFriendsObservable();
			Cache.removeFriend(id);
		}
		VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.FRIEND_LIST_CHANGED"), "sova.x.permission.ACCESS_DATA");
	}

	/**
	 * Only a profile cached under its plain uid is updated; unknown or evicted uids return without
	 * broadcasting.
	 */
	public static void setOnlineStatus(int uid, int _online) {
		synchronized (lock) {
			UserProfile user = profileCache.get(uid);
			if (user == null) return;
			user.online = _online;
			Intent intent = new Intent("com.vkontakte.android.USER_PRESENCE");
			intent.putExtra("uid", uid);
			intent.putExtra("online", _online);
			BroadcastUtils.send(intent, true);
		}
	}

	/**
	 * Changes the profile objects themselves, so cached entries that are the same objects see
	 * online 0 too.
	 */
	public static void clearOnlineStatus() {
		synchronized (lock) {
			for (UserProfile user : friends) {
				user.online = 0;
			}
		}
	}

	/**
	 * Copies to outFriends the input profiles whose uid belongs to a current friend, keeping input
	 * order.
	 */
	public static void filterFriends(ArrayList<UserProfile> profiles, ArrayList<UserProfile> outFriends) {
		synchronized (lock) {
			Set<Integer> uids = new ArraySet<>(friends.size());
			for (UserProfile profile : friends) {
				uids.add(profile.uid);
			}
			for (UserProfile profile : profiles) {
				if (uids.contains(profile.uid)) {
					outFriends.add(profile);
				}
			}
		}
	}

	public static void getUsers(final Collection<Integer> ids, final UserListCallback callback) {
		getUsersWithCase(ids, callback, 0);
	}

	/**
	 * Calls callback once with everything found. When memory resolves every id, the callback runs
	 * on the caller's thread; otherwise it runs on the network executor.
	 */
	public static void getUsersWithCase(final Collection<Integer> ids, final UserListCallback callback, final int nameCase) {
		final ArrayList<Integer> lst = new ArrayList<Integer>(ids);
		// lst tracks ids still unresolved; id 0 is never requested.
		lst.remove(Integer.valueOf(0));
		new StringBuilder("Get users: ").append(lst).append(" case: ").append(nameCase);
		final ArrayList<UserProfile> result = new ArrayList<UserProfile>();
		synchronized (Friends.lock) {
			for (int id : ids) {
				UserProfile v = null;
				// Ids from 0 down to -2000000000 are groups: the absolute value is looked up and
				// wrapped in a profile with negative uid, e.g. -15 becomes group 15 with uid -15.
				if (id <= 0 && id >= -2000000000) {
					Group group = Groups.getById(Math.abs(id));
					if (group != null) {
						v = new UserProfile();
						v.uid = -group.id;
						v.fullName = group.name;
						v.photo = group.photo;
					}
				} else v = profileCache.get(id | (nameCase << 24)); // the name case is packed into the high bits of the cache key
				// An entry with an empty fullName counts as a miss and its id stays in lst.
				if (v == null || ActivityUtils.isEmpty(v.fullName)) continue;
				result.add(v);
				lst.remove(Integer.valueOf(v.uid));
			}
		}
		if (lst.isEmpty()) {
			callback.onLoaded(result);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				// Database tier: every returned profile joins result, but only those with a
				// fullName leave lst and enter the cache under the packed key.
				ArrayList<UserProfile> fromDb = Cache.getUsersByIds(lst, false, nameCase);
				result.addAll(fromDb);
				for (UserProfile profile : fromDb) {
					if (ActivityUtils.isEmpty(profile.fullName)) continue;
					lst.remove(Integer.valueOf(profile.uid));
					profileCache.put(profile.uid | (nameCase << 24), profile);
				}
				if (lst.isEmpty()) {
					callback.onLoaded(result);
					return;
				}
				// Network tier: requests the remaining ids with the case suffix. It loops until a
				// call reports it started or three errors have been counted.
				final AtomicInteger retries = new AtomicInteger(3);
				// Keeps the second database read, with the true flag, to at most once across
				// retries.
				final AtomicBoolean dbFallbackAdded = new AtomicBoolean();
				boolean requestStarted = false;
				while (retries.get() > 0 && !requestStarted) {
					GetUsersAndGroupsMethod request = new GetUsersAndGroupsMethod(lst, getCaseSuffix(nameCase));
					// The single element already holds both fields, so the joined value is
					// photo_50,photo_100.
					request.param("fields", TextUtils.join(",", new String[]{"photo_50,photo_100"}));
					requestStarted = request.setCallback(new ResultListener() {
						public void onResult(Object o) {
							ArrayList<UserProfile> v = (ArrayList<UserProfile>) o;
							Cache.saveProfilesWithNameCase(v, true, nameCase);
							synchronized (lock) {
								for (UserProfile u : v) {
									profileCache.put(u.uid | (nameCase << 24), u);
								}
							}
							result.addAll(v);
						}

						public void onError(ApiRequest2.ApiError err) {
							if (dbFallbackAdded.compareAndSet(false, true)) {
								ArrayList<UserProfile> fromDb = Cache.getUsersByIds(lst, true, nameCase);
								result.addAll(fromDb);
							}
							retries.decrementAndGet();
						}
					}).execSyncWithCallback();
				}
				// Called once at the end with whatever the tiers gathered.
				callback.onLoaded(result);
			}
		});
	}

	public static ArrayList<UserProfile> getUsersBlocking(List<Integer> ids) {
		return getUsersBlocking(ids, 0);
	}

	/**
	 * Blocks until getUsersWithCase reports; an interrupt ends the wait early and returns whatever
	 * result holds then.
	 */
	public static ArrayList<UserProfile> getUsersBlocking(List<Integer> ids, int caseForm) {
		final CountDownLatch latch = new CountDownLatch(1);
		final ArrayList<UserProfile> result = new ArrayList<>();
		getUsersWithCase(ids, new UserListCallback() {
			public void onLoaded(ArrayList<UserProfile> user) {
				result.addAll(user);
				latch.countDown();
			}
		}, caseForm);
		try {
			latch.await();
		} catch (InterruptedException ignored) {
		}
		return result;
	}

	/**
	 * Resets loadedFromNetwork as well, so the next forced reloadIfNeeded goes to the network;
	 * reloading and friendsObservable are left as they are.
	 */
	public static void clearCache() {
		synchronized (lock) {
			friends.clear();
			friendIds.clear();
			requests.clear();
			profileCache.evictAll();
			loadedFromNetwork = false;
		}
	}

	public static void getRequests(List<LabelHolder> result) {
		synchronized (lock) {
			result.addAll(requests);
		}
	}

	public static LabelHolder getRequestById(int id) {
		synchronized (lock) {
			for (LabelHolder request : requests) {
				if (request.getCount() == id) return request;
			}
			return null;
		}
	}

	/**
	 * type is stored as a Serializable enum extra, next to the count in value.
	 */
	public static void sendFriendCounterChanged(int count, Request type) {
		Intent intent = new Intent("com.vkontakte.android.FRIEND_COUNTER_CHANGED");
		intent.putExtra("value", count);
		intent.putExtra("type", type);
		VKApplication.appContext.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
	}

	public static void sendFriendRequestsChanged(int cnt) {
		Intent intent = new Intent("com.vkontakte.android.FRIEND_REQUESTS_CHANGED");
		intent.putExtra("value", cnt);
		VKApplication.appContext.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
	}

	/**
	 * Lowers the stored counter by one and reads it back, so value carries the new count: 5
	 * becomes 4, sent with decrease true.
	 */
	public static void decrementRequestCounter() {
		Intent intent = new Intent("com.vkontakte.android.FRIEND_REQUESTS_CHANGED");
		Counters.setFriends(Counters.getFriends() - 1);
		intent.putExtra("value", Counters.getFriends());
		intent.putExtra("decrease", true);
		VKApplication.appContext.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
	}

	public static void sendFriendStatusChanged(int oid, int hints1) {
		VKApplication.appContext.sendBroadcast(new Intent("com.vkontakte.android.ACTION_FRIEND_STATUS_CHANGED").putExtra("id", oid).putExtra("status", hints1), "sova.x.permission.ACCESS_DATA");
	}

	public interface UserListCallback {
		public void onLoaded(ArrayList<UserProfile> result);
	}

	/**
	 * Maps nameCase 1-5 to the suffix sent with GetUsersAndGroupsMethod; 0 and any other value
	 * give an empty string. getUserName reads the same suffixes in keys such as name_gen.
	 */
	public static String getCaseSuffix(int nameCase) {
		switch (nameCase) {
			case 1:
				return "gen";
			case 2:
				return "dat";
			case 3:
				return "acc";
			case 4:
				return "ins";
			case 5:
				return "abl";
		}
		return "";
	}

}
