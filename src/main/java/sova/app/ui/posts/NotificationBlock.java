/*
 * Turns a user notification into a feed row whose view type packs three choices: a block style
 * taken from the layout string, a button layout taken from the button type, and whether a row of
 * user avatars is shown. createView builds a NotificationHolder from such a code. The holder
 * inflates the header, the optional users row and the button row, and stores itself as the view's
 * tag. applyLayout later reads that tag and hands the holder the notification. For the new-post
 * style, the holder also runs a composer with a text field, a horizontal media gallery and a
 * picker whose result comes back through onActivityResult.
 */
package sova.app.ui.posts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.attachpicker.PickerFilters;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.widget.IntListener;
import com.vk.core.util.ContextUtils;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.ToastUtils;
import com.vk.dto.common.Action;
import com.vk.dto.hints.Hint;
import com.vk.hints.HintsManager;
import com.vk.imageloader.view.VKImageView;
import com.vk.lists.decoration.SpacingDecoration;
import com.vk.mediastore.MediaAlbum;
import com.vk.mediastore.MediaStoreEntry;
import com.vk.mediastore.MediaStoreLoader;
import com.vk.navigation.ActivityResultListener;
import com.vk.navigation.ScreenRegistry;
import com.vk.profile.base.BaseProfileFragment;

import java.util.ArrayList;

import sova.x.Density;
import sova.x.Image;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.VKApplication;
import sova.x.ViewUtils;
import sova.api.ApiRequest;
import sova.api.ErrorMessages;
import sova.x.auth.AuthSession;
import sova.x.data.PostInteract;
import sova.x.data.StatsTracker;
import sova.x.data.UserNotification;
import sova.x.ui.adapter.MediaGalleryAdapter;
import sova.ui.holder.BaseHolder;
import sova.app.utils.ActivityUtils;
import sova.app.utils.AttachComposer;
import sova.app.utils.L;

public final class NotificationBlock extends FeedItem {

	/**
	 * Indexed by block style 0 to 4: app, info, banner, new post, compact.
	 */
	static final int[] HEADER_LAYOUTS = {
			R.layout.notifications_block_header_1,
			R.layout.notifications_block_header_2,
			R.layout.notifications_block_header_3,
			R.layout.notifications_block_header_4,
			R.layout.notifications_block_header_5
	};

	/**
	 * Indexed by button index; the last entry is the fallback for any unrecognised button type.
	 */
	static final int[] BUTTON_LAYOUTS = {
			R.layout.notifications_block_button_1,
			R.layout.notifications_block_button_2,
			R.layout.notifications_block_button_3,
			R.layout.notifications_block_button_4,
			R.layout.notifications_block_button_null
	};

	static final int LAST_BUTTON_INDEX = BUTTON_LAYOUTS.length - 1;

	private final UserNotification notification;

	public NotificationBlock(@NonNull UserNotification notification) {
		super(notification.id, 2000000001);
		this.notification = notification;
	}

	/**
	 * The code must be one that getViewType can produce. Its decoded style and button index select
	 * entries of HEADER_LAYOUTS and BUTTON_LAYOUTS, so any value outside 0 to 4 would index past
	 * those arrays.
	 */
	public static View createView(Fragment fragment, int code) {
		BaseHolder holder = new NotificationHolder(fragment.getActivity(), code);
		return holder.itemView;
	}

	@Override
	public final int getViewType() {
		int style;
		// String.valueOf turns a null layout into the text "null", which falls into the default
		// branch instead of throwing.
		switch (String.valueOf(notification.layout)) {
			case "info":
				style = 1;
				break;
			case "banner":
				style = 2;
				break;
			case "app":
				style = 0;
				break;
			case "new_post":
				style = 3;
				break;
			case "compact":
				style = 4;
				break;
			default:
				// unknown layouts fall back to the "app" style
				L.e("error: Unknown newsfeed layout type");
				style = 0;
				break;
		}
		int button;
		// buttonType must not be null, since a switch on a null String throws
		// NullPointerException.
		switch (notification.buttonType) {
			case "cell":
				button = 0;
				break;
			case "primary":
				button = 1;
				break;
			case "secondary":
				button = 2;
				break;
			case "btn_new_post":
				button = 3;
				break;
			default:
				button = LAST_BUTTON_INDEX;
		}
		// Example: banner style 2, primary button 1 and users present give 25 + 1 + 10 + 200 =
		// 236.
		return encodeLayout(style, button, notification.users != null);
	}

