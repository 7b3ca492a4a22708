/*
 * Drives a multi-step donation flow for a video through a state machine rendered by showState.
 * load fetches the donation settings, prepares the payment methods and enters FORM_ONE.
 * sendDonation records the amount and message and moves to FORM_TWO. pay submits the chosen method
 * and either enters the mobile form or opens DaMoneyFragment for a redirect payment. Every reply
 * stores its errors and text, and any failure falls back to GLOBAL_ERROR. Only one request is in
 * flight at a time, since each start disposes the previous subscription.
 */
package sova.x.live.views.da;

import android.app.Activity;
import android.text.TextUtils;

import com.vk.core.widget.LifecycleHandler;

import io.reactivex.disposables.Disposable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sova.x.R;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.VideoFile;
import sova.x.api.models.DonationAlertsField;
import sova.x.api.models.DonationAlertsPayin;
import sova.x.api.models.DonatonAlerts;
import sova.x.api.models.DonatonAlertsError;
import sova.x.live.api.DonationAlertsClient;
import sova.x.live.base.LiveStat;
import sova.x.live.base.StatEvent;

public final class DaPresenter implements DaContract.Presenter {

    DaContract.DonationAlertsContract view;

    /**
     * FORM_TWO collects the e-mail and method fields, FORM_THREE_MOBILE follows a successful
     * mobile payin, and GLOBAL_ERROR replaces the form with an error text.
     */
    enum State {
        GLOBAL_ERROR,
        FORM_ONE,       // Общая информация, выбор суммы, сообщения
        FORM_TWO,
        FORM_THREE_MOBILE;
    }

    private String redirectUrl;
    private UserProfile userProfile;
    VideoFile videoFile;
    private int amount;
    private String message;
    State state;

    /**
     * errors and errorMessage hold the latest reply's field errors and text; GLOBAL_ERROR shows
     * the field errors first.
     */
    Map<String, DonatonAlertsError> errors;
    DonatonAlerts alerts;
    /**
     * payin is the selected method, picked by position in alerts.payinCurrencies; field is the
     * e-mail field rebuilt on each FORM_TWO render and sent by pay.
     */
    DonationAlertsPayin payin;
    private DonationAlertsField field;
    String errorMessage;
    /**
     * The single in-flight request; each new request disposes it first so a stale reply cannot
     * overwrite newer state.
     */
    private Disposable subscription;
    private final DonationAlertsClient api = DonationAlertsClient.getInstance();
    private LifecycleHandler lifecycleHandler;

    public DaPresenter(VideoFile videoFile, UserProfile userProfile, DaContract.DonationAlertsContract view) {
        this.view = view;
        this.videoFile = videoFile;
        this.userProfile = userProfile;
    }

