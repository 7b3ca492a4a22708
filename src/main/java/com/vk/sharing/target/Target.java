/*
 * Describes one share recipient built from a dialog, a friend profile or a group, with flags that
 * tell these kinds apart. It can be written and read through Serializer and searched by word
 * prefixes. Equality rests on the id plus the peer flag, so selected and unselected copies of the
 * same recipient are equal, which lets lists find them and drop duplicates whatever their
 * selection or name.
 */
package com.vk.sharing.target;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;
import com.vk.im.engine.models.PeerType;
import com.vk.im.engine.models.Profiles;
import com.vk.im.engine.models.dialogs.Dialog;

import sova.x.SearchableItem;
import sova.x.UserProfile;
import sova.api.Group;
import sova.x.auth.AuthSession;
import sova.x.data.Friends;
import sova.im.DialogPhotoFormatter;

/**
 * Объект, представляющий адресата.
 */
public final class Target extends Serializer.StreamParcelableAdapter implements SearchableItem {

    /**
     * Rebuilds a Target through the private Serializer constructor, which reads fields in the
     * order serializeTo writes them.
     */
    public static final Serializer.Creator<Target> CREATOR = new Serializer.CreatorAdapter<Target>() {

        public final Target createFromSerializer(@NonNull Serializer s) {
            return new Target(s);
        }

        public final Target[] newArray(int size) {
            return new Target[size];
        }

    };

    /** Идентификатор адресата. */
    public int id;
    /** Отображаемое наименование адресата. */
    public String name;
    /** Отображаемое наименование адресата в пользовательском формате. */
    public String displayName;
    /** Ссылка на фото адресата. */
    public String photo;
    /** Флаг, показывающий, выбран ли данный адресат. */
    public boolean selected;
    /** Флаг личного адресата (не беседы и не сообщества). */
    private boolean isPeer;
    /** Флаг, показывающий, является ли текущий пользователь админом сообщества. */
    private boolean isAdmin;
    /** Для друга — является ли он текущим пользователем; для сообщества — задаётся статусом участия. */
    private boolean isSelf;

    public final boolean isPeer() {
        return isPeer;
    }

    public final boolean isAdmin() {
        return isAdmin;
    }

    public final boolean isSelf() {
        return isSelf;
    }

    /**
     * Конструктор для клонирования.
     */
    public Target(@NonNull Target src) {
        id = src.id;
        name = src.name;
        displayName = src.displayName;
        photo = src.photo;
        selected = src.selected;
        isPeer = src.isPeer;
        isAdmin = src.isAdmin;
        isSelf = src.isSelf;
    }

    /**
     * Конструктор для диалога.
     */
    public Target(@NonNull Dialog dialog, @NonNull Profiles profiles) {
        id = dialog.getId();

        String title = DialogPhotoFormatter.getDialogTitle(dialog, profiles);
        name = title;
        displayName = title;

        photo = DialogPhotoFormatter.getDialogPhoto(dialog, profiles);
        // Every peer type other than CHAT counts as a personal recipient; isAdmin stays false for
        // dialogs.
        isPeer = dialog.getPeerType() != PeerType.CHAT;
        isSelf = false;
    }

    /**
     * Конструктор для друга.
     */
    public Target(@NonNull UserProfile friend) {
        id = friend.uid;

        name = friend.fullName;
        String userName = Friends.getUserName(friend, 4);
        // When Friends.getUserName returns null, displayName falls back to the full name.
        if (userName != null) {
            displayName = userName;
        } else {
            displayName = name;
        }

        photo = friend.photo;
        isPeer = true;
        // True only when the friend's uid matches the uid of the current AuthSession.
        isSelf = friend.uid == AuthSession.getCurrent().getUid();
    }

    /**
     * Конструктор для группы.
     */
    public Target(@NonNull Group group) {
        id = group.id;
        name = group.name;
        displayName = group.name;
        photo = group.photo;
        isPeer = false;
        // Only an adminLevel of exactly 2 sets the flag; any other level leaves it false.
        isAdmin = group.adminLevel == 2;
        isSelf = group.memberStatus == 1 || group.memberStatus == 2;
    }

    /**
     * Конструктор для парцелинга.
     */
    private Target(@NonNull Serializer s) {
        // Reads in the same order serializeTo writes; changing one side without the other shifts
        // every later field.
        id = s.readInt();
        name = s.readString();
        displayName = s.readString();
        photo = s.readString();
        // Flags travel as bytes, where 1 means true and any other value means false.
        selected = s.readByte() == 1;
        isPeer = s.readByte() == 1;
        isAdmin = s.readByte() == 1;
        isSelf = s.readByte() == 1;
    }

    @Override
    public final String toString() {
        return name;
    }

    @Override
    public final char[] getFirstLetters() {
        // Gives one lowercase initial per space-separated word, with a space for an empty word.
        // For example, "Open  Chat" splits into "Open", "", "Chat" and yields o, space, c, while a
        // null name yields a single space.
        if (name == null) {
            return new char[] {' '};
        } else {
            String[] words = name.split(" ");
            char[] result = new char[words.length];
            for (int i = 0; i < result.length; i++) {
                if (TextUtils.isEmpty(words[i])) {
                    result[i] = ' ';
                } else {
                    result[i] = Character.toLowerCase(words[i].charAt(0));
                }
            }
            return result;
        }
    }

    @Override
    public final boolean matchesQuery(String q) {
        if (q != null && name != null) {
            // Matches when any space-separated word of the name starts with the query, ignoring
            // case. For example, name "New York" matches "yo" but not "ork"; a null query or null
            // name never matches.
            String[] strings = name.toLowerCase().split(" ");
            for (String string : strings) {
                if (string != null && string.startsWith(q.toLowerCase())) return true;
            }
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Target o = (Target) obj;
        // Selection, name and photo are left out, so toggling selection never changes equality; a
        // chat and a person sharing an id differ through isPeer.
        return id == o.id
                && isPeer == o.isPeer;
    }

    @Override
    public final int hashCode() {
        // Uses only the id, which stays consistent with equals because equal targets always share
        // an id.
        return id;
    }

    @Override
    public final void serializeTo(@NonNull Serializer s) {
        s.writeInt(id);
        s.writeString(name);
        s.writeString(displayName);
        s.writeString(photo);
        s.writeByte(selected ? (byte) 1 : 0);
        s.writeByte(isPeer ? (byte) 1 : 0);
        s.writeByte(isAdmin ? (byte) 1 : 0);
        s.writeByte(isSelf ? (byte) 1 : 0);
    }
}
