/*
 * Describes one entry in an action sheet: an id reported back on click, an icon, a title given
 * either as a string resource or as literal text, and a tint colour. -1 marks an unset icon or
 * title resource, and hasTitle() reads that marker. Instances pass through fragment arguments by
 * writing their five fields to a Serializer and reading them back in the same order.
 */
package com.vk.music.fragment.menu;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.vk.core.serialize.Serializer;

import sova.x.R;

public class Action extends Serializer.StreamParcelableAdapter {

    /**
     * Rebuilds an Action through the private Serializer constructor, so reads happen in the order
     * serializeTo() writes.
     */
    public static final Serializer.Creator<Action> CREATOR = new Serializer.CreatorAdapter() {
        @Override
        public final Object createFromSerializer(@NonNull Serializer serializer) {
            return new Action(serializer);
        }

        @Override
        public final Object[] newArray(int size) {
            return new Action[size];
        }
    };
    public final int actionId;
    @DrawableRes
    public final int iconRes;
    @StringRes
    public final int titleRes;
    public final String title;
    /**
     * Left non-final so a builder can change the tint after construction, as addExtActionWithColor
     * does.
     */
    @ColorRes
    public int colorRes;

    public Action(int actionId,
                  @DrawableRes int iconRes) {
        // -1 as titleRes means "no title resource", so such an action is icon-only and hasTitle()
        // returns false.
        this(actionId, iconRes, -1);
    }

    public Action(int actionId,
                  @DrawableRes int iconRes,
                  @StringRes int titleRes) {
        // Chaining through here gives every Action built without an explicit colour the gray
        // button colour.
        this(actionId,
                iconRes,
                titleRes,
                R.color.music_action_button_gray);
    }

    public Action(int actionId,
                  @DrawableRes int iconRes,
                  @StringRes int titleRes,
                  @ColorRes int colorRes) {
        this.actionId = actionId;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.title = null;
        this.colorRes = colorRes;
    }

    public Action(int actionId, String title) {
        // No icon and no colour resource, only text.
        this(actionId, -1, title, -1);
    }

    public Action(int actionId,
                  @DrawableRes int iconRes,
                  String title,
                  @ColorRes int colorRes) {
        this.actionId = actionId;
        this.iconRes = iconRes;
        this.titleRes = -1;
        this.title = title;
        this.colorRes = colorRes;
    }

    /**
     * Field order must match serializeTo() exactly; reordering either side shifts every later
     * value, for example reading the title bytes as colorRes.
     */
    private Action(Serializer serializer) {
        actionId = serializer.readInt();
        iconRes = serializer.readInt();
        titleRes = serializer.readInt();
        title = serializer.readString();
        colorRes = serializer.readInt();
    }

    public final boolean hasTitle() {
        // True when either form of title is present: a resource id other than -1, or non-null
        // text.
        return titleRes != -1 || title != null;
    }

    @Override
    public final void serializeTo(@NonNull Serializer s) {
        s.writeInt(actionId);
        s.writeInt(iconRes);
        s.writeInt(titleRes);
        s.writeString(title);
        s.writeInt(colorRes);
    }
}
