/*
 * Holds the snapshot the dialogs adapter renders: the dialogs, their latest messages and drafts in
 * sparse arrays, the profiles, and a display mode. DialogsListView changes its single instance in
 * place and passes it to the adapter.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.Msg;

import java.util.ArrayList;
import java.util.List;

final class ListState {
    @NonNull
    public Member currentMember = new Member();
    @NonNull
    public List<Dialog> history = new ArrayList();
    @NonNull
    public SparseArray<Msg> latestMsg = new SparseArray();
    @NonNull
    public SparseArray<CharSequence> latestMsgText = new SparseArray();
    @NonNull
    public Profiles members = new Profiles();
    public boolean isShowLoadMore = false;
    // 1 - progress, 2 - empty, 3 - list content
    public int state = 1;

    /**
     * Linear scan of history by id, returning null when no dialog matches; a null dialogId throws
     * on unboxing.
     */
    public final Dialog findDialog(Long dialogId) {
        for (Dialog dialog : this.history) {
            if (dialog.getId() == dialogId.longValue()) {
                return dialog;
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        // latestMsgText is left out of this text.
        return "StateList{state=" + this.state + ", currentMember=" + this.currentMember + ", history=" + this.history + ", isShowLoadMore=" + this.isShowLoadMore + ", members=" + this.members + ", latestMsg=" + this.latestMsg + '}';
    }
}
