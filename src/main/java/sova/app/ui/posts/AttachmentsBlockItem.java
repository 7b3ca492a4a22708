/*
 * Renders a horizontally scrolling block of ShitAttachment cards for a news entry. createView
 * builds a BlockHolder whose bind creates or reuses one AttachmentItemHolder per attachment. It
 * sizes each card, wires video attachments with the entry's post data, and evens out card text
 * heights before drawing. applyLayout ties the holder to this item; with a single card, a layout
 * listener keeps that card as wide as the scroller. Shown statistics go to AdStats once per bind
 * and again for cards left fully in view after a scroll gesture.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;
import java.util.List;

import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ViewUtils;
import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentViewTag;
import sova.x.attachments.ShitAttachment;
import sova.x.attachments.VideoAttachment;
import sova.x.data.PostInteract;
import sova.media.Media;
import sova.x.statistics.Statistic;
import sova.x.ui.RatingView;
import sova.ui.holder.BaseHolder;
import sova.app.utils.AdStats;
import sova.app.utils.ObjectUtils;

public final class AttachmentsBlockItem extends NewsEntryItem {
    private final String referrer;
    private final PostInteract interact;

    public AttachmentsBlockItem(NewsEntry entry, String from, PostInteract interact) {
        super(entry);
        this.referrer = from;
        this.interact = interact;
    }

    @Override
    public int getViewType() {
        return 14;
    }

    @Override
    public int getImageCount() {
        // Two image slots per attachment, which getImageURL decodes by dividing and taking the
        // remainder.
        return entry.attachments.size() * 2;
    }

    @Override
    public void applyLayout(View view, int pos) {
        final BlockHolder holder = (BlockHolder) view.getTag();
        // Each attachment records the adapter position before binding, and bindVideo later copies
        // it into the video attachment.
        for (Attachment a : entry.attachments) {
            a.setPosition(pos);
        }
        // The adapter is set before setItem because BlockHolder.bind reads adapter.referrer and
        // adapter.interact.
        holder.adapter = this;
        holder.setItem(entry);
        int size = entry.attachments.size();
        // The previous listener is kept in the scroller's tag so a recycled view drops it before a
        // new one is added; otherwise listeners would pile up on every rebind.
        if (holder.scroller.getTag() != null) {
            holder.scroller.removeOnLayoutChangeListener((View.OnLayoutChangeListener) holder.scroller.getTag());
            holder.scroller.setTag(null);
        }
        if (size == 1) {
            // a single ad keeps the width of the scroller
            View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, final int left, int top, final int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final View child = holder.container.getChildAt(0);
                    LinearLayout.LayoutParams lp;
                    // The layout params are replaced only when they are not LinearLayout params,
                    // or the width differs from the scroller's, or the height is not WRAP_CONTENT,
                    // so a settled layout triggers no further change.
                    if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams)
                            || (lp = (LinearLayout.LayoutParams) child.getLayoutParams()).width != right - left
                            || lp.height != LinearLayout.LayoutParams.WRAP_CONTENT) {
                        // The change is posted rather than applied inside the layout callback.
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                child.setLayoutParams(new LinearLayout.LayoutParams(right - left,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                        }, 0L);
                    }
                }
            };
            holder.scroller.addOnLayoutChangeListener(listener);
            holder.scroller.setTag(listener);
        }
    }

    @Override
    public String getImageURL(int pos) {
        // An even pos gives the attachment's photoUrl, and an odd pos gives its content image. For
        // example, pos 3 maps to index 1, and since 3 is odd it returns that attachment's photo
        // URL, or its video thumbnail when it has a video.
        int index = pos / 2;
        ShitAttachment att = (ShitAttachment) entry.attachments.get(index);
        if (pos % 2 == 1) {
            if (att.video == null)
                return att.photo != null ? att.photo.getUrl() : null;
            return att.video.getThumbUrl();
        }
        return att.photoUrl;
    }

    @Override
    public Media getSingleMedia() {
        // Only video media are collected, and a result is returned only when exactly one is found;
        // none or several give null.
        List<Media> images = new ArrayList<>();
        for (Attachment a : entry.attachments) {
            ShitAttachment sa = (ShitAttachment) a;
            if (sa.video != null) {
                if (sa.video.getMedia() != null)
                    images.add(sa.video.getMedia());
            }
        }
        return images.size() == 1 ? images.get(0) : null;
    }

    public static View createView(Context context) {
        return new BlockHolder(context).itemView;
    }

    static final class BlockHolder extends BaseHolder implements View.OnTouchListener {
        final LinearLayout container;
        final TextView title;
        final HorizontalScrollView scroller;

        /**
         * Keeps every card holder ever created for this block, in child order, including cards
         * hidden because the current entry has fewer attachments.
         */
        List<AttachmentItemHolder> holders = new ArrayList<>(1);

        AttachmentsBlockItem adapter;

        @Override
        public void bind(final Object obj) {
            final NewsEntry item = (NewsEntry) obj;

            int columns = item.attachments.size();
            // With several columns, each card is narrowed by twice the side padding so the next
            // card peeks in. For example, a content width of 720 with padding 16 gives 688, and
            // the media height becomes round(688 × 0.561194) = 386.
            int margin = columns > 1 ? 2 * getResources().getDimensionPixelOffset(R.dimen.post_side_padding) : 0;
            final int width = NewsEntry.getContentWidth() - margin;
            final int innerHeight = Math.round(width * 0.561194f);

            boolean needUpdate = false;
            // The loop runs to the larger of the child count and the attachment count, so leftover
            // children get a null attachment and their bind hides them.
            for (int i = 0, n = Math.max(container.getChildCount(), item.attachments.size()); i < n; i++) {
                View v = container.getChildAt(i);
                AttachmentItemHolder holder = v == null ? null : (AttachmentItemHolder) v.getTag();
                if (holder == null) {
                    holder = new AttachmentItemHolder(itemView.getContext());
                    holders.add(holder);
                    container.addView(holder.itemView);
                }
                ShitAttachment att = getAttachment(i);
                if (att != null && att.video != null) {
                    // Video attachments receive the statistic object and the entry's post id,
                    // owner id, referrer and interaction before the card binds, so the video view
                    // is created with them.
                    att.video.setStatistic((Statistic) att);
                    att.video.setPostId(item.postId);
                    att.video.setOwnerId(item.ownerId);
                    att.video.setPostInteract(adapter.referrer, adapter.interact);
                }

                // bindVideo must run before setItem, because the card's bind reads videoView,
                // which bindVideo creates or removes.
                holder.bindVideo(att);
                // Compared before setItem replaces the old item, so any changed card marks the
                // block for a scroll reset.
                boolean same = ObjectUtils.areEqual(holder.getItem(), att);
                if (!same)
                    needUpdate = true;
                holder.count = columns;
                holder.width = width;
                holder.height = innerHeight;
                holder.owner = adapter;
                holder.attachSubtitle.setOnClickListener(holder);
                holder.setItem(att);
            }

            if (needUpdate)
                NewsEntryItem.resetScroll(scroller);

            container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so the height equalisation runs once per bind.
                    container.getViewTreeObserver().removeOnPreDrawListener(this);

                    // give all texts the height of the tallest one
                    int top = 0;
                    // The first pass finds the tallest measured text, and the second pass gives
                    // every card that height. Both stop at the first holder without an item, since
                    // hidden cards come after the bound ones.
                    for (int i = 0; i < holders.size(); i++) {
                        AttachmentItemHolder myh = holders.get(i);
                        if (myh.getItem() == null)
                            break;
                        top = Math.max(top, myh.text.getMeasuredHeight());
                    }
                    for (int j = 0; j < holders.size(); j++) {
                        AttachmentItemHolder myh = holders.get(j);
                        if (myh.getItem() == null)
                            break;
                        myh.text.getLayoutParams().height = top;
                        myh.itemView.requestLayout();
                    }
                    // Returning false cancels this frame, so it is redrawn with the equalised
                    // heights.
                    return false;
                }
            });

            // A single card spans the block with no padding and shows middle dividers. Several
            // cards get side padding plus a bottom inset, with no dividers.
            if (columns == 1) {
                container.setPadding(0, 0, 0, 0);
                ((LinearLayout) itemView).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            } else {
                int pad = getResources().getDimensionPixelOffset(R.dimen.post_side_padding);
                container.setPadding(pad, 0, pad, me.brasavel.appkit.utils.Dimens.dp(16.0F));
                ((LinearLayout) itemView).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            }
            String text = item.extras.getString("ads_title");
            if (text == null) text = "";
            StringBuilder builder = new StringBuilder(text);
            // With one column the age restriction goes into the block title, taken from the extras
            // or else from the first attachment. With more columns each card's subtitle carries it
            // instead.
            if (columns == 1) {
                String restrict = item.extras.getString("age_restriction");
                builder.append(' ').
                        append(TextUtils.isEmpty(restrict) ? getAttachment(0).ageRestriction : restrict);
            }
            title.setText(builder);
            // Only the first attachment is reported on bind; the other cards are reported by
            // onTouch once scrolled fully into view.
            AdStats.trackShown((ShitAttachment) item.attachments.get(0));
        }

        public BlockHolder(final Context context) {
            super(R.layout.news_shit_block, context);
            container = (LinearLayout) findView(R.id.content);
            container.setDividerDrawable(NewsEntryItem.dividerDrawable);
            container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            title = (TextView) findView(R.id.title);
            scroller = (HorizontalScrollView) findView(R.id.scroller);

            itemView.setTag(this);

            scroller.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // Half a second after the finger lifts or the gesture is cancelled, each visible card
            // lying strictly inside the scroller is reported as shown. For example, with scrollX
            // 300, a child at left 320 and width 200 in a 400-wide scroller gives 20 and 220,
            // which are inside, so it is tracked.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < container.getChildCount(); i++) {
                            View child = container.getChildAt(i);
                            // Hidden cards come after the bound ones, so the scan stops at the
                            // first one.
                            if (child.getVisibility() != View.VISIBLE)
                                break;
                            int left = child.getLeft() - v.getScrollX();
                            if (left > 0 && left + child.getWidth() < v.getWidth()) {
                                AdStats.trackShown(getAttachment(i));
                            }
                        }
                    }
                }, 500);
            }
            // Returning false leaves the event to the scroller, so scrolling still works.
            return false;
        }

        /**
         * Returns null past the end of the attachment list, which bind turns into a hidden card.
         */
        final ShitAttachment getAttachment(int i) {
            return (ShitAttachment) (i >= ((NewsEntry) item).attachments.size() ?
                    null : ((NewsEntry) item).attachments.get(i));
        }
    }

    static final class AttachmentItemHolder extends BaseHolder implements View.OnClickListener {

        final VKImageView contentPhoto;
        final TextView attachTitle;
        final TextView attachSubtitle;
        final RatingView rating;
        final TextView title;
        final View border;
        final TextView text;
        final TextView subtitle;
        final VKImageView photo;

        final View optionsButton;
        final ViewGroup container;

        AttachmentsBlockItem owner;

        View videoView;
        VideoAttachment videoAttachment;

        /**
         * count, width and height are set by BlockHolder.bind before each setItem, and bind uses
         * them for the card size, the border and the subtitle suffix.
         */
        int count;
        int width;
        int height;

        AttachmentItemHolder(Context context) {
            super(R.layout.news_shit_item, context);
            container = (ViewGroup) findView(R.id.content);
            contentPhoto = (VKImageView) findView(R.id.content_photo);
            contentPhoto.setPlaceholderColor(0xFFF2F2F2);
            photo = (VKImageView) findView(R.id.photo);
            title = (TextView) findView(R.id.title);
            border = findView(R.id.border);
            text = (TextView) findView(R.id.text);
            subtitle = (TextView) findView(R.id.subtitle);
            attachTitle = (TextView) findView(R.id.attach_title);
            attachSubtitle = (TextView) findView(R.id.attach_subtitle);
            rating = (RatingView) findView(R.id.attach_rating);
            optionsButton = findView(R.id.post_options_btn);
            optionsButton.setOnClickListener(this);
            itemView.setOnClickListener(this);

            itemView.setTag(this);
        }

        @Override
        public void bind(Object obj) {
            ShitAttachment att = (ShitAttachment) obj;
            itemView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The border is kept INVISIBLE rather than GONE for a single card, so it still takes
            // up space.
            border.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
            if (att != null) {
                itemView.setVisibility(View.VISIBLE);
                // Cards without a video show the content photo sized to width by height and hide
                // any video view; video cards hide the photo and let the video view wrap its
                // content.
                if (att.video == null) {
                    if (att.photo != null) {
                        att.photo.selectSize(width, height, false, false);
                        contentPhoto.load(att.photo.getUrl());
                        contentPhoto.getLayoutParams().height = height;
                        contentPhoto.setVisibility(View.VISIBLE);
                        ViewUtils.setVisibility(videoView, View.GONE);
                    }
                } else {
                    videoView.getLayoutParams().height = -2;
                    contentPhoto.setVisibility(View.GONE);
                    ViewUtils.setVisibility(videoView, View.VISIBLE);
                }
                photo.load(att.photoUrl);

                title.setText(att.title);
                // With several cards, each subtitle carries its own age restriction, since the
                // block title then omits it.
                subtitle.setText(att.subtitle + (count == 1 ? "" : " " + att.ageRestriction));
                text.setText(att.text);
                // The height is reset to wrap content so the pre-draw pass in BlockHolder measures
                // the natural text height before equalising.
                text.getLayoutParams().height = -2;
                attachTitle.setText(att.attachTitle);
                attachSubtitle.setText(att.useSecondSubtitle ? att.secondSubtitle : att.attachSubtitle);
                rating.setVisibility(att.rating > 0f ? View.VISIBLE : View.GONE);
                rating.setRating(att.rating);
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        /**
         * A null attachment leaves any previous video view in place; the card is then hidden by
         * bind.
         */
        public void bindVideo(ShitAttachment att) {
            if (att == null)
                return;
            videoAttachment = att.video;
            if (videoAttachment != null) {
                // The old video view is removed first, so a card never holds two video views.
                removeVideo();
                videoAttachment.setAd(att);
                videoAttachment.setReferrer("video_ads");
                videoAttachment.setPosition(att.getPosition());
                videoView = videoAttachment.createVideoView(itemView.getContext());
                videoView.setOnClickListener(this);
                videoAttachment.attachView((View) null);
                container.addView(videoView);
            } else {
                removeVideo();
            }
        }

        private void removeVideo() {
            if (videoView != null) {
                Object tag = videoView.getTag();
                // Only views tagged with a String or an AttachmentViewTag go back to
                // Attachment.recycleView; the view is detached either way.
                if (tag instanceof String || tag instanceof AttachmentViewTag) {
                    Attachment.recycleView(videoView, tag.toString());
                }
                container.removeView(videoView);
                videoView = null;
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The options button opens the owner's options, while the card itself and its video
            // view open the attachment.
            if (id == R.id.post_options_btn)
                owner.showAdOptions((ShitAttachment) getItem(), v);
            else {
                AttachmentsBlockItem.openAd((ShitAttachment) getItem(), v);
            }
        }
    }
}
