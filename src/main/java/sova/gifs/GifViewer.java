/*
 * Shows a full-window player for an animated document, either a GIF or a video, and loads the
 * media from the disk cache or downloads it into the cache first. A toolbar lets the user save,
 * share and add the document. When a Callback2 supplies a source rect, opening and closing animate
 * dragView between that rect on screen and the full-window image, clipping the image and fading
 * the background. onViewReady wires the views, runs the opening animation and calls startLoading.
 * startLoading runs loadMediaDrawable on an IO thread and installs the result on the main thread.
 * The single drawable is shared state: the lifecycle listener, image clicks, updateMenu, finish
 * and onClose all act on it.
 */
package sova.gifs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.core.drawable.TintedDrawable;
import com.vk.core.files.FileUtils;
import com.vk.core.network.Network;
import com.vk.core.util.DownloadUtils;
import com.vk.core.util.MainThread2;
import com.vk.core.widget.LifecycleHandler;
import com.vk.core.widget.LifecycleListener;
import com.vk.medianative.MediaAnimationDrawable;
import com.vk.permission.PermissionHelper;
import com.vk.sharing.Sharing;
import com.vk.sharing.attachment.AttachmentFactory;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import kotlin.Unit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ApiRequest2;
import sova.api.Document;
import sova.api.ErrorMessages;
import sova.api.ResultListener;
import sova.x.api.d.DocsAddRequest;
import sova.x.attachments.DocumentAttachment;
import sova.x.auth.AuthSession;
import sova.app.cache.CacheManager;
import sova.app.cache.DiskCache;
import sova.media.MediaFocusManager;
import sova.x.ui.CircularProgressBar;
import sova.x.ui.Interpolators;
import sova.app.utils.L;

/**
 * Handles clicks for every button itself, and feeds rootLayout the source rect, insets and active
 * flag through the NavigationProvider methods near the end of the class.
 */
public final class GifViewer extends GifWindow implements View.OnClickListener, GifRootLayout.NavigationProvider
{
    /**
     * Starts as an empty Document, and each factory replaces it before the view is built. Its
     * ownerId, id, accessKey and URLs drive the cache key, the download, the save, the share and
     * the add request.
     */
    @NonNull Document document = new Document();
    /**
     * Passed into CacheManager.getKey when the disk-cache key is built; only fromAttachment sets
     * it, and fromDocument leaves it false.
     */
    boolean fromCache;
    /**
     * When null there is no preview, no opening or closing animation, finish closes at once, and
     * isActive returns false.
     */
    @Nullable Callback2 callback;

    private Toolbar toolbar;
    private ImageView addButton;
    private ImageView shareButton;
    ClippingImageView imageView;
    View errorLayout;
    CircularProgressBar progressBar;
    GifRootLayout rootLayout;
    private Bitmap previewBitmap;

    {
        startPosition = 0;
    }

    /**
     * Stays null until the first valid load reaches accept. Whether it is null decides whether the
     * menu offers save and whether pause, resume and image clicks do anything.
     */
    private MediaAnimationDrawable drawable;

    /**
     * Scaled and translated by the open and close animations, with its pivot set to the top-left
     * corner.
     */
    View dragView;

    /**
     * Holds the SerialDisposable of the latest load; onClose disposes it.
     */
    Disposable loadDisposable;

    private LifecycleHandler lifecycleHandler;

    /**
     * Playback offset that the drawable seeks to before it starts. It comes from the attachment in
     * fromAttachment and is otherwise 0.
     */
    private int startPosition;

    /**
     * Stops playback when the host activity pauses and restarts it on resume. onViewReady
     * registers this listener and onClose removes it, so after close it no longer touches the
     * recycled drawable.
     */
    private final LifecycleListener lifecycleCallback = new LifecycleListener()
    {
        @Override
        public final void onActivityResumed(@NonNull Activity activity)
        {
            // Focus is updated before playback restarts here, and in onActivityPaused it is
            // updated only after the drawable has stopped.
            MediaFocusManager.updateFocus(true, true);
            if(drawable != null)
            {
                drawable.start();
            }
        }

        @Override
        public final void onActivityPaused(@NonNull Activity activity)
        {
            if(drawable != null)
            {
                drawable.stop();
            }
            MediaFocusManager.updateFocus(false, false);
        }
    };

