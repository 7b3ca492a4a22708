package sova.x;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.util.Screen;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Full-screen viewer of photos, one page each, opened at the selected one; a single picture given by
 * its address shows with its title. Back closes it.
 */
public class PhotoViewer {

	/** What the screen that opened the viewer hears from it. */
	public interface PhotoViewerCallback {
		/** Fills bounds with the on-screen place of the photo at index, clip with the parts hidden by its list. */
		void getPhotoBounds(int index, Rect bounds, Rect clip);

		void onDismissed();

		/** True when the opener animates the photo into the viewer itself. */
		boolean handlesTransition();

		default void onOpened() {
		}

		/** The viewer came on screen (after onOpened). */
		default void onShown() {
		}

		/** The viewer left the screen (before onDismissed). */
		default void onHidden() {
		}
	}

	/** A callback with nothing to do by default. */
	public static class PhotoViewerAdapter implements PhotoViewerCallback {
		@Override
		public void getPhotoBounds(int index, Rect bounds, Rect clip) {
		}

		@Override
		public void onDismissed() {
		}

		@Override
		public boolean handlesTransition() {
			return false;
		}

		@Override
		public void onOpened() {
		}
	}

	private final Context context;
	private final List<Photo> photos;
	private final int selected;
	private final String title;
	private final PhotoViewerCallback callback;
	private Dialog dialog;
	private PhotosAdapter adapter;
	/** The number of photos there are, more than given while the rest loads (addPhotos); 0: those given. */
	private int totalCount;

	public PhotoViewer(Context context, List<Photo> photos, int selected, PhotoViewerCallback callback) {
		this(context, new ArrayList<>(photos), selected, null, callback);
	}

	/** One picture by its address. */
	public PhotoViewer(Context context, String url, String title, PhotoViewerCallback callback) {
		this(context, Collections.singletonList(photoOf(url)), 0, title, callback);
	}

	private PhotoViewer(Context context, List<Photo> photos, int selected, String title, PhotoViewerCallback callback) {
		this.context = context;
		this.photos = photos;
		this.selected = selected;
		this.title = title;
		this.callback = callback;
	}

	private static Photo photoOf(String url) {
		Photo photo = new Photo();
		Photo.Image image = new Photo.Image();
		image.url = url;
		photo.sizes.add(image);
		return photo;
	}

	/** Starts over at the selected photo with only the given ones (before prepare builds the window). */
	public void init() {
		totalCount = 0;
	}

	/** Builds the viewer's window; show() does it when it was not done before. */
	public void prepare() {
		if (dialog != null) {
			return;
		}
		FrameLayout root = new FrameLayout(context);
		root.setBackgroundColor(0xff000000);
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(adapter = new PhotosAdapter());
		pager.setCurrentItem(Math.max(0, Math.min(selected, photos.size() - 1)));
		root.addView(pager);
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setTextColor(0xffffffff);
			titleView.setText(title);
			titleView.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
			root.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(root);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (callback != null) {
					callback.onHidden();
					callback.onDismissed();
				}
			}
		});
	}

	public void show() {
		prepare();
		dialog.show();
		if (callback != null) {
			callback.onOpened();
			callback.onShown();
		}
	}

	/** There are count photos; the ones not given yet come with addPhotos. */
	public void setTotalCount(int count) {
		totalCount = count;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** The photos after the given ones, loaded later. */
	public void addPhotos(List<Photo> more) {
		photos.addAll(more);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** The rest could not be loaded: only the photos there are stay. */
	public void onLoadFailed() {
		setTotalCount(0);
	}

	private final class PhotosAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Math.max(photos.size(), totalCount);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			VKImageView image = new VKImageView(context);
			image.setActualScaleType(ScalingUtils.ScaleType.FIT_CENTER);
			// a page whose photo is still loading stays empty
			Photo.Image size = position < photos.size() ? photos.get(position).getImageByWidth(context.getResources().getDisplayMetrics().widthPixels) : null;
			image.load(size != null ? size.url : null);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
