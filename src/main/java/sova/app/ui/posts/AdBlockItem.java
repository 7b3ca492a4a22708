/*
 * Builds a news-feed item for an ad block: a header with title, photo, text and app info above a
 * horizontal list of ad cards. The feed creates the view through createView, whose AdBlockHolder
 * stores itself as the view's tag; bindView later reads that tag back, sets the owner and hands
 * over the entry. AdBlockHolder.bind fills the header and gives the cards, attachment, owner and
 * dimensions to AdCardAdapter, which binds one AdCardHolder per card. Card holders send impression
 * stats when bound and send click stats before opening a link or deeplink.
 */
package sova.app.ui.posts;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import java.util.Collections;
import java.util.List;

import sova.x.NewsEntry;
import sova.x.R;
import sova.x.attachments.ShitAttachment;
import sova.x.data.StatsTracker;
import sova.x.statistics.StatisticUrl;
import sova.x.ui.RatingView;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.PaddingItemDecoration;
import sova.app.utils.ActivityUtils;
import sova.app.utils.AdStats;
import sova.app.utils.L;

/**
 * Feed item that shows an ad block with a horizontal list of ad cards.
 */
public final class AdBlockItem extends NewsEntryItem {

    /**
     * Only the first attachment is ever read as the ad, so an entry with more attachments is still
     * accepted but logged as an error.
     */
    public AdBlockItem(NewsEntry newsEntry) {
        super(newsEntry);

        if (newsEntry.attachments.size() > 1)
            L.e("vk", "Goods type display item support is only one attachment. Attachments got count: " + newsEntry.attachments.size());
    }

    @Override
    public final int getItemCount2() {
        // The count is the header photo plus one per card: an ad with 3 cards gives 4, and an
        // entry with no attachments gives 0.
        if(entry.attachments.size() ==0 )
            return 0;
        else
            return ((ShitAttachment) entry.attachments.get(0)).cards.size() + 1;
    }

    @Override
    public final String getItemText(final int position) {
        // Position 0 maps to the header photo URL and later positions move back by one into the
        // cards, so position 2 returns the image URL of cards.get(1).
        final ShitAttachment shitAttachment = (ShitAttachment) entry.attachments.get(0);
        return position == 0 ? shitAttachment.photoUrl : shitAttachment.cards.get(position - 1).image.getUrl();
    }

    @Override
    public final void bindView(final View view, int position) {
        // The tag was set by the AdBlockHolder constructor, so only views made by createView can
        // be bound here.
        AdBlockHolder holder = (AdBlockHolder) view.getTag();
        holder.owner = this;
        holder.setItem(entry);
    }

    /**
     * The view is returned without a parent holder reference; the holder stays reachable through
     * the view's tag.
     */
    public static View createView(Context context) {
        AdBlockHolder holder = new AdBlockHolder(context);
        return holder.itemView;
    }

    @Override
    public final int getViewType() {
        return 15;
    }

    static final class AdBlockHolder extends BaseHolder implements View.OnClickListener {

        AdBlockItem owner;
        private final TextView bodyTextView;
        private final TextView titleView;
        private final TextView appTitleView;
        private final VKImageView photoView;
        private final View optionsButton;
        AdCardAdapter adapter;
        private final RecyclerView recyclerView;
        NewsEntry entry;
        private final TextView appSubtitleView;

        public AdBlockHolder(Context context) {
            super(R.layout.news_ad_card_block, context);
            adapter = new AdCardAdapter();
            titleView = (TextView) findView(R.id.title);
            bodyTextView = (TextView) findView(R.id.text);
            appTitleView = (TextView) findView(R.id.app_title);
            appSubtitleView = (TextView) findView(R.id.app_subtitle);
            photoView = (VKImageView) findView(R.id.photo);
            optionsButton = findView(R.id.post_options_btn);
            optionsButton.setOnClickListener(this);
            recyclerView = (RecyclerView) findView(R.id.recycle);
            // Orientation 0 is horizontal, so the cards scroll sideways within the block.
            recyclerView.setLayoutManager(new LinearLayoutManager(context, 0, false));
            recyclerView.setAdapter(adapter);
            // Adds 8dp of spacing through the decoration so cards are not drawn edge to edge.
            recyclerView.addItemDecoration(new PaddingItemDecoration(0, 0, me.brasavel.appkit.utils.Dimens.dp(8.0F), 0));
            itemView.setOnClickListener(this);
            itemView.setTag(this);
        }