    /**
     * Unlike fromDocument, this factory does not show the viewer, so the caller must call show(),
     * as open does.
     */
    public static GifViewer fromAttachment(Activity activity, DocumentAttachment attachment, @Nullable Callback2 callback, boolean fromCache) {
        GifViewer viewer = new GifViewer(activity);
        viewer.document = attachment.toDocument();
        viewer.callback = callback;
        viewer.fromCache = fromCache;
        viewer.startPosition = attachment.getStartPosition();
        return viewer;
    }

    /**
     * Shows the viewer immediately; fromCache stays false and startPosition stays 0.
     */
    public static GifViewer fromDocument(Activity activity, Document document, @Nullable Callback2 callback) {
        GifViewer viewer = new GifViewer(activity);
        viewer.document = document;
        viewer.callback = callback;
        viewer.show();
        return viewer;
    }

    /**
     * Installs the LifecycleHandler at once, but the listener is only attached later, in
     * onViewReady.
     */
    private GifViewer(@NonNull Activity activity) {
        super(activity, R.layout.gif_viewer);
        lifecycleHandler = LifecycleHandler.install(activity);
    }

    /**
     * Builds a full-screen application window. On Lollipop and later the window draws the system
     * bar backgrounds itself; on older versions the status and navigation bars are made
     * translucent. In both cases the layout extends into the screen area under the decor.
     */
    @Override
    public final WindowManager.LayoutParams createLayoutParams() {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.RGBA_8888);
    }

    @Override
    public final void onViewReady(@NonNull View view) {
        super.onViewReady(view);
        lifecycleHandler.addListener(lifecycleCallback);
        progressBar = (CircularProgressBar) findView(R.id.progress);
        imageView = (ClippingImageView) findView(R.id.image);
        dragView = findView(R.id.drag);
        errorLayout = findView(R.id.error_layout);
        addButton = (ImageView) findView(R.id.add);
        shareButton = (ImageView) findView(R.id.share);
        rootLayout = (GifRootLayout) findView(R.id.root);

        TextView tx = (TextView) errorLayout.findViewById(R.id.error_text);
        tx.setTextColor(Color.WHITE);

        errorLayout.findViewById(R.id.error_retry).setOnClickListener(this);
        imageView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        shareButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(shareButton.getContext(), R.drawable.ic_share_outline_24), ContextCompat.getColor(shareButton.getContext(), R.color.likes_panel_icon_color)));
        shareButton.setOnClickListener(this);
        // If the current user owns the document, the add button starts in its disabled, check-mark
        // state.
        setAddButtonEnabled(!AuthSession.isCurrentUser(this.document.ownerId));

        rootLayout.setNavigationProvider(this);

        toolbar = (Toolbar) findView(R.id.toolbar);

        toolbar.setBackgroundDrawable(null);
        toolbar.setNavigationIcon(R.drawable.ic_back_24);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setPopupTheme(R.style.Theme_AppCompat_Light);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public final boolean onMenuItemClick(MenuItem item)
            {
                if(item.getItemId() == R.id.save)
                {
                    // Prefers videoUrl and falls back to url. The file name is the URL's last path
                    // segment plus ".mp4" or ".gif"; for example, a path ending in /d/clip with an
                    // empty videoUrl saves as clip.gif.
                    final String url = TextUtils.isEmpty(document.videoUrl) ? document.url : document.videoUrl;
                    final String filename = Uri.parse(url).getLastPathSegment() + (TextUtils.isEmpty(document.videoUrl) ? ".gif" : ".mp4");
                    // The download starts only from the granted-permission callback; no action is
                    // passed for the denied case.
                    PermissionHelper.INSTANCE.requestPermissionsWithFragment(activity, PermissionHelper.INSTANCE.getExternalStoragePermissions(),
                        R.string.permissions_storage, R.string.permissions_storage,
                        new kotlin.jvm.functions.Function0<Unit>()
                        {
                            @Override
                            public final Unit invoke()
                            {
                                DownloadUtils.download(activity, filename, url);
                                return Unit.INSTANCE;
                            }
                        },
                        null);
                }
                // Returns true for every item, so any menu click counts as handled, not just save.
                return true;
            }
        });
        // When the view is first built drawable is still null, so the menu stays empty until
        // onPrepared calls updateMenu again.
        updateMenu();

        if(callback != null)
        {
            // Shows the preview bitmap immediately at its own height/width ratio while the real
            // media loads.
            previewBitmap = callback.getPreviewBitmap();
            if(previewBitmap != null)
            {
                imageView.setImageRatio((float) previewBitmap.getHeight() / previewBitmap.getWidth());
                imageView.setImageBitmap(previewBitmap);

                // opening animation from the source view rect
                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public final boolean onPreDraw()
                    {
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        int[] iw = new int[]{0, 0};
                        imageView.getLocationOnScreen(iw);
                        Rect source = callback.getSourceRect();
                        // With no source rect the preview just appears, with no opening animation.
                        if(source == null)
                        {
                            return true;
                        }
                        // Entries 0 and 1 are treated as extra top and bottom clipping in source
                        // pixels; dividing them by scale below converts them into the image view's
                        // own pixels.
                        int[] insets = callback.getSourceSize();

                        int sourceWidth = source.width();
                        int sourceHeight = source.height();
                        float scaleX = (float) sourceWidth / imageView.getWidth();
                        float scaleY = (float) sourceHeight / imageView.getHeight();
                        float translateX = source.left - iw[0];
                        float translateY = source.top - iw[1];
                        // Taking the larger scale makes the scaled view cover the source rect on
                        // both axes. Any surplus on the other axis is then clipped evenly from
                        // both sides, and the translation is shifted by half that surplus.
                        float scale = Math.max(scaleX, scaleY);

                        float ratio = (float) sourceWidth / sourceHeight;
                        float currentRatio = (float) imageView.getWidth() / imageView.getHeight();
                        int clipHorizontal = 0;
                        int clipVertical = 0;
                        if(ratio != currentRatio)
                        {
                            // Example: a 200x100 source at (40,500) and a 1080x1920 view at (0,0)
                            // give scale 0.185 and ratio 2.0 > 0.5625. So delta = (355.6 - 100) /
                            // 2 = 127.8, clipVertical = 690 view pixels per side, and translateY =
                            // 372.2. That puts the visible band exactly at y 500 to 600.
                            if(ratio > currentRatio)
                            {
                                float delta = (imageView.getHeight() * scale - sourceHeight) / 2f;
                                clipVertical = Math.round(delta / scale);
                                translateY -= delta;
                            }
                            else
                            {
                                float delta = (imageView.getWidth() * scale - sourceWidth) / 2f;
                                clipHorizontal = Math.round(delta / scale);
                                translateX -= delta;
                            }
                        }

                        clipHorizontal = Math.max(0, clipHorizontal);
                        clipVertical = Math.max(0, clipVertical);

                        // With the pivot at the top-left, the translation values are exactly the
                        // screen offset of the scaled view's corner.
                        dragView.setPivotX(0.0f);
                        dragView.setPivotY(0.0f);

                        AnimatorSet s = new AnimatorSet();
                        // All parts animate together from the source state to full screen: scale
                        // and translation to identity, background alpha from 0 to 255, clips to 0,
                        // and the error layout faded in.
                        s.playTogether(
                            ObjectAnimator.ofFloat(dragView, View.SCALE_X, scale, 1.0f),
                            ObjectAnimator.ofFloat(dragView, View.SCALE_Y, scale, 1.0f),
                            ObjectAnimator.ofFloat(dragView, View.TRANSLATION_X, translateX, 0.0f),
                            ObjectAnimator.ofFloat(dragView, View.TRANSLATION_Y, translateY, 0.0f),
                            ObjectAnimator.ofInt(rootLayout, "backgroundAlpha", 0, 255),
                            ObjectAnimator.ofInt(imageView, "clipTop", clipVertical + Math.round((float) insets[0] / scale), 0),
                            ObjectAnimator.ofInt(imageView, "clipBottom", clipVertical + Math.round((float) insets[1] / scale), 0),
                            ObjectAnimator.ofInt(imageView, "clipHorizontal", clipHorizontal, 0),
                            ObjectAnimator.ofFloat(errorLayout, View.ALPHA, 0f, 1f)
                        );
                        s.setDuration(300);
                        s.setInterpolator(Interpolators.STANDARD);
                        s.start();
                        return true;
                    }
                });
            }
            // Called once the view is ready, whether or not there is a preview, and before the
            // opening animation finishes.
            callback.onOpened();
        }

        // A drawable that already exists is kept; loading starts only when there is none.
        if(drawable == null) {
            startLoading();
        }
    }

    /**
     * Recycles the drawable, disposes the pending load and detaches the lifecycle listener. A load
     * still running can then skip its cache commit, because the commit in loadMediaDrawable checks
     * the disposable.
     */
    @Override public final void onClose() {
        super.onClose();
        if (drawable != null) {
            drawable.recycle();
        }
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        lifecycleHandler.removeListener(lifecycleCallback);
    }

    /**
     * Any view not matched below falls to the default and closes through finish. The toolbar's
     * navigation button, which also uses this listener, is one example.
     */
    @Override public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.share:
                Sharing.from(activity).withAttachment(AttachmentFactory.create(document, false)).share();
                break;
            case R.id.add:
                // Sends the add request behind a progress indicator. On success it shows a toast
                // and makes the button non-clickable, so the same document cannot be added twice
                // from this viewer.
                new DocsAddRequest(document.ownerId, document.id, document.accessKey).wrapProgress(activity).setCallback(new ResultListener() {
                    @Override public void onResult(@Nullable Object o) {
                        Toast.makeText(activity, R.string.gif_add_success, Toast.LENGTH_SHORT).show();
                        setAddButtonEnabled(false);
                    }

                    @Override public void onError(ApiRequest2.ApiError error) {
                        ErrorMessages.showError(activity, error.code, error.message);
                    }
                }).exec();
                break;
            case R.id.image:
                // Tapping the image toggles playback; before the media has loaded, a tap does
                // nothing.
                if(drawable != null)
                {
                    if(drawable.isRunning())
                    {
                        drawable.stop();
                    }
                    else
                    {
                        drawable.start();
                    }
                }
                break;
            case R.id.error_retry:
                // Retrying runs the whole load again; the background job first hides the error
                // layout and resets progress to 0.
                startLoading();
                break;
            default:
                finish();
        }
    }

    /**
     * Returns a drawable for the cached file, downloading it into the disk cache first if needed.
     */
    public static MediaAnimationDrawable loadMediaDrawable(String url, String diskCacheFile, Disposable disposable, FileUtils.StreamUtils.ProgressListener percentCallback)
    {
        // Stays null on any failure, and an exception leaves it null even if a cache entry was
        // found. A drawable is built from it either way.
        String path = null;
        try
        {
            DiskCache.Entry entry = CacheManager.getInstance().get(diskCacheFile);
            // Counts as a cache miss when there is no entry, its path is empty, or the file no
            // longer exists on disk.
            if(entry == null || TextUtils.isEmpty(entry.file.getAbsolutePath()) || !new File(entry.file.getAbsolutePath()).exists())
            {
                Response response = Network.getClient().newCall(new Request.Builder().url(url).get().build()).execute();
                ResponseBody body = response.body();
                long length = body.contentLength();
                int code = response.code();

                // Accepts status codes 100 to 399 with a known length from 0 up to the cache's
                // maximum size. A 404 fails the status check, and a response without a declared
                // length reports -1 and is rejected.
                if((code / 100 == 1 || code / 100 == 2 || code / 100 == 3) && length <= CacheManager.getInstance().getMaxSize() && length >= 0)
                {
                    DiskCache.Editor editor = CacheManager.getInstance().edit(diskCacheFile);
                    OutputStream outputStream = editor.newOutputStream();
                    FileUtils.StreamUtils.copy(body.byteStream(), outputStream, length, percentCallback);
                    // Commits the entry only when a non-null disposable is passed and it is not
                    // yet disposed. Otherwise entry stays null, path stays null, and the returned
                    // drawable has no file.
                    if(disposable != null && !disposable.isDisposed())
                    {
                        entry = editor.commit();
                    }
                }
                else
                {
                    L.e("can't read url=" + url + " code=" + code + " length=" + length);
                    // The response is closed before this early return, and the drawable built from
                    // a null path comes back to the caller.
                    response.close();
                    return new MediaAnimationDrawable(null);
                }
            }
            if(entry != null)
            {
                path = entry.file.getAbsolutePath();
            }
        }
        catch(Exception e)
        {
            L.e("can't read drawable ", e);
        }
        return new MediaAnimationDrawable(path);
    }

    /**
     * Rebuilds the menu from scratch each time. Save appears only once a drawable exists, and it
     * is always placed in the overflow menu.
     */
    final void updateMenu()
    {
        toolbar.getMenu().clear();
        final Menu menu = toolbar.getMenu();
        activity.getMenuInflater();
        if(drawable != null)
        {
            final MenuItem save = menu.add(0, R.id.save, 0, R.string.save);
            save.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @SuppressWarnings("deprecation")
    private void setAddButtonEnabled(boolean enable) {
        Context ctx = addButton.getContext();
        if (enable) {
            addButton.setClickable(true);
            addButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_add_outline_24), ContextCompat.getColor(ctx, R.color.likes_panel_icon_color)));
        } else {
            addButton.setClickable(false);
            addButton.setImageDrawable(new TintedDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_done_outline_24), 0x66FFFFFF));
        }
    }

    /**
     * Each call creates and stores a new SerialDisposable and runs the callable on the IO
     * scheduler. The callable resets the UI, builds the cache key and calls loadMediaDrawable, and
     * the drawable then arrives in accept on the main thread.
     */
    private void startLoading()
    {
        // the callable may run before subscribe() returns: it reads the load's disposable, set beforehand
        final SerialDisposable load = new SerialDisposable();
        loadDisposable = load;
        load.set(Observable.fromCallable(new Callable<MediaAnimationDrawable>()
            {
                @Override
                public final MediaAnimationDrawable call() throws Exception
                {
                    // The callable runs on an IO thread, so the progress bar and error layout are
                    // reset through a post to the main thread.
                    MainThread2.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0d);
                            errorLayout.setVisibility(View.GONE);
                        }
                    });

                    // The key is built from the owner, id, access key and the fromCache flag, so
                    // the same document may map to different cache entries depending on that flag.
                    final String key = CacheManager.getKey(document.ownerId, document.id, document.accessKey, fromCache);
                    return loadMediaDrawable(TextUtils.isEmpty(document.videoUrl) ? document.url : document.videoUrl, key, load, new FileUtils.StreamUtils.ProgressListener()
                    {
                        @Override
                        public final void onProgress(final int progress)
                        {
                            MainThread2.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Converts the integer progress into a fraction by adding 127
                                    // and dividing by 256. For example, 0 becomes about 0.496 and
                                    // 129 becomes exactly 1.0.
                                    progressBar.setProgress(((progress + 127) / 256d));
                                }
                            });
                        }
                    });
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<MediaAnimationDrawable>()
            {
                @Override
                public final void accept(MediaAnimationDrawable d) throws Exception
                {
                    // A null or invalid drawable means failure: the progress bar is hidden, the
                    // preview is dimmed with a dark filter, and the retry layout is shown.
                    if(d == null || !d.isValid())
                    {
                        progressBar.setVisibility(View.GONE);
                        imageView.setColorFilter(0x88000000);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        progressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                        imageView.setColorFilter(null);
                        // Any previous drawable, for example from an earlier load, is recycled
                        // before the new one replaces it.
                        if(drawable != null)
                        {
                            drawable.recycle();
                        }
                        drawable = d;
                        // Once the drawable is prepared, the image switches from the preview
                        // bitmap to the drawable at its intrinsic height/width ratio. The cache
                        // entry for the document id is updated, and the menu is rebuilt so save
                        // appears.
                        drawable.setReadyCallback(new MediaAnimationDrawable.Callback()
                        {
                            @Override
                            public final void onPrepared(MediaAnimationDrawable ad)
                            {
                                imageView.setImageRatio((float)ad.getIntrinsicHeight() / ad.getIntrinsicWidth());
                                imageView.setImageDrawable(ad);
                                CacheManager.getInstance().updateEntry(document.id, false);
                                updateMenu();
                            }
                        });
                        // Seeks to the starting position before playback begins.
                        drawable.seek(startPosition);
                        drawable.start();
                    }
                }
            }, new Consumer<Throwable>()
            {
                @Override
                public final void accept(Throwable throwable) throws Exception
                {

                }
            }));
    }

    @Override
    public final void finish()
    {
        // Without a callback or a source rect the window closes at once, and onClosed is called
        // whenever a callback exists.
        if(callback == null || callback.getSourceRect() == null)
        {
            if(callback != null)
            {
                callback.onClosed();
            }
            super.finish();
            return;
        }

        // Closes the window first, then reports the playback position (0 if nothing loaded)
        // through onPositionSaved. CallbackAdapter turns that call into onClosed.
        final Runnable finishAction = new Runnable()
        {
            @Override
            public final void run()
            {
                GifViewer.super.finish();
                callback.onPositionSaved(drawable == null ? 0 : drawable.getPosition());
            }
        };

        // Mirrors the opening animation with the same geometry and the animators reversed. The
        // background fades out from its current alpha rather than from 255.
        imageView.clearAnimation();
        // closing animation back into the source view rect
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public final boolean onPreDraw()
            {
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                // A zero width or height returns false, which cancels this frame's draw. The
                // listener stays registered, so the next pre-draw tries again.
                if(w * h == 0)
                {
                    L.d("incorrect view size" + w + "x" + h);
                    return false;
                }
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                int[] iw = new int[]{0, 0};
                imageView.getLocationOnScreen(iw);
                Rect source = callback.getSourceRect();
                int[] insets = callback.getSourceSize();

                int sourceWidth = source.width();
                int sourceHeight = source.height();
                float scaleX = (float) sourceWidth / imageView.getWidth();
                float scaleY = (float) sourceHeight / imageView.getHeight();
                float translateX = source.left - iw[0];
                float translateY = source.top - iw[1];
                float scale = Math.max(scaleX, scaleY);

                int clipHorizontal = 0;
                int clipVertical = 0;
                float ratio = (float) sourceWidth / sourceHeight;
                float currentRatio = (float) imageView.getWidth() / imageView.getHeight();
                if(ratio != currentRatio)
                {
                    if(ratio > currentRatio)
                    {
                        float delta = (imageView.getHeight() * scale - sourceHeight) / 2f;
                        clipVertical = Math.round(delta / scale);
                        translateY -= delta;
                    }
                    else
                    {
                        float delta = (imageView.getWidth() * scale - sourceWidth) / 2f;
                        clipHorizontal = Math.round(delta / scale);
                        translateX -= delta;
                    }
                }

                dragView.setPivotX(0.0f);
                dragView.setPivotY(0.0f);

                AnimatorSet s = new AnimatorSet();
                s.playTogether(
                    ObjectAnimator.ofFloat(dragView, View.SCALE_X, 1.0f, scale),
                    ObjectAnimator.ofFloat(dragView, View.SCALE_Y, 1.0f, scale),
                    ObjectAnimator.ofFloat(dragView, View.TRANSLATION_X, 0.0f, translateX),
                    ObjectAnimator.ofFloat(dragView, View.TRANSLATION_Y, 0.0f, translateY),
                    ObjectAnimator.ofInt(rootLayout, "backgroundAlpha", rootLayout.getBackgroundAlpha(), 0),
                    ObjectAnimator.ofInt(imageView, "clipTop", 0, clipVertical + Math.round((float) insets[0] / scale)),
                    ObjectAnimator.ofInt(imageView, "clipBottom", 0, clipVertical + Math.round((float) insets[1] / scale)),
                    ObjectAnimator.ofInt(imageView, "clipHorizontal", 0, clipHorizontal),
                    ObjectAnimator.ofFloat(errorLayout, View.ALPHA, 1f, 0f)
                );
                s.setDuration(300);
                // finishAction is a local that is never null, so this listener is always attached.
                if(finishAction != null)
                {
                    s.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public final void onAnimationEnd(final Animator animation)
                        {
                            // Posting runs finishAction in a later message rather than inside the
                            // animator's end callback.
                            ViewUtils.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    finishAction.run();
                                }
                            });
                        }
                    });
                }

                s.setInterpolator(Interpolators.STANDARD);
                s.start();
                return true;
            }
        });
    }

    /**
     * True only when the callback reports the source as visible; CallbackAdapter always reports
     * false.
     */
    @Override
    public final boolean isActive()
    {
        return callback != null && callback.isSourceVisible();
    }

    @Override
    public final Rect getDrawRect()
    {
        // Returns null when there is no callback, as does getInsets below.
        return callback != null ? callback.getSourceRect() : null;
    }

    @Override
    public final int[] getInsets()
    {
        return callback != null ? callback.getSourceSize() : null;
    }

    /**
     * Closes at once through the base class, skipping the close animation and every callback
     * notification.
     */
    @Override
    public final void dismiss()
    {
        super.finish();
    }

    /**
     * No callback and fromCache false, so the viewer opens and closes without transitions.
     */
    public static void open(Activity activity, DocumentAttachment image)
    {
        GifViewer.fromAttachment(activity, image, null, false).show();
    }

    /**
     * getSourceSize must return two entries, which serve as the top and bottom clip insets in
     * source pixels; getSourceRect must be in screen coordinates to match getLocationOnScreen.
     */
    public interface Callback2
    {
        /**
         * called on close with the playback position of the current video
         */
        void onPositionSaved(int position);
        boolean isSourceVisible();
        @Nullable
        Rect getSourceRect();
        @Size(value = 2)
        int[] getSourceSize();
        @Nullable
        Bitmap getPreviewBitmap();
        void onClosed();
        void onOpened();
    }

    /**
     * Defaults to no source rect, no preview, not visible and zero insets, so by default the
     * viewer opens and closes without animation. Subclasses must implement onOpened and onClosed.
     * onPositionSaved is final and forwards to onClosed, so a subclass that returns a source rect
     * still gets onClosed after the close animation.
     */
    public static abstract class CallbackAdapter implements Callback2
    {
        @Override
        public int[] getSourceSize() {
            return new int[2];
        }

        @Override
        public final void onPositionSaved(int position) {
            onClosed();
        }

        @Override
        public final boolean isSourceVisible() {
            return false;
        }

        @Override
        @Nullable
        public Rect getSourceRect() {
            return null;
        }

        @Override
        @Nullable
        public Bitmap getPreviewBitmap() {
            return null;
        }
    }
}
