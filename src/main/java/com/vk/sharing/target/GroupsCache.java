/*
 * Keeps one process-wide list of the current user's groups, fetched with GroupsRequest and reused
 * for up to 12 hours. loadGroups either answers the listener at once from the stored list, or runs
 * the request, stores the result with the current user id and time, and then answers. clearCache
 * forces the next call to fetch again, and the same list instance is handed to every listener.
 */
package com.vk.sharing.target;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.ResultListener;
import sova.x.api.account.GroupsRequest;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

public final class GroupsCache {

    private static GroupsCache instance;

    public static GroupsCache getInstance() {
        if (instance == null) {
            instance = new GroupsCache();
        }
        return instance;
    }

    private ArrayList<Group> groups = null;
    private int cachedUserId = 0;
    private long cacheTime;

    public final void clearCache() {
        groups = null;
    }

    public final void loadGroups(final ResultListener<ArrayList<Group>> listener) {
        // кэш действителен 12 часов и только для того же пользователя
        boolean isValidCache = AuthSession.isCurrentUser(cachedUserId) && (System.currentTimeMillis() - cacheTime <= 12 * 60 * 60 * 1000);
        // Before the first load, cacheTime is 0, so the age equals the current epoch time. That is
        // far above 43,200,000 ms, so the request is sent.
        if (!isValidCache) {
            groups = null;
        }
        if (groups != null) {
            listener.onResult(groups);
            return;
        }

        new GroupsRequest().setCallback(new ResultListener<VKList<Group>>() {
            @Override
            public void onResult(VKList<Group> result) {
                GroupsCache.this.groups = result;
                cachedUserId = AuthSession.getCurrent().getUid();
                cacheTime = System.currentTimeMillis();
                listener.onResult(groups);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                listener.onError(error);
            }
        }).exec();
    }

}
