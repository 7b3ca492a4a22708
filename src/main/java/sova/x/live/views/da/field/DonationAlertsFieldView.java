package sova.x.live.views.da.field;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.R;

public final class DonationAlertsFieldView extends LinearLayout implements DonationAlertsContract.DonationAlertsView {
    private DonationAlertsContract.DonationAlertsPresenter presenter;
    private final EditText input;
    private final TextView hint;
    /**
     * True while the input is non-empty; it is set only in afterTextChanged. Validation receives
     * it, so an empty input is judged by the field's preset value rather than by the regex.
     */
    private boolean hasText;

    public final DonationAlertsContract.DonationAlertsPresenter getPresenter() {
        return presenter;
    }

    public DonationAlertsFieldView(Context context) {
        this(context, null);
    }

    private DonationAlertsFieldView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private DonationAlertsFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, 0);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the children it just added.
        View inflate = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.da_field, this, true);
        this.hint = (TextView) inflate.findViewById(R.id.daFieldHint);
        this.input = (EditText) inflate.findViewById(R.id.daFieldInput);
        // When the input gains focus, the grey placeholder becomes the input hint. When it loses
        // focus while empty, the hint becomes the preset value in black, or the placeholder if
        // there is none, and the status line shows the field's format. When it loses focus with
        // text, the status line shows the label or the error text in grey.
        this.input.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus) {
                DonationAlertsFieldView.this.setHint(DonationAlertsFieldView.this.presenter.getField().placeholder, false);
                return;
            }
            if (DonationAlertsFieldView.this.input.getText().length() == 0) {
                if (TextUtils.isEmpty(DonationAlertsFieldView.this.presenter.getField().value)) {
                    DonationAlertsFieldView.this.setHint(DonationAlertsFieldView.this.presenter.getField().placeholder, false);
                } else {
                    DonationAlertsFieldView.this.setHint(DonationAlertsFieldView.this.presenter.getField().value, true);
                }
                DonationAlertsFieldView.this.setStatus(DonationAlertsFieldView.this.presenter.validate(DonationAlertsFieldView.this.getValue(), DonationAlertsFieldView.this.hasText), true, false);
                return;
            }
            DonationAlertsFieldView.this.setStatus(DonationAlertsFieldView.this.presenter.validate(DonationAlertsFieldView.this.getValue(), DonationAlertsFieldView.this.hasText), false, false);
        });
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Runs before the status update, so defaultValue already holds the current cleaned
                // text, for example digits only for a phone field.
                DonationAlertsFieldView.this.presenter.getField().defaultValue = DonationAlertsFieldView.this.getValue();
                if (DonationAlertsFieldView.this.input.getText().length() > 0) {
                    DonationAlertsFieldView.this.hasText = true;
                    DonationAlertsFieldView.this.setStatus(DonationAlertsFieldView.this.presenter.validate(DonationAlertsFieldView.this.getValue(), DonationAlertsFieldView.this.hasText), false, false);
                    return;
                }
                DonationAlertsFieldView.this.hasText = false;
                // Once the text is cleared, the status line goes back to showing the field's
                // format.
                DonationAlertsFieldView.this.setStatus(DonationAlertsFieldView.this.presenter.validate(DonationAlertsFieldView.this.getValue(), DonationAlertsFieldView.this.hasText), true, false);
            }
        });
        setOrientation(VERTICAL);
    }

    /**
     * Returns the input for the field's type: a phone number with its separators removed, plain
     * text for TEXT and EMAIL, and null for any other type. For example "+7 (912) 345-67-89"
     * becomes "+79123456789"; the plus sign is not in the stripped set.
     */
    public final String getValue() {
        String replaceAll = null;
        switch (this.presenter.getField().type) {
            case PHONE:
                // strip the formatting characters added while typing a phone number
                replaceAll = this.input.getText().toString().replaceAll("[-() ./_#*,]*", "");
                break;
            case TEXT:
            case EMAIL:
                replaceAll = this.input.getText().toString();
                break;
        }
        return replaceAll;
    }

    @Override
    public final void setPresenter(DonationAlertsContract.DonationAlertsPresenter presenter) {
        this.presenter = presenter;
        switch (this.presenter.getField().type) {
            case PHONE:
                this.input.setRawInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                this.input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                return;
            case EMAIL:
                this.input.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                return;
            case TEXT:
                this.input.setRawInputType(InputType.TYPE_CLASS_TEXT);
                return;
            default:
                return;
        }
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

    @Override
    public final void setStatus(boolean inputIsValid, boolean hintIsField, boolean showValidationText) {
        if (hintIsField) {
            this.hint.setTextColor(ContextCompat.getColor(getContext(), R.color.live_donation_grey));
            this.hint.setText(this.presenter.getField().format);
            return;
        }
        this.hint.setTextColor(ContextCompat.getColor(getContext(), !showValidationText || inputIsValid ? R.color.live_donation_grey : R.color.live_donation_alert));
        this.hint.setText(inputIsValid ? this.presenter.getField().label : this.presenter.getField().regexValidationErrorText);
    }

    @Override
    public final void setHint(String value, boolean isField) {
        this.input.setHint(value);
        this.input.setHintTextColor(ContextCompat.getColor(getContext(), isField ? R.color.black : R.color.live_donation_grey));
    }

    /**
     * Validates on demand. z is true when the input is empty and the field has a preset value. In
     * that case the preset value is put in the hint, and the status line shows the format instead
     * of an error. The hint change happens even when showErrorInInput is false; only the status
     * line is left untouched.
     */
    public final boolean validateInput(boolean showErrorInInput) {
        boolean isValid = this.presenter.validate(getValue(), this.hasText);
        boolean z = !TextUtils.isEmpty(this.presenter.getField().value) && !this.hasText;
        if (z) {
            setHint(this.presenter.getField().value, true);
        }
        if (showErrorInInput) {
            setStatus(isValid, z, true);
        }
        return isValid;
    }

    /**
     * Extra watchers run alongside the view's own watcher on every edit.
     */
    public final void addTextWatcher(TextWatcher textWatcher) {
        this.input.addTextChangedListener(textWatcher);
    }
}