	@Override
	public final int getSpanCount() {
		return 0;
	}

	@Override
	public final String getCategory(int position) {
		return null;
	}

	@Override
	public final void applyLayout(View view, int position) {
		NotificationHolder holder = (NotificationHolder) view.getTag();
		holder.setItem(notification);
	}

	/**
	 * True only when the code survives a decode and re-encode. For example, 27 decodes with users
	 * = true and re-encodes to 26, so it is rejected, while 236 round-trips unchanged.
	 */
	public static boolean isCanonicalCode(final int code) {
		int style = getBlockStyle(code);
		int button = getButtonIndex(code);
		boolean users = hasUsers(code);
		return code == encodeLayout(style, button, users);
	}

	/**
	 * Hundreds digit after removing the offset of 25: (236 - 25) / 100 = 2.
	 */
	static int getBlockStyle(final int code) {
		return (code - 25) / 100;
	}

	/**
	 * Tens digit after the offset: (236 - 25) / 10 % 10 = 21 % 10 = 1.
	 */
	static int getButtonIndex(final int code) {
		return (code - 25) / 10 % 10;
	}

	/**
	 * Any nonzero units digit counts as users present: (236 - 25) % 10 = 1.
	 */
	static boolean hasUsers(final int code) {
		return (code - 25) % 10 != 0;
	}

	/**
	 * Style and button each fit in one decimal digit. Codes therefore run from 25 (app, cell, no
	 * users) up to 466 (compact, null button, users).
	 */
	private static int encodeLayout(final int style, final int button, final boolean users) {
		return 25 + (users ? 1 : 0) + 10 * button + 100 * style;
	}

	/**
	 * View holder for one notification row. Its layout is fixed at construction from the code,
	 * while bind fills in texts and images for a given notification.
	 */
	static final class NotificationHolder extends BaseHolder implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, ActivityResultListener {

		@Nullable
		final TextView titleView;
		@Nullable
		final TextView messageView;
		@Nullable
		final TextView buttonView;
		@Nullable
		final VKImageView iconView;
		final TextView usersTextView;
		final VKImageView[] userAvatars;

		@Nullable
		private PickerIntents attachmentState;
		@Nullable
		private MediaGalleryAdapter galleryAdapter;
		@Nullable
		private LinearLayout galleryContainer;
		private RecyclerView galleryList;

		// block style: 0 app, 1 info, 2 banner, 3 new post, 4 compact
		int type = 0;
		@NonNull
		final AttachComposer composer;

		/**
		 * New-post rows show the signed-in user's name as the title and put the notification text
		 * in the field as a hint. Other styles clear that hint and show the title and text
		 * directly.
		 */
		@Override
		public final void bind(Object item) {
			UserNotification notification = (UserNotification) item;
			if (type == 3) {
				ViewUtils.setText(titleView, AuthSession.get().getName());
				if (messageView != null) {
					messageView.setHint(notification.text);
				}
			}
			else {
				ViewUtils.setText(titleView, notification.title);
				if (messageView != null) {
					messageView.setHint(null);
				}
				ViewUtils.setText(messageView, notification.text);
			}
			ViewUtils.setText(buttonView, notification.buttonText);
			ViewUtils.setText(usersTextView, notification.usersText);
			if (notification.users != null) {
				// Fills at most four avatars, limited by both the number of views and the number
				// of users; avatars beyond the user count are not changed here.
				for (int i = 0; i < Math.min(userAvatars.length, notification.users.size()); i++) {
					userAvatars[i].load(notification.users.get(i).photo);
				}
			}
			if (iconView != null) {
				switch (type) {
					case 1: // info
						iconView.load(notification.getImageUrl(me.brasavel.appkit.utils.Dimens.dp(32.0F), me.brasavel.appkit.utils.Dimens.dp(32.0F)));
						break;
					case 2: // banner
						// For banners, the aspect ratio is set from the notification image now,
						// but the image URL is loaded in onPreDraw once the view's width is known.
						Image wide = ((UserNotification) getItem()).getImage(100, -1);
						if (wide != null)
							iconView.setAspectRatio((float) wide.width, (float) wide.height);
						iconView.getViewTreeObserver().addOnPreDrawListener(this);
						break;
					case 3: // new post
						iconView.load(AuthSession.get().getPhoto());
						break;
					case 0: // app
						iconView.load(notification.getImageUrl(me.brasavel.appkit.utils.Dimens.dp(64.0F), me.brasavel.appkit.utils.Dimens.dp(64.0F)));
						break;
					case 4: // compact
						iconView.load(notification.getImageUrl(me.brasavel.appkit.utils.Dimens.dp(48.0F), me.brasavel.appkit.utils.Dimens.dp(48.0F)));
						// Compact rows log a view event on every bind.
						logAction("view");
						break;
					default:
						break;
				}
			}
		}

