package com.vk.stories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import sova.api.users.GetUsersAndGroupsMethod;
import sova.x.UserProfile;

/**
 * The text a story to one recipient starts with (StoryCreateView's draft in recipient mode): the
 * recipient's name, a user's or a community's (negative id), as the API gives it.
 */
public final class StoryTextLoader {
    private StoryTextLoader() {
    }

    public static Observable<String> load(final int recipientId) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                ArrayList<UserProfile> owners = new GetUsersAndGroupsMethod(Collections.singletonList(recipientId), "nom").execSync();
                return owners == null || owners.isEmpty() || owners.get(0).fullName == null ? "" : owners.get(0).fullName;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
