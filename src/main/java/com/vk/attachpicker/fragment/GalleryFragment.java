/*
 * Shows the device's photos and videos in a grid, lets the user switch albums from a toolbar
 * spinner, preview an entry in a full-screen viewer, take a new photo, video or story from camera
 * tiles, or pick a file from another app, and ends the host activity with a result intent.
 * onCreate reads the configuration from the arguments. onViewCreated builds the permission
 * rationale, whose grant action loads albums asynchronously, and shows cached albums at once when
 * they exist. The host's PickerIntents owns the selection state; the fragment only relays its
 * changes to the adapter and to analytics. Capture and pick results return through
 * onActivityResult, and a shared previewDialog either returns them directly or opens an editor
 * screen first.
 */
package com.vk.attachpicker.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.attachpicker.AlbumQueries;
import com.vk.attachpicker.AttachActivity;
import com.vk.attachpicker.AttachResulter;
import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.attachpicker.PickerIntents;
import com.vk.attachpicker.ToolbarProvider;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.adapter.AlbumSpinnerAdapter;
import com.vk.attachpicker.adapter.CameraHeaderFactory;
import com.vk.attachpicker.adapter.CameraListener;
import com.vk.attachpicker.adapter.MediaAdapter;
import com.vk.attachpicker.avatar.ImageEditorScreen;
import com.vk.attachpicker.avatar.ImageViewer;
import com.vk.attachpicker.avatar.VideoLimitScreen;
import com.vk.attachpicker.analytics.PickerAnalytics;
import com.vk.attachpicker.util.MediaFiles;
import com.vk.attachpicker.widget.AlbumSpinner;
import com.vk.attachpicker.widget.ContextProgressView;
import com.vk.attachpicker.widget.GalleryItemView;
import com.vk.attachpicker.widget.GalleryRecyclerView;
import com.vk.attachpicker.widget.IntListener;
import com.vk.core.files.FileUtils;
import com.vk.core.simplescreen.Screen2;
import com.vk.core.simplescreen.ScreenDialog;
import com.vk.core.ui.Font;
import com.vk.core.util.DelayedAction;
import com.vk.core.util.Screen;
import com.vk.core.util.UriFileLoader;
import com.vk.mediastore.MediaAlbum;
import com.vk.mediastore.MediaStorage;
import com.vk.mediastore.MediaStoreEntry;
import com.vk.permission.PermissionHelper;
import com.vk.permission.PermissionRationale;
import com.vk.stories.CreateStoryActivity;
import com.vk.stories.util.StoriesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import pub.devrel.easypermissions.EasyPermissions;
import sova.x.R;
import sova.x.auth.AuthSession;
import sova.app.utils.L;

public class GalleryFragment extends Fragment implements ToolbarProvider, ImageViewer.PageProvider, EasyPermissions.PermissionCallbacks {

    /**
     * Package-private, like several fields below, and read by the anonymous listeners created in
     * onViewCreated.
     */
    GalleryRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private FrameLayout rootContainer;
    private FrameLayout permissionStubContainer;
    ContextProgressView progressView;
    private AlbumSpinner albumSpinner;
    private TextView titleView;
    private AlbumSpinnerAdapter albumAdapter;

    /**
     * Adapter positions include header items (the camera tiles) before the media entries, so
     * adapter indexes are offset by getHeaderCount() wherever they are mapped to entries.
     */
    MediaAdapter galleryAdapter;
    private boolean bigPreviews;
    private boolean cameraEnabled;
    private boolean innerCameraEnabled;

