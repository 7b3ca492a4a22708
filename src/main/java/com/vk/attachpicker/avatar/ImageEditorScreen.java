/*
 * Photo editing screen: it shows one image, lets the user swipe between colour filters, adjust
 * auto-enhancement, crop, draw, and add image and text stickers, then renders the result. The
 * image comes either from a media entry or from a file. PhotoEditor holds the committed edits
 * (crop, enhancement scale, filtered bitmaps). The GL preview, drawing view and stickers view hold
 * the live ones. A background task prepares the filtered bitmap before the preview is created and
 * the controls are enabled. On attach, the edits are drawn into a full-size bitmap, which is
 * either passed to an avatar crop screen or written to a JPEG and returned as a photo intent.
 */
package com.vk.attachpicker.avatar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.attachpicker.AttachResulter;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.analytics.EditorAnalytics;
import com.vk.attachpicker.analytics.PickerAnalytics;
import com.vk.attachpicker.drawing.BrushColors;
import com.vk.attachpicker.drawing.DrawingRenderer;
import com.vk.attachpicker.drawing.DrawingState;
import com.vk.attachpicker.drawing.DrawingView;
import com.vk.attachpicker.editor.PhotoEditor;
import com.vk.attachpicker.gl.FilterPreloader;
import com.vk.attachpicker.gl.FilterPreviewView;
import com.vk.attachpicker.gl.FilterProvider;
import com.vk.attachpicker.apifilter.ApiFilterWrapper;
import com.vk.attachpicker.apifilter.DefaultFilterParams;
import com.vk.attachpicker.apifilter.FilterLoader;
import com.vk.attachpicker.gl.filter.FilterSettings;
import com.vk.attachpicker.jni.Native;
import com.vk.attachpicker.stickers.ImageSticker;
import com.vk.attachpicker.stickers.Sticker2;
import com.vk.attachpicker.stickers.StickerPanel;
import com.vk.attachpicker.stickers.StickersDrawingView;
import com.vk.attachpicker.stickers.StickersState;
import com.vk.attachpicker.stickers.text.TextSticker;
import com.vk.attachpicker.stickers.text.TextStickerDialog;
import com.vk.attachpicker.stickers.text.TextStickerStyle;
import com.vk.attachpicker.util.BackgroundTask;
import com.vk.attachpicker.util.HintFader;
import com.vk.attachpicker.util.MediaFiles;
import com.vk.attachpicker.util.OrientationLock;
import com.vk.attachpicker.util.StickerFetcher;
import com.vk.attachpicker.util.ViewUtils;
import com.vk.attachpicker.widget.AspectRatioFrameLayout;
import com.vk.attachpicker.widget.ColorSelectorView;
import com.vk.attachpicker.widget.EditorBottomPanel;
import com.vk.attachpicker.widget.EditorRootLayout;
import com.vk.attachpicker.widget.FiltersViewPager;
import com.vk.attachpicker.widget.LocalImageView;
import com.vk.attachpicker.widget.PageAdapter;
import com.vk.attachpicker.widget.ProgressDialogs;
import com.vk.attachpicker.widget.VkSeekBar;
import com.vk.attachpicker.widget.WidthPickerPopup;
import com.vk.core.files.FileUtils;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.util.AnimationUtils2;
import com.vk.core.util.BitmapUtils;
import com.vk.core.util.DelayedAction;
import com.vk.core.util.Profiler;
import com.vk.core.util.Screen;
import com.vk.crop.AspectRatio;
import com.vk.crop.CropConstants;
import com.vk.crop.CropUtils;
import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.ImageLoader;
import com.vk.mediastore.MediaStoreEntry;
import com.vk.stickers.StickerCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.api.photos.PhotoSaveRequest;
import sova.x.functions.FragmentSupplier;
import sova.app.utils.L;

/**
 * Full-screen editor screen; its controls stay disabled until processImage has built the preview,
 * and every panel or crop transition disables them again while orientation is locked.
 */
