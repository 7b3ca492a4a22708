/*
 * Groups the view and presenter interfaces of the donation feed. The container hosts cards, and
 * the presenter receives text and gift donations and the user actions that come from the cards.
 */
package sova.x.live.views.donation;

import sova.x.UserProfile;
import sova.x.api.models.CatalogedGift;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;
import sova.x.live.views.donation.view.DonationView;

public interface DonationContracts {

    interface DonationContainer extends BaseView<DonationPresenter> {
        void addView2(final DonationView v);

        void clearItems();

        void detach();
    }

    interface DonationActions extends BasePresenter {
        void addTextDonation(final String text, final UserProfile profile);

        /**
         * sendedPrice is stored on the card, and a positive value puts the gift ahead of
         * zero-price gifts when DonationPresenterImpl queues it.
         */
        void addGiftDonation(final CatalogedGift gift, final UserProfile profile, final int sendedPrice);
    }

    interface DonationPresenter extends DonationActions {
        void openProfile(final int userId);

        void loadGifts();

        void skipCurrent();

        void clearItems();

        void onAttach();

        void onDetach();
    }
}
