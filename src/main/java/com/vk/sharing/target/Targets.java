package com.vk.sharing.target;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Модель данных с адресатами.
 */
public final class Targets implements Parcelable {

    public static final Parcelable.Creator<Targets> CREATOR = new Parcelable.Creator<Targets>() {

        public final Targets createFromParcel(Parcel source) {
            return new Targets(source);
        }

        public final Targets[] newArray(int size) {
            return new Targets[size];
        }

    };

    /** Список диалогов. */
    @Nullable
    private ArrayList<Target> dialogs;

    /** Список сообществ текущего пользователя. */
    @Nullable
    private ArrayList<Target> groups;

    /** Список друзей текущего пользователя. */
    @Nullable
    private ArrayList<Target> friends;

    /** Список всех выбранных адресатов */
    private transient final LinkedList<Target> selected = new LinkedList<>();

    /** Флаг, указывающий, что можно загрузить ещё. */
    private boolean hasMore;

    /** Последний поисковый запрос. */
    @NonNull
    private String query = "";

    /**
     * Публичный конструктор по умолчанию.
     */
    public Targets() {

    }

    /**
     * Конструктор для парцелинга.
     */
    private Targets(@NonNull Parcel source) {
        // The selection is not written to the parcel. It is rebuilt here from the selected flags
        // of the restored dialogs and groups.
        if (source.readInt() == 1) {
            dialogs = new ArrayList<>(1);
            source.readTypedList(dialogs, Target.CREATOR);
            for (Target t : dialogs) {
                if (t.selected) {
                    selected.add(t);
                }
            }
        }

        if (source.readInt() == 1) {
            groups = new ArrayList<>();
            source.readTypedList(groups, Target.CREATOR);
            for (Target t : groups) {
                if (t.selected) {
                    selected.add(t);
                }
            }
        }

        if (source.readInt() == 1) {
            friends = new ArrayList<>();
            source.readTypedList(friends, Target.CREATOR);
        }

        hasMore = source.readByte() == 1;
        query = source.readString();

        // Restored lists are deduplicated by Target.equals, keeping the first occurrence.
        removeDuplicates(dialogs);
        removeDuplicates(groups);
        removeDuplicates(friends);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The layout is a presence int and a typed list for dialogs, groups and friends in that
        // order, then hasMore as a byte and the query. The presence int keeps a null list distinct
        // from an empty one, and the parcel constructor reads in the same order.
        if (dialogs != null) {
            dest.writeInt(1);
            dest.writeTypedList(dialogs);
        } else {
            dest.writeInt(0);
        }

        if (groups != null) {
            dest.writeInt(1);
            dest.writeTypedList(groups);
        } else {
            dest.writeInt(0);
        }

        if (friends != null) {
            dest.writeInt(1);
            dest.writeTypedList(friends);
        } else {
            dest.writeInt(0);
        }

        dest.writeByte(hasMore ? (byte) 1 : 0);
        dest.writeString(query);
    }

    public final int getDialogsCount() {
        return dialogs != null ? dialogs.size() : 0;
    }

    /**
     * Получить список диалогов пользователя.
     * @return список с диалогами. Список пустой, если диалогов нет.
     */
    @NonNull
    public final List<Target> getDialogs() {
        // Returns a read-only view. A null list, meaning nothing loaded yet, shows as empty.
        final List<Target> d = dialogs != null ? dialogs : Collections.<Target>emptyList();
        return Collections.unmodifiableList(d);
    }

    /**
     * Добавить список диалогов.
     * <br>При добавлении будет создан список диалогов.
     * @param dialogs список с диалогами, может быть пустым.
     */
    public final void addDialogs(@NonNull ArrayList<Target> dialogs) {
        if (this.dialogs == null) {
            this.dialogs = new ArrayList<>();
        }
        // Existing entries win over incoming duplicates, since removeDuplicates keeps the first
        // occurrence.
        this.dialogs.addAll(dialogs);
        removeDuplicates(this.dialogs);
    }

    /**
     * Добавить диалог в начало списка.
     * <br>При добавлении будет создан список диалогов.
     * @param dialog диалог, который нужно добавить в самое начало списка. Не может быть {@code null}
     */
    public final void addDialog(@NonNull Target dialog) {
        if (this.dialogs == null) {
            this.dialogs = new ArrayList<>();
        }
        // Inserting first and then deduplicating makes the new target replace an older equal one
        // and moves it to the front.
        this.dialogs.add(0, dialog);
        removeDuplicates(this.dialogs);
    }

    /**
     * Получить список групп пользователя.
     * @return список групп пользователя. Список пустой, если подходящих групп нет.
     */
    @NonNull
    public final List<Target> getGroups() {
        final List<Target> g = groups != null ? groups : Collections.<Target>emptyList();
        return Collections.unmodifiableList(g);
    }

    /**
     * Добавить список групп.
     * <br>При добавлении будет создан список групп.
     * @param groups список с группами, может быть пустым.
     */
    public final void addGroups(@NonNull ArrayList<Target> groups) {
        if (this.groups == null) {
            this.groups = new ArrayList<>();
        }
        this.groups.addAll(groups);

        removeDuplicates(this.groups);

        for (Target t : this.groups) {
            if (t.selected && !selected.contains(t)) {
                selected.add(t);
            }
        }
    }

