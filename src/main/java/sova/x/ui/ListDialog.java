/*
 * Shows a dimmed, title-less popup list: showListDialog puts a ListView inside a RevealLayout,
 * hosts it in an OrientationAwareDialog, and positions the window with layoutWindow.
 * DialogItemAdapter feeds ListItem entries to ItemViewHolder, which binds a title and an icon
 * given as a resource id, a URL string or a Drawable. The dialog reports window attach and detach,
 * with the adapter, to an optional DialogLifecycleListener. ConversationPickerDialog uses this
 * hook to refresh its friend rows from broadcasts while the dialog is showing. Picking a row,
 * tapping the window or pressing back dismisses the dialog.
 */
package sova.x.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.drawable.TintedDrawable;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.brasavel.appkit.utils.Dimens;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.x.ViewUtils;
import sova.x.callbacks.ItemClickListener;
import sova.x.data.Friends;
import sova.x.data.StatsTracker;
import sova.app.fragments.messages.chat.ChatFragment;
import sova.ui.dialog.RevealLayout;
import sova.ui.holder.BaseHolder;

public class ListDialog {

	/**
	 * xpos sets both the horizontal and the vertical window offset through layoutWindow, and width
	 * sizes the window, the list and the content alike. A clicked row is first passed to listener,
	 * which may be null, and then the dialog is dismissed.
	 */
	public static void showListDialog(Context context,
			List<ListItem> items,
			int gravity, int xpos, int width,
			@Nullable View targetView,
			AdapterView.OnItemClickListener listener,
			@Nullable DialogLifecycleListener dialogLifecycleListener) {

		RevealLayout content = new RevealLayout(context);
		DialogItemAdapter adapter = new DialogItemAdapter(items);
		final OrientationAwareDialog dialog = new OrientationAwareDialog(
				context, R.style.ListDialog, context, gravity, width, xpos, content, dialogLifecycleListener, adapter);
		Window window = dialog.getWindow();
		layoutWindow(window, gravity, width, xpos);
		// Android requires requestFeature to run before setContentView, which comes later in this
		// method.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		ViewCompat.setElevation(window.getDecorView(), 0f);
		window.getDecorView().setBackgroundResource(android.R.color.transparent);
		// Every touch that reaches the decor view is consumed, and lifting the finger dismisses
		// the dialog.
		window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ViewUtils.dismissSafely(dialog);
				}
				return true;
			}
		});

		ListView list = new ListView(context);
		list.setPadding(0, Dimens.dp(8), 0, Dimens.dp(8));
		list.setClipToPadding(false);
		list.setSelector(R.drawable.highlight);
		list.setDividerHeight(0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null)
					listener.onItemClick(parent, view, position, id);
				ViewUtils.dismissSafely(dialog);
			}
		});
		content.setBackgroundResource(R.drawable.list_dialog_bg);
		content.addView(list, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		// targetView is hidden while the list is shown (8 is View.GONE) and made visible again by
		// the dismiss listener set below.
		ViewUtils.setVisibility(targetView, 8);
		// Outside-cancel is turned off; touch dismissal goes through the decor view listener above
		// instead.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(content, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (targetView != null)
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					targetView.setVisibility(View.VISIBLE);
				}
			});
		dialog.show();
	}

	/**
	 * Applies gravity, offsets, width and a 0.2 dim to the window; RotationListener calls it again
	 * with the stored values when the display turns. lp.x is xpos less Dimens.dp(5). On large
	 * screens the height fills the display minus the status bar and Dimens.dp(12), and y is xpos
	 * plus Dimens.dp(12). Otherwise the height wraps the content and y is xpos less Dimens.dp(9).
	 */
	static void layoutWindow(Window window, int gravity, int width, int xpos) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = gravity;
		lp.x = xpos-Dimens.dp(5);
		lp.width = width;
		lp.dimAmount = 0.2f;
		lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		if (StatsTracker.isLargeScreen()) {
			Display display = window.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			lp.height = size.y - ViewUtils.getStatusBarHeight() - Dimens.dp(12);
			lp.y = xpos+Dimens.dp(12);
		}else{
			lp.y = xpos-Dimens.dp(9);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		window.setAttributes(lp);
	}

	/**
	 * type 1 rows use the icon layout and any other type uses the plain one. title is a string
	 * resource id or a String, color is a color resource id, and icon is a resource id, a URL
	 * string or a Drawable.
	 */
	public static final class ListItem {
		final int type;
		final int id;
		final int color;
		final Object title;
		final Object icon;
		final int flags;

		public ListItem(int id, Object title, Object icon) {
			// The short form builds a type 1 row with the accent blue title and flags 0.
			this(1, id, title, R.color.accent_blue, icon, 0);
		}

		public ListItem(int type, int id, Object title, @ColorRes int titleColor, Object icon, int flags) {
			this.type = type;
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.color = titleColor;
			this.flags = flags;
		}
	}

	public interface DialogLifecycleListener {
		/**
		 * Called when the dialog is attached to its window
		 */
		void onAttach(DialogItemAdapter adapter);
		/**
		 * Called when the dialog is detached from its window
		 */
		void onDetach(DialogItemAdapter adapter);
	}

	public static final class DialogItemAdapter extends BaseAdapter {

		/**
		 * items is never null: setItems swaps null for an empty list and then refreshes the
		 * ListView.
		 */
		private List<ListItem> items = Collections.emptyList();

		public DialogItemAdapter(List<ListItem> items) {
			setItems(items);
		}

		public void setItems(List<ListItem> items) {
			this.items = items != null ? items : Collections.<ListItem>emptyList();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the ListItem id, which reaches click listeners as the id argument.
			return items.get(position).id;
		}

		/**
		 * A recycled row carries its holder as its view tag, set in the ItemViewHolder
		 * constructor, so only new rows inflate a layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {
				int layout = items.get(position).type == 1 ? R.layout.dialog_list_item_icon : R.layout.dialog_list_item;
				holder = new ItemViewHolder(parent.getContext(), layout);
				convertView = holder.itemView;
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.setItem(items.get(position));
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			// ListView requires getItemViewType to return values below this count, so row types
			// must stay 0 or 1.
			return 2;
		}
	}

    public static final class ItemViewHolder extends BaseHolder<ListItem> {

        private TextView title;
		private VKImageView icon;

        /**
         * Title or icon objects of another type leave the view unchanged. A resource icon is
         * centered inside its view, a URL is stretched to fill it, and a Drawable is centered
         * unscaled.
         */
        @Override
        public final void bind(ListItem item) {
			if (item.title instanceof Integer) {
				title.setText((int) item.title);

			} else if (item.title instanceof String) {
				title.setText((String) item.title);
			}
			title.setTextColor(title.getResources().getColor(item.color));

			if (item.icon instanceof Integer){
				icon.loadResource((int) item.icon);
				icon.setActualScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
			} else if (item.icon instanceof String) {
				icon.load((String) item.icon);
				icon.setActualScaleType(ScalingUtils.ScaleType.FIT_XY);
			} else if (item.icon instanceof Drawable) {
				icon.setImageDrawable((Drawable) item.icon);
				icon.setScaleType(ImageView.ScaleType.CENTER);
			}
        }

        public ItemViewHolder(Context context, int layoutRes)
        {
            super(View.inflate(context, layoutRes, null));
            itemView.setTag(this);
            title = (TextView) findView(android.R.id.text1);
			icon = (VKImageView) findView(android.R.id.icon);
        }
    }

	/**
	 * Preconfigured dialog showing a few friends and actions to create a conversation or write a message
	 */
	public static final class ConversationPickerDialog extends ListDialog {

		private DialogItemAdapter adapter = null;

		/**
		 * Only friend list changes act here: the rows are rebuilt and pushed into the adapter once
		 * the dialog has attached. Presence broadcasts are received but ignored.
		 */
		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.vkontakte.android.FRIEND_LIST_CHANGED".equals(intent.getAction())) {
					if (adapter != null) {
						ArrayList<ListItem> updatedItems = buildItems(context);
						adapter.setItems(updatedItems);
					}
				} else if ("com.vkontakte.android.USER_PRESENCE".equals(intent.getAction())) {
					//NOP
				}
			}
		};

		/**
		 * The receiver lives exactly from attach to detach. It is registered with a permission, so
		 * only senders holding it reach it. Each detach must follow an attach, because
		 * unregisterReceiver throws for a receiver that is not registered.
		 */
		private DialogLifecycleListener lifecycleListener = new DialogLifecycleListener() {
			@Override
			public void onAttach(DialogItemAdapter dialogAdapter) {
				adapter = dialogAdapter;

				IntentFilter filter = new IntentFilter();
				filter.addAction("com.vkontakte.android.USER_PRESENCE");
				filter.addAction("com.vkontakte.android.FRIEND_LIST_CHANGED");
				VKApplication.appContext.registerReceiver(receiver, filter, "sova.x.permission.ACCESS_DATA", null);
			}

			@Override
			public void onDetach(DialogItemAdapter dialogAdapter) {
				adapter = dialogAdapter;
				VKApplication.appContext.unregisterReceiver(receiver);
			}
		};

		/**
		 * Builds at most five friend rows, cut down through subList, each with the friend's uid as
		 * its id and photo URL as its icon. These are followed by two action rows whose ids are
		 * Integer.MAX_VALUE and Integer.MIN_VALUE.
		 */
		private static ArrayList<ListItem> buildItems(Context context) {
			ArrayList<ListItem> src = new ArrayList<>();

			ArrayList<UserProfile> users = new ArrayList<>();
			Friends.getFriends(users);
			if (users.size() > 5) users.subList(5, users.size()).clear();

			for (int i = 0; i < users.size(); i++) {
				UserProfile u = users.get(i);
				src.add(new ListItem(0, u.uid, u.fullName, R.color.almost_black, u.photo, R.drawable.user_placeholder));
			}

			src.add(
					new ListItem(
							Integer.MAX_VALUE,
							R.string.create_conversation,
							new TintedDrawable(
									ContextCompat.getDrawable(context, R.drawable.ic_users_24),
									ContextCompat.getColor(context, R.color.accent_blue))));
			src.add(
					new ListItem(
							Integer.MIN_VALUE,
							R.string.write_a_message_2,
							new TintedDrawable(
									ContextCompat.getDrawable(context, R.drawable.ic_write_24),
									ContextCompat.getColor(context, R.color.accent_blue))
					));
			return src;
		}

		/**
		 * The popup is 262 dp wide and anchored top-end. A friend row opens a chat with that uid,
		 * while either action row passes its sentinel id to listener.
		 */
		public void show(final Context context, int xpos, View targetView, final ItemClickListener<Long> listener) {
			ArrayList<ListItem> src = buildItems(context);
			showListDialog(context, src, Gravity.TOP | Gravity.END, xpos, Dimens.dp(262), targetView,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// MAX_VALUE and MIN_VALUE ids are the action items, others are friends
							if (id != Integer.MAX_VALUE && id != Integer.MIN_VALUE) {
								new ChatFragment.Builder()
										.withPeerId((int) id)
										.withEntryPoint("conversation_plus_button")
										.startNow(context);
							} else {
								listener.onItemClick(id);
							}
						}
					},
					lifecycleListener
			);
		}
	}
}
