package com.vk.im.ui.components.dialogs_list.vc_models;

import android.util.SparseArray;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * What the dialogs list view shows: the dialogs in order, the latest message and the draft of
 * each, the profiles they name, and whether more dialogs can be loaded.
 */
public final class DialogsListModel {
    public Member member = Member.createEmpty();
    public List<Dialog> dialogs = new ArrayList<>();
    public SparseArray<Msg> latestMsg = new SparseArray<>();
    public SparseArray<CharSequence> drafts = new SparseArray<>();
    public Profiles profiles = new Profiles();
    public boolean hasHistoryBefore;
}