    /**
     * Passed to MediaStorage.loadAlbums as a time window. Any nonzero value also turns off the
     * cached-album shortcut in onViewCreated, so the grid then waits for the asynchronous load.
     */
    private long onlyLastNMilliseconds;
    boolean preventStyling = false;
    boolean preventStylingPhoto = false;
    boolean preventStylingVideo = false;
    /**
     * Passed to ImageViewer and VideoLimitScreen. It stays 0 when the argument is missing.
     */
    long videoMaxLengthMs = 0;
    private boolean singleMode = false;
    /**
     * Selects which cached albums onViewCreated reads: 111 gives image albums, 333 video albums
     * and 222, the default, all albums. The camera header is shown only for 111.
     */
    private int mediaType = 222;
    /**
     * Built in onCreate from storyViewType and enableStoryAttachment, so it is non-null from then
     * on and is handed to the MediaAdapter.
     */
    @NonNull private CameraHeaderFactory galleryConfig;
    /**
     * If this is non-empty when getToolbar first runs, a static title replaces the album spinner,
     * and showAlbums then has no spinner to fill.
     */
    private String headerTitle;

    /**
     * Set when the viewer is opened from a grid tap and cleared when the dialog is dismissed. The
     * entry listener reads it to tell viewer selections from grid selections.
     */
    @Nullable
    private ImageViewer previewPresenter;
    /**
     * One dialog, created lazily and reused, hosts both the viewer and the editor screens. Each
     * path checks isShowing() so that screens are never stacked.
     */
    ScreenDialog previewDialog;
    boolean forceThumb = false;
    /**
     * Read both on the cached path in onViewCreated and in the album-load callback, so it must be
     * set before the view is created to affect both.
     */
    boolean storyFilterEnabled = false;
    private boolean enableStoryAttachment = false;
    private int storyViewType = 0;
    /**
     * requestStoragePermission drops a call whenever checkAndSchedule() returns true, which limits
     * how often the permission flow starts when several triggers fire close together.
     */
    private final DelayedAction throttler = new DelayedAction(100);
    /**
     * Set by ensureLoaded and reset in onDestroyView. When the host is an AttachActivity,
     * requestStoragePermission does nothing while this is false.
     */
    private boolean loadRequested = false;

