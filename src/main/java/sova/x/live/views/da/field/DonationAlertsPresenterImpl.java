/*
 * Holds one DonationAlertsField for its view. start draws the initial hint and status. validate
 * decides whether the field's text is acceptable.
 */
package sova.x.live.views.da.field;

import android.text.TextUtils;

import sova.x.api.models.DonationAlertsField;

public final class DonationAlertsPresenterImpl implements DonationAlertsContract.DonationAlertsPresenter {
    private DonationAlertsContract.DonationAlertsView view;
    private DonationAlertsField field;

    public DonationAlertsPresenterImpl(DonationAlertsField field, DonationAlertsContract.DonationAlertsView donationAlertsView) {
        this.view = donationAlertsView;
        this.field = field;
        // Clears any earlier text, so the field starts empty until the view writes the first edit.
        this.field.defaultValue = "";
    }

    @Override
    public final void start() {
        if (TextUtils.isEmpty(field.value)) {
            view.setHint(field.placeholder, false);
        } else {
            view.setHint(field.value, true);
        }
        // hintIsField is true, so the view starts by showing the field's format.
        view.setStatus(true, true, false);
    }

    @Override
    public final boolean validate(String value, boolean hasText) {
        if (hasText) {
            return value.matches(field.regexValidation);
        }
        return !TextUtils.isEmpty(field.value);
    }

    @Override
    public final DonationAlertsField getField() {
        return field;
    }

    @Override
    public final void pause() {
    }

    @Override
    public final void resume() {
    }

    @Override
    public final void release() {
    }
}
