/*
 * Builds a groups.join call and, once it succeeds, calls Groups.markChanged(true) on both the
 * callback and the Rx path. The shorter constructors pass null for the referer and zero for both
 * ids.
 */
package sova.api.groups;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import sova.api.ApiRequest;
import sova.x.data.Groups;
import sova.x.data.StatsTracker;

public final class JoinGroup extends ApiRequest {
	
	/**
	 * Reports the join to StatsTracker when the request is created, before it is sent, so it is
	 * counted even if the call fails.
	 */
	public static JoinGroup create(int gid, boolean isCampaign) {
		StatsTracker.reportGroupJoin();
		return new JoinGroup(gid, isCampaign);
	}
	
	public JoinGroup(int group_id, boolean not_sure) {
		this(group_id, not_sure, null);
	}
	
	public JoinGroup(int group_id, boolean not_sure, String referer) {
		this(group_id, not_sure, referer, 0, 0);
	}

	public JoinGroup(int group_id, boolean not_sure, String referer, int mid, int owner_id) {
		super("groups.join");
		param("group_id", group_id);
		if (not_sure) param("not_sure", 1);
		if (!TextUtils.isEmpty(referer)) {
			param("source", referer);
		}
		// Zero means absent for both ids, so each is sent only when non-zero.
		if (mid != 0) param("video_id", mid);
		if (owner_id != 0) param("owner_id", owner_id);
	}

	@Override
	public void onSuccess(Object param1Object) {
		super.onSuccess(param1Object);
		Groups.markChanged(true);
	}

	@Override
	public Observable toObservable()  {
		return super.toObservable().doOnNext(new Consumer() {
			@Override
			public void accept(Object t) throws Exception {
				Groups.markChanged(true);				
			}
		});
	}
	
	
}