    /**
     * Runs only once per view lifetime. Called before onViewCreated, it only sets the flag, and
     * the requestStoragePermission call at the end of onViewCreated then gets past the
     * AttachActivity gate.
     */
    public final void ensureLoaded() {
        if (loadRequested) {
            return;
        }
        // The flag must be set before the request, because requestStoragePermission checks it for
        // AttachActivity hosts.
        loadRequested = true;
        // permissionHelper создается только в onViewCreated
        if (permissionHelper != null) {
            requestStoragePermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an arguments bundle every field keeps its Java default, so cameraEnabled stays
        // false rather than taking the true default used below, and mediaType stays 222.
        if (getArguments() != null) {
            preventStyling = getArguments().getBoolean("prevent_styling", false);
            preventStylingPhoto = getArguments().getBoolean("prevent_styling_photo", false);
            preventStylingVideo = getArguments().getBoolean("prevent_styling_video", false);
            videoMaxLengthMs = getArguments().getLong("video_max_length_ms", 0);
            this.headerTitle = getArguments().getString("static_header_title", null);
            this.bigPreviews = getArguments().getBoolean("big_previews", false);
            this.cameraEnabled = getArguments().getBoolean("camera_enabled", true);
            this.onlyLastNMilliseconds = getArguments().getLong("only_last_n_milliseconds", 0);
            this.innerCameraEnabled = getArguments().getBoolean("inner_camera_enabled", false);
            this.singleMode = getArguments().getBoolean("single_mode", false);
            this.mediaType = getArguments().getInt("media_type", 222);
            this.forceThumb = getArguments().getBoolean("force_thumb", false);
            this.storyViewType = getArguments().getInt("story_view_type", 0);
            this.enableStoryAttachment = getArguments().getBoolean("enable_story_attachment", false);
            this.peerId = getArguments().getInt("peer_id", 0);
        }
        // Built even when there are no arguments, in which case it gets storyViewType 0 and false.
        galleryConfig = new CameraHeaderFactory(this.storyViewType, enableStoryAttachment);
        // peerId is 0 when the argument is missing. The same value later goes into StoryReporter
        // calls and into the story intent.
        PickerAnalytics.INSTANCE.setForIm(peerId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the XML root's layout_* attributes are not
        // resolved against the container.
        final View v = inflater.inflate(R.layout.picker_fragment_gallery, null);
        return v;
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        // Called for its side effect only. It builds rootContainer and, when there is no header
        // title, albumSpinner, so showAlbums has a spinner to fill once albums arrive.
        getToolbar(getActivity());

        permissionStubContainer = (FrameLayout) v.findViewById(R.id.fl_permission_stub_container);
        // The rationale shows its stub inside permissionStubContainer. The Function0 passed here
        // is the action run once storage access is available, and it starts the asynchronous album
        // load.
        permissionHelper = PermissionRationale.Factory.create(
                null, this, permissionStubContainer,
                R.string.permissions_storage, R.string.permissions_storage,
                PermissionHelper.INSTANCE.getDefaultRequestCode(),
                PermissionHelper.INSTANCE.getExternalStoragePermissions(),
                PermissionHelper.INSTANCE.getExternalStoragePermissions(),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // mediaType and onlyLastNMilliseconds are read when the action runs, not
                        // when the helper is built.
                        int currentMediaType = mediaType;
                        long currentMedioStorageMilliseconds = onlyLastNMilliseconds;
                        MediaStorage.loadAlbums(currentMediaType, AlbumQueries.forMediaType(mediaType), currentMedioStorageMilliseconds, new MediaStorage.AlbumsCallback() {
                            @Override
                            public void onAlbumsLoaded(ArrayList<MediaAlbum> albums) {

                                // The callback can arrive after the fragment has detached from its
                                // activity, and it then returns before touching any view.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (storyFilterEnabled) {
                                    albums = StoriesUtils.filterAlbumsWithEntries(albums);
                                }
                                progressView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                // Only the first album's entries fill the grid. With a null or
                                // empty list, the adapter's empty view is shown and its entries
                                // are replaced by an empty list.
                                if (albums != null && albums.size() > 0) {
                                    galleryAdapter.setEmptyViewVisible(false);
                                    galleryAdapter.setEntries(albums.get(0).getEntries());
                                } else {
                                    galleryAdapter.setEmptyViewVisible(true);
                                    galleryAdapter.setEntries(new ArrayList<MediaStoreEntry>());
                                }
                                // Fills the spinner with the full album list, including albums not
                                // shown in the grid.
                                GalleryFragment.this.showAlbums(albums);
                            }
                        });

                        return Unit.INSTANCE;
                    }
                }, true);


