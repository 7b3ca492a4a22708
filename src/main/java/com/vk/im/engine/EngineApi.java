/*
 * Defines what engine commands use to reach the running messaging environment. Commands can run
 * blocking or through a queue, events are published with an optional causation object, and the
 * network can be checked. It also hands out the user's identity, credentials, storage, managers,
 * converters and configuration. ImEngine.getEnvironment returns its current environment as this
 * type.
 */
package com.vk.im.engine;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.exceptions.NetworkNotAvailableException;
import com.vk.im.engine.commands.Command;
import com.vk.im.engine.event.EngineEvent;
import com.vk.im.engine.internal.bg_tasks.BgTaskManager;
import com.vk.im.engine.internal.CacheDispatcher;
import com.vk.im.engine.internal.causation.Causation;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.internal.storage.stats.StorageVersion;
import com.vk.im.engine.internal.typing.TypingManager;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.SyncState;
import com.vk.im.engine.models.UriConverter;

import io.reactivex.Observable;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Future;

public interface EngineApi {
    int getEngineId();

    <V> V executeBlocking(@Nullable Object causation, Command<V> command) throws Exception;
    <V> Future<V> enqueueCommand(Command<V> command);

    void setCausation(@Nullable Causation causation);

    void setSyncState(SyncState syncState);

    /**
     * Causation may be null; the event itself is marked non-null.
     */
    void dispatch(@Nullable Object causation, @NonNull EngineEvent event);
    void dispatchAll(@Nullable Object causation, @NonNull Collection<EngineEvent> events);

    /**
     * Callers must handle both an interrupted wait and an unavailable network; force is passed to
     * the implementation as is.
     */
    void ensureNetwork(boolean force) throws InterruptedException, NetworkNotAvailableException;

    Member getMember();

    Context getContext();

    String getUserId();
    String getAccessToken();
    ApiExecutor getApiConfig();

    EngineStorage getStorage();
    StorageVersion getStorageVersion();

    TypingManager getTypingManager();
    BgTaskManager getBgTaskManager();
    CacheDispatcher getCacheDispatcher();

    UriConverter getUriConverter();
    UriConverter getDocumentConverter();

    File getCacheDir();

    long getStartTime();
    long getLastSyncTime();
    ImConfig getImConfig();

    SyncState getSyncState();
    Observable<EngineEvent> observeEvents();

    /**
     * Nullable counterpart of getSyncState.
     */
    @Nullable
    SyncState getSyncStateOrNull();
}
