/*
 * Mutable per-dialog state record whose public fields start at defaults: zeros, UNKNOWN peer type,
 * ENABLED write permission, money flags true, a fresh PushSettings, and null for the nullable
 * extras. Callers set the fields directly. equals and hashCode both cover every field, so two
 * records are equal only when all values match, and two null extras count as matching. toString
 * renders most fields as text.
 */
package com.vk.im.engine.models.dialogs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.models.PeerType;
import com.vk.im.engine.models.WritePermission;
import com.vk.im.engine.models.conversations.BotKeyboard;
import com.vk.im.engine.models.conversations.PushSettings;
import com.vk.im.engine.models.messages.PinnedMsg;

public final class DialogInfo
{
    public int dialogId = 0;
    @NonNull
    public PeerType peerType = PeerType.UNKNOWN;
    public int peerId = 0;
    public int readTillInMsgVkId = 0;
    public int readTillOutMsgVkId = 0;
    public int readTillOutMsgLocalId = 0;
    public int countUnread = 0;
    @NonNull
    public PushSettings pushSettings = new PushSettings();
    @NonNull
    public WritePermission writePermission = WritePermission.ENABLED;
    public boolean canSendMoney = true;
    public boolean canReceiveMoney = true;
    /**
     * Nullable extras default to null, meaning not present; equals and hashCode handle them
     * null-safely.
     */
    @Nullable
    public PinnedMsg pinnedMsg = null;
    @Nullable
    public ConversationBar banner = null;
    @Nullable
    public ChatSettings chatSettings = null;
    @Nullable
    public BotKeyboard botKeyboard = null;

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        // Uses a getClass comparison; since the class is final, this matches only other DialogInfo
        // instances.
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        DialogInfo that = (DialogInfo)o;

        // Primitive fields are checked before object fields; the order only decides which mismatch
        // ends the comparison, not the result.
        if(dialogId != that.dialogId)
        {
            return false;
        }
        if(peerId != that.peerId)
        {
            return false;
        }
        if(readTillInMsgVkId != that.readTillInMsgVkId)
        {
            return false;
        }
        if(readTillOutMsgVkId != that.readTillOutMsgVkId)
        {
            return false;
        }
        if(readTillOutMsgLocalId != that.readTillOutMsgLocalId)
        {
            return false;
        }
        if(countUnread != that.countUnread)
        {
            return false;
        }
        if(canSendMoney != that.canSendMoney)
        {
            return false;
        }
        if(canReceiveMoney != that.canReceiveMoney)
        {
            return false;
        }
        // Enum values are compared by identity, which is the same as their equality.
        if(peerType != that.peerType)
        {
            return false;
        }
        if(!pushSettings.equals(that.pushSettings))
        {
            return false;
        }
        if(writePermission != that.writePermission)
        {
            return false;
        }
        // Each nullable pair counts as equal when both are null or when the left value's equals
        // accepts the right one.
        if(pinnedMsg != null ? !pinnedMsg.equals(that.pinnedMsg) : that.pinnedMsg != null)
        {
            return false;
        }
        if(banner != null ? !banner.equals(that.banner) : that.banner != null)
        {
            return false;
        }
        if(botKeyboard != null ? !botKeyboard.equals(that.botKeyboard) : that.botKeyboard != null)
        {
            return false;
        }
        // Same null-safe test as above, negated so that a match returns true.
        return !(chatSettings != null ? !chatSettings.equals(that.chatSettings) : that.chatSettings != null);
    }

    @Override
    public int hashCode()
    {
        // Folds the same fields that equals compares with multiplier 31, keeping equal records on
        // equal hashes.
        int result = dialogId;
        result = 31 * result + peerType.hashCode();
        result = 31 * result + peerId;
        result = 31 * result + readTillInMsgVkId;
        result = 31 * result + readTillOutMsgVkId;
        result = 31 * result + readTillOutMsgLocalId;
        result = 31 * result + countUnread;
        result = 31 * result + pushSettings.hashCode();
        result = 31 * result + writePermission.hashCode();
        // Booleans fold in as 1 for true and 0 for false.
        result = 31 * result + (canSendMoney ? 1 : 0);
        result = 31 * result + (canReceiveMoney ? 1 : 0);
        // Absent extras contribute 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (pinnedMsg != null ? pinnedMsg.hashCode() : 0);
        result = 31 * result + (banner != null ? banner.hashCode() : 0);
        result = 31 * result + (chatSettings != null ? chatSettings.hashCode() : 0);
        result = 31 * result + (botKeyboard != null ? botKeyboard.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "DialogInfo{" +
                "id=" + dialogId +
                ", peerType=" + peerType +
                ", peerId=" + peerId +
                ", readTillInMsgVkId=" + readTillInMsgVkId +
                ", readTillOutMsgVkId=" + readTillOutMsgVkId +
                ", readTillOutMsgVkId=" + readTillOutMsgLocalId +
                ", countUnread=" + countUnread +
                ", pushSettings=" + pushSettings +
                ", writePermission=" + writePermission +
                ", canSendMoney=" + canSendMoney +
                ", canReceiveMoney=" + canReceiveMoney +
                ", pinnedMsg=" + pinnedMsg +
                ", banner=" + banner +
                ", chatSettings=" + chatSettings +
                '}';
    }
}