    /**
     * Проверить, содержится ли диалог в списке.
     * <br>Создает список при необходимости.
     * @param dialog адресат с соответствующими идентификаторами.
     * @return {@code true}, если диалог содержится в списке.
     */
    public final boolean containsDialog(@NonNull Target dialog) {
        // Creates an empty list, so hasDialogs() returns true after this call even if nothing was
        // loaded.
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs.contains(dialog);
    }

    /**
     * Получить список выбранных адресатов.
     * @return список выбранных адресатов (неизменный). Список пустой, если ничего не выбрано.
     */
    @NonNull
    public final List<Target> getSelected() {
        // Entries keep the order in which they were selected.
        return Collections.unmodifiableList(this.selected);
    }

    /**
     * Узнать количество выбранных адресатов.
     * @return количество выбранных адресатов.
     */
    public final int getSelectedCount() {
        return selected.size();
    }

    /**
     * Переключить состояние диалога как выбранный/не выбранный.
     * @param dialog адресат с соответствующими идентификаторами. Не может быть {@code null}.
     * @return {@code true}, если диалог был выбран, и {@code false}, если выбор был отменен.
     * <br>{@code false}, если диалоги не загружены.
     */
    public final boolean toggleDialog(@NonNull Target dialog) {
        if (dialogs == null) {
            return false;
        }
        // Matching uses Target.equals, so the argument may be a copy. The stored instance is
        // toggled so that its flag stays in sync. If no stored target matches, the argument itself
        // is toggled and tracked.
        for (Target target : dialogs) {
            if (dialog.equals(target)) {
                dialog = target;
                break;
            }
        }
        dialog.selected = !dialog.selected;
        if (dialog.selected) {
            selected.add(dialog);
        } else {
            selected.remove(dialog);
        }
        return dialog.selected;
    }

    /**
     * Переключить состояние группы как выбранный/не выбранный.
     * @param group адресат с соответствующими идентификаторами. Не может быть {@code null}.
     * @return {@code true}, если группа была выбрана, и {@code false}, если выбор был отменен.
     * <br>{@code false}, если группы не загружены.
     */
    public final boolean toggleGroup(@NonNull Target group) {
        if (groups == null) {
            return false;
        }

        // Uses the same matching as toggleDialog, applied to groups.
        for (Target friend : groups) {
            if (group.equals(friend)) {
                group = friend;
                break;
            }
        }

        group.selected = !group.selected;
        if (group.selected) {
            selected.add(group);
        } else {
            selected.remove(group);
        }

        return group.selected;
    }

    /**
     * Проверить, выбран ли адресат.
     * @param dialog адресат с соответствующими идентификаторами.
     * @return {@code true}, если адресат выбран.
     */
    public final boolean isSelected(@NonNull Target dialog) {
        // Uses Target.equals, so any target with the same id and isPeer counts as selected.
        return selected.contains(dialog);
    }

    /**
     * Снять все выбранные диалоги и группы.
     */
    public final void clearSelection() {
        // Only dialogs and groups are reset here. Friends keep their selected flags.
        if (dialogs != null) {
            for (Target dialog : dialogs) {
                dialog.selected = false;
            }
        }
        if (groups != null) {
            for (Target group : groups) {
                group.selected = false;
            }
        }
        selected.clear();
    }

    /**
     * Получить список друзей пользователя.
     * @return список друзей пользователей. Пустой список, если друзей нет.
     */
    @NonNull
    public final List<Target> getFriends() {
        // Returns the stored list itself, not a read-only view.
        return friends != null ? friends : Collections.<Target>emptyList();
    }

    /**
     * Указать список друзей.
     * <br>Друзья, которые уже есть среди выбранных адресатов, отмечаются как выбранные.
     * @param friends список друзей, который нужно установить как общий список. Может быть {@code null} или пустым списком.
     */
    public final void setFriends(@Nullable ArrayList<Target> friends) {
        this.friends = friends;

        if (this.friends != null) {
            for (Target t : this.friends) {
                // Matching uses Target.equals, so a friend is marked when a selected personal
                // dialog has the same id.
                if (this.selected.contains(t)) {
                    t.selected = true;
                }
            }
        }
    }

    /**
     * Проверить, можно ли загрузить ещё.
     * @return значение флага, установленное через {@link #setHasMore(boolean)}.
     */
    public final boolean getHasMore() {
        return this.hasMore;
    }

    /**
     * Указать, можно ли загрузить ещё.
     * @see #getHasMore()
     */
    public final void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Получить поисковый запрос.
     * @return последний переданный поисковый запрос.
     */
    @NonNull
    public final String getQuery() {
        return query;
    }

    /**
     * Указать поисковый запрос.
     * @param query Строка поиска. Не может быть {@code null}.
     */
    public final void setQuery(@NonNull String query) {
        this.query = query;
    }

    /**
     * True once a dialog list exists, even if it is empty.
     */
    public final boolean hasDialogs() {
        return this.dialogs != null;
    }

    public final boolean hasGroups() {
        return this.groups != null;
    }

    /**
     * Keeps the first of each set of equal targets and preserves their order. Null or empty lists
     * are left untouched.
     */
    private static void removeDuplicates(ArrayList<Target> list) {
        if (list != null && list.size() > 0) {
            final LinkedHashSet<Target> tmp = new LinkedHashSet<>();
            tmp.addAll(list);
            list.clear();
            list.addAll(tmp);
            tmp.clear();
        }
    }

}
