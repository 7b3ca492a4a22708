/*
 * Builds a popup dialog entirely in code and shows it one stage at a time: a progress wheel, an
 * error line with retry, the first form (amount, comment, payment method spinner, send), the
 * second form (amount header, payer fields, pay) and a mobile confirmation note. Clicks are
 * checked here before they reach the presenter. Send parses and validates the amount and the
 * comment, and pay validates every field view. The presenter then decides which stage is visible
 * through the show and hide methods. Field views are rebuilt by showFields and released together
 * with the dialog.
 */
package sova.x.live.views.da;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sova.x.Density;
import sova.x.R;
import sova.x.api.models.DonationAlertsField;
import sova.x.live.views.da.field.DonationAlertsFieldView;
import sova.x.live.views.da.field.DonationAlertsPresenterImpl;

/**
 * The donation dialog over a live page: amount, message and payment method; then the payer's
 * fields; then (mobile payment) the note to confirm on the phone.
 */
public final class DaView extends PopupWindow implements DaContract.DonationAlertsContract {

    private final Context context;
    private final ProgressBar progress;
    private final TextView errorText;
    private final Button retryButton;
    private final LinearLayout formOne;
    private final EditText amountInput;
    private final EditText commentInput;
    private final TextView amountError;
    private final Spinner payinSelector;
    private final LinearLayout formTwo;
    private final TextView amountText;
    private final LinearLayout fieldsHolder;
    private final TextView mobileText;
    /**
     * The field views now on screen, in display order; onPayClicked validates them and showFields
     * and release release them.
     */
    private final List<DonationAlertsFieldView> fieldViews = new ArrayList<>();
    /**
     * Set by setPresenter; the click handlers and setAmountState call it without a null check, so
     * it has to be set before the dialog takes input.
     */
    private DaContract.Presenter presenter;
    /**
     * False until the spinner listener has fired once after setPayins, so that first callback is
     * not forwarded.
     */
    private boolean payinsBound;

