/*
 * Loads and searches share recipients and turns the results into Target lists for a single
 * Listener. Dialogs come from the IM engine, groups from the Groups helper and from GroupsCache,
 * and dialog searches try the network before the local cache. Each operation is guarded by a
 * volatile busy flag that is flipped once at start and once at completion, so a call made while
 * its flag is set returns at once. Group results go through the main-looper handler, peer search
 * results are observed on the main thread, and every callback skips the listener when none is set.
 */
package com.vk.sharing.target;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsHistoryExtGetCmd;
import com.vk.im.engine.commands.messages.MsgSearchExtCmd;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.SearchMode;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.dialogs.DialogsHistoryExt;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.single.SingleResumeNext;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sova.api.ApiRequest2;
import sova.api.Group;
import sova.api.ResultListener;
import sova.x.data.Groups;
import sova.im.ImManager;

/**
 * Загрузчик списков адресатов.
 */
public final class TargetsLoader {

    /**
     * Passed to the dialogs command as extra data.
     */
    private static final String tag = "b";

    /**
     * Taken from ImManager once when the class loads and shared by every instance.
     */
    private static final ImEngine imEngine = ImManager.getEngine();

    public interface Listener {
        void onDialogsLoaded(@NonNull ArrayList<Target> dialogs);
        void onSearchPeers(@NonNull ArrayList<Target> dialogs);
        void onGroupsLoaded(@NonNull ArrayList<Target> groups);
        void onSearchGroups(@NonNull ArrayList<Target> groups);

        void onDialogsError();
        void onGroupsError();
    }

    /**
     * May be null; each callback checks it at delivery time, so results arriving after
     * setListener(null) are dropped.
     */
    @Nullable
    Listener listener;
    @NonNull
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * volatile makes a flip done in a callback visible to later guard checks on other threads.
     */
    private volatile boolean loadingDialogs;
    private volatile boolean loadingGroups;
    private volatile boolean loadingSearch;

