/*
 * Holds everything the dialogs list screen shows: the current member, loaded dialog history,
 * cached profiles, drafts, typing members per dialog, paging flags and scroll position. Tasks fill
 * it on the UI thread, and toViewModel turns it into the model the view draws. buildPage decides
 * what the next load request should cover, based on which loaded dialogs have expired. resetAll
 * and resetDialogs put fields back to their starting values without touching drafts.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;

import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.PeerIds;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.ProfilesInfo;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.ui.components.dialogs_list.vc_models.DialogsListModel;
import com.vk.im.ui.components.dialogs_list.vc_models.ScrollParams;

import java.util.List;
import java.util.Map;

/**
 * Состояние вью списка диалогов
 */
@UiThread
public final class DialogsListState {

    public boolean refreshing;
    public Member currentMember;
    public DialogsHistory history;
    public ProfilesInfo dialogsCache;
    public SparseArray<CharSequence> drafts;

    // Pagination
    public boolean canLoadMore;
    public boolean hasMore;
    public boolean appending;

    // Positions
    public ScrollParams scrollParams;
    public Map<Integer, List<Member>> membersByDialog;

    // Flags
    public boolean invalidated;

    public DialogsListState() {
        refreshing = false;

        currentMember = new Member();
        history = new DialogsHistory();
        dialogsCache = new ProfilesInfo();
        drafts = new SparseArray<>();

        canLoadMore = true;
        hasMore = false;
        appending = false;

        scrollParams = null;
        membersByDialog = new ArrayMap<>();

        invalidated = false;
    }

    /**
     * Очистить все данные
     */
    public final void resetAll() {
        refreshing = false;
        resetDialogs();
        clearMembers();
        invalidated = false;
    }

    /**
     * Очистить данные диалогов
     */
    public final void resetDialogs() {
        currentMember = new Member();
        // history and dialogsCache are cleared in place, so holders of those objects see the
        // change, while currentMember is replaced with a new object.
        history.clear();
        dialogsCache.clear();

        canLoadMore = true;
        hasMore = false;
        appending = false;

        scrollParams = null;
    }

    /**
     * Очистить участников
     */
    public final void clearMembers() {
        this.membersByDialog.clear();
    }

    /**
     * Выполняет построение вью модели
     *
     * @return Модель с которой работает вью компонент
     */
    public final DialogsListModel toViewModel() {
        final DialogsListModel viewModel = new DialogsListModel();
        viewModel.member = currentMember;
        // The model shares the history list and the drafts array with this state instead of
        // copying them, so later state changes show through.
        viewModel.dialogs = history.list;
        viewModel.latestMsg = history.latestMsg;
        viewModel.drafts = drafts;
        viewModel.profiles = dialogsCache.toProfiles();
        // True when either the cached history or the network history reports earlier dialogs.
        viewModel.hasHistoryBefore = history.hasHistoryBeforeCached || history.hasHistoryBefore;
        return viewModel;
    }

    /**
     * Invalid once every loaded dialog has expired, and buildPage then requests a page with limit 0.
     */
    public final boolean isCacheValid() {
        // An empty history counts as valid.
        return history.isEmpty() || history.expired.size() < history.size();
    }

    @NonNull
    public final DialogsListParams buildPage(int pageSize) {
        if (!isCacheValid()) {
            return DialogsListParams.newWithLimit(0);
        }

        final List<Dialog> dialogs = history.list;

        // Looks for the first loaded dialog whose id is in the expired set; -1 means none of them
        // has expired.
        int firstInvalid = -1;
        for (int i = 0; i < dialogs.size(); i++) {
            final Dialog header = dialogs.get(i);
            if (history.expired.contains(header.getId())) {
                firstInvalid = i;
                break;
            }
        }

        // Все данные уже лежат в снепшоте
        if (firstInvalid < 0) {
            // Если ничего нет, грузим сразу
            if (dialogs.isEmpty()) {
                // Nothing is loaded yet, so the request asks for pageSize dialogs with no since
                // peer and still passes the expired ids.
                return DialogsListParams.newWithLimit(pageSize).setDialogIds(history.expired);
            }
            // Если есть данные, пробуем догрузить
            final Dialog lastDialog = dialogs.get(dialogs.size() - 1);
            // Every loaded dialog is current, so the next page is requested from the last dialog's
            // peer.
            final Peer since = lastDialog.getPeer();
            return DialogsListParams.create(since, pageSize).setDialogIds(history.expired);
        }

        // Если первый диалог из инвалидных, грузим с начала
        if (firstInvalid == 0) {
            // Example: 10 dialogs with the first one expired gives 10 - 0 + 2 = 12, so the request
            // starts at Peer.start() with limit min(12, pageSize).
            final int availableListSize = dialogs.size() - firstInvalid + 2;
            final Peer since = Peer.start();
            return DialogsListParams.create(since, Math.min(availableListSize, pageSize)).setDialogIds(history.expired);
        }
        // В противном случае, догружаем кусок
        else {
            // Example: 10 dialogs with the first expired one at index 3 gives 10 - 3 + 2 = 9; the
            // request starts from the peer at index 2, the last current dialog, with limit min(9,
            // pageSize).
            final int availableListSize = dialogs.size() - firstInvalid + 2;
            final Dialog since = dialogs.get(firstInvalid - 1);
            return DialogsListParams.create(since.getPeer(), Math.min(availableListSize, pageSize)).setDialogIds(history.expired);
        }
    }

    /** Profiles to fetch from the network, and the tag of the task that fetches them. */
    public static final class ProfilesRequest {
        public final PeerIds ids;
        @Nullable public Object tag;

        public ProfilesRequest(PeerIds ids) {
            this.ids = ids;
        }
    }

    /** Profiles that were fetched: which ones, whether from the network, and the task that did it. */
    public static final class EntityChange {
        public final PeerIds entity;
        public boolean fromNetwork;
        @Nullable public Object cause;

        public EntityChange(PeerIds entity) {
            this.entity = entity;
        }
    }

    /**
     * Pairs a Source with a mutable flag and optional payload; nothing here sets the flag or the
     * payload.
     */
    public static final class ItemHolder {

        public final Source source;
        public boolean flag;
        @Nullable public Object payload;

        public ItemHolder(Source source) {
            this.source = source;
        }
    }

}
