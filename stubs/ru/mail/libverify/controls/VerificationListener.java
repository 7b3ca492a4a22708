// Stand-in for ru.mail.libverify's VerificationListener (the phone verification SDK, not served on the registries
// here): what a verification tells its screen.
package ru.mail.libverify.controls;

import ru.mail.libverify.api.VerificationApi;

public interface VerificationListener {
    void onCompleted(String phone, String session, String code);

    void onError(VerificationApi.FailReason reason);

    void onIvrCallCompleted();

    void onIvrCallError(VerificationApi.FailReason reason);

    void onIvrTimeoutUpdated();

    void onPhoneNumberSearchResult(String phone);

    void onSmsCodeReceived(String code);

    void onStateChanged(VerificationController.State state);

    void onProgress(boolean show);
}
