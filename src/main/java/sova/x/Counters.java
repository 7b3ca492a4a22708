package sova.x;

import android.content.Intent;

import com.vk.pushes.dispatch.NotificationUtils2;

import sova.x.data.Friends;

/**
 * Process-wide counter store; a counter change is broadcast with COUNTERS_CHANGED and refreshes
 * the launcher badge.
 */
public final class Counters{
	public static final String COUNTERS_CHANGED="com.vkontakte.android.COUNTERS_UPDATED";

	private static volatile int dialogs;
	private static volatile int friends;
	private static volatile int friendsSuggestions;
	private static volatile int friendsUnread;
	private static volatile int photos;
	private static volatile int videos;
	private static volatile int appRequests;
	private static volatile int menuNotificationsBadge;
	private static volatile int groups;
	private static volatile int support;
	private static volatile int vkpay;
	private static volatile int menuDiscoverBadge;
	private static volatile int friendsRecommendations;
	private static final Object LOCK = new Object();


	public static int getDialogs() {
		return dialogs;
	}

	/**
	 * Negatives are stored as 0. The compare and store run under LOCK, so two concurrent identical
	 * writes report one change; notifying happens outside the lock and only on a real change.
	 */
	public static void setDialogs(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (dialogs != value) {
				changed = true;
				dialogs = value;
			}
		}
		if (changed) notifyCountersChanged();
	}

	public static int getFriends() {
		return friends;
	}

	public static void setFriends(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (friends != value) {
				changed = true;
				friends = value;
			}
		}
		if (changed) {
			// Friends.sendFriendRequestsChanged receives the new friends value.
			Friends.sendFriendRequestsChanged(value);
			notifyCountersChanged();
		}
	}

	public static void setFriendsUnread(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (friendsUnread != value) {
				changed = true;
				friendsUnread = value;
			}
		}
		if (changed) {
			// Friends.sendFriendRequestsChanged receives the new friendsUnread value.
			Friends.sendFriendRequestsChanged(value);
			notifyCountersChanged();
		}
	}

	public static int getFriendsSuggestions() {
		return friendsSuggestions;
	}

	/**
	 * Stores the clamped value without notifying listeners.
	 */
	public static void setFriendsSuggestions(int value){
		friendsSuggestions=Math.max(0, value);
	}


	public static int getPhotos() {
		return photos;
	}

	public static void setPhotos(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (photos != value) {
				changed = true;
				photos = value;
			}
		}
		if (changed) notifyCountersChanged();
	}

	public static int getVideos() {
		return videos;
	}

	public static void setVideos(int value) {
		videos = Math.max(0, Math.max(0, value));
	}


	public static void setAppRequests(int value){
		boolean changed=false;
		value=Math.max(0, value);
		synchronized(LOCK){
			if(appRequests!=value){
				changed=true;
				appRequests=value;
			}
		}
		if(changed)
			notifyCountersChanged();
	}
	public static int getAppRequests(){
		return appRequests;
	}


	public static int getMenuNotificationsBadge() {
		return menuNotificationsBadge;
	}

	public static void setMenuNotificationsBadge(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (menuNotificationsBadge != value) {
				changed = true;
				menuNotificationsBadge = value;
			}
		}
		if (changed) {
			notifyCountersChanged();
		}
	}


	public static int getGroups() {
		return groups;
	}

	public static void setGroups(int value){
		boolean changed=false;
		value=Math.max(0, value);
		synchronized(LOCK){
			if(groups!=value){
				changed=true;
				groups=value;
			}
		}
		if(changed)
			notifyCountersChanged();
	}

	public static int getSupport() {
		return support;
	}

	public static void setSupport(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (support != value) {
				changed = true;
				support = value;
			}
		}
		if (changed) {
			notifyCountersChanged();
		}
	}

	public static int getVkpay() {
		return vkpay;
	}

	public static void setVkpay(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (vkpay != value) {
				changed = true;
				vkpay = value;
			}
		}
		if (changed) {
			notifyCountersChanged();
		}
	}

	public static int getMenuDiscoverBadge() {
		return menuDiscoverBadge;
	}

	public static void setMenuDiscoverBadge(int value) {
		boolean changed = false;
		synchronized (LOCK) {
			if (menuDiscoverBadge != value) {
				changed = true;
				menuDiscoverBadge = value;
			}
		}
		if (changed) {
			notifyCountersChanged();
		}
	}

	public static int getFriendsRecommendations() {
		return friendsRecommendations;
	}

	public static void setFriendsRecommendations(int value) {
		boolean changed = false;
		value = Math.max(0, value);
		synchronized (LOCK) {
			if (friendsRecommendations != value) {
				changed = true;
				friendsRecommendations = value;
			}
		}
		if (changed) {
			notifyCountersChanged();
		}
	}


	/**
	 * Always notifies, even when every counter was already 0.
	 */
	public static void reset(){
		synchronized(LOCK){
			friendsSuggestions =
			friendsUnread =
			dialogs =
			friends =
			photos =
			videos =
			friendsRecommendations =
			appRequests =
			menuNotificationsBadge =
			groups =
			support =
			vkpay =
			menuDiscoverBadge =
			0;
		}
		notifyCountersChanged();
	}

	private static void notifyCountersChanged(){
		BroadcastUtils.send(new Intent(COUNTERS_CHANGED), true);
		// Only these three counters feed the badge; for example 2 notifications + 5 dialogs + 1
		// discover gives 8.
		int totalCount = menuNotificationsBadge + dialogs + menuDiscoverBadge;
		NotificationUtils2.INSTANCE.updateBadgeCount(VKApplication.appContext, totalCount);
	}
}
