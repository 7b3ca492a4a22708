/*
 * Shows birthdays as a sectioned grid with three groups: today, tomorrow and upcoming. loadPage
 * reads all three groups from the cache on a background pool and builds the sections there. It
 * then posts the result to the main thread, where it replaces the segmenter and refreshes the list
 * if the fragment is started. Tapping a row opens that user's profile. The gift button, shown only
 * on today's birthdays, opens the gift catalog for that user.
 */
package sova.x.fragments.gifts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.thread.ThreadPools;
import com.vk.core.drawable.TintedDrawable;
import com.vk.profile.base.BaseProfileFragment;

import java.util.List;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.x.callbacks.ItemClickListener;
import sova.app.cache.Cache;
import sova.x.fragments.base.SegmenterFragment;
import sova.ui.holder.BaseHolder;
import sova.ui.holder.UserHolder;
import sova.x.ui.recyclerview.RecyclerDecoration;
import sova.x.ui.recyclerview.SpanLayoutManager;
import sova.x.ui.util.SectionedList;
import sova.x.ui.util.Segmenter;

public class BirthdaysFragment extends SegmenterFragment<Cache.BirthdayEntry> implements ItemClickListener {
    List<Cache.BirthdayEntry> todayBirthdays;
    List<Cache.BirthdayEntry> tomorrowBirthdays;
    List<Cache.BirthdayEntry> upcomingBirthdays;
    /**
     * Set in onStart and cleared in onStop. It is read on the main thread to decide whether
     * freshly loaded sections should refresh the views.
     */
    boolean isStarted;

    /**
     * Starts empty, so the adapter has no sections until the first load replaces this reference.
     */
    SectionedList segmenter = new SectionedList();
    /**
     * Math.max keeps the divider at least 1 px thick even where dp(0.5f) comes out as 0. The color
     * is black at alpha 0x0F.
     */
    final RecyclerDecoration decoration = new RecyclerDecoration(
            getAdapter(), Math.max(1, Dimens.dp(0.5f)), 0x0F000000, Dimens.dp(8));

    /**
     * Opens the gift catalog for the tapped profile with "birthdays" as the ref. The fragment's
     * own onItemClick opens the profile page instead.
     */
    final ItemClickListener<UserProfile> profileClickListener = new ItemClickListener() {
        @Override
        public final void onItemClick(Object profile) {
            GiftsCatalogFragment.open(getActivity(), (UserProfile) profile, "birthdays");
        }
    };

    @Override
    public final void onItemClick(Object profile) {
        UserProfile p = (UserProfile) profile;
        if (p != null) {
            new BaseProfileFragment.ProfileArgs(p.uid).startNow(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeRefreshEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.birthdays_title);
    }

    @Override
    protected final SpanLayoutManager createItemDecoration() {
        SpanLayoutManager layoutManager = super.createItemDecoration();
        // The divider decoration is added with the fragment's horizontal padding on both sides.
        // The superclass's layout manager is returned unchanged.
        list.addItemDecoration(decoration.setPaddings(horizontalPadding, horizontalPadding));
        return layoutManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    protected final Segmenter getSegmenter() {
        return segmenter;
    }

    @Override
    protected final SegmenterAdapter<Cache.BirthdayEntry, ?> createAdapter() {
        return new SegmenterAdapter<Cache.BirthdayEntry, BaseHolder<Cache.BirthdayEntry>>() {
            @Override
            public final BaseHolder<Cache.BirthdayEntry> createItemHolder(ViewGroup container) {
                // Row taps go to the fragment's onItemClick, which opens the profile. The action
                // button goes to profileClickListener, which opens the gift catalog.
                return new BirthdayViewHolder(container).setItemClickListener(BirthdaysFragment.this).setActionClickListener(profileClickListener);
            }

            @Override
            public final String getSectionLabel(int sectionIndex, int position) {
                return ((UserProfile) getSegmenter().getItem(sectionIndex)).photo;
            }

            @Override
            public final int getExtraCount() {
                return 1;
            }
        };
    }

    @Override
    protected final int getColumnCount() {
        // Two columns on tablets, one elsewhere.
        return isTablet ? 2 : 1;
    }

    @Override
    protected final void loadPage(int offset, int count) {
        // offset and count are ignored, and all three lists load at once off the UI thread.
        // Sections are built on that thread into a new list, and a null or empty list adds no section.
        ThreadPools.asyncTaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                todayBirthdays = Cache.getTodayBirthdays();
                tomorrowBirthdays = Cache.getTomorrowBirthdays();
                upcomingBirthdays = Cache.getUpcomingBirthdays();
                final SectionedList sections = new SectionedList();

                if (todayBirthdays != null && !todayBirthdays.isEmpty())
                    sections.addSection(todayBirthdays, VKApplication.appContext.getString(R.string.today_cap));

                if (tomorrowBirthdays != null && !tomorrowBirthdays.isEmpty())
                    sections.addSection(tomorrowBirthdays, VKApplication.appContext.getString(R.string.tomorrow_cap));

                if (upcomingBirthdays != null && !upcomingBirthdays.isEmpty())
                    sections.addSection(upcomingBirthdays, VKApplication.appContext.getString(R.string.upcoming_birthdays));

                // The loaded sections replace the segmenter on the UI thread even when stopped; only
                // the UI update is skipped.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        segmenter = sections;
                        if (isStarted) {
                            // loaded is set here only when started. A result that arrives while
                            // stopped replaces the data without marking it loaded in this code, so
                            // onActivityCreated may start another load.
                            loaded = true;
                            dataLoaded();
                            updateList();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts a load only when none has been marked complete, so recreating the activity does
        // not refetch data already shown.
        if (!loaded)
            startLoading();
    }

    final class BirthdayViewHolder extends UserHolder<Cache.BirthdayEntry> {
        private final TextView infoView;

        protected BirthdayViewHolder(ViewGroup parent) {
            super(parent, R.layout.user_item_birthday, true, false, true);
            infoView = (TextView) findView(R.id.info);

            // The gift icon is tinted opaque 0xFF5181B8. It is set as the left compound drawable
            // on a TextView, or as the image on an ImageView; another view type gets no icon.
            if (actionView instanceof TextView) {
                TextView view = (TextView) actionView;
                view.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_gift_24), 0xFF5181B8), null, null, null);
            } else if (actionView instanceof ImageView) {
                ImageView view = (ImageView) actionView;
                view.setImageDrawable(new TintedDrawable(view.getContext().getResources().getDrawable(R.drawable.ic_gift_24), 0xFF5181B8));
            }
        }

        @Override
        public final void bind(Cache.BirthdayEntry object) {
            bindEntry(object);
        }

        /**
         * The profile is cast, so it must really be a BirthdayEntry at runtime or a
         * ClassCastException is thrown.
         */
        public final void bindProfile(UserProfile profile) {
            bindEntry((Cache.BirthdayEntry) profile);
        }

        private void bindEntry(Cache.BirthdayEntry entry) {
            super.bind(entry);

            // Layouts that have an info view show subtitle and info separately and hide info when
            // it is empty. Other layouts show the combined fullSubtitle in the subtitle view.
            if (infoView != null) {
                subtitleView.setText(entry.subtitle);
                infoView.setText(entry.info);
                infoView.setVisibility(TextUtils.isEmpty(entry.info) ? View.GONE : View.VISIBLE);
            } else {
                subtitleView.setText(entry.fullSubtitle);
            }

            // The gift button appears only for birthdays falling today.
            actionView.setVisibility(entry.isToday ? View.VISIBLE : View.GONE);
        }
    }
}