        @Override
        public final void bind(Object objItem) {
            NewsEntry item = (NewsEntry) objItem;

            // The attachment comes from the holder's current item; when it is absent nothing is
            // rebound and entry stays unchanged.
            final ShitAttachment shitAttachment = getAttachment(0);
            if (shitAttachment != null) {
                // Compares the ids of the first ad attachments of the previously bound entry and
                // the new one, so the card list's scroll is reset only when a different ad is
                // shown.
                final boolean diff = !ActivityUtils.equal(getFirstAttachment(entry), getFirstAttachment(item));

                // The age restriction from the entry's extras wins when non-empty, otherwise the
                // attachment's own value is used; trimming drops the joining space when one part
                // is empty, so an empty title with "18+" becomes "18+".
                final StringBuilder titleText = new StringBuilder(item.extras.getString("ads_title", ""))
                        .append(' ')
                        .append(TextUtils.isEmpty(item.extras.getString("age_restriction")) ? shitAttachment.ageRestriction : item.extras.getString("age_restriction"));

                titleView.setText(titleText.toString().trim());
                photoView.a(shitAttachment.photoUrl);
                bodyTextView.setText(shitAttachment.text);
                appTitleView.setText(shitAttachment.appTitle);
                appSubtitleView.setText(shitAttachment.appSubtitle);

                final int itemSize = getResources2().getDimensionPixelSize(R.dimen.post_ad_block_item_size);
                final int padding = getResources2().getDimensionPixelOffset(R.dimen.post_ad_block_item_padding);

                final List<ShitAttachment.Card> cards = shitAttachment.cards;
                // A null card list is replaced with an empty list so the adapter's getItemCount
                // and onBindViewHolder never read a null list.
                adapter.cards = cards == null ? Collections.<ShitAttachment.Card>emptyList() : cards;
                adapter.attachment = shitAttachment;
                adapter.owner = owner;
                adapter.padding = padding;
                adapter.itemSize = itemSize;
                // Every field is assigned before notifying, because the adapter reads them all in
                // onBindViewHolder.
                adapter.notifyDataSetChanged();

                if (diff)
                    NewsEntryItem.resetScroll(recyclerView);

                // Runs on each successful bind, so rebinding the same entry reports it as shown
                // again.
                AdStats.trackShown(shitAttachment);

                // Stored last so the next bind compares against this entry when deciding whether
                // to reset the scroll.
                entry = item;
            }
        }

        /**
         * Returns the id of the first attachment only when it is a ShitAttachment, and null for a
         * null entry, missing or empty attachments, or another attachment type.
         */
        private static String getFirstAttachment(NewsEntry item) {
            if (item != null && item.attachments != null && !item.attachments.isEmpty() && item.attachments.get(0) instanceof ShitAttachment) {
                return ((ShitAttachment) item.attachments.get(0)).id;
            }
            return null;
        }

        @Override
        public final void onClick(View view) {
            // Any clicked view other than the options button, such as the whole item, opens the
            // ad; the options button instead shows the owner's ad options.
            if (view.getId() != R.id.post_options_btn) {
                AdBlockItem.openAd(getAttachment(0), view);
                return;
            }
            owner.showAdOptions(getAttachment(0), view);
        }

        private ShitAttachment getAttachment(int itemIndex) {
            // The index is only checked against the list size; the element read is always the
            // first attachment.
            return (ShitAttachment) (((NewsEntry) item).attachments.size() > itemIndex ? ((NewsEntry) item).attachments.get(0) : null);
        }
    }

    static final class AdCardHolder extends BaseHolder implements View.OnClickListener {

        private AdBlockItem owner;
        /**
         * Used as the square side of the card photo and as the width budget in the pre-draw check.
         */
        int width;
        /**
         * The adapter passes its padding value into this field, so the pre-draw check subtracts
         * twice the padding.
         */
        int position;
        private TextView titleView;
        TextView subtitleView;
        TextView attachTitleView;
        RatingView ratingView;
        private TextView descriptionView;
        private VKImageView photoView;
        private ShitAttachment attachment;

        AdCardHolder(Context context) {
            super(R.layout.news_ad_card_item, context);

            titleView = (TextView) findView(R.id.title);
            subtitleView = (TextView) findView(R.id.attach_subtitle);
            subtitleView.setOnClickListener(this);
            attachTitleView = (TextView) findView(R.id.attach_title);
            ratingView = (RatingView) findView(R.id.attach_rating);
            descriptionView = (TextView) findView(R.id.description);
            photoView = (VKImageView) findView(R.id.content_photo);
            subtitleView.setTag(this);

            itemView.setOnClickListener(this);
            itemView.setTag(this);
        }