    public DaView(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        int padding = Density.dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        progress = new ProgressBar(context);
        root.addView(progress, new LinearLayout.LayoutParams(Density.dp(40), Density.dp(40)));
        errorText = new TextView(context);
        root.addView(errorText);
        retryButton = new Button(context);
        retryButton.setText(R.string.live_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.retry();
            }
        });
        root.addView(retryButton);

        formOne = new LinearLayout(context);
        formOne.setOrientation(LinearLayout.VERTICAL);
        amountInput = new EditText(context);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setHint(R.string.live_da_amount);
        formOne.addView(amountInput);
        amountError = new TextView(context);
        amountError.setTextColor(Color.RED);
        formOne.addView(amountError);
        commentInput = new EditText(context);
        commentInput.setHint(R.string.comment);
        formOne.addView(commentInput);
        payinSelector = new Spinner(context);
        formOne.addView(payinSelector);
        Button send = new Button(context);
        send.setText(R.string.live_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked();
            }
        });
        formOne.addView(send);
        root.addView(formOne);

        formTwo = new LinearLayout(context);
        formTwo.setOrientation(LinearLayout.VERTICAL);
        amountText = new TextView(context);
        formTwo.addView(amountText);
        fieldsHolder = new LinearLayout(context);
        fieldsHolder.setOrientation(LinearLayout.VERTICAL);
        formTwo.addView(fieldsHolder);
        Button pay = new Button(context);
        pay.setText(R.string.live_da_pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClicked();
            }
        });
        formTwo.addView(pay);
        root.addView(formTwo);

        mobileText = new TextView(context);
        mobileText.setText(R.string.live_da_mobile_confirm);
        mobileText.setGravity(Gravity.CENTER);
        root.addView(mobileText);

        // The whole column sits in a scroll view so a long list of payer fields stays reachable
        // when the keyboard or a small screen cuts the height.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
        // Every stage starts hidden; resetViews does not touch the presenter, so calling it before
        // setPresenter is fine.
        resetViews();
    }

    private void onSendClicked() {
        // Empty text counts as 0, which leaves the presenter's isAmountValid to reject it; text
        // too large for an int, such as 99999999999, throws NumberFormatException and shows the
        // amount error instead.
        String amountString = amountInput.getText().toString().trim();
        int amount;
        try {
            amount = TextUtils.isEmpty(amountString) ? 0 : Integer.parseInt(amountString);
        } catch (NumberFormatException e) {
            setAmountState(false, true);
            return;
        }
        if (!presenter.isAmountValid(amount)) {
            setAmountState(false, true);
            return;
        }
        // A valid amount clears its error line before the comment is checked; an invalid comment
        // stops the send with no message from this view.
        setAmountState(true, false);
        String comment = commentInput.getText().toString();
        if (presenter.isCommentValid(comment)) {
            presenter.sendDonation(amount, comment);
        }
    }

    private void onPayClicked() {
        boolean valid = true;
        // The &= keeps the loop going past a failure, so each field runs validateInput(true) and
        // shows its own error; pay runs only if all pass, and also when there are no fields.
        for (DonationAlertsFieldView fieldView : fieldViews) {
            valid &= fieldView.validateInput(true);
        }
        if (valid) {
            presenter.pay();
        }
    }

    @Override
    public void setPresenter(DaContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void resetViews() {
        // Hides every stage but keeps the typed amount, the comment and the spinner's items.
        progress.setVisibility(View.GONE);
        hideError();
        hideForm();
        mobileText.setVisibility(View.GONE);
    }

    @Override
    public void showProgress(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(String text) {
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideError() {
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void showDonationForm() {
        formOne.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPayinSelector() {
        payinSelector.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPayins(List<String> names) {
        // Clearing the flag before the new adapter makes the listener skip the selection the
        // spinner reports for this new list too.
        payinsBound = false;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        payinSelector.setAdapter(adapter);
        payinSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call reports the initial selection, which the presenter already holds.
                if (payinsBound) {
                    presenter.selectPayin(position);
                }
                payinsBound = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void setPayinSelection(boolean visible, int position, boolean animate) {
        payinSelector.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Before setPayins, or with a position past the list, only the visibility changes and the
        // selection is left alone.
        if (payinSelector.getAdapter() != null && position < payinSelector.getAdapter().getCount()) {
            payinSelector.setSelection(position, animate);
        }
    }

    @Override
    public void setMaxCommentLength(int length) {
        // Zero or less leaves any earlier filter in place.
        if (length > 0) {
            commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }
    }

    @Override
    public void setAmountState(boolean valid, boolean showError) {
        amountError.setVisibility(!valid && showError ? View.VISIBLE : View.GONE);
        // The text is always the minimum-amount message, even while hidden; with a minimum of 50
        // it is the string formatted with 50.
        amountError.setText(context.getString(R.string.live_da_min_amount, presenter.getMinAmount()));
    }

    @Override
    public void setAmount(int amount) {
        amountText.setText(context.getString(R.string.live_da_amount_value, amount));
    }

    @Override
    public void showFields(DonationAlertsField field, Map<String, DonationAlertsField> fields) {
        // Old views are removed and released before new ones are built, so repeated calls do not
        // stack fields. The common field goes first, then the method's fields in the map's
        // iteration order.
        fieldsHolder.removeAllViews();
        for (DonationAlertsFieldView fieldView : fieldViews) {
            fieldView.release();
        }
        fieldViews.clear();
        addField(field);
        for (DonationAlertsField payinField : fields.values()) {
            addField(payinField);
        }
    }

    private void addField(DonationAlertsField field) {
        // Each field gets its own view and presenter. The view is given its presenter before start
        // runs, and it is kept in fieldViews for validation and release.
        DonationAlertsFieldView fieldView = new DonationAlertsFieldView(context);
        DonationAlertsPresenterImpl fieldPresenter = new DonationAlertsPresenterImpl(field, fieldView);
        fieldView.setPresenter(fieldPresenter);
        fieldPresenter.start();
        fieldsHolder.addView(fieldView);
        fieldViews.add(fieldView);
    }

    @Override
    public void showFormTwo() {
        formTwo.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMobileForm() {
        mobileText.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideForm() {
        // Leaves progress, the error line and the mobile note as they are.
        formOne.setVisibility(View.GONE);
        formTwo.setVisibility(View.GONE);
    }

    @Override
    public void pause() {
        // Unlike the click handlers, the lifecycle calls tolerate a missing presenter.
        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void resume() {
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void release() {
        // Releases the dialog's presenter first, then each field view.
        if (presenter != null) {
            presenter.release();
        }
        for (DonationAlertsFieldView fieldView : fieldViews) {
            fieldView.release();
        }
    }
}
