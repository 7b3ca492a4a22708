/*
 * Shows an image in a square crop editor and, on apply, hands the hosting activity an intent
 * carrying the image source and the crop bounds as fractions of the image size. The image is
 * either a bitmap given directly or a media entry loaded on the io scheduler and delivered on the
 * main thread; both paths end in showBitmap, which feeds the crop view. One throttle is shared by
 * the cancel and apply buttons. The crop view's overlay state decides whether a back press may
 * close the screen.
 */
package com.vk.attachpicker.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.vk.attachpicker.AttachResulter;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.widget.ContextProgressView;
import com.vk.attachpicker.widget.EditorBottomPanel;
import com.vk.core.files.FileUtils;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.util.DelayedAction;
import com.vk.crop.AspectRatio;
import com.vk.crop.CropConstants;
import com.vk.crop.CropImageView;
import com.vk.crop.TransformState;
import com.vk.imageloader.ImageLoader;
import com.vk.mediastore.MediaStoreEntry;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;

import sova.x.R;

public final class AvatarCropScreen extends Screen2 {
	/**
	 * Set by the bitmap constructor or by the load callback; it stays null in the media-entry case
	 * until loading succeeds.
	 */
	Bitmap bitmap;

	private final MediaStoreEntry mediaEntry;
	private CropImageView cropView;
	private EditorBottomPanel bottomPanel;
	/**
	 * Non-null only while a load is in flight; createView checks it so a second createView does
	 * not start a duplicate load.
	 */
	Disposable loadDisposable;
	private ContextProgressView progressView;
	/**
	 * Shared by both buttons, so once either click schedules it, any click on either button is
	 * dropped while it is still pending.
	 */
	private final DelayedAction clickThrottle = new DelayedAction(1000L);
	/**
	 * Starts true and then follows the crop overlay's enabled state through onOverlayStateChanged.
	 */
	private boolean finishEnabled = true;

	/**
	 * Exactly one of bitmap and mediaEntry is non-null after either constructor.
	 */
	public AvatarCropScreen(Bitmap b) {
		bitmap = b;
		mediaEntry = null;
	}

	public AvatarCropScreen(MediaStoreEntry e) {
		mediaEntry = e;
		bitmap = null;
	}

	@Override
	public final View createView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.picker_screen_avatar_area_selection,
				null);
		cropView = ((CropImageView) v.findViewById(R.id.cv_crop));
		bottomPanel = ((EditorBottomPanel) v.findViewById(R.id.ebp_bottom));
		progressView = ((ContextProgressView) v
				.findViewById(R.id.cpv_progress));

		bottomPanel.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (clickThrottle.isPending())
					return;
				clickThrottle.schedule();
				finish();
			}
		});

		bottomPanel.setOnApplyClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (clickThrottle.isPending())
					return;
				clickThrottle.schedule();
				cropView.resetCrop();
				final Activity localActivity = getActivity();
				// The throttle is already scheduled at this point, so an apply click while
				// detached is simply swallowed.
				if (localActivity == null)
					return;
				try {
					RectF crop = cropView.getCropController().getCropRect();

					RectF image = cropView.getCropController().getImageRect();
					// Move both rects so that the image starts at the origin
					float addX = -image.left;
					float addY = -image.top;
					// Example: image (50,20)-(250,220) and crop (100,70)-(200,170) become image
					// (0,0)-(200,200) and crop (50,50)-(150,150).
					crop.left += addX;
					crop.top += addY;
					crop.right += addX;
					crop.bottom += addY;
					image.left += addX;
					image.top += addY;
					image.right += addX;
					image.bottom += addY;

					Intent i;
					// A media entry is passed on as is; a plain bitmap is first written to a temp
					// file as JPEG, and the stream is closed in finally even if compress throws.
					if (mediaEntry != null) {
						i = PickerIntents.createIntent(mediaEntry);
					} else {
						File source = FileUtils.createTempFile();
						FileOutputStream fos = new FileOutputStream(source);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fos);
						} finally {
							fos.close();
						}
						i = PickerIntents.createPhotoIntent(source);
					}

					// Crop bounds are passed as fractions of the image size
					i.putExtra("cropLeft", (((image.right != 0.0F) ? crop.left
							/ image.right
							: 0.0F)));
					// After the shift, image.right and image.bottom equal the image width and
					// height, so the example above yields 0.25, 0.25, 0.75, 0.75. A zero size
					// gives 0 instead of a division by zero.
					i.putExtra("cropTop", (((image.bottom != 0.0F) ? crop.top
							/ image.bottom
							: 0.0F)));
					i.putExtra("cropRight", (((image.right != 0.0F) ? crop.right
							/ image.right
							: 0.0F)));
					i.putExtra("cropBottom", (((image.bottom != 0.0F) ? crop.bottom
							/ image.bottom
							: 0.0F)));
					((AttachResulter) localActivity).onResult(i);
				} catch (Exception e) {
					// Any failure in this block, including the temp file write or the cast of the
					// activity to AttachResulter, ends in this toast and sends no result.
					Toast.makeText(localActivity, R.string.picker_saving_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		cropView.setDelegate(new CropImageView.CropListener() {
			@Override
			public final void onCropChanged() {
			}

			@Override
			public final void onOverlayStateChanged(boolean enabled) {
				// Lets the crop overlay block back presses while it is disabled, via
				// handleBackPress.
				setFinishEnabled(enabled);
			}

			@Override
			public final void onTouchStateChanged(boolean touched) {
			}
		});
		// A direct bitmap is shown at once; otherwise a load starts only if none is already
		// running.
		if (bitmap != null) {
			showBitmap();
		} else if (loadDisposable == null) {
			loadDisposable = ImageLoader
					.load(mediaEntry.uri,
							ImageLoader.createOptions(true))
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new Consumer<Bitmap>() {
						@Override
						public final void accept(Bitmap bmp) throws Exception {
							bitmap = bmp;
							// Cleared on both success and error, so the field is non-null only
							// while the request is outstanding.
							loadDisposable = null;
							showBitmap();
						}
					}, new Consumer<Throwable>() {
						@Override
						public final void accept(Throwable throwable)
								throws Exception {
							loadDisposable = null;
							progressView.setVisibility(View.GONE);
							Toast.makeText(progressView.getContext(),
									R.string.picker_loading_error, Toast.LENGTH_SHORT).show();
						}
					});
		}
		return v;
	}

	/**
	 * Needs a non-null bitmap. It hides the progress view and starts a transform state at the
	 * bitmap's size, reset to crop, with a fixed square aspect ratio.
	 */
	final void showBitmap() {
		progressView.setVisibility(View.GONE);
		TransformState state = new TransformState(bitmap.getWidth(),
				bitmap.getHeight());
		state.resetToCrop();
		cropView.setImage(bitmap, state, AspectRatio.SQUARE, true, false);
	}

	@Override
	public final void onScreenModeChanged(int offset) {
		// The screen-mode offset is added to the constant top padding, so the overlay clears
		// whatever occupies the top of the screen.
		cropView.getCropOverlay().setTopSidePadding(
				offset + CropConstants.TOP_PADDING);
	}

	@Override
	public final boolean handleBackPress() {
		// Returning true consumes the back press, so the screen stays open while finishing is
		// disabled.
		return finishEnabled ? super.handleBackPress() : true;
	}

	@Override
	public final void finish() {
		// The crop view is reset and disabled before the screen closes; the cancel button takes
		// this same path.
		cropView.resetCrop();
		cropView.disableAll();
		super.finish();
	}

	public final void setFinishEnabled(boolean enabled) {
		finishEnabled = enabled;
	}
}