        @Override
        public final void onClick(View view) {
            final int viewId = view.getId();

            final ShitAttachment.Card card = (ShitAttachment.Card) getItem3();
            final Activity activity = ActivityUtils.getActivity(view.getContext());
            // Without an Activity from the view's context, the click sends no stats and opens
            // nothing.
            if (activity != null) {

                // track clicks
                AdStats.trackClick(card.getStatisticUrls("click"), card.link, attachment.deeplinkEnabled);
                // Both the card's and the whole block's click statistics are sent before any
                // navigation.
                AdStats.trackClick(attachment.getStatisticUrls("click"), attachment.link, attachment.deeplinkEnabled);

                // open url or deeplink
                if (!TextUtils.isEmpty(attachment.deeplink) && attachment.deeplinkEnabled) {
                    AdStats.openDeeplink(activity, attachment.adInfo, card.getStatisticUrls("click_deeplink"), card.deeplink, card.link,
                            card.id, attachment.deeplinkEnabled);

                } else {
                    AdStats.openLink(activity, attachment.adInfo, card.url, card.id);
                }
            }
        }

        public void setData(ShitAttachment.Card card, ShitAttachment attachment, AdBlockItem owner, int position, int width) {
            this.owner = owner;
            this.attachment = attachment;
            this.position = position;
            this.width = width;
            setItem(card);
        }

        @Override
        public final void bind(Object item) {
            final ShitAttachment.Card card = (ShitAttachment.Card) item;

            final String subtitleText =  card.alternate ? card.alternateSubtitle : card.subtitle;

            titleView.setText(card.title);
            ratingView.setRating(card.rating);
            attachTitleView.setText(card.attachTitle);
            descriptionView.setText(card.description);
            descriptionView.setVisibility(TextUtils.isEmpty(card.description) ? View.GONE : View.VISIBLE);
            // Sets the photo height equal to the card width and fits the image to the same square,
            // so every card photo is width by width.
            photoView.getLayoutParams().height = this.width;

            card.image.fit(this.width, this.width, false, false);

            photoView.a(card.image.getUrl());
            subtitleView.setText(subtitleText);

            // The rating and attach-title decisions need measured widths, which exist only after
            // layout, so they run just before the first draw.
            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed right away so the check runs once per bind instead of before every
                    // frame.
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);

                    // The rating is shown only when the card has one and it fits beside the
                    // subtitle: with width 300, padding 8, rating 80 and subtitle 150, 300 - 16 -
                    // 80 - 150 = 54 > 0, so it is visible.
                    final boolean drawRating = card.rating > 0 && width - position * 2 - ratingView.getWidth() - subtitleView.getWidth() > 0;

                    // The attach title is tried only when the rating is hidden and uses the same
                    // space test, so at most one of the two is shown.
                    final boolean drawAttachTitle = !drawRating && !TextUtils.isEmpty(card.attachTitle) && width - position * 2 - attachTitleView.getWidth() - subtitleView.getWidth() > 0;

                    if (attachTitleView.getVisibility() != (drawAttachTitle ? View.VISIBLE : View.GONE))
                        attachTitleView.setVisibility(drawAttachTitle ? View.VISIBLE : View.GONE);

                    if ((drawRating ? View.VISIBLE : View.GONE) != ratingView.getVisibility()) {
                        ratingView.setVisibility(drawRating ? View.VISIBLE : View.GONE);
                    }
                    // Returning false cancels this draw pass, so the card is drawn again with the
                    // new visibilities instead of flashing the old ones.
                    return false;
                }
            });

            // track impressions
            for (final StatisticUrl u: card.getStatisticUrls("impression"))
                StatsTracker.send(u);
        }
    }

    private static final class AdCardAdapter extends RecyclerView.Adapter {

        List<ShitAttachment.Card> cards = Collections.emptyList();
        int itemSize;
        int padding;
        ShitAttachment attachment;
        AdBlockItem owner;

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ((AdCardHolder) viewHolder).setData(cards.get(i), attachment, owner, padding, itemSize);
        }

        @Override
        public final int getItemCount() {
            return cards.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each holder is created without a parent, and setData must run before its bind so
            // width, position and attachment are set.
            return new AdCardHolder(viewGroup.getContext());
        }
    }
}
