/*
 * Backs one donation form field with a view and a presenter. The view inflates an input box and a
 * status line under it. Its focus and text listeners pass the cleaned input and a has-text flag to
 * the presenter's validate, then redraw the status line from the result. Every edit also writes
 * the cleaned text into the field's defaultValue. setPresenter must run before any focus or text
 * event, because every listener reads the presenter; for phone fields it also adds the formatter
 * whose separators getValue strips.
 */
package sova.x.live.views.da.field;

import sova.x.api.models.DonationAlertsField;
import sova.x.live.base.BasePresenter;
import sova.x.live.base.BaseView;

/**
 * Pairs a presenter that validates a field's text and exposes its DonationAlertsField with a view
 * that draws the input hint and the status line below it.
 */
public interface DonationAlertsContract {
    interface DonationAlertsPresenter extends BasePresenter {
        boolean validate(String value, boolean checkByWatcher);

        DonationAlertsField getField();

    }

    interface DonationAlertsView extends BaseView<DonationAlertsPresenter> {
        void setStatus(boolean inputIsValid, boolean hintIsField, boolean showValidationText);

        void setHint(String value, boolean isField);

    }
}
