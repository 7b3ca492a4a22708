package sova.x.live.views.da;

import java.util.List;
import java.util.Map;

import sova.x.api.models.DonationAlertsField;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

/**
 * The donation dialog of a live broadcast (a donation through the broadcaster's alerts service):
 * the amount and message form, then the payer's contact fields for the chosen payment method.
 */
public interface DaContract {

    interface Presenter extends BasePresenter {
        /** Loads the broadcaster's donation settings and shows the first form. */
        void load();

        void onResume();

        void onPause();

        void retry();

        boolean isAmountValid(int amount);

        int getMinAmount();

        int getMaxCommentLength();

        boolean isCommentValid(String comment);

        void sendDonation(int amount, String message);

        /** Picks the payment method by its position in the list the view shows. */
        void selectPayin(int position);

        void pay();
    }

    interface DonationAlertsContract extends BaseView<Presenter> {
        void resetViews();

        void showProgress(boolean visible);

        void showError(String text);

        void hideError();

        void showDonationForm();

        void showPayinSelector();

        void setPayins(List<String> names);

        void setPayinSelection(boolean visible, int position, boolean animate);

        void setMaxCommentLength(int length);

        /** The amount field's state: whether the amount is valid and whether to say so. */
        void setAmountState(boolean valid, boolean showError);

        void setAmount(int amount);

        /** The payer's fields: the e-mail field and the chosen method's own fields. */
        void showFields(DonationAlertsField field, Map<String, DonationAlertsField> fields);

        void showFormTwo();

        void showMobileForm();

        void hideForm();

        void dismiss();
    }
}
