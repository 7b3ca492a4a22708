/*
 * Builds string tags that name IM background work items. Per-item tags append a numeric id to a
 * fixed prefix, so work for different messages, dialogs or groups gets distinct tags.
 */
package com.vk.im.engine.internal;

import android.support.annotation.NonNull;

public final class WorkerTags {

	@NonNull
	public static String sendNetworkTag(int msgLocalId) {
		return "im-msg-send-network-" + msgLocalId;
	}

	public static String notificationsChangeTag(int peerId) {
		return "im-dialog-notifications-change-" + peerId;
	}

	@NonNull
	public static String markAsReadServerTag(int dialogId) {
		return "im-msg-mark-as-read-server-" + dialogId;
	}

    public static String groupsMsgReceiveEnabledTag(int groupId) {
        return "im-groups-msg-receive-enabled-" + groupId;
    }

	/**
	 * This tag is fixed and has no id, so every caller gets the same string.
	 */
	@NonNull
	public static String dialogsHistoryRefreshTag() {
		return "im-dialogs-history-refresh";
	}

	@NonNull
	public static String markAsReadLocalTag() {
		return "im-msg-mark-as-read-local";
	}

	public static String chatInviteTag() {
		return "im-chat-invite";
	}
}
