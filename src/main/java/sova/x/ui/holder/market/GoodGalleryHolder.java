/*
 * Shows a good's photos in a swipeable ViewPager with a page indicator and opens a full-screen
 * PhotoViewer when a page is tapped. bind hands the photo array to PhotoPagerAdapter, which
 * rebuilds its pages only when the content changes. The holder's page-change callback keeps the
 * indicator on the selected page. GoodHeaderHolder reuses PhotoPagerAdapter as well. The adapter
 * passed to the viewer reports the on-screen rectangle of the image inside the tapped page.
 */
package sova.x.ui.holder.market;

import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.dto.photo.Photo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sova.x.PhotoViewer;
import sova.x.R;
import sova.ui.holder.BaseHolder;
import sova.ui.widget.GoodGalleryContainer;
import sova.ui.widget.PageIndicator;
import sova.ui.widget.StateListenersImageView;
import sova.app.utils.ActivityUtils;

public final class GoodGalleryHolder extends BaseHolder<Photo[]> implements ViewPager.OnPageChangeListener {

    final PageIndicator pageIndicator;
    final ViewPager pager;
    final PhotoPagerAdapter pagerAdapter;
    final GoodGalleryContainer galleryContainer;

    public GoodGalleryHolder(ViewGroup parent) {
        super(R.layout.good_gallery, parent);
        pageIndicator = (PageIndicator) findView(R.id.page_indicator);
        pager = (ViewPager) findView(R.id.pager);
        pagerAdapter = new PhotoPagerAdapter(pager, this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        galleryContainer = (GoodGalleryContainer) findView(R.id.goodGalleryContainer);
        // Selects the phone variant of the container; GoodHeaderHolder passes true for the tablet
        // variant.
        galleryContainer.setIsTablet(false);
    }

    @Override
    public final void bind(Photo[] item) {
        Photo[] photos = item;
        // A null array is treated as empty: the adapter receives a zero-length array and the
        // indicator is hidden. A single photo also hides the indicator, while two or more photos
        // show it.
        if (photos == null) {
            pageIndicator.setVisibility(View.GONE);
            pagerAdapter.setPhotos(new Photo[0]);
        } else {
            pageIndicator.setCountOfPages(photos.length);
            pageIndicator.setVisibility(photos.length > 1 ? View.VISIBLE : View.GONE);
            pagerAdapter.setPhotos(photos);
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

    /**
     * Builds one inflated page per photo. The ViewPager reference lets the viewer callback compare
     * the viewer's position with the pager's current item.
     */
    public static final class PhotoPagerAdapter extends PagerAdapter {
        ViewPager viewPager;
        BaseHolder holder;
        private Photo[] photos = null;

        public PhotoPagerAdapter(ViewPager viewPager, BaseHolder holder) {
            this.viewPager = viewPager;
            this.holder = holder;
        }

        /**
         * Arrays.equals compares element by element and treats two nulls as equal, so rebinding
         * the same photos skips notifyDataSetChanged and the pages are not rebuilt. The first bind
         * with an empty array still notifies, because the field starts as null.
         */
        public final void setPhotos(Photo[] photos) {
            if (!Arrays.equals(photos, this.photos)) {
                this.photos = photos;
                notifyDataSetChanged();
            }
        }

        @Override
        public final int getCount() {
            return photos == null ? 0 : photos.length;
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as removed on
            // notifyDataSetChanged. All pages are then destroyed and re-instantiated with the new
            // photos instead of being reused at stale positions.
            return POSITION_NONE;
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            final View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.good_photo_item, container, false);
            final StateListenersImageView image = (StateListenersImageView) view.findViewById(R.id.image);

            // Asks for a version at least 480px wide, or the container's measured width if that is
            // larger. Before the first measure that width is 0, so 480 is used.
            final Photo.Image size = photos[position].getImageByWidth(Math.max(480, container.getMeasuredWidth()));
            container.addView(view);
            container.requestLayout();

            image.load(size.url);

            // Removes the most recently registered attach-state listener on the image, if there is
            // one, and leaves any earlier listeners in place.
            final List<View.OnAttachStateChangeListener> list = image.getOnAttachStateChangeListeners();
            if (!list.isEmpty()) {
                image.removeOnAttachStateChangeListener(list.get(list.size() - 1));
            }

            // Copies the array into a list captured by the click handler; the viewer receives this
            // list, with the page position as its starting index.
            final List<Photo> photoList = new ArrayList<Photo>();
            Collections.addAll(photoList, photos);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View clickedView) {
                    final PhotoViewer photoViewer = new PhotoViewer(ActivityUtils.getActivity(container.getContext()),
                            photoList, position, new PhotoViewer.PhotoViewerAdapter() {
                        @Override
                        public final void getPhotoBounds(int currentViewPosition, Rect globalImageSize, Rect globalThubmSize) {
                            // Bounds are filled only when the viewer is at the same index the
                            // pager currently shows; otherwise both rectangles are left untouched.
                            if (clickedView != null && viewPager != null && currentViewPosition == viewPager.getCurrentItem()) {
                                int[] screenPos = { 0, 0 };
                                clickedView.getLocationInWindow(screenPos);

                                // Fit the image's aspect ratio inside the clicked view
                                if (size.height == 0 || size.width == 0 || size.height == size.width) {
                                    // Unknown dimensions or a square image use the whole rectangle
                                    // of the view.
                                    globalImageSize.set(screenPos[0], screenPos[1],
                                            screenPos[0] + clickedView.getWidth(),
                                            screenPos[1] + clickedView.getHeight());
                                } else if (size.width > size.height) {
                                    // Example: view 300 wide and 300 tall, image 800x400 gives
                                    // 300*400/800 = 150 high, offset (300-150)/2 = 75 from the
                                    // top. Integer division truncates.
                                    int width = clickedView.getWidth() * size.height / size.width;
                                    int dx = (clickedView.getHeight() - width) / 2;
                                    globalImageSize.set(screenPos[0], screenPos[1] + dx,
                                            screenPos[0] + clickedView.getWidth(),
                                            screenPos[1] + dx + width);
                                } else if (size.width < size.height) {
                                    // A portrait image is fitted to the view's height and centred
                                    // horizontally. Example: a 300x300 view and a 400x800 image
                                    // give 300*400/800 = 150 wide, offset (300-150)/2 = 75 from
                                    // the left.
                                    int width = clickedView.getHeight() * size.width / size.height;
                                    int dx = (clickedView.getWidth() - width) / 2;
                                    globalImageSize.set(screenPos[0] + dx, screenPos[1],
                                            screenPos[0] + dx + width,
                                            screenPos[1] + clickedView.getHeight());
                                }
                            }
                        }
                    });
                    photoViewer.init();
                    photoViewer.prepare();
                    // The total is the full array length, matching the list passed to the viewer.
                    photoViewer.setTotalCount(photos.length);
                    photoViewer.show();
                }
            });

            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // object is the View returned by instantiateItem, which is why isViewFromObject can
            // compare by identity.
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
