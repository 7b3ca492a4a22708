/*
 * Refreshes the app counters when the session is authorized, using two independent paths. An API
 * request reads each counter into Counters, with 0 for any missing key, and stores the HTTPS and
 * feature flags. It then broadcasts COUNTERS_CHANGED and rebuilds the drawer. Separately, the IM
 * engine's cached dialogs count is written to Counters, and its subscription is disposed after the
 * first result or error.
 */
package sova.x;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.vk.core.preference.Preference;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsCounterGetCmd;
import com.vk.im.engine.models.EntityValue;
import com.vk.im.engine.models.Source;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiConsumer;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.auth.AuthSession;
import sova.x.ui.widget.LeftMenuView;
import sova.im.ImManager;
import sova.app.utils.L;

public class CountersLoader{
	private static final String TAG = "m";
	public static void loadCounters(){
		// With no authorization, neither request runs and the counters keep their old values.
		if(!AuthSession.getCurrent().isAuthorized())
			return;
		new ApiRequest2<JSONObject>("execute.getCountersAndInfo").setCallback(new ResultListener<JSONObject>() {
			
			@Override
			public void onResult(JSONObject response) {
				try {
					JSONObject root = response.optJSONObject("response");
					// A missing "response" object is treated as empty, so every optInt counter
					// below becomes 0.
					if(root == null)
						root = new JSONObject();
					Counters.setFriendsSuggestions(root.optInt("friends_suggestions", 0));
					Counters.setFriends(root.optInt("friends", 0));
					Counters.setFriendsUnread(root.optInt("friends_unread", 0));
					Counters.setMenuNotificationsBadge(root.optInt("menu_notifications_badge", 0));
					Counters.setGroups(root.optInt("groups", 0));
					Counters.setPhotos(root.optInt("photos", 0));
					Counters.setVideos(root.optInt("videos", 0));
					Counters.setAppRequests(root.optInt("app_requests", 0));
					Counters.setMenuDiscoverBadge(root.optInt("menu_discover_badge", 0));
					Counters.setFriendsRecommendations(root.optInt("friends_recommendations", 0));
					Counters.setSupport(root.optInt("support", 0));
					Counters.setVkpay(root.optInt("vkpay", 0));
					// forceHTTPS is rewritten on every load and is true only when https_required
					// is 1. useHTTPS is only ever switched on here, never off.
					Preference.getDefault().edit().putBoolean("forceHTTPS", root.optInt("https_required")==1).commit();
					if(root.optInt("https_required")==1){
						PreferenceManager.getDefaultSharedPreferences(VKApplication.appContext).edit().putBoolean("useHTTPS", true).apply();
					}
					AuthSession.edit().setLivesEnabled(root.optInt("lives_enabled") == 1).setMoneyTransfersEnabled(root.optInt("money_transfers_enabled") == 1)
							.setVkAppsEnabled(root.optInt("vk_apps_enabled") == 1);
					// getInt throws when "intro" is absent. That jumps to the catch and skips the
					// broadcast and the menu rebuild, but counters already set stay set.
					AuthSession.edit().setIntro(root.getInt("intro")).commit();
					// Only receivers holding this permission get the broadcast.
					VKApplication.appContext.sendBroadcast(new Intent(Counters.COUNTERS_CHANGED), "sova.x.permission.ACCESS_DATA");
					// the drawer, built before the account's flags came, shows the rows they allow now
					if (LeftMenuView.instance != null)
						LeftMenuView.instance.rebuildMenu();
				} catch (Exception e) {
					L.d("vk", e);
				}
			}
			
			@Override
			public void onError(ApiRequest2.ApiError error) {
				
			}
		}).exec();

		// Stack frame 0 is loadCounters itself, so frame 1 gives the caller's class name, which is
		// used as the engine tag.
		final String tag = new Throwable().getStackTrace()[1].getClassName();
		final ImEngine engine = ImManager.getEngine();
		final CompositeDisposable compositeDisposable = new CompositeDisposable();
		compositeDisposable.add(engine.executeRx(tag, new DialogsCounterGetCmd(Source.CACHE))
				.subscribe(new BiConsumer<EntityValue<Integer>, Throwable>() {
					@Override
					public void accept(EntityValue<Integer> value, Throwable throwable) throws Exception {
						if (throwable != null) {
							L.e(TAG, throwable.getMessage(), throwable);
						} else {
							int dialogsCounter = 0;
							// A value missing from the cache counts as 0 dialogs.
							if (!value.isMissed()) {
								dialogsCounter = value.getValue();
							}
							Counters.setDialogs(dialogsCounter);
						}
						// The composite is disposed after the single callback, whether it brings a
						// value or an error.
						compositeDisposable.dispose();
					}
				}));
	}
	
}