public final class ImageEditorScreen extends Screen2 implements ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Оповещаем о закрытии скрина
	 */
	public interface OnCloseListener {
		/**
		 * Called after the close animation has finished and the screen has been removed; only the
		 * media-entry constructor stores a listener.
		 */
		void onClose();
	}

	/**
	 * Адаптер для вьюпейджера
	 */
	private final class FilterPagerAdapter extends PageAdapter {
		public final int loopSize;
		private final ArrayList<ApiFilterWrapper> items = new ArrayList<ApiFilterWrapper>();

		public FilterPagerAdapter(ArrayList<ApiFilterWrapper> items) {
			// Number of virtual pages; the pager starts near its middle so the user can swipe in
			// both directions for a long time.
			this.loopSize = 1000;
			// Index 0 is always the unfiltered entry with the id "FILTER_ID_ORIGINAL";
			// isOriginalFilter and the export step compare against that id.
			this.items.add(new ApiFilterWrapper("FILTER_ID_ORIGINAL", getResources3().getString(sova.x.R.string.picker_original),
					new DefaultFilterParams(), 2));
			this.items.addAll(items);
		}

		public ArrayList<ApiFilterWrapper> getFilterItems() {
			return items;
		}

		@Override
		public View createPage(int pos, ViewPager pager) {
			// A blank page that shows nothing itself; only the swipe gesture matters.
			return new View(getActivity());
		}

		public int getRealCount() {
			// Real number of filters, the original entry included; used as the modulus for every
			// page-to-filter mapping.
			return items.size();
		}

		@Override
		public int getCount() {
			return loopSize;
		}
	}

	/**
	 * Locks screen orientation during animations that depend on measured sizes; every lock is
	 * paired with an unlock in an animation end listener.
	 */
	final OrientationLock activityLocker;
	private final boolean attachMode;

	final EditorAnalytics analytics = EditorAnalytics.getInstance();

	/**
	 * Editor background colour; the crop transition fades the root to defaultColor and back to
	 * this.
	 */
	private int backgroundColor;
	private LocalImageView backgroundImage;
	private View closeContainer;
	private View closeButton;
	private View actionsPanel;
	private View shadowView;
	private View attachButton;
	private StickersDrawingView stickersView;
	private View stickerButton;
	private View textButton;
	private View drawingButton;
	private View cropButton;
	private View autoButton;
	private HintFader tooltip;
	private TextView tooltipText;
	private TextView filterTitle;
	private EditorRootLayout rootView;
	private AspectRatioFrameLayout aspectContainer;
	/**
	 * Root background colour used while the crop screen is open; set to white in createView.
	 */
	private int defaultColor;

	private View drawingPanel;
	private EditorBottomPanel autoBottomPanel;
	private LinearLayout drawingControls;
	private ImageView drawingCancelButton;
	private ImageView brushWidthButton;
	private ImageView undoButton;
	private ImageView eraserButton;
	private ImageView drawingDoneButton;
	private ColorSelectorView colorSelector;
	private VkSeekBar autoSeekBar;
	private TextView autoValueText;
	/**
	 * Enhancement value being previewed; it is committed to imageProcessor only by the auto
	 * panel's apply button, and reset from the committed scale on cancel.
	 */
	private float autoValue;

	/**
	 * Last aspect mode chosen in the crop screen, passed back to it the next time it opens.
	 */
	private AspectRatio cropState = AspectRatio.NONE;
	private DrawingView drawingView;
	private FrameLayout editorContainer;
	private FrameLayout mainContainer;
	private FrameLayout overlayContainer;
	private FrameLayout stickersKeyboardContainer;
	private FrameLayout autoPanel;
	private FilterPagerAdapter filtersAdapter;
	private FiltersViewPager filtersPager;
	private FilterPreviewView filterPreview;
	private StickerPanel stickerPanel;
	private View deleteArea;
	private View deleteIconHover;

	/**
	 * True once the background image reports its size, meaning the screen can play its entry
	 * animation on the next resume instead of just processing the image.
	 */
	private boolean imageLoaded;
	/**
	 * Pager item that the current filter brush was built around; onPageScrolled compares it to
	 * tell the swipe direction.
	 */
	private int lastPage;
	/**
	 * Non-null while the background bitmap preparation runs; processImage skips starting a second
	 * one, and onDestroy cancels it.
	 */
	private BackgroundTask<Void, Void, Void> processTask;
	/**
	 * Mirrors the enabled state of the action buttons; handleBackPress ignores back presses while
	 * it is false, for example during animations.
	 */
	private boolean controlsEnabled;

	/**
	 * Top inset reported by onScreenModeChanged; the same value is applied as the close
	 * container's top padding.
	 */
	private int topInset = 0;

	@Nullable
	private final MediaStoreEntry mediaEntry;
	final PhotoEditor imageProcessor;
	@Nullable
	final AttachResulter resultListener;
	private final OnCloseListener closeListener;

	/**
	 * Filters loaded once per screen; the adapter puts the original entry in front of them.
	 */
	private final ArrayList<ApiFilterWrapper> filterItems = FilterLoader.loadFilters();

	/** Текущее состояние скролла страниц экрана */
	private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;

	/** Основной Handler потока */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shared 500 ms throttle for button clicks; see isThrottled.
	 */
	final DelayedAction clickThrottle = new DelayedAction(500L);

	/** Слушатель смены страниц с фильтрами */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// Page position from the previous onPageScrolled callback, used to detect when the drag
		// crosses into another page.
		private float lastPosition;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (filterPreview != null) {
				// Once the drag has crossed to a new page, the brush is rebuilt so its neighbours
				// are around the new position.
				if (lastPosition != position && pagerScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
					applyFilterForPage();
				}
				FilterSettings brush = filterPreview.getFilter();
				// The offset is only applied while the position is stable, so the first callback
				// after a crossing is skipped.
				if (brush != null && position == lastPosition) {
					// If the reported position equals the page the brush was built for, the user
					// is swiping towards the next filter and the offset runs 0..1. Otherwise the
					// pager reports the page to the left and the offset is shifted to -1..0. For
					// example, positionOffset 0.3 on the left page gives -0.7.
					if (position == lastPage) {
						brush.setSwipeOffset(positionOffset);
					} else {
						brush.setSwipeOffset(positionOffset - 1.0f);
					}
					filterPreview.requestRender();
				}
			}
			lastPosition = position;
		}

		@Override
		public void onPageSelected(int position) {
			// Maps the virtual page to a filter, e.g. page 498 with 7 filters gives index 498 % 7
			// = 1.
			int realPosition = position % filtersAdapter.getRealCount();
			filterTitle.setText(filtersAdapter.getFilterItems().get(realPosition).name);
			// предзагружаем соседние фильтры
			ArrayList<ApiFilterWrapper> filterItems = filtersAdapter.getFilterItems();
			// Highest valid index, not the size; wrapIndex wraps around it.
			int count = filterItems.size() - 1;
			// Warms the cache for the two filters on each side so the next swipes have their data
			// ready.
			FilterPreloader.preload(filterItems.get(wrapIndex(realPosition, count, -2)));
			FilterPreloader.preload(filterItems.get(wrapIndex(realPosition, count, -1)));
			FilterPreloader.preload(filterItems.get(wrapIndex(realPosition, count, +1)));
			FilterPreloader.preload(filterItems.get(wrapIndex(realPosition, count, +2)));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Stored for click handlers, which only act while the pager is idle.
			pagerScrollState = state;

			// во время перетаскивания страниц касания стикеров отключены
			stickersView.setTouchEnabled(state != ViewPager.SCROLL_STATE_DRAGGING && drawingPanel.getVisibility() != View.VISIBLE);
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Reports analytics.logFilter(false) after 100 ms, then rebuilds the brush around
				// the page the pager settled on.
				logDrawing(false);
				applyFilterForPage();
			}

			// при скролле по страницам анимация с плавным затуханием текста не должна работать
			filterTitle.animate().cancel();
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// The filter name stays visible while scrolling and fades out one second after the
				// pager stops.
				filterTitle.animate().alpha(0).setStartDelay(1000).start();
			} else {
				filterTitle.animate().alpha(1).setStartDelay(0).start();
			}

			// во время реального свайпа по страницам прячем все всплывающие подсказки
			if (state == ViewPager.SCROLL_STATE_DRAGGING && !filtersPager.isFakeDragging()) {
				hideTooltips();
			}
		}

		/** Пересчитываем индексы для предзагрузки фильтров для соседних страниц */
		private int wrapIndex(int position, int count, int offset) {
			if (position == offset) {
				return position;
			}
			if (offset > 0) {
				int n = position + offset;
				return n <= count ? n : n - count - 1;
			}
			int n = position + offset;
			return n >= 0 ? n : count + n + 1;
		}
	};

	private TextStickerDialog textStickerDialog;

	/**
	 * Editor for a gallery entry; the entry is also loaded as the background image, so the entry
	 * animation plays on first resume.
	 */
	public ImageEditorScreen(MediaStoreEntry mediaEntry, OnCloseListener closeListener, boolean attachMode, @Nullable AttachResulter resultListener) {
		super();

		this.imageProcessor = new PhotoEditor(mediaEntry);
		this.closeListener = closeListener;
		this.mediaEntry = mediaEntry;
		this.attachMode = attachMode;
		this.activityLocker = new OrientationLock();
		this.resultListener = resultListener;

		// Starts sticker fetching and cache preloading early so the sticker panel has data when it
		// opens.
		initSingletons();
	}

	/**
	 * Editor for a file. The close listener is stored as null, so finish calls super.finish
	 * directly without the close animation. With no media entry the background image is not
	 * loaded, so the first resume goes straight to processImage.
	 */
	public ImageEditorScreen(File originalFile, OnCloseListener closeListener, boolean attachMode, @Nullable AttachResulter resultListener) {
		super();

		this.imageProcessor = new PhotoEditor(originalFile);
		this.closeListener = null;
		this.mediaEntry = null;
		this.attachMode = attachMode;
		this.activityLocker = new OrientationLock();
		this.resultListener = resultListener;

		initSingletons();
	}

	private static void initSingletons() {
		// initialize ahead of use
		StickerFetcher.fetch();
		StickerCache.getInstance().preload();
	}

	@Override
	public View createView(LayoutInflater inflater) {
		backgroundColor = ContextCompat.getColor(getActivity(), sova.x.R.color.picker_editor_bg);
		defaultColor = Color.WHITE;
		rootView = new EditorRootLayout(getActivity());
		rootView.setBackgroundColor(backgroundColor);
		// ловим клики, чтобы не проваливаться на нижележащие элементы
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		inflater.inflate(sova.x.R.layout.picker_screen_image_editor, rootView);

		closeContainer = findView(R.id.fl_close_btn_container);
		closeButton = findView(R.id.iv_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the close button or its container is fading, i.e. while
				// either alpha is below 1.
				if (!isThrottled() && closeContainer.getAlpha() == 1.0f && closeButton.getAlpha() == 1.0f) {
					finish();
				}
			}
		});
		stickersKeyboardContainer = findView(R.id.fl_stickers_keyboard);
		mainContainer = findView(R.id.fl_main_container);
		aspectContainer = findView(R.id.fl_container);
		editorContainer = findView(R.id.fl_editor_container);
		overlayContainer = findView(R.id.fl_overlay_container);
		stickersView = findView(R.id.fl_stickers_container);
		tooltipText = findView(R.id.tv_tooltip);
		// Leaves 72 dp on each side of the tooltip.
		tooltipText.setMaxWidth(Screen.getWidth() - Screen.dp(144));
		tooltip = new HintFader(tooltipText);
		filterTitle = findView(R.id.tv_filter_title);
		filterTitle.setAlpha(0.0f);
		filterTitle.setText(getResources3().getString(sova.x.R.string.picker_original));
		actionsPanel = findView(R.id.fl_actions_panel);

		// Opens the sticker panel. The panel is created once and added to the root, then faded in
		// on each opening.
		stickerButton = findClickableView(R.id.eav_sticker, new Runnable() {
			@Override
			public void run() {
				hideTooltips();
				if (!isThrottled() && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					final Activity activity = getActivity();
					if (activity != null) {
						// Created lazily on the first tap; later taps reuse it and only reload and
						// re-show it.
						if (stickerPanel == null) {
							stickerPanel = new StickerPanel(activity, new StickerPanel.StickerListener() {
								@Override
								public void onStickersClosed() {
									hideStickerPanel();
								}

								@Override
								public void onImageChosen(String url) {
									// Images chosen by URL are added at half size; stickers from
									// the sticker list are added at full size.
									loadSticker(url, true, null);
								}

								@Override
								public void onImageChosen(String url, int stickerId) {
									loadSticker(url, true, String.valueOf(stickerId));
								}

								@Override
								public void onStickerChosen(StickerPanel.StickerInfo sticker) {
									new PhotoSaveRequest(sticker.id).send();
									loadSticker(sticker.url, false, sticker.getLabel());
								}

								// Loads a sticker bitmap on the io scheduler and adds it on the
								// main thread. A progress dialog is posted through mainHandler and
								// removed again when loading ends, whether it succeeds or fails.
								// The tag ends up as the sticker's source, which the analytics
								// methods read.
								private void loadSticker(String url, final boolean halfSize, final String tag) {
									final AtomicReference<Dialog> holder = new AtomicReference<Dialog>();
									final Runnable runnable = new Runnable() {
										@Override
										public void run() {
											holder.set(ProgressDialogs.createDialog(activity, Integer.valueOf(R.string.picker_loading)));
											holder.get().show();
										}
									};
									mainHandler.post(runnable);
									ImageLoader.loadBitmap(Uri.parse(url))
											.subscribeOn(Schedulers.io())
											.observeOn(AndroidSchedulers.mainThread())
											.subscribe(new Consumer<Bitmap>() {
												@Override
												public void accept(Bitmap stickerImage) throws Exception {
													mainHandler.removeCallbacks(runnable);
													ProgressDialogs.dismiss(holder.get());
													hideStickerPanel();
													// The sticker's side is the shorter side of the
													// stickers view, halved for halfSize. For example, a
													// 1080x1350 view gives 1080, or 540 at half size.
													int maxSide = Math.min(stickersView.getMeasuredWidth(), stickersView.getMeasuredHeight());
													final int size = halfSize ? maxSide / 2 : maxSide;
													stickersView.addSticker(new ImageSticker(stickerImage, size, tag));
													// покажем подсказку только при первом использовании стикера
													if (HintFader.isFirstShow("sticker_tooltip")) {
														tooltipText.setText(sova.x.R.string.picker_tooltip_sticker_move);
														tooltip.show();
													}
													// Half-size stickers are reported through
													// logStickerImages and list stickers through
													// logStickerTexts, both with applied=false.
													if (halfSize) {
														logStickerImages(false);
													} else {
														logStickerTexts(false);
													}
												}
											}, new Consumer<Throwable>() {
												@Override
												public void accept(Throwable e) throws Exception {
													mainHandler.removeCallbacks(runnable);
													ProgressDialogs.dismiss(holder.get());
													Toast.makeText(activity, R.string.picker_loading_sticker_error, Toast.LENGTH_SHORT).show();
												}
											});
								}
							});
							stickerPanel.setTopPadding(closeContainer.getPaddingTop());
							stickerPanel.setVisibility(View.GONE);
							rootView.addView(stickerPanel);
						}
						stickerPanel.setAlpha(0);
						stickerPanel.setVisibility(View.VISIBLE);
						stickerPanel.load();
						stickerPanel.animate().alpha(1).setListener(null).setDuration(200L).start();
					}
				}
			}
		});

		// Opens the text dialog for a new text sticker; only one dialog exists at a time, tracked
		// by textStickerDialog.
		textButton = findClickableView(R.id.eav_text, new Runnable() {
			@Override
			public void run() {
				hideTooltips();
				if (!isThrottled() && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					if (textStickerDialog == null) {
						// The close button is faded out while the dialog is open and faded back in
						// on dismiss.
						closeContainer.animate().alpha(0.0f).setDuration(200).start();
						textStickerDialog = new TextStickerDialog(getActivity(), false, new TextStickerDialog.TextEditListener() {
							@Override
							public void onTextEdited(String text, TextStickerStyle style) {
								// An empty text adds nothing.
								if (!TextUtils.isEmpty(text)) {
									// Text stickers are 64 dp narrower than the stickers view.
									stickersView.addSticker(new TextSticker(stickersView.getMeasuredWidth() - Screen.dp(64), text, style));
									if (HintFader.isFirstShow("text_tooltip")) {
										tooltipText.setText(R.string.picker_tooltip_text_move);
										tooltip.show();
									}
									logTextStickers(false);
								}
							}
						});
						textStickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								closeContainer.animate().alpha(1.0f).setDuration(200).start();
								// Clearing the field lets the next tap open a new dialog and tells
								// handleBackPress that no dialog is open.
								textStickerDialog = null;
							}
						});
						textStickerDialog.show();
					}
				}
			}
		});
		// Enters drawing mode: touches are routed to the drawing view and the drawing panel
		// replaces the actions panel.
		drawingButton = findClickableView(R.id.eav_drawing, new Runnable() {
			@Override
			public void run() {
				hideTooltips();
				if (!isThrottled() && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					// Undo is enabled only if strokes already exist from an earlier session.
					undoButton.setEnabled(drawingView.getHistorySize() > 0);
					drawingView.activate();
					setDrawingTouchEnabled(true);
					openPanel(drawingPanel, new Runnable() {
						@Override
						public void run() {
							// Drawing touch is set again once the panel has finished opening.
							setDrawingTouchEnabled(true);
						}
					});
				}
			}
		});
		// Animates the image into the position it will have on the crop screen, then pushes
		// CropScreen. CropScreen calls back with the chosen aspect mode, the cropped result, and
		// the rect it ends at so this screen can animate back.
		cropButton = findClickableView(R.id.eav_crop, new Runnable() {
			@Override
			public void run() {
				hideTooltips();
				if (!isThrottled() && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					final Runnable openCropScreen = new Runnable() {
						@Override
						public void run() {
							// The animation can finish after the screen has gone inactive; then
							// the crop screen is not pushed.
							if (!isActive()) {
								return;
							}
							push(new CropScreen(imageProcessor, new CropScreen.CropCallback() {
								@Override
								public void onModeChanged(AspectRatio aspect) {
									cropState = aspect;
								}

								@Override
								public void onCropped(Bitmap pixels, Matrix matrix) {
									final RectF screenCropRect = computeCropRect(BitmapUtils.aspectRatio(pixels));
									Matrix backMatrix = imageProcessor.matrixFor(screenCropRect);
									drawingView.transform(matrix, backMatrix);
									stickersView.transform(matrix, backMatrix);
									drawingView.resize((int) screenCropRect.width(), (int) screenCropRect.height());
									stickersView.resize((int) screenCropRect.width(), (int) screenCropRect.height());
									aspectContainer.setAspectRatio(BitmapUtils.aspectRatio(imageProcessor.getScaledBitmap()));
									setBackgroundBitmap(pixels);
								}

								@Override
								public void onCropRectChanged(final RectF nextCropRect) {
									final Activity activity = getActivity();
									setControlsEnabled(false);
									ViewUtils.runWhenPreDraw(aspectContainer, new Runnable() {
										@Override
										public void run() {
											// ищем, какие координаты кропнутый кадр будет иметь на экране
											RectF screenCropRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(),
													mainContainer.getMeasuredWidth(), mainContainer.getMeasuredHeight(), 0, 0, 0, 0);
											// вычисляем начальную точку анимации и масштаб
											final float cropScale = nextCropRect.width() / screenCropRect.width();
											aspectContainer.setTranslationX(nextCropRect.left - screenCropRect.left);
											aspectContainer.setTranslationY(nextCropRect.top - screenCropRect.top);
											aspectContainer.setScaleX(cropScale);
											aspectContainer.setScaleY(cropScale);
											// запускаем анимацию
											AnimatorSet set = new AnimatorSet();
											set.playTogether(
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(overlayContainer, View.ALPHA, 1f)),
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(aspectContainer, View.SCALE_X, 1f)),
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(aspectContainer, View.SCALE_Y, 1f)),
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(aspectContainer, View.TRANSLATION_Y, 0f)),
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(aspectContainer, View.TRANSLATION_X, 0f)),
													AnimationUtils2.accelerate(ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 1f)),
													AnimationUtils2.accelerate(AnimationUtils2.ofArgb(rootView, EditorRootLayout.BACKGROUND_COLOR, backgroundColor)),
													AnimationUtils2.strongDecelerate(ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, 0)),
													AnimationUtils2.strongDecelerate(ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, 0)));
											set.setDuration(175);
											set.addListener(new AnimatorListenerAdapter() {
												@Override
												public void onAnimationEnd(Animator animation) {
													activityLocker.unlock(activity);
													setControlsEnabled(true);
												}
											});
											set.start();
										}
									});
								}

								@Override
								public RectF computeCropRect(float aspect) {
									return CropUtils.computeCropRect(aspect, mainContainer.getMeasuredWidth(), mainContainer.getMeasuredHeight(),
											0, 0, 0, 0);
								}
							}, cropState));
						}
					};
					// Orientation is locked and controls disabled so the measured sizes stay valid
					// through the animation. The lock is released in onCropRectChanged when the return
					// animation ends.
					activityLocker.lock(getActivity());
					setControlsEnabled(false);
					// The target rect keeps CropConstants.PADDING on every side, plus the close
					// container's top padding (the top inset) at the top.
					RectF screenCropRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(), mainContainer.getMeasuredWidth(),
							mainContainer.getMeasuredHeight(), CropConstants.PADDING, CropConstants.PADDING + closeContainer.getPaddingTop(),
							CropConstants.PADDING, CropConstants.PADDING);
					// Scale that makes the container as wide as the crop rect, e.g. 960 / 1080 ≈
					// 0.89.
					float scaleRatio = screenCropRect.width() / aspectContainer.getMeasuredWidth();
					AnimatorSet set = new AnimatorSet();
					set.playTogether(
							ObjectAnimator.ofFloat(overlayContainer, View.ALPHA, 0),
							ObjectAnimator.ofFloat(aspectContainer, View.SCALE_X, scaleRatio),
							ObjectAnimator.ofFloat(aspectContainer, View.SCALE_Y, scaleRatio),
							ObjectAnimator.ofFloat(aspectContainer, View.TRANSLATION_Y, screenCropRect.top - aspectContainer.getTop()),
							ObjectAnimator.ofFloat(aspectContainer, View.TRANSLATION_X, screenCropRect.left - aspectContainer.getLeft()),
							ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 0.0f),
							ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, actionsPanel.getHeight()),
							ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, actionsPanel.getHeight()),
							AnimationUtils2.ofArgb(rootView, EditorRootLayout.BACKGROUND_COLOR, defaultColor));
					set.setInterpolator(AnimationUtils2.accelerateInterpolator);
					set.setDuration(175);
					set.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Controls are enabled again right away; the crop screen is pushed by
							// the posted runnable.
							UiThread2.runPostPost(openCropScreen);
							setControlsEnabled(true);
						}
					});
					set.start();
				}
			}
		});
		// Opens the auto-enhance panel with the seek bar at the committed enhancement value.
		autoButton = findClickableView(R.id.eav_auto, new Runnable() {
			@Override
			public void run() {
				hideTooltips();
				if (!isThrottled() && pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
					autoValue = imageProcessor.getScale();
					autoSeekBar.setValue(autoValue);
					openPanel(autoPanel, new Runnable() {
						@Override
						public void run() {
							// When nothing has been applied yet, the bar is animated from 0 to 0.5
							// over 300 ms. The seek bar listener then previews the enhancement and
							// sets autoValue, so an immediate apply commits 0.5.
							if (imageProcessor.getScale() == 0) {
								setControlsEnabled(false);
								ValueAnimator animator = ObjectAnimator.ofFloat(0.0f, 0.5f);
								animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										float value = (Float) animation.getAnimatedValue();
										autoSeekBar.setValue(value);
									}
								});
								animator.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										setControlsEnabled(true);
									}
								});
								animator.setInterpolator(AnimationUtils2.decelerateInterpolator);
								animator.setDuration(300);
								animator.start();
							}
						}
					});
				}
			}
		});

		shadowView = findView(R.id.view_shadow);
		autoPanel = findView(R.id.fl_auto_panel);
		autoValueText = findView(R.id.tv_auto_value);
		autoValueText.setText("0");
		autoSeekBar = findView(R.id.vsb_auto_value);
		// Updates the label and the live preview as the bar moves. The label is ceil(value * 100)
		// with a plus sign: 0.5 shows "+50", 0.001 shows "+1", and only 0 shows "0".
		autoSeekBar.setOnSeekBarChangeListener(new VkSeekBar.OnValueChangedListener() {
			@Override
			public void onValueChanged(float value) {
				if (filterPreview != null && filterPreview.getFilter() != null) {
					int percent = (int) Math.ceil(value * 100);
					if (percent == 0) {
						autoValueText.setText("0");
					} else {
						autoValueText.setText("+" + percent);
					}
					filterPreview.getFilter().setAutoEnhance(value);
					filterPreview.requestRender();
				}
				// autoValue follows the bar even before the preview exists.
				autoValue = value;
			}
		});
		autoBottomPanel = findView(R.id.ebp_auto);
		autoBottomPanel.setOnApplyClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isThrottled()) {
					return;
				}
				// Commits the previewed value; the export and exit checks read only this committed
				// scale.
				imageProcessor.setScale(autoValue);
				closePanel(autoPanel);
				// Reports analytics.logAutoEnhance(false) after 100 ms.
				logFilter(false);
			}
		});
		autoBottomPanel.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isThrottled()) {
					return;
				}
				// Restores the committed value in the preview and closes the panel.
				resetAutoFilter();
			}
		});

		drawingView = findView(R.id.dv_drawing);
		drawingView.setOnMotionEventListener(new DrawingView.MotionEventListener() {
			@Override
			public void onMotionEnd() {
				// Undo availability follows the stroke history after every finished stroke.
				undoButton.setEnabled(drawingView.getHistorySize() > 0);
			}

			@Override
			public void onMotionStart() {
				// ничего не делаем
			}
		});

		drawingPanel = findView(R.id.fl_drawing_panel);
		drawingControls = (LinearLayout) drawingPanel.findViewById(R.id.ll_drawing_controls);
		drawingCancelButton = (ImageView) drawingControls.findViewById(R.id.iv_drawing_cancel);
		brushWidthButton = (ImageView) drawingControls.findViewById(R.id.iv_drawing_width);
		undoButton = (ImageView) drawingControls.findViewById(R.id.iv_drawing_undo);
		eraserButton = (ImageView) drawingControls.findViewById(R.id.iv_drawing_eraser);
		drawingDoneButton = (ImageView) drawingControls.findViewById(R.id.iv_drawing_done);
		drawingCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isThrottled()) {
					return;
				}
				// Cancel drops the strokes made since the panel was opened and leaves drawing
				// mode.
				closeDrawing();
			}
		});
		brushWidthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup starts at the index of the current width multiplier and sets the
				// multiplier from DrawingState.WIDTH_MULTIPLIERS.
				WidthPickerPopup.show(brushWidthButton, colorSelector.getSelectedColor(), DrawingState.indexOfWidth(drawingView.getWidthMultiplier()),
						new WidthPickerPopup.OnWidthSelectedListener() {
							@Override
							public void onWidthSelected(int item) {
								drawingView.setWidthMultiplier(DrawingState.WIDTH_MULTIPLIERS[item]);
							}
						});
			}
		});
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawingView.undo();
				undoButton.setEnabled(drawingView.getHistorySize() > 0);
			}
		});
		undoButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press clears every stroke at once.
				drawingView.clear();
				undoButton.setEnabled(false);
				return true;
			}
		});
		undoButton.setEnabled(false);
		eraserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Brush type 0 with the colour selection cleared acts as the eraser; the eraser
				// icon is tinted blue to show it is active.
				drawingView.setBrushType(0);
				colorSelector.setSelectedColor(0);
				eraserButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.picker_blue));
			}
		});
		drawingDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done keeps the strokes, returns touches to the stickers view, closes the panel,
				// and reports analytics.reportDrawing(false) after 100 ms.
				drawingView.activate();
				setDrawingTouchEnabled(false);
				closePanel(drawingPanel);
				logCrop(false);
			}
		});

		colorSelector = findView(R.id.ccv_drawing_color_selector);
		colorSelector.setOnColorSelectedListener(new ColorSelectorView.OnColorSelectedListener() {
			private int initialColor = BrushColors.COLORS[0];
			private int brushType = 1;

			@Override
			public void onColorSelected(int color) {
				// Picking a colour switches back to brush type 1 and removes the eraser tint.
				drawingView.setColor(color);
				drawingView.setBrushType(brushType);
				colorSelector.setSelectedColor(color);
				eraserButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.picker_dark_icon));
			}
		});
		stickersView.setOnTextStickerClickListener(new StickersDrawingView.TextStickerClickListener() {
			@Override
			public void onTextStickerClick(final TextSticker sticker) {
				// Opens the text dialog pre-filled with a tapped text sticker's text and style,
				// unless a dialog is already open.
				if (isThrottled()) {
					return;
				}
				if (textStickerDialog == null) {
					closeContainer.animate().alpha(0.0f).setDuration(200).start();
					// After 100 ms the sticker is marked as being edited, but only if the dialog
					// is still showing by then.
					UiThread2.runDelayed(new Runnable() {
						@Override
						public void run() {
							if (textStickerDialog != null && textStickerDialog.isShowing()) {
								sticker.setEditing(true);
								stickersView.invalidate();
							}
						}
					}, 100);
					textStickerDialog = new TextStickerDialog(getActivity(), false, sticker.getText(), sticker.getStyle(),
							new TextStickerDialog.TextEditListener() {
						@Override
						public void onTextEdited(String text, TextStickerStyle style) {
							// Clearing the text deletes the sticker; otherwise the sticker takes
							// the new text and style.
							if (TextUtils.isEmpty(text)) {
								stickersView.removeSticker(sticker);
							} else {
								sticker.updateText(style, text);
							}
							UiThread2.runDelayed(new Runnable() {
								@Override
								public void run() {
									sticker.setEditing(false);
									stickersView.invalidate();
								}
							}, 100);
						}
					});
					textStickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							closeContainer.animate().alpha(1.0f).setDuration(200).start();
							textStickerDialog = null;
							UiThread2.runDelayed(new Runnable() {
								@Override
								public void run() {
									sticker.setEditing(false);
									stickersView.invalidate();
								}
							}, 100);
						}
					});
					textStickerDialog.show();
				}
			}
		});

		filtersPager = findView(R.id.vp_pager);
		// Pages are 3 dp apart with a divider drawable in the gap.
		filtersPager.setPageMargin(Screen.dpToPx(3.0f));
		filtersPager.setPageMarginDrawable(R.drawable.picker_bg_editor_divider);
		filtersAdapter = new FilterPagerAdapter(filterItems);
		filtersPager.setAdapter(filtersAdapter);
		// Starts at a multiple of the real count near the middle, so the original filter shows
		// first. With 7 filters: 1000 / 2 / 7 = 71, and 71 * 7 = 497, which maps to index 0.
		filtersPager.setCurrentItem(filtersAdapter.getRealCount() * (filtersAdapter.getCount() / 2 / filtersAdapter.getRealCount()), false);
		// The listener is registered, but onGlobalLayout has an empty body.
		filtersPager.getViewTreeObserver().addOnGlobalLayoutListener(this);
		filtersPager.addOnPageChangeListener(pageChangeListener);

		attachButton = findView(R.id.tv_attach);
		// Attach: reports the edits, then renders the final bitmap on a background thread. In
		// attach mode the bitmap goes to AvatarCropScreen; otherwise it is saved to a temporary
		// JPEG and returned as a photo intent.
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Decides only whether the result is added to the gallery below. Drawing,
				// stickers, a non-default crop, enhancement above 0.001 and a non-original filter
				// count as changes.
				final boolean noChanges = (drawingView.isEmpty() && stickersView.isEmpty() && imageProcessor.getCrop() != null
						&& imageProcessor.getCrop().isIdentity() && imageProcessor.getScale() <= 0.001f && isOriginalFilter());

				// логируем примененные изменения
				logStickerTexts(true);
				// Each log call reports after 100 ms; logCrop reports drawing, logDrawing reports
				// the filter and logFilter reports enhancement, each with applied=true.
				logStickerImages(true);
				logTextStickers(true);
				if (!drawingView.isEmpty()) {
					logCrop(true);
				}
				if (imageProcessor.getCrop() != null && !imageProcessor.getCrop().isIdentity()) {
					UiThread2.runDelayed(new Runnable() {
						@Override
						public void run() {
							analytics.logCrop(true);
						}
					}, 100);
				}
				if (!isOriginalFilter()) {
					logDrawing(true);
				}
				if (imageProcessor.getScale() > 0) {
					logFilter(true);
				}
				analytics.flush();
				// Records the edit summary: whether the source was a file, the stickers, whether
				// anything was drawn, the chosen filter and the committed scale.
				PickerAnalytics.recordEdit(mediaEntry == null, stickersView.getDrawingStateCopy(), !drawingView.isEmpty(), getCurrentFilterItem(), imageProcessor.getScale());
				// Renders the export bitmap. Enhancement and the filter lookup table are applied
				// to the photo first, then the drawing and the stickers are drawn over it, so
				// strokes and stickers are not filtered.
				final FragmentSupplier bitmapSupplier = new FragmentSupplier() {
					@Override
					public Object get() {
						Profiler.INSTANCE.start();

						// Screens wider than 1080 px export at 1440, all others at 1080.
						int size = Screen.getWidth() > 1080 ? 1440 : 1080;
						Bitmap bitmap = imageProcessor.scaledBitmapFor(size);

						ApiFilterWrapper filterItem = getCurrentFilterItem();

						if (imageProcessor.getScale() > 0) {
							Native.enhance(bitmap, imageProcessor.getScale());
						}
						// The lookup table is only applied for a non-original filter whose table
						// resolves to a resource id above 0.
						if (!"FILTER_ID_ORIGINAL".equals(getCurrentFilterItem().id) && FilterLoader.getResourceId(filterItem.preset.lut, -1, false) > 0) {
							Bitmap filterImage = FilterPreloader.loadBitmap(filterItem);
							Native.applyLut(bitmap, filterImage);
							// The table bitmap is recycled once it has been applied.
							filterImage.recycle();
						}
						Canvas canvas = new Canvas(bitmap);

						DrawingState drawingState = drawingView.getDrawingStateCopy();
						// Drawing and sticker states are copies that are rescaled to the export
						// size, so the on-screen views are left untouched.
						drawingState.setSize(bitmap.getWidth(), bitmap.getHeight());
						DrawingRenderer drawingRenderer = new DrawingRenderer(bitmap.getWidth(), bitmap.getHeight());
						drawingRenderer.setState(drawingState);
						drawingRenderer.draw(canvas);

						StickersState stickersState = stickersView.getDrawingStateCopy();
						stickersState.setSize(bitmap.getWidth(), bitmap.getHeight());
						stickersState.draw(canvas);

						return bitmap;
					}
				};

				if (attachMode) {
					new BackgroundTask<Void, Void, Bitmap>() {
						private Dialog progressDialog;

						@Override
						protected Bitmap doInBackground(Void... args) throws Throwable {
							long start = System.currentTimeMillis();
							Bitmap bitmap = (Bitmap) bitmapSupplier.get();
							long end = System.currentTimeMillis();
							// Makes the progress dialog stay at least 500 ms; for example, a
							// render that takes 120 ms sleeps a further 380 ms.
							if (end - start < 500) {
								// выдерживаем минимальную длительность 500 мс
								Thread.sleep(500 - end + start);
							}
							return bitmap;
						}

						@Override
						protected void onPreExecute() {
							progressDialog = ProgressDialogs.createDialog(activity, Integer.valueOf(R.string.picker_saving));
							progressDialog.show();
						}

						@Override
						protected void onPostExecute(Bitmap result) {
							ProgressDialogs.dismiss(progressDialog);
							if (result != null) {
								// The rendered bitmap goes to AvatarCropScreen; a null result
								// shows an error toast instead.
								push(new AvatarCropScreen(result));
							} else {
								Toast.makeText(activity, R.string.picker_saving_error, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
					return;
				}

				// в остальных случаях сохраняем в файл
				new BackgroundTask<Void, Void, File>() {
					private Dialog progressDialog;

					@Override
					protected File doInBackground(Void... args) throws Throwable {
						long start = System.currentTimeMillis();
						Bitmap bitmap = (Bitmap) bitmapSupplier.get();
						File resultFile = FileUtils.createTempFile();
						FileOutputStream fileOutput = null;
						try {
							fileOutput = new FileOutputStream(resultFile);
							// JPEG at quality 86. On any exception resultFile becomes null, which
							// onPostExecute reports as a saving error.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fileOutput);
						} catch (Exception e) {
							resultFile = null;
							ViewUtils.closeQuietly(fileOutput);
							L.d(e);
						} finally {
							if (fileOutput != null) {
								try {
									fileOutput.close();
								} catch (IOException e) {
									// игнорируем
								}
							}
						}
						long end = System.currentTimeMillis();
						if (end - start < 500) {
							// выдерживаем минимальную длительность 500 мс
							Thread.sleep(500 - end + start);
						}
						return resultFile;
					}

					@Override
					protected void onPreExecute() {
						progressDialog = ProgressDialogs.createDialog(activity, Integer.valueOf(R.string.picker_saving));
						progressDialog.show();
					}

					@Override
					protected void onPostExecute(File result) {
						ProgressDialogs.dismiss(progressDialog);
						if (result != null) {
							// если изменений не было, не пишем файл в галерею
							if (!noChanges) {
								// проверяем в настройках, пользователь разрешает сохранять в галерею или нет
								boolean saveImage = PreferenceManager.getDefaultSharedPreferences(UiThread2.getContext()).getBoolean("saveProcessedImage", true);
								if (saveImage) {
									MediaFiles.scanFile(UiThread2.getContext(), result, null);
								}
							}
							Intent intent = PickerIntents.createPhotoIntent(result);
							// Without an explicit listener the intent goes to the activity, and
							// only if it implements AttachResulter.
							if (resultListener == null) {
								if (activity instanceof AttachResulter) {
									((AttachResulter) activity).onResult(intent);
								}
							} else {
								resultListener.onResult(intent);
							}
						} else {
							Toast.makeText(activity, R.string.picker_saving_error, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
		});

		deleteArea = findView(R.id.fl_delete_area);
		deleteIconHover = findView(R.id.iv_delete_icon_hover);

		// While a sticker is dragged or transformed, the action buttons and filter swiping are
		// disabled so the gesture cannot switch filters or trigger actions.
		stickersView.setOnStickerMoveListener(new StickersDrawingView.StickerMoveListener() {
			@Override
			public void onStickerMoveStart() {
				setControlsEnabled(false);
				filtersPager.setSwipeEnabled(false);
				deleteArea.setVisibility(View.VISIBLE);
				deleteIconHover.setAlpha(0.0f);
				deleteArea.setAlpha(0.0f);
				// The delete zone fades in from fully transparent, with its hover highlight off.
				deleteArea.animate().alpha(1.0f).setListener(null).setDuration(200).start();
				hideTooltips();
			}

			@Override
			public void onStickerOverDeleteArea() {
				deleteIconHover.animate().alpha(1.0f).setDuration(200).start();
			}

			@Override
			public void onStickerLeaveDeleteArea() {
				deleteIconHover.animate().alpha(0.0f).setDuration(200).start();
			}

			@Override
			public void onStickerMoveEnd() {
				setControlsEnabled(true);
				filtersPager.setSwipeEnabled(true);
				// setDeleteAreaVisible(true) fades the delete zone out; the argument only selects
				// animation.
				setDeleteAreaVisible(true);
			}

			@Override
			public void onTransformStart() {
				setControlsEnabled(false);
				filtersPager.setSwipeEnabled(false);
				setDeleteAreaVisible(true);
				hideTooltips();
			}
		});
		// Touches that the stickers view does not take are passed to the drawing view in drawing
		// mode and to the filter pager otherwise; they are always reported as consumed.
		stickersView.setInterceptTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isDrawingMode()) {
					drawingView.dispatchTouchEvent(event);
				} else {
					filtersPager.dispatchTouchEvent(event);
				}
				return true;
			}
		});

		backgroundImage = findView(R.id.iv_bg);
		// Only a media entry has a thumbnail to show while the full image is prepared.
		if (mediaEntry != null) {
			backgroundImage.setOnLoadCallback(new ImageLoadListener() {
				@Override
				public void onSizeChanged(int w, int h) {
					// The container takes the thumbnail's aspect ratio at once. imageLoaded makes
					// the next onResume play the entry animation.
					aspectContainer.setAspectRatio(backgroundImage.getImageAspectRatio());
					imageLoaded = true;
				}

				@Override
				public void onComplete() {
				}
			});
			backgroundImage.load(mediaEntry, true);
		}

		// Hidden without animation at start-up; controls stay disabled until processImage's post
		// step.
		setDeleteAreaVisible(false);
		setControlsEnabled(false);
		return rootView;
	}

	private void hideTooltips() {
		tooltip.hide();
		// Also stops the filter swipe hint started by processImage.
		filtersPager.stopHint();
	}

	/** Прячет зону удаления; animate - плавно, иначе сразу */
	private void setDeleteAreaVisible(boolean animate) {
		// Does nothing if the zone is already hidden, so repeated calls do not restart the fade.
		if (deleteArea.getVisibility() == View.INVISIBLE) {
			return;
		}
		if (animate) {
			deleteArea.setAlpha(1.0f);
			deleteArea.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					deleteArea.setVisibility(View.INVISIBLE);
				}
			}).setDuration(200).start();
		} else {
			deleteArea.setVisibility(View.INVISIBLE);
			deleteArea.setAlpha(0.0f);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!imageLoaded) {
			processImage();
		} else {
			aspectContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Runs once: the listener removes itself, and returning false skips this frame
					// so the first drawn frame already has the start transform.
					aspectContainer.getViewTreeObserver().removeOnPreDrawListener(this);
					final Activity activity = getActivity();
					activityLocker.lock(activity);
					setControlsEnabled(false);
					final RectF backRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(), mainContainer.getMeasuredWidth(),
							mainContainer.getMeasuredHeight(), 0, 0, 0, 0);
					RectF screenRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(), mainContainer.getMeasuredWidth(),
							mainContainer.getMeasuredHeight() + UiThread2.getContext().getResources().getDimension(R.dimen.picker_image_editor_actions_height),
							0, 0, 0, 0);
					// вычисляем масштаб относительно области без панели действий
					final float scale = screenRect.width() / backRect.width();
					// вычисляем смещение
					final float transX = -(mainContainer.getMeasuredWidth() * scale - mainContainer.getMeasuredWidth()) / 2;
					final float transY = screenRect.top - backRect.top;
					AnimatorSet set = new AnimatorSet();
					set.setInterpolator(AnimationUtils2.decelerateInterpolator);
					closeContainer.setAlpha(0.0f);
					mainContainer.setTranslationY(transY);
					mainContainer.setTranslationX(transX);
					mainContainer.setScaleX(scale);
					mainContainer.setScaleY(scale);
					actionsPanel.setTranslationY(actionsPanel.getHeight());
					shadowView.setTranslationY(actionsPanel.getHeight());
					set.playTogether(
							ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 0.0f, 1.0f),
							ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_X, transX, 0.0f),
							ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_Y, transY, 0.0f),
							ObjectAnimator.ofFloat(mainContainer, View.SCALE_X, scale, 1.0f),
							ObjectAnimator.ofFloat(mainContainer, View.SCALE_Y, scale, 1.0f),
							ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, actionsPanel.getHeight(), 0.0f),
							ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, actionsPanel.getHeight(), 0.0f));
					set.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Image processing starts only after the animation, and the controls
							// are enabled there, before processImage's post step has run.
							processImage();
							activityLocker.unlock(activity);
							setControlsEnabled(true);
						}
					});
					set.setDuration(175);
					set.setStartDelay(16);
					set.start();
					// Cleared so later resumes skip the entry animation.
					imageLoaded = false;
					return false;
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (filterPreview != null) {
			// Releases the GL preview; the views are removed so processImage can add a fresh
			// preview on the next resume.
			filterPreview.release();
		}
		editorContainer.removeAllViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (processTask != null) {
			// Cancelled so onPostExecute does not build a preview for a destroyed screen.
			processTask.cancel();
			processTask = null;
		}

		FilterPreloader.clearCache();
	}

	@Override
	public void onScreenModeChanged(final int topInset) {
		// The crop transition reads this padding to keep the crop rect below the inset.
		closeContainer.setPadding(0, topInset, 0, 0);
		if (stickerPanel != null) {
			stickerPanel.setTopPadding(topInset);
		}
		this.topInset = topInset;
	}

	@Override
	public boolean handleBackPress() {
		if (controlsEnabled) {
			if (stickerPanel != null && stickerPanel.getVisibility() == View.VISIBLE) {
				hideStickerPanel();
				return true;
			}
			if (textStickerDialog != null) {
				textStickerDialog.dismiss();
				return true;
			}
			boolean isAutoMode = autoPanel.getVisibility() == View.VISIBLE;
			if (isAutoMode) {
				resetAutoFilter();
				return true;
			}
			if (isDrawingMode()) {
				closeDrawing();
				return true;
			}
			finish();
			return true;
		}
		return true;
	}

	@Override
	public void finish() {
		// Leaves without asking when stickers are empty, the original filter is selected,
		// enhancement is exactly 0 and the crop is absent or default, and the drawing is empty.
		// In every other case the user is asked to confirm.
		if ((drawingView == null || stickersView == null || imageProcessor == null || drawingView.isEmpty())
				&& stickersView.isEmpty() && isOriginalFilter() && imageProcessor.getScale() == 0.0f
				&& (imageProcessor.getCrop() == null || imageProcessor.getCrop().isIdentity())) {
			if (closeListener != null) {
				animateClose(false);
			} else {
				super.finish();
			}
		} else {
			AlertDialogs.AlertDialogBuilder alertDialog = new AlertDialogs.AlertDialogBuilder(getActivity());
			alertDialog.setTitle(R.string.confirm);
			alertDialog.setMessage(R.string.picker_editor_exit_confirm);
			alertDialog.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With a close listener the screen animates out first; otherwise it is removed
					// immediately.
					if (closeListener != null) {
						animateClose(false);
					} else {
						ImageEditorScreen.super.finish();
					}
				}
			});
			alertDialog.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}

	@Override
	public void onGlobalLayout() {
	}

	/** Текущий выбранный фильтр */
	final ApiFilterWrapper getCurrentFilterItem() {
		int realPosition = filtersPager.getCurrentItem() % filtersAdapter.getRealCount();
		return filtersAdapter.getFilterItems().get(realPosition);
	}

	/** Защита от повторного клика */
	private boolean isThrottled() {
		if (clickThrottle.isPending()) {
			return true;
		}
		clickThrottle.schedule();
		return false;
	}

	private void resetAutoFilter() {
		// Goes back to the committed scale; closePanel moves the seek bar to this value when its
		// animation ends.
		autoValue = imageProcessor.getScale();
		if (filterPreview != null && filterPreview.getFilter() != null) {
			filterPreview.getFilter().setAutoEnhance(autoValue);
		}
		closePanel(autoPanel);
	}

	private void closeDrawing() {
		// Drops strokes made since the panel opened.
		drawingView.revert();
		setDrawingTouchEnabled(false);
		closePanel(drawingPanel);
	}

	private void setControlsEnabled(boolean enabled) {
		// Only the action and close buttons are switched; back handling reads the stored flag.
		this.controlsEnabled = enabled;
		closeButton.setEnabled(enabled);
		attachButton.setEnabled(enabled);
		stickerButton.setEnabled(enabled);
		textButton.setEnabled(enabled);
		drawingButton.setEnabled(enabled);
		cropButton.setEnabled(enabled);
		autoButton.setEnabled(enabled);
	}

	private void setBackgroundBitmap(Bitmap bitmap) {
		backgroundImage.setImageBitmap(bitmap);
	}

	/** Устанавливаем брашу */
	private void applyFilterForPage() {
		if (filterPreview != null) {
			Bitmap sourceBitmap = imageProcessor.getFilteredBitmap();

			ApiFilterWrapper previousFilter;
			ApiFilterWrapper currentFilter;
			ApiFilterWrapper nextFilter;
			/** отображаемая страница */
			int realPosition;

			// фильтры предыдущей, текущей и следующей страниц
			realPosition = filtersPager.getCurrentItem() % filtersAdapter.getRealCount();
			if (realPosition == 0) {
				previousFilter = filtersAdapter.getFilterItems().get(filtersAdapter.getRealCount() - 1);
			} else {
				previousFilter = filtersAdapter.getFilterItems().get(realPosition - 1);
			}

			currentFilter = getCurrentFilterItem();

			realPosition = filtersPager.getCurrentItem() % filtersAdapter.getRealCount();
			if (realPosition == filtersAdapter.getRealCount() - 1) {
				nextFilter = filtersAdapter.getFilterItems().get(0);
			} else {
				nextFilter = filtersAdapter.getFilterItems().get(realPosition + 1);
			}

			final FilterSettings brush = new FilterSettings(sourceBitmap, previousFilter, currentFilter, nextFilter);
			brush.setAutoEnhance(autoValue);
			filterPreview.setFilter(new FilterProvider() {
				@Override
				public FilterSettings getFilter() {
					return brush;
				}
			});
		}
		lastPage = filtersPager.getCurrentItem();
	}

	private boolean isOriginalFilter() {
		return "FILTER_ID_ORIGINAL".equals(getCurrentFilterItem().id);
	}

	/** Отображение изображения на экране */
	final void processImage() {
		// A run already in progress is left to finish; no second task starts.
		if (processTask != null && processTask.isRunning()) {
			return;
		}
		processTask = new BackgroundTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) throws Throwable {
				// предпросчитываем изображение в фоне
				imageProcessor.getFilteredBitmap();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				processTask = null;
				// The screen may be gone by the time the work ends; then nothing is built.
				if (isFinished()) {
					return;
				}
				View progressBar = mainContainer.findViewById(R.id.cpv_progress);
				if (progressBar != null) {
					mainContainer.removeView(progressBar); // удаляем прогресс загрузки
				}
				filterPreview = new FilterPreviewView(getActivity());
				editorContainer.addView(filterPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				filterPreview.setImage(imageProcessor.getScaledBitmap());
				aspectContainer.setAspectRatio(BitmapUtils.aspectRatio(imageProcessor.getScaledBitmap()));
				setBackgroundBitmap(imageProcessor.getScaledBitmap());
				applyFilterForPage();
				setControlsEnabled(true);

				// покажем подсказку только при первом использовании фильтров
				if (HintFader.isFirstShow("filters_tooltip")) {
					filtersPager.playHint();
					tooltipText.setText(R.string.picker_tooltip_filter);
					tooltip.show();
				}
			}
		};
		processTask.execute();
	}

	/** Касания идут либо в рисование, либо в стикеры */
	private void setDrawingTouchEnabled(boolean enabled) {
		drawingView.setTouchEnabled(enabled);
		stickersView.setTouchEnabled(!enabled);
	}

	private void hideStickerPanel() {
		// Nothing to hide if the panel was never created or is already gone.
		if (stickerPanel == null || stickerPanel.getVisibility() == View.GONE) {
			return;
		}
		stickerPanel.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				stickerPanel.setVisibility(View.GONE);
			}
		}).setDuration(200).start();
	}

	private boolean isDrawingMode() {
		// Drawing mode is defined by the drawing panel being visible.
		return drawingPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * Reverse of the entry animation: the screen grows back to the full-height layout, fades the
	 * close button and overlay out, then finishes and notifies the close listener.
	 */
	private void animateClose(final boolean applied) {
		final Activity activity = getActivity();
		activityLocker.lock(activity);
		setControlsEnabled(false);
		// если произошло кадрирование, то мы возвращаем пользователю то же изображение без кадрирования
		if (imageProcessor != null && imageProcessor.getCrop() != null && !imageProcessor.getCrop().isIdentity()) {
			overlayContainer.setVisibility(View.GONE);
			aspectContainer.setAspectRatio(BitmapUtils.aspectRatio(imageProcessor.loadSourceBitmap()));
			setBackgroundBitmap(imageProcessor.loadSourceBitmap());
		}
		final RectF backRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(), mainContainer.getMeasuredWidth(),
				mainContainer.getMeasuredHeight(), 0, 0, 0, 0);
		RectF screenRect = CropUtils.computeCropRect(aspectContainer.getAspectRatio(), mainContainer.getMeasuredWidth(),
				mainContainer.getMeasuredHeight() + UiThread2.getContext().getResources().getDimension(R.dimen.picker_image_editor_actions_height), 0, 0, 0,
				0);
		// вычисляем масштаб относительно области без панели действий
		final float scale = screenRect.width() / backRect.width();
		// вычисляем смещение
		final float transX = -(mainContainer.getMeasuredWidth() * scale - mainContainer.getMeasuredWidth()) / 2;
		final float transY = screenRect.top - backRect.top;

		AnimatorSet set = new AnimatorSet();
		set.setInterpolator(AnimationUtils2.accelerateInterpolator);
		set.playTogether(
				ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 1.0f, 0.0f),
				ObjectAnimator.ofFloat(overlayContainer, View.ALPHA, 1.0f, 0.0f),
				ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_X, 0.0f, transX),
				ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_Y, 0.0f, transY),
				ObjectAnimator.ofFloat(mainContainer, View.SCALE_X, 1.0f, scale),
				ObjectAnimator.ofFloat(mainContainer, View.SCALE_Y, 1.0f, scale),
				ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, 0.0f, actionsPanel.getHeight()),
				ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, 0.0f, actionsPanel.getHeight()));
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ImageEditorScreen.super.finish();
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});
		set.setDuration(175);
		set.start();
		// Cleared so a later resume does not replay the entry animation.
		imageLoaded = false;
	}

	/**
	 * Swaps the actions panel for the given panel in two steps. First the actions panel and shadow
	 * slide down by the overlap and the close button fades out. Then the panel slides up from its
	 * declared layout height to 0. Orientation is locked and controls disabled throughout; the
	 * callbacks run after controls are re-enabled.
	 */
	private void openPanel(final View panel, final Runnable... callbacks) {
		final Activity activity = getActivity();
		activityLocker.lock(activity);
		setControlsEnabled(false);
		// Overlap height of the bottom panels, used as the slide distance for the actions panel
		// and shadow.
		final int overlap = (int) activity.getResources().getDimension(R.dimen.picker_image_editor_bottom_panel);

		actionsPanel.setTranslationY(0);
		actionsPanel.setVisibility(View.VISIBLE);
		closeContainer.setVisibility(View.VISIBLE);
		// Hidden until the first step ends, so it does not show under the sliding actions panel.
		panel.setVisibility(View.GONE);

		AnimatorSet set1 = new AnimatorSet();
		set1.playTogether(
				ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 0),
				ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, overlap),
				ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, overlap));
		set1.setInterpolator(AnimationUtils2.accelerateInterpolator);
		set1.setDuration(175);
		set1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				actionsPanel.setVisibility(View.GONE);
				closeContainer.setVisibility(View.GONE);
				panel.setTranslationY(overlap);
				panel.setVisibility(View.VISIBLE);
			}
		});

		AnimatorSet set2 = new AnimatorSet();
		set2.playTogether(
				ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, panel.getLayoutParams().height, 0),
				ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, overlap - panel.getLayoutParams().height));
		set2.setInterpolator(AnimationUtils2.decelerateInterpolator);
		set2.setDuration(175);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(set1, set2);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setControlsEnabled(true);
				for (Runnable run : callbacks) {
					run.run();
				}
				activityLocker.unlock(activity);
			}
		});
		set.start();
	}

	/**
	 * Reverse of openPanel: the panel slides down by its declared height, then the actions panel
	 * slides up and the close button fades in. At the end the seek bar is moved to autoValue, so
	 * it shows the applied or reverted value next time.
	 */
	private void closePanel(final View panel) {
		final Activity activity = getActivity();
		activityLocker.lock(activity);
		setControlsEnabled(false);
		final int overlap = (int) activity.getResources().getDimension(R.dimen.picker_image_editor_bottom_panel);

		panel.setTranslationY(0);
		panel.setVisibility(View.VISIBLE);
		closeContainer.setVisibility(View.GONE);
		actionsPanel.setVisibility(View.GONE);
		// Close button starts invisible so the second step can fade it in from 0.
		closeContainer.setAlpha(0.0f);

		AnimatorSet set1 = new AnimatorSet();
		set1.playTogether(
				ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, panel.getLayoutParams().height),
				ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, overlap));
		set1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				panel.setVisibility(View.GONE);
				closeContainer.setVisibility(View.VISIBLE);
				closeContainer.setAlpha(0.0f);
				actionsPanel.setVisibility(View.VISIBLE);
				actionsPanel.setTranslationY(overlap);
			}
		});
		set1.setInterpolator(AnimationUtils2.accelerateInterpolator);
		set1.setDuration(175);

		AnimatorSet set2 = new AnimatorSet();
		set2.playTogether(
				ObjectAnimator.ofFloat(closeContainer, View.ALPHA, 1),
				ObjectAnimator.ofFloat(actionsPanel, View.TRANSLATION_Y, 0),
				ObjectAnimator.ofFloat(shadowView, View.TRANSLATION_Y, 0));
		set2.setInterpolator(AnimationUtils2.decelerateInterpolator);
		set2.setDuration(175);

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(set1, set2);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				autoSeekBar.setValue(autoValue);
				setControlsEnabled(true);
				activityLocker.unlock(activity);
			}
		});
		set.start();
	}

	/** Получаем элемент из лейаута */
	@SuppressWarnings("unchecked")
	private <T extends View> T findView(@IdRes int resId) {
		// Unchecked cast: a view of a different type fails with ClassCastException at the caller's
		// assignment.
		return (T) rootView.findViewById(resId);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T findClickableView(@IdRes int resId, final Runnable callback) {
		// Wires the view to run the callback on every click; throttling is left to each callback.
		View view = rootView.findViewById(resId);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.run();
			}
		});
		return (T) view;
	}

	/**
	 * After 100 ms, collects the sources of image stickers that have one and reports them in one
	 * call; nothing is reported when there are none.
	 */
	final void logStickerTexts(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> ids = new ArrayList<String>();
				// Reads a state copy at the time the runnable runs, not when the method was
				// called.
				for (Sticker2 sticker : stickersView.getDrawingStateCopy().getStickers()) {
					if (sticker instanceof ImageSticker) {
						ImageSticker imageSticker = (ImageSticker) sticker;
						if (imageSticker.getSource() != null) {
							ids.add(imageSticker.getSource());
						}
					}
				}
				if (ids.size() > 0) {
					analytics.reportStickers(ids, applied);
				}
			}
		}, 100);
	}

	/** Логируем стикеры-изображения без идентификатора */
	final void logStickerImages(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				for (Sticker2 sticker : stickersView.getDrawingStateCopy().getStickers()) {
					if (sticker instanceof ImageSticker) {
						ImageSticker imageSticker = (ImageSticker) sticker;
						if (imageSticker.getSource() == null) {
							analytics.reportUnsourced(applied);
							return;
						}
					}
				}
			}
		}, 100);
	}

	/**
	 * After 100 ms, calls analytics.reportTextStickers once for each text sticker, so three text
	 * stickers give three reports.
	 */
	final void logTextStickers(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				for (Sticker2 sticker : stickersView.getDrawingStateCopy().getStickers()) {
					if (sticker instanceof TextSticker) {
						analytics.reportTextStickers(applied);
					}
				}
			}
		}, 100);
	}

	/**
	 * Reports analytics.logFilter after 100 ms.
	 */
	private void logDrawing(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				analytics.logFilter(applied);
			}
		}, 100);
	}

	/**
	 * Reports analytics.logAutoEnhance after 100 ms.
	 */
	private void logFilter(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				analytics.logAutoEnhance(applied);
			}
		}, 100);
	}

	/**
	 * Reports analytics.reportDrawing after 100 ms.
	 */
	private void logCrop(final boolean applied) {
		UiThread2.runDelayed(new Runnable() {
			@Override
			public void run() {
				analytics.reportDrawing(applied);
			}
		}, 100);
	}
}