    public final void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    public final void loadDialogs() {
        // A call made while dialogs are loading is ignored rather than queued.
        if (loadingDialogs) return;

        toggleLoadingDialogs();

        // Asks for up to 10 dialogs from an empty starting peer, from the actual source, waiting
        // for the network.
        DialogsHistoryExtGetCmd cmd = new DialogsHistoryExtGetCmd.Builder()
                .setSince(Peer.empty())
                .setLimit(10)
                .setSource(Source.ACTUAL)
                .setAwaitNetwork(true)
                .setExtraData(tag)
                .build();

        imEngine.executeRx(this, cmd).subscribe(new Consumer<DialogsHistoryExt>() {
            @Override
            public void accept(DialogsHistoryExt result) throws Exception {
                // Clears the busy flag before building targets; the error consumer clears it on
                // failure, so each start is matched by one flip.
                toggleLoadingDialogs();

                final ArrayList<Target> targets = new ArrayList<>();
                Profiles profiles = result.getMembers().toProfiles();
                for (Dialog it : result.getHistory().list) {
                    // Dialogs that cannot receive a message are left out, so the listener may get
                    // fewer than 10 targets.
                    if (it.canSend()) {
                        targets.add(new Target(it, profiles));
                    }
                }
                if (listener != null) {
                    listener.onDialogsLoaded(targets);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                toggleLoadingDialogs();
                if (listener != null) {
                    listener.onDialogsError();
                }
            }
        });
    }

    public final void loadFirstGroups() {
        loadGroups(2);
    }

    public final void loadGroups(int offset) {
        if (loadingGroups) return;
        toggleLoadingGroups();

        Groups.GroupsCallback callback = new Groups.GroupsCallback() {

            @Override
            public void onLoaded(@NonNull List<Group> groups) {
                toggleLoadingGroups();
                final ArrayList<Target> targets = new ArrayList<>();
                if (groups != null) {
                    for (Group it : groups) {
                        // Only groups whose deactivated value is null or empty become targets.
                        if (it.deactivated == null || it.deactivated.isEmpty()) {
                            targets.add(new Target(it));
                        }
                    }
                }

                // Posted to the main-looper handler so the listener runs on the main thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGroupsLoaded(targets);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                toggleLoadingGroups();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGroupsError();
                        }
                    }
                });
            }

        };

        Groups.load(offset, callback);
    }

    public final void loadFriends(final int offset) {
        // Shares the loadingGroups flag with loadGroups, so a friends load cannot start while a
        // groups load is running, and the reverse.
        if (loadingGroups) return;
        toggleLoadingGroups();

        // First reads the cached group list from GroupsCache, then calls Groups.load with 2 and
        // merges in the group whose id equals offset.
        ResultListener<ArrayList<Group>> listener = new ResultListener<ArrayList<Group>>() {

            @Override
            public void onResult(final ArrayList<Group> cachedGroups) {
                Groups.GroupsCallback callback = new Groups.GroupsCallback() {

                    @Override
                    public void onLoaded(@NonNull List<Group> groups) {
                        toggleLoadingGroups();
                        Group entity = new Group();
                        // A probe whose id alone is compared through Group.equals when the cache
                        // is checked.
                        entity.id = offset;

                        // если сообщества с этим идентификатором нет в кэше, оно добавляется из загруженного списка
                        if (!cachedGroups.contains(entity)) {
                            for (Group it : groups) {
                                if (it.id == offset) {
                                    // Appends to the list GroupsCache holds, so the added group
                                    // stays cached for later calls. For example, with id 42
                                    // missing from the cache but present in the loaded list, group
                                    // 42 is added once and the loop stops.
                                    cachedGroups.add(it);
                                    break;
                                }
                            }
                        }

                        final ArrayList<Target> targets = new ArrayList<>();
                        if (cachedGroups != null) {
                            for (Group it : cachedGroups) {
                                if (it.deactivated == null || it.deactivated.isEmpty()) {
                                    targets.add(new Target(it));
                                }
                            }
                        }

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (TargetsLoader.this.listener != null) {
                                    TargetsLoader.this.listener.onGroupsLoaded(targets);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        toggleLoadingGroups();
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (TargetsLoader.this.listener != null) {
                                    TargetsLoader.this.listener.onGroupsError();
                                }
                            }
                        });
                    }

                };

                Groups.load(2, callback);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                // A failed cache read ends the load: the flag is cleared and onGroupsError is
                // posted without calling Groups.load.
                toggleLoadingGroups();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (TargetsLoader.this.listener != null) {
                            TargetsLoader.this.listener.onGroupsError();
                        }
                    }
                });
            }

        };

        GroupsCache.getInstance().loadGroups(listener);
    }

    /**
     * Searches dialogs by query. The network command gets 5 seconds, and any error from it,
     * including the timeout, switches to the same search against the local cache.
     */
    @SuppressLint("CheckResult")
    public final void search(@NonNull String query) {
        if (loadingSearch) return;

        toggleLoadingSearch();

        final MsgSearchExtCmd networkCmd = new MsgSearchExtCmd(query, Source.NETWORK, SearchMode.PEERS, 20, 0, null, null, false);
        final MsgSearchExtCmd cacheCmd = new MsgSearchExtCmd(query, Source.CACHE, SearchMode.PEERS, 20, 0, null, null, false);

        Single<MsgSearchExtCmd.Result> networkSearch =
                imEngine.executeRx("TargetsLoader", networkCmd).timeout(5000L, TimeUnit.MILLISECONDS);

        // при ошибке сетевого поиска используется поиск по кэшу
        Function<Throwable, Single<MsgSearchExtCmd.Result>> fallbackToCache =
                new Function<Throwable, Single<MsgSearchExtCmd.Result>>() {
                    @Override
                    public Single<MsgSearchExtCmd.Result> apply(Throwable throwable) throws Exception {
                        return imEngine.executeRx("TargetsLoader", cacheCmd);
                    }
                };
        ObjectHelper.requireNonNull(fallbackToCache, "resumeFunctionInCaseOfError is null");

        // Resumes the network Single with the cache search on error, then delivers the result on
        // the main thread.
        RxJavaPlugins.onAssembly(new SingleResumeNext<>(networkSearch, fallbackToCache))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MsgSearchExtCmd.Result>() {
                    @Override
                    public void accept(MsgSearchExtCmd.Result result) throws Exception {
                        toggleLoadingSearch();

                        final ArrayList<Target> targets = new ArrayList<>();
                        // Null entries and dialogs that cannot receive a message are skipped.
                        for (Dialog it : result.getPeers()) {
                            if (it != null && it.canSend()) {
                                targets.add(new Target(it, result.getMembers()));
                            }
                        }

                        if (listener != null) {
                            listener.onSearchPeers(targets);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // A failed search only clears the busy flag; the listener receives
                        // nothing.
                        toggleLoadingSearch();
                    }
                });
    }

    /**
     * Shares loadingSearch with search, so a group search and a dialog search cannot run at the
     * same time.
     */
    public final void searchGroups(@NonNull String query) {
        if (loadingSearch) return;

        toggleLoadingSearch();

        Groups.SearchCallback callback = new Groups.SearchCallback() {

            @Override
            public void onFound(@NonNull List<Group> groups) {
                toggleLoadingSearch();
                final ArrayList<Target> targets = new ArrayList<>();
                if (groups != null) {
                    for (Group it : groups) {
                        if (it.deactivated == null || it.deactivated.isEmpty()) {
                            targets.add(new Target(it));
                        }
                    }
                }

                // Results reach the listener through the main-looper handler, like group loads.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSearchGroups(targets);
                        }
                    }
                });
            }

        };

        Groups.search(query, 2, callback);
    }

    /**
     * Expose the dialog and group busy flags to callers.
     */
    public final boolean isLoadingDialogs() {
        return loadingDialogs;
    }

    public final boolean isLoadingGroups() {
        return loadingGroups;
    }

    /**
     * Flipping rather than setting means each flag is right only while every start is matched by
     * exactly one flip on completion; an extra flip would leave it inverted.
     */
    private void toggleLoadingDialogs() {
        loadingDialogs = !loadingDialogs;
    }

    private void toggleLoadingGroups() {
        loadingGroups = !loadingGroups;
    }

    private void toggleLoadingSearch() {
        loadingSearch = !loadingSearch;
    }

}