		public NotificationHolder(Activity activity, int code) {
			super(new LinearLayout(activity));
			final Context ctx = activity;

			// Set first, because the header choice and every later style branch in this
			// constructor depend on it.
			type = NotificationBlock.getBlockStyle(code);
			// On success, the composer hides the notification. A failure without an API error
			// shows a generic toast; otherwise the API error code and message are shown.
			composer = new AttachComposer(new AttachComposer.ComposerCallback() {
				@Override
				public void onError(@Nullable ApiRequest.ApiError error) {
					if (error == null) {
						ToastUtils.showToast(getString(R.string.err_text));
					} else {
						ErrorMessages.showError(VKApplication.appContext, error.code, error.message);
					}
				}

				@Override
				public void onSuccess() {
					((UserNotification) getItem()).hide(itemView.getContext(), true);
				}
			});
			if (type == 3) {
				// While attached, the holder receives activity results through the context, which
				// must implement ScreenRegistry for these casts. On detach it unregisters and
				// hides the keyboard.
				itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

					@Override
					public void onViewAttachedToWindow(View v) {
						((ScreenRegistry) itemView.getContext()).addActivityResultListener(NotificationHolder.this);
					}

					@Override
					public void onViewDetachedFromWindow(View v) {
						((ScreenRegistry) itemView.getContext()).removeActivityResultListener(NotificationHolder.this);
						KeyboardUtils.hideKeyboard(itemView.getContext());
					}
				});
			}

			LinearLayout layout = (LinearLayout) this.itemView;
			layout.setOrientation(LinearLayout.VERTICAL);
			// The holder is stored as the tag so that applyLayout can fetch it back from the view.
			layout.setTag(this);

			int button = NotificationBlock.getButtonIndex(code);

			// Header, then the optional users row, then the button row. All of them must be added
			// before the findView calls below can find their children.
			layout.addView(LayoutInflater.from(activity).inflate(HEADER_LAYOUTS[type], null));

			if (NotificationBlock.hasUsers(code)) {
				layout.addView(LayoutInflater.from(activity).inflate(R.layout.notifications_block_users, null));
			}

			View div = LayoutInflater.from(activity).inflate(BUTTON_LAYOUTS[button], null);
			layout.addView(div);

