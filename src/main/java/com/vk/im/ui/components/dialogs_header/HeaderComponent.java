/*
 * Keeps the dialogs header text in step with the engine's sync state, a local refreshing flag and
 * network availability. subscribe listens on the main thread for engine-start and sync-state
 * events. Each of those events, like a setRefreshing call, ends in updateHeader. updateHeader
 * recomputes the header with getHeaderInfo and pushes it to the view if one exists and to the
 * external listener if one is set. The view lives between onCreateView and onDestroyView, while
 * subscriptions stay until onDestroy disposes them.
 */
package com.vk.im.ui.components.dialogs_header;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.im.api.utils.NetworkBroadcastReceiver;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.event.EngineStartedEvent;
import com.vk.im.engine.event.SyncStateChangedEvent;
import com.vk.im.engine.models.SyncState;
import com.vk.im.ui.components.LifecycleComponent;
import com.vk.im.ui.components.dialogs_header.vc.HeaderInfo;
import com.vk.im.ui.components.dialogs_header.vc.HeaderView;
import com.vk.im.ui.components.dialogs_header.vc.HeaderViewListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Компонент для управления заголовком диалогов
 */
@UiThread
public final class HeaderComponent extends LifecycleComponent {

    private final Context context;
    private final ImEngine engine;
    private final CompositeDisposable disposables7;

    // DATA
    private SyncState syncState;
    private boolean refreshing;

    // VIEW
    private HeaderView headerView;
    private HeaderInfoListener externalListener;

    /**
     * Конструктор компонента
     *
     * @param config Параметры
     */
    public HeaderComponent(HeaderConfig config) {
        // A null config fails here rather than later as a NullPointerException on its getters.
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.context = config.getContext();
        this.engine = config.getEngine();
        this.disposables7 = new CompositeDisposable();

        this.headerView = null;
        this.externalListener = null;

        // Stays DISCONNECTED until subscribe reads the engine's real state or an event arrives.
        this.syncState = SyncState.DISCONNECTED;
        this.refreshing = false;
    }

    @Override
    protected final View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
        headerView = new HeaderView();
        headerView.setListener(headerListener);
        // updateHeader runs after inflate so that the current state replaces the CONNECTING text
        // HeaderView.inflate sets.
        final View view = headerView.inflate(inflater, root);
        updateHeader();
        return view;
    }

    @Override
    protected final void onDestroyView() {
        super.onDestroyView();
        // Nulling headerView makes updateHeader skip the view, while events keep arriving until
        // onDestroy disposes the subscriptions.
        headerView.setListener(null);
        headerView = null;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        disposables7.clear();
        // Once disposed, the CompositeDisposable disposes anything added later, so subscribe
        // cannot bring events back after destroy.
        disposables7.dispose();
    }

    public final void setListener(HeaderInfoListener listener) {
        this.externalListener = listener;
    }

    public final void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        updateHeader();
    }

    final void setSyncState(SyncState syncState) {
        this.syncState = syncState;
        updateHeader();
    }

    public final HeaderInfo getHeaderInfo() {
        // Example: CONNECTED with refreshing true gives REFRESHING, and DISCONNECTED with no
        // network gives WAIT_FOR_NETWORK.
        switch (syncState) {
            case REFRESHING: {
                return HeaderInfo.REFRESHING;
            }

            case CONNECTED: {
                return refreshing ? HeaderInfo.REFRESHING : HeaderInfo.CONNECTED;
            }

            case CONNECTING:
            case DISCONNECTED: {
                // Network availability is read each time this runs. No network subscription is
                // made here, so the header changes only when updateHeader or getHeaderInfo is
                // called.
                final boolean isConnected = NetworkBroadcastReceiver.isConnected();
                return isConnected ? HeaderInfo.CONNECTING : HeaderInfo.WAIT_FOR_NETWORK;
            }

            default: {
                return HeaderInfo.CONNECTING;
            }
        }
    }

    /**
     * HeaderViewListener declares no callbacks, so this implementation is empty; field
     * initializers run before the constructor body, so it is set before onCreateView uses it.
     */
    private final HeaderViewListener headerListener = new HeaderViewListener() {};

    final void updateHeader() {
        final HeaderInfo info = getHeaderInfo();
        if (headerView != null) {
            headerView.setHeaderInfo(info);
        }
        if (externalListener != null) {
            externalListener.onHeaderInfoChanged(info);
        }
    }

    public final void subscribe() {
        final Disposable d1 = engine.observeEvents()
                .ofType(EngineStartedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HeaderRefreshConsumer(this));

        final Disposable d2 = engine.observeEvents()
                .ofType(SyncStateChangedEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HeaderStateConsumer(this));

        disposables7.addAll(d1, d2);

        // Reading the current state after subscribing makes the header correct before the first
        // SyncStateChangedEvent; this call runs on the caller's thread, not through the
        // main-thread scheduler.
        setSyncState(engine.getSyncState());
    }
}
