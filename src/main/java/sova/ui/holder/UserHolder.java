/*
 * Row holder for a user profile that shows the name with an optional verified badge, an online
 * overlay, a check state and the avatar. Factory methods pick the layout and which optional views
 * are looked up; the constructor makes this holder the listener for the row, the action view and
 * the check. Row clicks toggle the check when there is one; the toggle updates item.checked
 * through onCheckedChanged and informs checkListener. Without a check, row clicks go to
 * itemClickListener, and action clicks go to actionClickListener. Listeners are set after creation
 * with the chained setters.
 */
package sova.ui.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.imageloader.view.VKImageView;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.callbacks.ItemClickListener;
import sova.x.callbacks.ProfileCheckListener;
import sova.x.ui.drawables.CenteredImageSpan;

public class UserHolder<T extends UserProfile> extends BaseHolder<T> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	protected final TextView titleView = (TextView) findView(R.id.title);
	public final VKImageView photoView = (VKImageView) findView(R.id.photo);
	protected final ImageView onlineView = (ImageView) findView(R.id.online);
	protected final View verifiedView = findView(R.id.verified);

	@Nullable protected final View actionView;
	@Nullable protected final TextView subtitleView;
	@Nullable protected final CompoundButton checkView;

	/**
	 * Read once in the constructor from the online view's tag; it picks which overlay drawable
	 * size bind uses.
	 */
	protected final  int avatarSize;

	/**
	 * True puts the badge inside the title text; a subclass returning false shows it in the
	 * separate verified view instead.
	 */
	public boolean usesInlineBadge() {
		return true;
	}

	@Nullable private ItemClickListener<UserProfile> itemClickListener;
	@Nullable protected ItemClickListener<UserProfile> actionClickListener;
	@Nullable protected ProfileCheckListener<UserProfile>     checkListener;

	public final UserHolder<T> setItemClickListener(ItemClickListener<UserProfile> itemClickListener) {
		this.itemClickListener = itemClickListener;
		return this;
	}

	public final UserHolder<T> setActionClickListener(ItemClickListener<UserProfile> actionClickListener) {
		this.actionClickListener = actionClickListener;
		return this;
	}

	public final UserHolder<T> setCheckListener(ProfileCheckListener<UserProfile> checkListener) {
		this.checkListener = checkListener;
		return this;
	}

	@Override
	@CallSuper public void bind(T item) {
		// The badged name is built once and cached on the item, so later binds reuse it. The cast
		// requires getNameWithBadge to return a SpannableStringBuilder or null.
		if (item.verifyInfo.isVerified() && usesInlineBadge()) {
			SpannableStringBuilder name = (SpannableStringBuilder) item.getNameWithBadge();
			if (name == null) {
				name = new SpannableStringBuilder(item.fullName);
				// Two no-break spaces are appended and the last one is covered by the icon span.
				// For "Ann", length goes from 3 to 5 and the span covers 4 to 5, leaving one space
				// as a gap that keeps the icon on the name's line.
				name.append('\u00a0');
				name.append('\u00a0');
				name.setSpan(new CenteredImageSpan(VerifyInfoHelper.INSTANCE.getIcon(item.verifyInfo, itemView.getContext())), name.length() - 1, name.length(), 0);
			}
			item.setNameWithBadge(name);
			titleView.setText(name);
		} else {
			titleView.setText(item.fullName);
		}

		// The separate badge view is used only when the inline badge is off; in every other case
		// it is hidden.
		if (!usesInlineBadge() && verifiedView != null) {
			if (item.verifyInfo.isVerified()) {
				verifiedView.setVisibility(View.VISIBLE);
				verifiedView.setBackground(VerifyInfoHelper.INSTANCE.getIcon(item.verifyInfo, itemView.getContext()));
			} else {
				verifiedView.setVisibility(View.GONE);
			}
		} else if (verifiedView != null) {
			verifiedView.setVisibility(View.GONE);
		}

		{ // BIND ONLINE
			final ImageView v = onlineView;
			final int s = avatarSize;

			if (v != null && item != null) {
				// Hidden when online is 0 or uid lies outside -2000000000 to 1999999999. online 1
				// selects the plain overlay; any other nonzero value selects the mobile one.
				if (item.online == 0 || (item.uid < -2000000000 || item.uid >= 2000000000)) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);

					// For an avatarSize other than 48, 64 or 128, including 0, the view is made
					// visible but keeps whatever image it had before.
					switch (s) {
						case 48:
							v.setImageResource(item.online == 1 ? R.drawable.ic_online_overlay_for_48 : R.drawable.ic_online_overlay_mobile_for_48);
							break;
						case 64:
							v.setImageResource(item.online == 1 ? R.drawable.ic_online_overlay_for_64 : R.drawable.ic_online_overlay_mobile_for_64);
							break;
						case 128:
							v.setImageResource(item.online == 1 ? R.drawable.ic_online_overlay_for_128 : R.drawable.ic_online_overlay_mobile_for_128);
							break;
					}
				}
			}
		}

		if (checkView != null) {
			// setChecked fires onCheckedChanged, but the values already match there, so
			// checkListener is not called during bind.
			checkView.setChecked(item.checked);
		}

		if (!TextUtils.isEmpty(item.photo)) {
			photoView.load(item.photo);
		} else {
			// Clearing the controller keeps a reused row from showing the previous user's picture.
			photoView.setController(null);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only real changes are stored and reported, which skips the echo from bind's setChecked.
		if (getItem().checked != isChecked) {
			getItem().checked = isChecked;
			if (checkListener != null) {
				checkListener.onCheckedChanged(getItem(), isChecked);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == itemView) {
			if (checkView != null) {
				// Toggling goes through onCheckedChanged, so with a check view the item click
				// listener is never called.
				checkView.toggle();
			} else if (itemClickListener != null) {
				itemClickListener.onItemClick(getItem());
			}
		} else if (actionView != null && v == actionView) {
			if (actionClickListener != null) {
				actionClickListener.onItemClick(getItem());
			}
		}
	}

	public static <T extends UserProfile> UserHolder<T> createRemovable(final ViewGroup parent) {
		return createWithAction(parent, R.layout.user_item_removable);
	}

	public static <T extends UserProfile> UserHolder<T> createWithAction(final ViewGroup parent, @LayoutRes int layout) {
		// Arguments are doSubtitle, doCheckbox, doAction; none of these factories turns the
		// subtitle on.
		return new UserHolder<>(parent, layout, false, false, true);
	}

	public static <T extends UserProfile> UserHolder<T> createCheckable(ViewGroup parent) {
		return new UserHolder<>(parent, R.layout.user_item_checkable, false, true, false);
	}

	public static <T extends UserProfile> UserHolder<T> createPlain(final ViewGroup parent, @LayoutRes int layout) {
		return new UserHolder<>(parent, layout, false, false, false);
	}

	public static <T extends UserProfile> UserHolder<T> createDefault(final ViewGroup parent) {
		return createPlain(parent, R.layout.user_item);
	}

	protected UserHolder(final ViewGroup parent, @LayoutRes int layout, boolean doSubtitle, boolean doCheckbox, boolean doAction) {
		super(layout, parent);

		subtitleView = doSubtitle ? (TextView) findView(R.id.subtitle) : null;
		if (doAction) {
			actionView = findView(R.id.action);
			if (actionView != null) {
				actionView.setOnClickListener(this);
			}
		} else {
			actionView = null;
		}
		if (doCheckbox) {
			checkView = (CompoundButton) findView(R.id.check);
			if (checkView != null) {
				checkView.setOnCheckedChangeListener(this);
			}
		} else {
			checkView = null;
		}

		itemView.setOnClickListener(this);

		// The online indicator's tag holds the avatar size it is drawn for
		if (onlineView != null) {
			Object t = onlineView.getTag();
			if (t instanceof String) {
				// A non-numeric string tag makes parseInt throw NumberFormatException.
				avatarSize = Integer.parseInt((String)t);
			} else {
				// No tag or a non-string tag gives 0, which matches no overlay size in bind.
				avatarSize = 0;
			}
		} else {
			avatarSize = 0;
		}
	}
}