        progressView = (ContextProgressView) v.findViewById(R.id.cpv_progress);
        // A one-shot listener: it removes itself, then centres the progress view in the area below
        // picker_top_offset once heights are known. For example, a recycler height of 1000, an
        // offset of 100 and a progress size of 48 give a delta of 900 and a topMargin of 450 - 24
        // = 426. Returning false cancels this draw pass, and requestLayout schedules a new one
        // with the margin applied.
        progressView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                progressView.getViewTreeObserver().removeOnPreDrawListener(this);
                try {
                    final int initialPadding = (int) getResources().getDimension(R.dimen.picker_top_offset);
                    final int delta = recyclerView.getHeight() - initialPadding;
                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
                    final float progressSize = getResources().getDimension(R.dimen.picker_gallery_loading_progress);
                    params.topMargin = (int) (delta / 2 - progressSize / 2f);
                    progressView.requestLayout();
                } catch (Exception ignore) {}
                return false;
            }
        });

        // The grid starts with 3 columns; the column width resource is set on the recycler just
        // below.
        layoutManager = new GridLayoutManager(v.getContext(), 3);

        recyclerView = (GalleryRecyclerView) v.findViewById(R.id.rv_gallery);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        if (bigPreviews) {
            recyclerView.setColumnWidthResId(R.dimen.picker_graffiti_size);
        } else {
            recyclerView.setColumnWidthResId(R.dimen.picker_item_size_image);
        }

        // Only under a PhotoVideoAttachActivity does the grid get bottom padding equal to
        // picker_bottom_button_height, so its last row can scroll above that height.
        if (getActivity() != null && getActivity() instanceof PhotoVideoAttachActivity) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(),
                    (int) getActivity().getResources().getDimension(R.dimen.picker_bottom_button_height));
        }

        // This is null when the host activity is not a PickerIntents.Provider. In that case the
        // adapter gets null, and the selection and entry listeners below are not installed.
        final PickerIntents galleryListener = getGalleryListener();
        galleryAdapter = new MediaAdapter(getActivity(), galleryListener, galleryConfig, singleMode);

        recyclerView.setAdapter(galleryAdapter);
        galleryAdapter.setListener(new IntListener() {
            @Override
            public void onIndexSelected(int index) {
                Activity activity = getActivity();
                try {
                    // Tap indexes count the header items. For example, with a header count of 1, a
                    // tap at index 4 opens entry 3, and that entry index is also the viewer's
                    // starting page.
                    int previewPosition = index - galleryAdapter.getHeaderCount();
                    MediaStoreEntry entry = galleryAdapter.getEntry(previewPosition);
                    // Broken entries, and taps arriving without an activity, open nothing.
                    if (activity != null && !entry.isBroken()) {
                        if (previewDialog == null) {
                            previewDialog = new ScreenDialog(activity);
                            // Clearing previewPresenter on dismiss makes later entry selections
                            // count as not coming from the viewer.
                            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    previewPresenter = null;

                                }
                            });
                        }
                        // Taps made while the dialog is showing are ignored.
                        if (!previewDialog.isShowing()) {
                            previewDialog.show();
                            // The fragment is passed as the viewer's PageProvider, so the viewer
                            // can ask getPage and onPageChanged about the on-screen grid cells.
                            previewPresenter = new ImageViewer(galleryAdapter.copyEntries(), previewPosition, galleryListener,
                                    GalleryFragment.this,
                                    preventStyling, preventStylingPhoto, preventStylingVideo,
                                    videoMaxLengthMs, singleMode, forceThumb);
                            previewDialog.push(previewPresenter);
                            previewPresenter.open();
                            PickerAnalytics.INSTANCE.addFullViewUri(entry.uri);
                        }
                    }
                } catch (Exception ignore) {

                }
            }
        });

        if (galleryListener != null) {
            galleryListener.setOnSelectionChangedListener(new PickerIntents.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(int sourceIndex) {
                    // A selection change redraws the whole grid, not one cell, so every cell's
                    // selection state is refreshed.
                    galleryAdapter.notifyDataSetChanged();
                }

            });
            galleryListener.setEntryListener(new PickerIntents.EntryListener() {
                @Override
                public void onEntrySelected(int index, MediaStoreEntry entry) {
                    // A selection counts as coming from the viewer only while a presenter exists
                    // and reports that it is closing.
                    final boolean fromViewer = previewPresenter != null && previewPresenter.isClosing();
                    PickerAnalytics.INSTANCE.putQuickSelection(index, fromViewer, entry.uri);
                }

                @Override
                public void onEntryDeselected(MediaStoreEntry entry) {
                    PickerAnalytics.INSTANCE.removeSelection(entry.uri);
                }
            });
        }
        // The cached shortcut applies only to the three known media types and only when there is
        // no time window. Otherwise albums stays null and the grid waits for the permission
        // callback.
        ArrayList<MediaAlbum> albums = null;
        if (mediaType == 111 && this.onlyLastNMilliseconds == 0) {
            albums = MediaStorage.getImageAlbums();
        } else if (mediaType == 333 && this.onlyLastNMilliseconds == 0) {
            albums = MediaStorage.getVideoAlbums();
        } else if (mediaType == 222 && this.onlyLastNMilliseconds == 0) {
            albums = MediaStorage.getAllAlbums();
        }
        if (storyFilterEnabled) {
            albums = StoriesUtils.filterAlbumsWithEntries(albums);
        }
        // Cached albums show the grid at once. The later permission-gated load calls setEntries
        // again with fresh data.
        if (albums != null && albums.size() > 0) {
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            galleryAdapter.setEntries(albums.get(0).getEntries());
            this.showAlbums(albums);
        }
        // The camera header needs the camera to be enabled, mediaType 111 and an available camera.
        // The inner camera tile depends only on innerCameraEnabled and camera availability.
        galleryAdapter.setCameraShown(cameraEnabled && mediaType == 111 && MediaFiles.isCameraAvailable());
        galleryAdapter.setItemCameraShown((innerCameraEnabled && MediaFiles.isCameraAvailable()));
        galleryAdapter.setHeaderListener(new CameraListener() {
            @Override
            public void onPhotoClick() {
                // Every header action first requests camera and storage permissions. The Function0
                // holds the action itself, which runs once they are granted.
                PermissionHelper.INSTANCE.requestPermissions(getActivity(), PermissionHelper.INSTANCE.getCameraStoragePermissions(), R.string.permissions_intent_photo, R.string.permissions_intent_photo_settings, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        StoryReporter.INSTANCE.reportStoryAction(StoryReporter.Action.OPEN_CAMERA, StoryReporter.AttachType.PHOTO, StoryReporter.Gesture.TAP, peerId);
                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // When no installed app handles the capture intent, the click does
                        // nothing.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // The pair holds a request code and a target file. onActivityResult
                            // later recognises that code through MediaFiles.hasFile and reads the
                            // same file back.
                            Pair<Integer, File> result = MediaFiles.createCaptureFile(false);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.toUri(result.second));
                            startActivityForResult(intent, result.first);
                        }
                        return Unit.INSTANCE;
                    }
                }, null);
            }

            @Override
            public void onVideoClick() {
                PermissionHelper.INSTANCE.requestPermissions(getActivity(), PermissionHelper.INSTANCE.getCameraStoragePermissions(), R.string.permissions_intent_video, R.string.permissions_intent_video_settings, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        StoryReporter.INSTANCE.reportStoryAction(StoryReporter.Action.OPEN_CAMERA, StoryReporter.AttachType.VIDEO, StoryReporter.Gesture.TAP, peerId);
                        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            Pair<Integer, File> result = MediaFiles.createCaptureFile(true);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.toUri(result.second));
                            startActivityForResult(intent, result.first);
                        }
                        return Unit.INSTANCE;
                    }
                }, null);
            }

            @Override
            public void onStoryClick() {
                PermissionHelper.INSTANCE.requestPermissions(getActivity(), PermissionHelper.INSTANCE.getCameraStoragePermissions(), R.string.permissions_intent_story, R.string.permissions_intent_story_settings, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        StoryReporter.INSTANCE.reportStoryAction(StoryReporter.Action.OPEN_CAMERA, StoryReporter.AttachType.STORY, StoryReporter.Gesture.TAP, peerId);
                        // Request code 200 routes the story result through the last branch of
                        // onActivityResult.
                        final Intent intent = new Intent(getActivity(), CreateStoryActivity.class);
                        intent.putExtra("open_from", "im");
                        intent.putExtra("publish_from_id", AuthSession.getCurrent().getUid());
                        intent.putExtra("story_target", 0);
                        intent.putExtra("recipient_name", peerId);
                        startActivityForResult(intent, 200);
                        return Unit.INSTANCE;
                    }
                }, null);
            }
        });

        // Starts loading for this new view, subject to the AttachActivity gate and the throttler.
        requestStoragePermission();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        permissionHelper = null;
        loadRequested = false;
        final PickerIntents listener = getGalleryListener();
        if (listener != null) {
            listener.setOnSelectionChangedListener((PickerIntents.OnSelectionChangedListener) null);
            listener.setEntryListener((PickerIntents.EntryListener) null);
        }
        PickerAnalytics.INSTANCE.sendStatistics();
    }

    /**
     * Null before onViewCreated and after onDestroyView. The permission callbacks below use it
     * without a null check, so they rely on arriving while the view exists.
     */
    private PermissionRationale permissionHelper;

    /**
     * Forwards EasyPermissions results so the rationale can run its grant action or show its stub.
     */
    @Override
    public final void onPermissionsGranted(int requestCode, List<String> allowedPermissions) {
        permissionHelper.onPermissionsGranted(requestCode, allowedPermissions);
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {
        permissionHelper.onPermissionsDenied(requestCode, deniedPermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The platform result goes to super first, then to the helper, which is expected to hand
        // it on to EasyPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Has an effect only before getToolbar first builds rootContainer, which happens in
     * onViewCreated.
     */
    public final void setHeaderTitle(String sh) {
        this.headerTitle = sh;
    }

    public final void setStoryFilterEnabled(boolean storyFilterEnabled) {
        this.storyFilterEnabled = storyFilterEnabled;
    }

    /**
     * Returns null when there is no activity, or when the activity does not implement
     * PickerIntents.Provider.
     */
    @Nullable
    private PickerIntents getGalleryListener() {
        return getActivity() != null && getActivity() instanceof PickerIntents.Provider ?
                ((PickerIntents.Provider) getActivity()).getPickerIntents() : null;
    }

    /**
     * Does nothing without an activity or without a spinner; there is no spinner when a header
     * title was set.
     */
    private void showAlbums(ArrayList<MediaAlbum> albums) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (albumSpinner == null) {
            return;
        }

        // The spinner is filled and made visible only when the adapter holds more than one item,
        // header items included.
        if (galleryAdapter != null && galleryAdapter.getItemCount() > 1) {
            albumAdapter = new AlbumSpinnerAdapter(activity,
                    (albums),
                    mediaType);
            // The spinner is registered as the adapter's selection listener.
            albumAdapter.setSelectionListener(albumSpinner);
            albumSpinner.setAdapter(albumAdapter);
            albumSpinner.setVisibility(View.VISIBLE);
            albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Each call to showAlbums installs a new listener, which resets these values to no
                // album and position 0.
                MediaAlbum lastAlbum;
                int lastPosition = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        final MediaAlbum album = albumAdapter.getEntry(position);
                        // The two special items open the system content chooser with request code
                        // 2 for images or 3 for videos. The spinner first goes back to the last
                        // real position, so a special item never stays selected.
                        if (album == AlbumSpinnerAdapter.otherPhotoItem) {
                            albumSpinner.setSelection(lastPosition);
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
                            return;
                        } else if (album == AlbumSpinnerAdapter.otherVideoItem) {
                            albumSpinner.setSelection(lastPosition);
                            Intent intent = new Intent();
                            intent.setType("video/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Video"), 3);
                            return;
                        }
                        // Selecting the same album again keeps the current entries and scroll
                        // position.
                        if (lastAlbum != album) {
                            galleryAdapter.setEntries(album.getEntries());
                            recyclerView.scrollToPosition(0);
                        }
                        lastPosition = position;
                        lastAlbum = album;
                    } catch (Exception ignore) {
                        L.d(ignore);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    void requestStoragePermission() {
        // The condition reduces to: the host is an AttachActivity and ensureLoaded has not run.
        // Other hosts load as soon as this is called.
        if (getActivity() instanceof AttachActivity
                && (getActivity() instanceof AttachActivity && !loadRequested)) {
            return;
        }

        if (throttler.checkAndSchedule()) {
            return;
        }

        // Passes control to the rationale, whose grant action started in onViewCreated is what
        // loads the albums.
        permissionHelper.onGrantAccessClicked();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog's screens follow the fragment's resume and pause.
        if (previewDialog != null) {
            previewDialog.onResume();
        }

        // An empty grid is reloaded on every resume. This passes through the same gate and
        // throttler as any other request.
        if (this.galleryAdapter.getEntryCount() == 0) {
            this.requestStoragePermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (previewDialog != null) {
            previewDialog.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Screens are destroyed before the dialog is dismissed, and both happen before
        // super.onDestroy.
        if (previewDialog != null) {
            previewDialog.onDestroy();
            previewDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * @see ImageViewer.PageProvider
     */
    @Override /* ImageViewer.PageProvider */
    public final ImageViewer.PageItem getPage(int position) {
        // Turns a viewer position (an entry index) into a recycler child index. For example, with
        // the first visible adapter position at 5 and a header count of 1, the first visible entry
        // is 4, so position 6 maps to child 2. Positions outside the visible children return null.
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int desiredPosition = position - (firstVisiblePosition - galleryAdapter.getHeaderCount());
        if (desiredPosition < 0 || desiredPosition >= recyclerView.getChildCount()) {
            L.e("GalleryFragment", "Unable to getTexture imageView for desired position, because it's not being displayed on screen.");
            return null;
        }

        View pageView = recyclerView.getChildAt(desiredPosition);
        // The cast expects the child at that index to be a GalleryItemView.
        GalleryItemView iv = (GalleryItemView) pageView;
        if(iv == null){
            return null;
        }

        ImageViewer.PageItem result = new ImageViewer.PageItem();
        result.image = iv;
        result.frame = pageView;
        result.thumbnail = recyclerView;
        result.entry = iv.getStoreEntry();
        // width and height are filled only when the cell knows its image size; otherwise they keep
        // their defaults.
        if(iv.hasImageSize())
        {
            result.width = iv.getImageWidth();
            result.height = iv.getImageHeight();
        }
        return result;
    }

    /**
     * @see ImageViewer.PageProvider
     */
    @Override /* ImageViewer.PageProvider */
    public final void onPageChanged(int oldPosition, int newPosition) {
        // -1 means there is no previous page, and nothing is changed then.
        if (oldPosition == -1) {
            return;
        }
        ImageViewer.PageItem oldPage = getPage(oldPosition);
        if (oldPage != null) {
            // The previous page's cell becomes visible again, and the new page's cell is hidden
            // while the viewer shows it.
            oldPage.frame.setVisibility(View.VISIBLE);
        }
        ImageViewer.PageItem newPage = getPage(newPosition);
        if (newPage != null) {
            newPage.frame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The settings result reaches the helper for every request code, cancelled ones included,
        // before the result code is checked.
        permissionHelper.onSettingsResult(requestCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Camera captures are recognised by request code through MediaFiles. Chooser picks use
        // codes 2 and 3, and stories use 200.
        if (MediaFiles.hasFile(requestCode)) {
            final boolean isVideo = MediaFiles.isVideo(requestCode);
            final File file = MediaFiles.getFile(requestCode);
            // Scanning adds the new file to the media store. Reloading on completion, while the
            // view is still there, then makes it appear in the grid.
            MediaFiles.scanFile(UiThread2.get(), file, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (permissionHelper != null) {
                        requestStoragePermission();
                    }
                }
            });
            // When styling is turned off for this kind of media, the captured file goes straight
            // back to the host without an editor.
            if (preventStyling || (!isVideo && preventStylingPhoto) || (isVideo && preventStylingVideo)) {
                finishWithResult(createResultIntent(isVideo, file), activity);
                return;
            }
            try {
                if (previewDialog == null) {
                    previewDialog = new ScreenDialog(getActivity());
                }
                // If the dialog is already showing, this capture result opens no editor.
                if (previewDialog.isShowing()) {
                    return;
                }

                previewDialog.show();
                Screen2 screen;
                // Videos go through VideoLimitScreen with videoMaxLengthMs. Photos go through
                // ImageEditorScreen, honouring forceThumb. Either screen finishes the host through
                // its result callback.
                if (isVideo) {
                    screen = new VideoLimitScreen(Uri.fromFile(file),
                            videoMaxLengthMs,
                            null,
                            createResultCallback(StoryReporter.AttachType.VIDEO));
                } else {
                    screen = new ImageEditorScreen(file, null, forceThumb,
                            createResultCallback(StoryReporter.AttachType.PHOTO));
                }
                previewDialog.push(screen);
            } catch (Exception ignore) {
                return;
            }
            return;
        }

        if (requestCode == 2 || requestCode == 3) {
            // The loader turns the chooser's returned data into a File. On failure a toast is
            // shown and nothing is returned to the host.
            UriFileLoader.load(activity, data, new UriFileLoader.Callback() {
                @Override
                public void onFileLoaded(File file) {
                    // Whether the file is a photo or a video is decided only by the request code,
                    // not by the file's contents.
                    boolean isVideo = requestCode == 3;
                    boolean isPhoto = requestCode == 2;
                    if (preventStyling || (isPhoto && preventStylingPhoto) || (isVideo && preventStylingVideo)) {
                        finishWithResult(createResultIntent(requestCode == 3, file), activity);
                        return;
                    }
                    try {
                        if (previewDialog == null) {
                            previewDialog = new ScreenDialog(getActivity());
                        }
                        // As on the camera path, a showing dialog means this pick opens no editor.
                        if (previewDialog.isShowing()) {
                            return;
                        }

                        previewDialog.show();
                        Screen2 screen;
                        if (requestCode == 3) {
                            screen = new VideoLimitScreen(Uri.fromFile(file),
                                    videoMaxLengthMs,
                                    null,
                                    createResultCallback(StoryReporter.AttachType.VIDEO));
                        } else {
                            screen = new ImageEditorScreen(file, null, forceThumb,
                                    createResultCallback(StoryReporter.AttachType.PHOTO));
                        }
                        previewDialog.push(screen);
                    } catch (Exception ignore) {
                        return;
                    }
                }

                @Override
                public void onError() {
                    Toast.makeText(activity, R.string.picker_loading_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (requestCode == 200){
            // The story activity's data is passed on unchanged as this host's result.
            StoryReporter.INSTANCE.reportStoryAction(StoryReporter.Action.SEND_MESSAGE, StoryReporter.AttachType.STORY, StoryReporter.Gesture.TAP, peerId);
            finishWithResult(data, activity);
        }
    }

    @NonNull
    private static Intent createResultIntent(boolean isVideo, File file) {
        return isVideo ? PickerIntents.createVideoIntent(Uri.fromFile(file)) : PickerIntents.createPhotoIntent(file);
    }

    @NonNull
    private AttachResulter createResultCallback(final StoryReporter.AttachType attachType) {
        return new AttachResulter() {
            @Override
            public void onResult(Intent data) {
                // An editor can deliver its result after the fragment has detached, and the result
                // is then dropped.
                if (getActivity() == null) {
                    return;
                }
                StoryReporter.INSTANCE.reportStoryAction(StoryReporter.Action.SEND_MESSAGE, attachType, StoryReporter.Gesture.TAP, peerId);
                finishWithResult(data, getActivity());
            }
        };
    }

    /**
     * Sets RESULT_OK with the given intent, then finishes the activity. A null activity is
     * ignored.
     */
    private static void finishWithResult(Intent intent, @Nullable Activity activity) {
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
    /**
     * Read from the arguments in onCreate. It is used for analytics and sent as the recipient_name
     * extra of the story intent.
     */
    int peerId;
    @Override
    public ViewGroup getToolbar(Context context) {
        if (rootContainer == null) {
            rootContainer = new FrameLayout(context);
            rootContainer.setPadding(Screen.dp(16), 0, Screen.dp(16), 0);
            if (TextUtils.isEmpty(headerTitle)) {
                albumSpinner = new AlbumSpinner(context);
                albumSpinner.setDropDownWidth((int) (Screen.getWidth() * 0.6666667f));
                // INVISIBLE rather than GONE keeps the spinner's space in the toolbar until
                // showAlbums makes it visible.
                albumSpinner.setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootContainer.addView(albumSpinner, params);
            } else {
                titleView = new TextView(context);
                titleView.setTypeface(Font.Medium.getTypeface());
                titleView.setTextColor(0xff909499);
                titleView.setText(this.headerTitle);
                titleView.setAllCaps(true);
                titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                titleView.setTextSize(14.0f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootContainer.addView(titleView, params);
            }
        }
        return rootContainer;
    }


}
