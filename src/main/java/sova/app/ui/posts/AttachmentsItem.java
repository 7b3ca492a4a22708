/*
 * Shows a post's attachments as one feed row: createContainer builds a full-width frame around a
 * FlowLayout, and applyLayout refills that FlowLayout with one child view per attachment, in list
 * order. Tapping a photo opens a PhotoViewer over the post's photos, and for some entry types more
 * photos are loaded in the background. The class is also the viewer's callback. getPhotoBounds
 * maps a photo index back to its child view through the same attachment order. onDismissed clears
 * the viewer state so that a later tap can open a new one.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vk.dto.photo.Photo;
import com.vk.extensions.ViewKt;

import java.util.ArrayList;
import java.util.List;

import sova.x.NewsEntry;
import sova.x.PhotoViewer;
import sova.x.R;
import sova.api.ApiRequest;
import sova.api.SimpleCallback;
import sova.x.api.photos.GetEntryPhotos;
import sova.x.attachments.AlbumAttachment;
import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentBinder;
import sova.x.attachments.AttachmentViewTag;
import sova.x.attachments.BaseAttachment;
import sova.x.attachments.PhotoAttachment;
import sova.x.attachments.VideoAttachment;
import sova.x.data.PostInteract;
import sova.x.data.VKList;
import sova.media.Media;
import sova.x.statistics.Statistic;
import sova.x.ui.FlowLayout;
import sova.app.utils.ActivityUtils;

public final class AttachmentsItem extends FeedItem implements PhotoViewer.PhotoViewerCallback {

    /**
     * Non-null only while a viewer opened from this item is showing; the click handler and the
     * load callbacks check it.
     */
    PhotoViewer photoViewer;
    /**
     * Set to the FlowLayout when a photo is tapped; getPhotoBounds reads children from it, and
     * onDismissed resets it to null.
     */
    private ViewGroup parentView;
    public ArrayList<BaseAttachment> attachments = new ArrayList<>();
    public boolean tightTop = false;
    @NonNull
    private PostInteract interact;
    public boolean pending;
    public NewsEntry entry;
    public String source;
    /**
     * When non-null, this list replaces attachments as the source of the viewer's photo list and
     * of each tapped photo's index.
     */
    public List<BaseAttachment> overrideAttachments;

    public AttachmentsItem(NewsEntry entry, List<BaseAttachment> attachments, boolean tightTop, String source, List<BaseAttachment> overrideAttachments, @NonNull PostInteract interact) {
        super(entry);
        this.attachments.addAll(attachments);
        this.pending = false;
        this.entry = entry;
        this.source = source;
        this.overrideAttachments = overrideAttachments;
        this.interact = interact;
    }

    @Override
    public final int getSpanCount() {
        return attachments.size();
    }

    @Override
    public final String getCategory(int position) {
        return ((AttachmentBinder) attachments.get(position)).getCategory();
    }

    @Override
    public final int getViewType() {
        return 5;
    }

    /**
     * The view is tagged with a FlowHolder, and applyLayout casts the tag back, so applyLayout
     * only works on views made here. onMeasure keeps the measured height but always takes the
     * width from the spec's size, whatever its mode.
     */
    public static View createContainer(Context context) {
        FrameLayout c = new FrameLayout(context) {
            @Override
            public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMeasuredHeight());
            }
        };
        FlowLayout fl = new FlowLayout(context);
        c.addView(fl);

        FlowHolder holder = new FlowHolder();
        holder.flowLayout = fl;
        c.setTag(holder);

        return c;
    }

    @Override
    public final void applyLayout(View view, int position) {
        FlowHolder holder = (FlowHolder) view.getTag();
        // Releases the child views of an earlier binding, found by their tags, before
        // removeAllViews drops them below.
        for (int i = 0; i < holder.flowLayout.getChildCount(); i++) {
            View av = holder.flowLayout.getChildAt(i);
            Object tag = av.getTag();
            if (tag instanceof String || tag instanceof AttachmentViewTag)
                Attachment.releaseView(av, tag.toString());
        }
        // The list is final because the click listeners capture it; every photo tapped in this row
        // opens the viewer on the same list.
        final ArrayList<Photo> photos = new ArrayList<>();
        // собираем список всех прикрепленных фотографий
        {
            List<BaseAttachment> list = overrideAttachments != null ? overrideAttachments : attachments;
            for (BaseAttachment attachment : list) {
                if (attachment instanceof PhotoAttachment && !(attachment instanceof AlbumAttachment)) {
                    photos.add(PhotoAttachment.toPhoto(((PhotoAttachment) attachment)));
                }
            }
        }
        Statistic stat = null;
        // If the entry has several Statistic attachments, the last one wins and is handed to each
        // video.
        for (sova.x.attachments.Attachment attachment : entry.attachments) {
            if (attachment instanceof Statistic) {
                stat = (Statistic) attachment;
            }
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        if (!tightTop) {
            params.topMargin = me.brasavel.appkit.utils.Dimens.dp(4.0F);
        }
        // A bottom margin is only considered when this item holds as many attachments as the
        // entry. It is 0 if the entry's last attachment is a BaseAttachment, otherwise 3dp.
        if (this.attachments.size() == entry.attachments.size()) {
            params.bottomMargin = entry.attachments.get(entry.attachments.size() - 1) instanceof BaseAttachment ? 0 : me.brasavel.appkit.utils.Dimens.dp(3.0F);
        } else
            params.bottomMargin = 0;
        holder.flowLayout.setLayoutParams(params);
        holder.flowLayout.removeAllViews();
        int photoIndex = 0;

        for (BaseAttachment attachment : this.attachments) {

            if (attachment instanceof VideoAttachment) {
                // Referrer id is owner, a bar, the source (or the owner when sourceId is 0), an
                // underscore and the post id; ownerId 5, sourceId 0, postId 7 gives "5|5_7".
                String id = entry.ownerId + "|" + (entry.sourceId == 0 ? entry.ownerId : entry.sourceId) + "_" + entry.postId;
                VideoAttachment videoAttachment = (VideoAttachment) attachment;
                videoAttachment.setReferrer(source, interact, id);
                videoAttachment.setVisible(this.isVisible());
                videoAttachment.setStatistic(stat);
                videoAttachment.setItemType(type);
                videoAttachment.setPostId(postId);
            }
            Attachment attach = (Attachment)attachment;
            attach.setPosition(position);

            View avi = attach.getViewForList(view.getContext(), null);
            if (attachment instanceof PhotoAttachment && !(attachment instanceof AlbumAttachment)) {
                final int index;
                // Without an override list, photoIndex counts only non-album photos, in order, so
                // it matches each photo's position in the photos list.
                if (overrideAttachments != null)
                    index = overrideAttachments.indexOf(attachment);
                else
                    index = photoIndex;
                final View container = holder.flowLayout;
                // Photos in type 11 entries get no click action at all.
                if (entry.type == 11) {
                    avi.setOnClickListener(null);
                    avi.setClickable(false);
                } else
                    avi.setOnClickListener(ViewKt.guardClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            // prevent opening more than one PhotoViewer
                            if (photoViewer == null) {
                                interact.report(PostInteract.Type.open_photo);
                                AttachmentsItem.this.parentView = (ViewGroup) container;
                                photoViewer = new PhotoViewer(ActivityUtils.getActivity(v.getContext()), photos, index, AttachmentsItem.this);
                                // For entry types 6, 7 and 9 with postId above 5, postId is used
                                // as the total photo count, and the rest of the photos are
                                // fetched.
                                if (entry != null && ((entry.type == 6 || entry.type == 7 || entry.type == 9) && entry.postId > 5)) {
                                    photoViewer.setTotalCount(entry.postId);
                                    new GetEntryPhotos(entry).setCallback(new SimpleCallback<VKList<Photo>>(v.getContext()) {
                                        @Override
                                        public final void onSuccess(VKList<Photo> result) {
                                            if (photoViewer != null) {

                                                // Удаляем фотки, которые будут переданы в конструктор
                                                for (Photo photo : photos) {
                                                    for (Photo p : result) {
                                                        if (p.id == photo.id && p.ownerId == photo.ownerId) {
                                                            result.remove(p);
                                                            break;
                                                        }
                                                    }
                                                }
                                                photoViewer.addPhotos(result);
                                            }
                                        }

                                        @Override
                                        public final void onError(ApiRequest.ApiError error) {
                                            super.onError(error);
                                            if (photoViewer != null)
                                                photoViewer.onLoadFailed();
                                        }
                                    }).exec();
                                }
                                photoViewer.show();
                            }
                        }
                    }));
                // Only non-album photos advance the counter; videos, albums and the rest leave it
                // unchanged.
                photoIndex++;
            }
            FlowLayout.LayoutParams params1 = attachment.getLayoutParams();
            if (params1 != null) {
                holder.flowLayout.addView(avi, params1);
            } else {
                holder.flowLayout.addView(avi);
            }
        }
        // Entry types 6, 7 and 9 get 4dp of bottom padding; all others have their padding reset to
        // zero, because the view may have been used before.
        if (entry.type == 6 || entry.type == 7 || entry.type == 9) {
            view.setPadding(0, 0, 0, me.brasavel.appkit.utils.Dimens.dp(4.0F));
        } else {
            view.setPadding(0, 0, 0, 0);
        }
        //bind attachments to views
        for (int i = 0; i < holder.flowLayout.getChildCount(); i++) {
            View avi = holder.flowLayout.getChildAt(i);
            if (this.attachments.size() > i && i >= 0) {
                AttachmentBinder binder = (AttachmentBinder) attachments.get(i);
                binder.bindView(avi);
            }
        }
    }

    @Override
    public final void getPhotoBounds(int index, Rect out, Rect visibility) {
        View child;
        if (parentView == null)
            child = null;
        else {
            // index counts photos only; each other attachment before it has a child of its own
            for (int i = 0; i <= index && i < attachments.size(); i++)
                if (!(attachments.get(i) instanceof PhotoAttachment) || attachments.get(i) instanceof AlbumAttachment)
                    index++;
            child = parentView.getChildAt(index);
        }
        if (child == null)
            return;
        View list = child.getRootView().findViewById(R.id.list);
        if (list == null)
            return;

        Rect visRect = new Rect();
        list.getLocalVisibleRect(visRect);
        // The height of the list that lies outside its visible rect; it is added to the bottom
        // inset when the child reaches past the list's bottom.
        int overflowBottom = list.getHeight() - visRect.height();

        int[] location = {0, 0};
        child.getLocationInWindow(location);
        out.set(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());

        Point offset = me.brasavel.appkit.utils.Views.getPositionInAncestor(child, list);
        // A negative offset means the child starts above the list's top, so that many pixels are
        // hidden.
        if (offset.y < 0)
            visibility.top = -offset.y;
        if (offset.y + child.getHeight() > list.getHeight())
            visibility.bottom = (offset.y + child.getHeight()) - list.getHeight() + overflowBottom;
    }

    @Override
    public final void onDismissed() {
        // Clearing both fields lets the next tap open a new viewer, and makes load callbacks that
        // arrive late do nothing.
        photoViewer = null;
        parentView = null;
    }

    @Override
    public final boolean handlesTransition() {
        return false;
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final Media getMedia() {
        if (attachments.size() == 1) {
            BaseAttachment attachment = attachments.get(0);
            if (attachment instanceof VideoAttachment) {
                return ((VideoAttachment) attachment).getMedia();
            }

            if (attachment instanceof Media && ((Media) attachment).isPlayable())
                return (Media) attachment;

            return null;
        }
        return null;
    }

    @Override
    public final void onShown() {

    }

    private static final class FlowHolder {
        FlowLayout flowLayout;
    }
}
