/*
 * Queues incoming text and gift donations and shows them one card at a time in the container. New
 * cards go to a priority queue or a capped regular queue. showNext peeks the priority head first,
 * and the shown card stays in its queue until dismissCurrent removes it. A 7-second Handler task
 * dismisses the card and shows the next, and tapping a card does the same through skipCurrent. A
 * repeated gift from the same user raises a combo counter instead of adding a card.
 */
package sova.x.live.views.donation;

import android.os.Handler;

import com.vk.profile.base.BaseProfileFragment;

import java.util.LinkedList;
import java.util.List;

import sova.x.UserProfile;
import sova.api.VideoFile;
import sova.x.api.models.CatalogedGift;
import sova.x.live.api.EventBus;
import sova.x.live.api.LiveUserRepository;
import sova.x.live.api.models.LiveCountersEvent;
import sova.x.live.api.models.LiveShowEvent;
import sova.x.live.api.models.LiveStatsModel;
import sova.x.live.views.donation.view.DonationView;

public final class DonationPresenterImpl implements DonationContracts.DonationPresenter {
    private final DonationContracts.DonationContainer view;
    private final EventBus sender;
    private final LiveUserRepository giftHelper;
    /**
     * Holds zero-price gift cards, at most five including the one shown.
     */
    private final LinkedList<DonationView> regularQueue = new LinkedList<>();
    /**
     * Holds text donations and gifts with a positive sent price, with no size limit.
     */
    private final LinkedList<DonationView> priorityQueue = new LinkedList<>();
    /**
     * The card on screen, or null. It is also still an element of one of the queues.
     */
    private DonationView current;
    private Handler handler;
    private Runnable hideTask;
    private VideoFile video;

    public DonationPresenterImpl(final VideoFile video, final DonationContracts.DonationContainer view) {
        sender = EventBus.getInstance();
        giftHelper = LiveUserRepository.getInstance();
        this.view = view;
        this.video = video;
    }

    private synchronized void enqueue(final DonationView v) {
        if (v.getGiftModel() != null) {
            if (v.getRealSendedPrice() > 0) {
                priorityQueue.add(v);
            } else {
                // A sixth zero-price gift is dropped and no card is queued for it.
                if (regularQueue.size() < 5) {
                    regularQueue.add(v);
                }
            }
        } else {
            priorityQueue.add(v);
        }
    }

    private synchronized void showNext() {
        // Only one card is shown at a time, and later ones wait for dismissCurrent to clear this.
        if (null != current) {
            return;
        }

        if (priorityQueue.size() > 0) {
            // peek leaves the card in the queue, so dismissCurrent must remove it later, and combo
            // matching in addGiftDonation still finds it.
            current = priorityQueue.peek();
        } else if (regularQueue.size() > 0) {
            current = regularQueue.peek();
        }

        if (current != null) {
            view.addView2(current);
            current.slideOut();
            current.showCombo();
            scheduleHide();
        }
    }

    private synchronized void dismissCurrent() {
        if (current != null) {
            current.slideIn();
            // The card sits in only one queue, so removing it from the other has no effect.
            regularQueue.remove(current);
            priorityQueue.remove(current);
            current = null;
        }
    }

    @Override
    public final void clearItems() {
        // Removes every queued card from the layout, including the one shown, since it is still
        // queued.
        for (final DonationView v : regularQueue) {
            v.removeFromParent();
        }
        for (final DonationView v : priorityQueue) {
            v.removeFromParent();
        }
        regularQueue.clear();
        priorityQueue.clear();
        current = null;
    }

    @Override
    public final void onAttach() {
    }

    @Override
    public final void onDetach() {
    }

    @Override
    public final void release() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        // Cancels the pending hide so no card is dismissed after release.
        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
            handler = null;
            hideTask = null;
        }
    }

    /**
     * A card matches when both its user uid and its gift id equal the new donation's. Only the
     * first match gets its combo raised.
     */
    private static boolean incrementExisting(final List<DonationView> list, final CatalogedGift gift, final UserProfile profile) {
        for (final DonationView v : list) {
            if (v.getUserModel() != null
                    && v.getGiftModel() != null
                    && v.getUserModel().uid == profile.uid
                    && v.getGiftModel().gift.id == gift.gift.id) {
                v.incrementCombo();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void addGiftDonation(final CatalogedGift gift, final UserProfile user, final int sendedPrice) {
        boolean incremented = false;
        // Example: the shown card is user 7 with gift 3 in the priority queue. Another gift 3 from
        // user 7 raises that card's combo here and no new card is made. The check below then
        // refreshes the badge and restarts the 7-second timer.
        if (priorityQueue.size() > 0) {
            incremented = incrementExisting(priorityQueue, gift, user);
        }
        if (!incremented && regularQueue.size() > 0) {
            incremented = incrementExisting(regularQueue, gift, user);
        }

        if (!incremented) {
            final DonationView view = new DonationView(this.view.getContext());
            view.setPresenter(this);
            view.bind(null, gift, user, sendedPrice, video, LiveUserRepository.isProfileAllowed(user));
            enqueue(view);
        }

        boolean currentUpdated = false;
        if (current != null
                && current.getUserModel() != null
                && current.getGiftModel() != null
                && current.getUserModel().uid == user.uid
                && current.getGiftModel().gift.id == gift.gift.id) {
            currentUpdated = true;
            current.showCombo();
            scheduleHide();
        }

        if (!currentUpdated) {
            showNext();
        }
    }

    /**
     * Cancels any earlier timer first, so each call restarts the full 7 seconds and only one hide
     * task is pending.
     */
    private void scheduleHide() {
        if (handler != null) {
            handler.removeCallbacks(hideTask);
            handler = null;
            hideTask = null;
        }
        hideTask = new Runnable() {
            @Override
            public final void run() {
                dismissCurrent();
                showNext();
            }
        };
        // Handler binds to the Looper of the calling thread, so the task runs on that thread.
        handler = new Handler();
        handler.postDelayed(hideTask, 7000);
    }

    @Override
    public final void addTextDonation(final String text, final UserProfile profile) {

        final DonationView view = new DonationView(this.view.getContext());
        view.setPresenter(this);
        view.bind(text, null, profile, 0, video, LiveUserRepository.isProfileAllowed(profile));
        enqueue(view);
        showNext();
    }

    @Override
    public final void openProfile(final int userId) {
        new BaseProfileFragment.ProfileArgs(userId).open(view.getContext());
    }

    @Override
    public final void loadGifts() {

        sender.post(LiveCountersEvent.create());
        sender.post(LiveStatsModel.create());

        final LiveShowEvent event = LiveShowEvent.create().withVideo(video);
        sender.post(event);
    }

    @Override
    public final void skipCurrent() {
        dismissCurrent();
        showNext();
    }

    private io.reactivex.disposables.Disposable subscription;
}