			// Primary and secondary buttons are centred for banners. For info rows they are
			// indented by the side padding plus 44 dp, and for app rows by the side padding plus
			// 76 dp.
			if (button == 1 || button == 2) {
				switch (type) {
					case 2:
						((LinearLayout) div).setGravity(Gravity.CENTER_HORIZONTAL);
						break;
					case 1:
						div.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.post_side_padding) + me.brasavel.appkit.utils.Dimens.dp(44.0F),
								div.getPaddingTop(), div.getPaddingRight(), div.getPaddingBottom());
						break;
					case 0:
						div.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.post_side_padding) + me.brasavel.appkit.utils.Dimens.dp(76.0F),
								div.getPaddingTop(), div.getPaddingRight(), div.getPaddingBottom());
						break;
					default:
						break;
				}
			}
			// Compact rows hide the button row entirely.
			if (type == 4) {
				div.setVisibility(View.GONE);
			}

			titleView = (TextView) findView(android.R.id.title);
			buttonView = (TextView) findView(android.R.id.button1);
			if (buttonView != null) {
				buttonView.setOnClickListener(this);
			}
			messageView = (TextView) findView(android.R.id.message);
			if (type == 3 && messageView != null) {
				// The post button starts disabled. It becomes enabled once the text has non-blank
				// content or at least one attachment is selected; the count listener below repeats
				// the same check when attachments change.
				setButtonEnabled(false);
				messageView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (messageView != null) {
							boolean enabled = messageView.getText().toString().trim().length() > 0;
							boolean hasAttachments = attachmentState != null && attachmentState.getCount() > 0;
							setButtonEnabled(enabled || hasAttachments);
						}
					}
					@Override
					public void afterTextChanged(final Editable s) {
						Density.apply(s);
					}
				});
				messageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						// Stops the list from taking over the gesture while the field is touched,
						// so the field can scroll its own text. The parent gets interception back
						// on up or cancel, and returning false leaves normal text handling in
						// place.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction() & 0xff) {
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								v.getParent().requestDisallowInterceptTouchEvent(false);
						}
						return false;
					}
				});
				View user = findView(R.id.userInfoView);
				if (user != null)
					user.setOnClickListener(this);
				if (attachmentState == null) {
					attachmentState = new PickerIntents();
					attachmentState.setCountListener(new PickerIntents.CountListener() {
						@Override
						public void onCountChanged(int count) {
							if (messageView != null) {
								boolean enabled = messageView.getText().toString().trim().length() > 0;
								boolean hasAttachments = attachmentState != null && attachmentState.getCount() > 0;
								setButtonEnabled(enabled || hasAttachments);
							}
						}
					});
				}
				galleryContainer = (LinearLayout) findView(R.id.galleryDescriptionContainer);
				galleryList = (RecyclerView) findView(R.id.rv_gallery);
				// Hidden until albums are known.
				setGalleryVisible(false);
				galleryList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
				galleryList.setHasFixedSize(true);
				galleryAdapter = new MediaGalleryAdapter(activity, attachmentState, 20, false);
				galleryList.setAdapter(galleryAdapter);
				galleryList.addItemDecoration(new SpacingDecoration(me.brasavel.appkit.utils.Dimens.dp(4.0F)));
				galleryAdapter.setOnItemClickListener(new IntListener() {
					@Override
					public void onIndexSelected(final int index) {
						final Activity activity = ActivityUtils.findActivity(ctx);
						try {
							// the last cell opens the full picker
							if (index == galleryAdapter.getItemCount() - 1) {
								// Request code 2 is the one onActivityResult checks for.
								activity.startActivityForResult(new Intent(activity, PhotoVideoAttachActivity.class), 2);
							}
						} catch (Exception e) {}
					}
				});
				// Albums that are already cached are shown at once from the first album. The
				// asynchronous load below then replaces those entries, or hides and empties the
				// gallery when no albums come back.
				final ArrayList<MediaAlbum> albums = MediaStoreLoader.getAlbums();
				if (albums != null && !albums.isEmpty()) {
					setGalleryVisible(true);
					if (galleryAdapter != null) {
						galleryAdapter.setEntries(albums.get(0).getEntries());
					}
				}
				else {
					setGalleryVisible(false);
				}
				MediaStoreLoader.loadAlbums(222, PickerFilters.forMode(222), 21, new MediaStoreLoader.AlbumsCallback() {
					@Override
					public void onAlbumsLoaded(final ArrayList<MediaAlbum> loaded) {
						if (loaded != null && !loaded.isEmpty()) {
							setGalleryVisible(true);
							if (galleryAdapter != null) {
								galleryAdapter.setEntries(loaded.get(0).getEntries());
							}
						}
						else {
							setGalleryVisible(false);
							if (galleryAdapter != null) {
								galleryAdapter.setEntries(new ArrayList<MediaStoreEntry>());
								return;
							}
						}
					}
				});
			}

			iconView = (VKImageView) findView(android.R.id.icon);

			usersTextView = (TextView) findView(R.id.users_text);
			userAvatars = new VKImageView[]{
					(VKImageView) findView(R.id.user1),
					(VKImageView) findView(R.id.user2),
					(VKImageView) findView(R.id.user3),
					(VKImageView) findView(R.id.user4)
			};

			View closeButton = findView(android.R.id.closeButton);
			if (closeButton != null) {
				closeButton.setOnClickListener(this);
			}

			View content = findView(android.R.id.content);
			if (content != null) {
				content.setOnClickListener(this);
			}
		}

		private void setButtonEnabled(boolean enabled) {
			if (buttonView == null) {
				return;
			}
			buttonView.setEnabled(enabled);
			buttonView.setAlpha(enabled ? 1.0F : 0.6F);
		}

		@Override
		public final void onClick(final View v) {
			switch (v.getId()) {
				case android.R.id.button1:
					if (type == 3) {
						composer.post(v.getContext(), messageView == null ? null : messageView.getText(), attachmentState != null ? attachmentState.getSelected() : null);
					}
					else {
						((UserNotification) getItem()).performAction(v.getContext());
					}
					break;
				case android.R.id.content:
					((UserNotification) getItem()).open(v.getContext(), type != 4);
					logAction("click");
					break;
				case android.R.id.closeButton:
					final UserNotification notification = (UserNotification) getItem();
					notification.close(v.getContext());
					// The close event is logged only when the notification carries an action.
					if (notification.action != null) {
						final Action action = notification.action;
						if (Action.Type.help_hint == action.getType()) {
							final Hint hint = action.getHint();
							if (hint != null) {
								View anchor = null;
								if ("newsfeed:custom_section".equals(hint.getId())) {
									anchor = v.getRootView().findViewById(R.id.newsfeed_spinner);
								}
								if (anchor != null) {
									Activity activity = ContextUtils.findActivityOrNull(anchor.getContext());
									if (activity != null) {
										final Rect rect = new Rect();
										anchor.getGlobalVisibleRect(rect);
										// The hint bubble is shown only for compact rows, anchored
										// at the on-screen rectangle of the newsfeed spinner.
										if (type == 4) {
											new HintsManager.InfoBubbleBuilder("newsfeed:custom_section", rect)
													.setBackground(HintsManager.InfoBubbleBuilder.BackgroundStyle.None)
													.show(activity, hint);
										}
									}
								}
							}
						}
						logAction("close");
					}
					break;
				case R.id.userInfoView: {
					final Context ctx = v.getContext();
					// Opens the signed-in user's profile with this notification's post, then
					// records an open_user interaction.
					final NewsEntry entry = new NewsEntry((UserNotification) getItem());
					PostInteract pi = new PostInteract("", entry);
					final int uid = AuthSession.get().getUid();
					new BaseProfileFragment.ProfileArgs(uid).setPost(uid, entry.postId).open(ctx);
					pi.track(PostInteract.Type.open_user);
					break;
				}
			}
		}

		private void logAction(final String action) {
			StatsTracker.event("internal_notification_action")
					.put("action", action)
					.put("id", ((UserNotification) getItem()).id)
					.send();
		}

		private void setGalleryVisible(final boolean visible) {
			// Has no effect on styles whose layouts lack the gallery views.
			if (galleryContainer == null || galleryList == null) {
				return;
			}
			if (visible) {
				galleryContainer.setVisibility(View.VISIBLE);
				galleryList.setVisibility(View.VISIBLE);
			}
			else {
				galleryContainer.setVisibility(View.GONE);
				galleryList.setVisibility(View.GONE);
			}
		}

		/**
		 * Removes itself, so it runs once for each registration made in bind; returning false
		 * cancels the current draw pass. Banners then load the image at the measured width, with
		 * -1 passed for the height.
		 */
		@Override
		public final boolean onPreDraw() {
			if (iconView == null) return false;
			iconView.getViewTreeObserver().removeOnPreDrawListener(this);
			if (type == 2 && iconView instanceof VKImageView) {
				iconView.load(((UserNotification) getItem()).getImageUrl(iconView.getWidth(), -1));
			}
			return false;
		}

		@Override
		public final void onActivityResult(int requestCode, int resultCode, Intent data) {
			Activity activity = ((Activity) itemView.getContext());
			if (activity == null || data == null) {
				return;
			}
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			// Only picker results with request code 2 for new-post rows are handled. URIs with
			// schemes other than file and content are skipped.
			if (requestCode == 2 && type == 3) {
				Bundle b = data.getBundleExtra("result_attachments");
				if (b == null) {
					return;
				}
				ArrayList<Uri> files = b.getParcelableArrayList("result_files");
				if (files == null) {
					return;
				}
				for (final Uri uri : files) {
					if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
						// Each URI is resolved to a media entry; if none is found, a fallback
						// entry with id -1 and the current time is built instead. Either way, the
						// entry moves to the front of the gallery, is inserted first in the
						// selection, and the list scrolls back to the start.
						MediaStoreLoader.loadEntry(uri, new MediaStoreLoader.EntryCallback() {
							@Override
							public void onEntryLoaded(final MediaStoreEntry entry) {
								if (entry != null) {
									if (galleryAdapter != null) {
										galleryAdapter.promoteEntry(entry);
										if (attachmentState != null) {
											attachmentState.insert(0, entry);
										}
										if (galleryList != null) {
											galleryList.scrollToPosition(0);
										}
									}
								}
								else {
									final MediaStoreEntry entry2 = new MediaStoreEntry(-1, uri, 0, System.currentTimeMillis());
									if (galleryAdapter != null) {
										galleryAdapter.promoteEntry(entry2);
										if (attachmentState != null) {
											attachmentState.insert(0, entry2);
										}
										if (galleryList != null) {
											galleryList.scrollToPosition(0);
										}
									}
								}
							}
						});
					}
				}
			}
		}

	}

}