    @Override
    public final void load() {
        view.resetViews();
        view.showProgress(true);
        // Clearing the previous reply's values keeps GLOBAL_ERROR from repeating an old message
        // after a fresh failure.
        errors = null;
        redirectUrl = null;
        errorMessage = null;
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        // With donations off no request is made, and since errors and errorMessage were just
        // cleared, GLOBAL_ERROR shows the generic network error.
        if (videoFile.donationsEnabled) {
            subscription = api.fetchAlerts(videoFile.donationAlertsId).subscribeWith(new io.reactivex.observers.DisposableObserver() {
                @Override
                public void onNext(Object o) {
                    // onNext only stores the reply; onComplete decides the state from it.
                    DonatonAlerts m = (DonatonAlerts) o;
                    alerts = m;
                    errors = m.errors;
                    errorMessage = m.text;
                }

                @Override
                public void onComplete() {
                    // A non-success status goes to GLOBAL_ERROR, where the stored errors or text
                    // explain it.
                    if(alerts.status == DonatonAlerts.Status.SUCCESS) {
                        state = State.FORM_ONE;
                        view.setMaxCommentLength(alerts.maxCommentLength);
                        if (alerts.donationMins.get("RUB") != null) {
                            view.setAmountState(false, false);
                        }
                        // Phone fields are prepared before any method is chosen, so FORM_TWO shows
                        // them already filled.
                        fillPayinFields();
                        view.setPayinSelection(true, 0, false);
                        // The first method in map iteration order becomes the default, matching
                        // index 0 of getPayinNames and the selection set just above; this needs at
                        // least one entry in the map.
                        Object keys[] = alerts.payinCurrencies.keySet().toArray();
                        String key = (String) keys[0];
                        payin = alerts.payinCurrencies.get(key);
                        view.setPayins(getPayinNames());
                        showState();
                    } else {
                        state = State.GLOBAL_ERROR;
                        showState();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    state = State.GLOBAL_ERROR;
                    showState();
                }
            });
        } else {
            state = State.GLOBAL_ERROR;
            showState();
        }

    }


    /**
     * Every render resets the view, clears any error and hides progress first, so each state
     * starts from a blank screen.
     */
    final void showState() {
        view.resetViews();
        view.hideError();
        view.showProgress(false);
        switch (state) {
            case FORM_ONE:
                view.showDonationForm();
                view.showPayinSelector();
                break;
            case FORM_TWO:
                field = new DonationAlertsField("email");
                field.value = videoFile.donationEmail;
                field.format = videoFile.donationEmailFormat;
                field.regexValidation = ".+@.+\\..+";
                field.tip = VKApplication.appContext.getString(R.string.live_da_enter_email_ok);
                field.regexValidationErrorText = VKApplication.appContext.getString(R.string.live_da_enter_email_error);
                field.label = VKApplication.appContext.getString(R.string.live_da_enter_email);
                field.placeholder = VKApplication.appContext.getString(R.string.live_da_enter_email_placeholder);
                view.setAmount(amount);
                // The e-mail field is shown alongside the selected method's extra fields, which
                // fillPayinFields may have prepared.
                view.showFields(field, payin.additionalFields);
                view.showFormTwo();
                break;
            case FORM_THREE_MOBILE:
                view.showMobileForm();
                break;
            case GLOBAL_ERROR:
                // Each field error becomes one formatted string, and a comma is put before every
                // string except the first, so two errors give "first,second".
                if(errors != null && errors.size() > 0) {
                    StringBuilder error = new StringBuilder();
                    for (DonatonAlertsError err : errors.values()) {
                        String errString = view.getContext().getString(R.string.live_da_error_in_field, err.field, err.text);
                        if (error.length() != 0)
                            errString = "," + errString;
                        error.append(errString);
                    }
                    // The joined text is empty only if every formatted string is empty; then the
                    // generic network error shows instead.
                    if(TextUtils.isEmpty(error.toString())) {
                        view.showError(view.getContext().getString(R.string.common_network_error));
                    } else {
                        view.showError(error.toString());
                    }
                } else {
                    if(!TextUtils.isEmpty(errorMessage)) {
                        view.showError(errorMessage);
                    } else
                        view.showError(view.getContext().getString(R.string.common_network_error));
                }
                break;
        }
    }

    @Override
    public final void release() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void retry() {
        load();
    }

    @Override
    public final boolean isAmountValid(int amount) {
        // Without a RUB minimum every amount is rejected; with a minimum of 50, 50 passes and 49
        // fails.
        if(alerts.donationMins != null && alerts.donationMins.get("RUB") != null)
            return amount >= alerts.donationMins.get("RUB");
        return false;
    }

    @Override
    public final int getMinAmount() {
        // Returns 0 when no RUB minimum is set.
        if(alerts.donationMins.get("RUB") != null)
            return alerts.donationMins.get("RUB");
        return 0;
    }

    @Override
    public final int getMaxCommentLength() {
        return alerts.maxCommentLength;
    }

    @Override
    public final boolean isCommentValid(String comment) {
        // The limit is inclusive: with a limit of 100, a 100-character comment passes and 101
        // fails.
        return comment.length() <= alerts.maxCommentLength;
    }

    @Override
    public final void pay() {
        new StatEvent()
                .setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name()).setKey2("pay_da_box")
                .setUnique(true)
                .send();
        // pay uses amount and message from sendDonation, field from the FORM_TWO render and payin
        // from load or selectPayin.
        view.hideForm();
        view.showProgress(true);
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        new StringBuilder().append(userProfile.uid);
        // The name is cut to its first 39 characters, so a 50-character name is sent as 39
        // characters and a 10-character one unchanged.
        subscription = api.createPayin(alerts.formApiSslUrl, videoFile.donationAlertsUser, amount, message, "RUB", userProfile.fullName.substring(0, Math.min(userProfile.fullName.length(), 39)), field, payin).subscribeWith(new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onNext(Object o) {
                DonatonAlerts m = (DonatonAlerts) o;
                errors = m.errors;
                errorMessage = m.text;
                redirectUrl = m.redirectUrl;
                // The next state depends on the selected method; a method not listed here leaves
                // the state as it was and the progress still shown.
                switch (payin.method) {
                    case "MOBILE_FAKE":
                        state = m.status == DonatonAlerts.Status.SUCCESS ? State.FORM_THREE_MOBILE : State.GLOBAL_ERROR;
                        showState();
                        break;
                    case "YD_MYCOM":
                    case "WMR2":
                    case "QIWI_MYCOM":
                    case "CPGARUB":
                        state = m.status == DonatonAlerts.Status.SUCCESS ? State.FORM_TWO : State.GLOBAL_ERROR;
                        if (state == State.GLOBAL_ERROR) {
                            showState();
                        } else {

                            // On success the view is dismissed and the payment page opens with
                            // request code 163; DaMoneyFragment finishes with RESULT_OK once its
                            // success page is reached.
                            view.dismiss();
                            // A set lifecycle handler registers and launches the request;
                            // otherwise the view's context is cast to Activity, so it must be one.
                            if (lifecycleHandler != null) {
                                lifecycleHandler.registerRequest("DONATION_MONEY_REQUEST_CODE", 163);
                                lifecycleHandler.startActivityForResult("DONATION_MONEY_REQUEST_CODE", new DaMoneyFragment.Builder(redirectUrl).createIntent(view.getContext()), 163);
                            } else
                                new DaMoneyFragment.Builder(redirectUrl).startForResult((Activity) view.getContext(), 163);
                        }
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                state = State.GLOBAL_ERROR;
                showState();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public final void sendDonation(int amount, String message) {

        new StatEvent()
                .setStatName("live_layer_actions")
                .setKey1(LiveStat.LiveScreenType.view.name()).setKey2("send_da_box")
                .setUnique(true)
                .send();
        view.hideForm();
        view.showProgress(true);

        this.message = message;
        // Kept for pay, which sends the same amount and message again together with the payin.
        this.amount = amount;
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        subscription = api.createDonation(alerts.formApiSslUrl, this.amount, this.message, userProfile.fullName.substring(0, Math.min(userProfile.fullName.length(), 39)), "RUB").subscribeWith(new io.reactivex.observers.DisposableObserver() {

            @Override
            public void onNext(Object o) {
                DonatonAlerts m = (DonatonAlerts) o;
                // A successful reply moves to FORM_TWO, where the e-mail and method fields are
                // collected.
                state = m.status == DonatonAlerts.Status.SUCCESS ? State.FORM_TWO : State.GLOBAL_ERROR;
                errors = m.errors;
                errorMessage = m.text;
                showState();
            }

            @Override
            public void onError(Throwable e) {
                state = State.GLOBAL_ERROR;
                showState();
            }


            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public final void selectPayin(int price) {
        // price is a position, not an amount: it indexes the map's keys in iteration order, the
        // same order getPayinNames lists, so index 2 picks the third listed method.
        Object keys[] = alerts.payinCurrencies.keySet().toArray();
        String key = (String) keys[price];
        payin = alerts.payinCurrencies.get(key);
        // Re-rendering rebuilds the current form with the new method's fields.
        showState();
    }

    /**
     * Set before pay so redirect payments are launched and returned through the handler.
     */
    public final void setLifecycleHandler(LifecycleHandler handler) {
        lifecycleHandler = handler;
    }

    // Fills the texts and values of the phone fields of the QIWI and mobile payment methods
    private void fillPayinFields() {
        for (Map.Entry<String, DonationAlertsPayin> entry : alerts.payinCurrencies.entrySet()) {
            DonationAlertsPayin value = entry.getValue();
            for (Map.Entry<String, DonationAlertsField> fieldEntry : value.additionalFields.entrySet()) {
                DonationAlertsField payinField = fieldEntry.getValue();
                // Fields are edited in place inside alerts, so the changes last until load fetches
                // new settings.
                switch (value.method) {
                    case "QIWI_MYCOM":
                        if (payinField.type == DonationAlertsField.Type.PHONE) {
                            // The QIWI phone starts empty, while the mobile phone below is
                            // pre-filled from the video.
                            payinField.value = null;
                            payinField.format = videoFile.donationPhoneFormat;
                            payinField.tip = VKApplication.appContext.getString(R.string.live_da_enter_qiwi_ok);
                            payinField.regexValidationErrorText = VKApplication.appContext.getString(R.string.live_da_enter_qiwi_error);
                            payinField.label = VKApplication.appContext.getString(R.string.live_da_enter_qiwi);
                            payinField.placeholder = VKApplication.appContext.getString(R.string.live_da_enter_qiwi_placeholder);
                        }
                        continue;
                    case "MOBILE_FAKE":
                        if (payinField.type == DonationAlertsField.Type.PHONE) {
                            payinField.value = videoFile.donationPhone;
                            payinField.format = videoFile.donationPhoneFormat;
                            payinField.tip = VKApplication.appContext.getString(R.string.live_da_enter_phone_ok);
                            payinField.regexValidationErrorText = VKApplication.appContext.getString(R.string.live_da_enter_phone_error);
                            payinField.label = VKApplication.appContext.getString(R.string.live_da_enter_phone);
                            payinField.placeholder = VKApplication.appContext.getString(R.string.live_da_enter_phone_placeholder);
                        }
                        continue;
                    case "CPGARUB":
                    case "YD_MYCOM":
                    case "WMR2":
                    default:
                        continue;
                }
            }
        }
    }

    // Display names of the payment methods, in the order of the payin map
    private List<String> getPayinNames() {
        List<String> list = new LinkedList<>();
        for (Map.Entry<String, DonationAlertsPayin> entry : alerts.payinCurrencies.entrySet()) {
            String key = entry.getKey();
            int nameRes = 0;
            switch (key) {
                case "CPGARUB":
                    nameRes = R.string.live_da_payin_credit;
                    break;
                case "YD_MYCOM":
                    nameRes = R.string.live_da_payin_yandex;
                    break;
                case "QIWI_MYCOM":
                    nameRes = R.string.live_da_payin_qiwi;
                    break;
                case "MOBILE_FAKE":
                    nameRes = R.string.live_da_payin_mobile;
                    break;
                case "WMR2":
                    nameRes = R.string.live_da_payin_wm;
                    break;
                default:
                    break;
            }
            // A key not listed above leaves nameRes at 0, so the key itself is shown.
            list.add(nameRes != 0 ? VKApplication.appContext.getString(nameRes) : key);
        }
        return list;
    }
}
