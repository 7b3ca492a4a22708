/*
 * Builds the tablet header for a good page: a photo pager with an indicator, the good's name and
 * price, a subtitle, the seller group block, an action button and a line with the date and view
 * count. The caller assembles HeaderData with the good, the texts and the click listeners, and
 * HeaderData computes the extra text once in its constructor. bind copies the data into the views.
 * The pager reuses GoodGalleryHolder's PhotoPagerAdapter. The stored ownerId lets a tap on the
 * group block open the owner's profile.
 */
package sova.x.ui.holder.market;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import sova.x.R;
import sova.x.TimeUtils;
import sova.x.VKApplication;
import sova.x.ViewUtils;
import sova.x.data.Good;
import sova.ui.holder.BaseHolder;
import sova.ui.widget.GoodGalleryContainer;
import sova.ui.widget.PageIndicator;

public final class GoodHeaderHolder extends BaseHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Immutable bundle of everything bind needs. The listeners may be null, and a null group
     * listener hides the arrow block.
     */
    public static final class HeaderData {
        final Good good;
        final String subtitle;
        final String groupCategory;
        final View.OnClickListener groupClickListener;
        final View.OnClickListener actionClickListener;
        final String groupName;
        final String extText;

        public HeaderData(Good good, String subtitle, View.OnClickListener groupClickListener,
                          String groupName, String groupCategory,
                          View.OnClickListener actionClickListener) {
            this.good = good;
            this.subtitle = subtitle;
            this.groupClickListener = groupClickListener;
            this.groupName = groupName;
            this.groupCategory = groupCategory;
            this.actionClickListener = actionClickListener;

            // Builds "date · N views" with non-breaking spaces around the middle dot, then inserts
            // it into the good_add_at format. Resources come from the application context, so this
            // can run before any view exists.
            StringBuilder sb = new StringBuilder();
            sb.append(TimeUtils.formatDate(good.date, true));
            sb.append('\u00A0');
            sb.append('\u00B7');
            sb.append('\u00A0');
            sb.append(VKApplication.appContext.getResources()
                    .getQuantityString(R.plurals.video_views, good.viewsCount, good.viewsCount));

            this.extText = VKApplication.appContext.getString(R.string.good_add_at, sb);
        }
    }

    final PageIndicator pageIndicator;

    /**
     * The pager is assigned in its initializer because the adapter field below needs it; field
     * initializers run in declaration order after the superclass constructor.
     */
    final ViewPager pager = (ViewPager) findView(R.id.pager);
    final GoodGalleryHolder.PhotoPagerAdapter pagerAdapter = new GoodGalleryHolder.PhotoPagerAdapter(pager, this);
    final VKImageView groupIconView;
    final TextView groupNameView;
    final TextView groupCategoryView;
    final TextView goodNameView;
    final TextView goodPriceView;
    final TextView titleView;
    final TextView subtitleView;
    final View arrowBlock;
    final TextView actionButton;
    final TextView extTextView;
    final GoodGalleryContainer galleryContainer;
    int ownerId;

    public GoodHeaderHolder(ViewGroup parent, boolean showAddToCart) {
        super(R.layout.good_tablet_header, parent);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        pageIndicator = (PageIndicator) findView(R.id.page_indicator);
        groupIconView = (VKImageView) findView(R.id.groupIcon);
        groupNameView = (TextView) findView(R.id.groupName);
        groupCategoryView = (TextView) findView(R.id.groupCategory);
        goodNameView = (TextView) findView(R.id.goodName);
        goodPriceView = (TextView) findView(R.id.goodPrice);
        titleView = (TextView) findView(android.R.id.text1);
        subtitleView = (TextView) findView(android.R.id.text2);
        arrowBlock = findView(R.id.arrowBlock);
        actionButton = (TextView) findView(android.R.id.button1);
        extTextView = (TextView) findView(R.id.extText);
        galleryContainer = (GoodGalleryContainer) findView(R.id.goodGalleryContainer);

        // Selects the tablet variant of the gallery container.
        galleryContainer.setIsTablet(true);

        findView(R.id.groupBlock).setOnClickListener(this);

        // The chevron drawable is tinted with a fixed colour and set as the icon's background.
        findView(android.R.id.icon).setBackgroundDrawable(
                new TintedDrawable(getDrawable2(R.drawable.ic_chevron_right_24), -5591373)
        );

        // Without the flag, the button keeps the label from the layout.
        if (showAddToCart) {
            actionButton.setText(R.string.market_cart_add);
        }
    }

    @Override
    public final void bind(Object item) {
        final HeaderData data = (HeaderData) item;

        // Handles photos the same way as GoodGalleryHolder.bind: null yields no pages, and the
        // indicator appears only for two or more photos.
        Photo[] photos = data.good.photos;
        if (photos == null) {
            pageIndicator.setVisibility(View.GONE);
            pagerAdapter.setPhotos(new Photo[0]);
        } else {
            pageIndicator.setCountOfPages(photos.length);
            pageIndicator.setVisibility(photos.length > 1 ? View.VISIBLE : View.GONE);
            pagerAdapter.setPhotos(photos);
        }

        goodNameView.setText(data.good.title);
        goodPriceView.setText(data.good.price);

        subtitleView.setText(data.subtitle);

        if (data.groupClickListener == null) {
            arrowBlock.setVisibility(View.GONE);
        } else {
            arrowBlock.setVisibility(View.VISIBLE);
            arrowBlock.setOnClickListener(data.groupClickListener);
        }

        groupNameView.setText(data.groupName);
        groupCategoryView.setText(data.good.category);
        // The icon URL is read from HeaderData's groupCategory field, while the category text
        // above comes from the good itself.
        groupIconView.load(data.groupCategory);

        // Stored for onClick; a value of 0 makes a tap on the group block do nothing.
        ownerId = data.good.ownerId;

        actionButton.setOnClickListener(data.actionClickListener);
        // The button is enabled only when availability is 0; any other value disables it.
        ViewUtils.setEnabled(actionButton, data.good.availability == 0);

        extTextView.setText(data.extText);
    }

    @Override
    public final void onClick(View v) {
        // Only the group block is registered with this listener here. The id check and the
        // non-zero owner guard keep other views and unset owners from navigating.
        if (v.getId() == R.id.groupBlock && ownerId != 0) {
            new BaseProfileFragment.ProfileArgs(ownerId).go(itemView.getContext());
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        pageIndicator.setCurrentPage(position, true);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
