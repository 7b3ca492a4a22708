/*
 * Binds a UserProfile to a profile card: the photo loads from item.photo, the title shows fullName
 * and the subtitle shows domain. One click handler serves both the card and its action button, and
 * it picks between two optional callbacks by which view was clicked. The setters return the
 * holder, so they can be chained after createSimple or createDefault.
 */
package sova.x.ui.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import sova.ui.holder.BaseHolder;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.callbacks.Callback;

/**
 * A profile card of a user list: photo and name (the default card adds the profile's status line),
 * an action button and the card itself, each with its own callback.
 */
public class ProfileHolder<T extends UserProfile> extends BaseHolder<T> implements View.OnClickListener {

    private final VKImageView photo;
    private final TextView name;
    private final TextView subtitle;
    private Callback<T> actionClickListener;
    private Callback<T> itemClickListener;

    public static <T extends UserProfile> ProfileHolder<T> createSimple(ViewGroup parent) {
        return new ProfileHolder<>(parent, false);
    }

    public static <T extends UserProfile> ProfileHolder<T> createDefault(ViewGroup parent) {
        return new ProfileHolder<>(parent, true);
    }

    protected ProfileHolder(ViewGroup parent, boolean withSubtitle) {
        super(R.layout.profile_card, parent);
        photo = findView(R.id.photo);
        name = findView(R.id.title);
        subtitle = findView(R.id.subtitle);
        // bind fills the subtitle either way; only its visibility tells the simple card from the
        // default one.
        subtitle.setVisibility(withSubtitle ? View.VISIBLE : View.GONE);
        findView(R.id.action).setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public ProfileHolder<T> setActionClickListener(Callback<T> listener) {
        actionClickListener = listener;
        return this;
    }

    public ProfileHolder<T> setItemClickListener(Callback<T> listener) {
        itemClickListener = listener;
        return this;
    }

    @Override
    public void bind(T item) {
        photo.load(item.photo);
        name.setText(item.fullName);
        subtitle.setText(item.domain);
    }

    @Override
    public void onClick(View v) {
        // Any view other than the card is taken to be the action button, since only these two
        // views have this listener.
        Callback<T> listener = v == itemView ? itemClickListener : actionClickListener;
        // A click with no callback set, or with no bound item, does nothing.
        if (listener != null && item != null) {
            listener.run(item);
        }
    }
}
